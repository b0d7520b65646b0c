/*
 * Declares control of the magnetic stripe reader: opening, powering down and resetting it, polling
 * for a swipe with isSwiped, loading a configuration flag, and reading tracks either as TrackData
 * or, through readByte and readByteExt, as TrackDataByte.
 */
package com.pax.dal;

import com.pax.dal.entity.TrackData;
import com.pax.dal.entity.TrackDataByte;
import com.pax.dal.exceptions.MagDevException;

/**
 * Every method declares the checked MagDevException. readExt returns TrackData while readByte and
 * readByteExt return TrackDataByte, so the return type does not follow the Byte or Ext part of the
 * name alone.
 */
public interface IMag {

    /**
     * Magnetic open
     *
     * @throws MagDevException
     */
    void open() throws MagDevException;
    /**
     * Magnetic power down
     *
     * @throws MagDevException
     */
    void close() throws MagDevException;
    /**
     * Magnetic reset
     *
     * @throws MagDevException
     */
    void reset() throws MagDevException;
    /**
     * Determine whether there is any magnetic swiping
     *
     * @return true swipe /false does not return without swipe
     * @throws MagDevException
     */
    boolean isSwiped() throws MagDevException;
    /**
     * Read the magnetic data returned
     *
     * @return magnetic data
     * @throws MagDevException
     */
    TrackData read() throws MagDevException;

    /**
     * Load magnetic configuration
     *
     * @param flag configuration flag
     * @throws MagDevException
     */
    void setup(byte flag) throws MagDevException;
    /**
     * <p>
     * (ToggleDemo)Expanded interface to read the returned tracking data Track1
     * </p>
     *
     * @return track one data
     * @throws MagDevException
     */
    TrackDataByte readByte() throws MagDevException;
    /**
     * <p>
     * (ToggleDemo)Extended interface to read the return tracking data Track2
     * </p>
     *
     * @return track two data
     * @throws MagDevException
     */
    TrackDataByte readByteExt() throws MagDevException;

    /**
     * <p>
     * (ToggleDemo)Extended interface to read the return tracking data Track3
     * </p>
     *
     * @return track three data
     * @throws MagDevException
     */
    TrackData readExt() throws MagDevException;
}
