/* Stand-in for the PAX NeptuneLite SDK (not in any registry): the PIN pad, with the member the app calls. */
package com.pax.dal;

import com.pax.dal.entity.EPinBlockMode;

public interface IPed {
    byte[] getPinBlock(byte keyIndex, String expectedPinLengths, byte[] dataIn, EPinBlockMode mode,
            int timeoutMs) throws Exception;
}
