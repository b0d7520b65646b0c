/* Stand-in for the PAX NeptuneLite SDK (not in any registry): the tracks of a magnetic swipe. */
package com.pax.dal.entity;

public class TrackData {
    public String track2 = "";
}
