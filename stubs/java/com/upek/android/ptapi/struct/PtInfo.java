// Stand-in for the UPEK PTAPI (com.upek.android.ptapi) sensor information of a connection.
package com.upek.android.ptapi.struct;

/**
 * What an open sensor reports about itself.
 */
public class PtInfo {
    /** Sensor type flags; bit 0x20000000 set means the sensor needs no calibration. */
    public int sensorType;
    /** Width of the sensor's image in pixels. */
    public int imageWidth;
    /** Height of the sensor's image in pixels. */
    public int imageHeight;
    /** Resolution of the sensor's image in pixels per inch. */
    public int imageResolution;
}
