/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal.exceptions;

public class WLTaxDevException extends Exception {
    public WLTaxDevException(String message) { super(message); }
}
