// Stand-in for the UPEK PTAPI (com.upek.android.ptapi) connection to an open sensor.
package com.upek.android.ptapi;

import com.upek.android.ptapi.struct.PtInfo;
import com.upek.android.ptapi.struct.PtSessionCfgV5;

/**
 * An open session with one fingerprint sensor.
 */
public interface PtConnectionAdvancedI {
    /**
     * The sensor's information; fails when the sensor no longer answers.
     */
    PtInfo info() throws PtException;

    /**
     * Ends the session.
     */
    void close() throws PtException;

    /**
     * The session configuration of the given version (only 5).
     */
    PtSessionCfgV5 getSessionCfgEx(short version) throws PtException;

    /**
     * Sets the session configuration of the given version (only 5).
     */
    void setSessionCfgEx(short version, PtSessionCfgV5 cfg) throws PtException;

    /**
     * Formats the sensor's non-volatile memory, dropping what it stored.
     */
    void formatInternalNVM(int flags, byte[] key, byte[] data) throws PtException;

    /**
     * Calibrates the sensor.
     */
    void calibrate(int type) throws PtException;

    /**
     * Waits until a finger lies on the sensor and returns its image, 8 bits a pixel, row by row,
     * of the size info() reports. Fails on time-out, when the calling thread is interrupted, and
     * when the sensor no longer answers.
     *
     * @param imageType the image type asked for
     * @param timeoutMs how long to wait for a finger; negative waits without end
     */
    byte[] grab(byte imageType, int timeoutMs) throws PtException;
}
