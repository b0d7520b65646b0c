/* Stand-in for the PAX NeptuneLite SDK (not in any registry): the raw tracks of a magnetic swipe. */
package com.pax.dal.entity;

public class TrackDataByte {
    public byte[] track2 = new byte[0];
}
