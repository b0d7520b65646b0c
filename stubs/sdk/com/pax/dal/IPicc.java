/* Stand-in for the PAX NeptuneLite SDK (not in any registry): the contactless (MIFARE) reader, with the members the app calls. */
package com.pax.dal;

import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EPiccRemoveMode;
import com.pax.dal.entity.PiccCardInfo;
import com.pax.dal.exceptions.PiccDevException;

public interface IPicc {
    void open() throws PiccDevException;
    /** Returns null while no card is in the field. */
    PiccCardInfo detect(EDetectMode mode) throws PiccDevException;
    void m1Auth(EM1KeyType type, byte block, byte[] key, byte[] serial) throws PiccDevException;
    byte[] m1Read(byte block) throws PiccDevException;
    void m1Write(byte block, byte[] data) throws PiccDevException;
    void remove(EPiccRemoveMode mode, byte cid) throws PiccDevException;
    void close() throws PiccDevException;
}
