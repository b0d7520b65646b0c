/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal;

public interface IFaceDetector {}
