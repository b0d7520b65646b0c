/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal.exceptions;

public class PiccDevException extends Exception {
    public PiccDevException(String message) { super(message); }
}
