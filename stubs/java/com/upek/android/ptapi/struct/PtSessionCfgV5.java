// Stand-in for the UPEK PTAPI (com.upek.android.ptapi) session configuration, version 5.
package com.upek.android.ptapi.struct;

/**
 * The settings of a session with a sensor.
 */
public class PtSessionCfgV5 {
    /** Security mode of the sensor handle; 0 is none. */
    public int sensorSecurityMode;
    /** Flags of the callback levels the session reports. */
    public int callbackLevel;

    /**
     * A copy of these settings.
     */
    public PtSessionCfgV5 copy() {
        PtSessionCfgV5 c = new PtSessionCfgV5();
        c.sensorSecurityMode = sensorSecurityMode;
        c.callbackLevel = callbackLevel;
        return c;
    }
}
