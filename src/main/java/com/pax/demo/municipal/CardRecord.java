/*
 * Immutable value holding a card serial, balance, mobile number and initialized flag, each public
 * and set once by the constructor.
 */
package com.pax.demo.municipal;

public class CardRecord { public final String serial; public final long balance; public final String mobile; public final boolean initialized;
    public CardRecord(String serial, long balance, String mobile, boolean initialized) { this.serial = serial; this.balance = balance; this.mobile = mobile; this.initialized = initialized; } }
