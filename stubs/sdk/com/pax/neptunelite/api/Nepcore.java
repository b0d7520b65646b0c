/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.neptunelite.api;

public class Nepcore {
    // The real class carries the vendor dex as hex fields nepcore0..nepcore(count-1). The stand-in
    // carries none, so NeptuneLiteUser's integrity check keeps refusing to load a DAL.
    public int count = 0;
}
