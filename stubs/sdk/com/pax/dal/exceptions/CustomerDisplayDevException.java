/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal.exceptions;

public class CustomerDisplayDevException extends Exception {
    public CustomerDisplayDevException(String message) { super(message); }
}
