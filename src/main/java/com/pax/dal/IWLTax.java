/*
 * Declares the fiscal SPI link contract: open, close, state queries, a combined write-and-read
 * transfer, version, reset and bus settings. Every method may throw the checked WLTaxDevException.
 */
package com.pax.dal;

import com.pax.dal.exceptions.WLTaxDevException;

public interface IWLTax {
    void fiscalSPIOpen() throws WLTaxDevException;

    void fiscalSPIClose() throws WLTaxDevException;

    boolean fiscalSPIIsOpened() throws WLTaxDevException;

    boolean fiscalSPIIsBusy(int milliseconds) throws WLTaxDevException;

    byte[] fiscalSPIWriteRead(int timeout, byte[] inLrcData, int rxOffset, int readLen) throws WLTaxDevException;

    String fiscalSPIGetVersion() throws WLTaxDevException;

    boolean fiscalSPIReset(int milleseconds) throws WLTaxDevException;

    void fiscalSPISetSettings(int spiSpeedCode, int spiWordLength, int spiClockMode, int spiClockDiv)
            throws WLTaxDevException;
}
