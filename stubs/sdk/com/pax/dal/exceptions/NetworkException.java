/* Stand-in for the PAX NeptuneLite SDK (not in any registry): . */
package com.pax.dal.exceptions;

public class NetworkException extends Exception {
    public NetworkException(String message) { super(message); }
}
