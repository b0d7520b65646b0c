/* Stand-in for the PAX NeptuneLite SDK (not in any registry): what a contactless detect returns. */
package com.pax.dal.entity;

public class PiccCardInfo {
    private final byte[] serialInfo;

    public PiccCardInfo(byte[] serialInfo) { this.serialInfo = serialInfo.clone(); }

    public byte[] getSerialInfo() { return serialInfo.clone(); }
}
