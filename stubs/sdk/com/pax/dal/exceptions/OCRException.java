/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal.exceptions;

public class OCRException extends Exception {
    public OCRException(String message) { super(message); }
}
