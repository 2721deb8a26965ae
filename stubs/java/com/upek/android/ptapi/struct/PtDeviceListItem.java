// Stand-in for the UPEK PTAPI (com.upek.android.ptapi) device list entry of enumerateDevices.
package com.upek.android.ptapi.struct;

/**
 * One sensor that enumeration found.
 */
public class PtDeviceListItem {
    /** The DSN string that opens this very sensor. */
    public String dsnSubString;

    public PtDeviceListItem(String dsnSubString) {
        this.dsnSubString = dsnSubString;
    }
}
