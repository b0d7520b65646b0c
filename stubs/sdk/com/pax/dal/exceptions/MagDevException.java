/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal.exceptions;

public class MagDevException extends Exception {
    public MagDevException(String message) { super(message); }
}
