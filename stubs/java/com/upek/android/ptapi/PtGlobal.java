// Stand-in for the UPEK PTAPI (com.upek.android.ptapi) library object: initializes the library,
// enumerates the TouchChip sensors (USB 0x147E:0x2016) that the host's UsbManager lists and opens
// a session with one of them.
package com.upek.android.ptapi;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.upek.android.ptapi.struct.PtDeviceListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The PTAPI library. Status codes this stand-in raises: -1001 not initialized, -1002 invalid
 * parameter, -1003 already initialized, -1004 DSN type not available here, -1005 no access to the
 * USB device, -1118 the sensor does not answer (it is gone).
 */
public class PtGlobal {
    static final int VENDOR_ID = 0x147E;
    static final int PRODUCT_ID = 0x2016;

    static final int NOT_INITIALIZED = -1001;
    static final int INVALID_PARAMETER = -1002;
    static final int ALREADY_INITIALIZED = -1003;
    static final int NOT_AVAILABLE = -1004;
    static final int ACCESS_DENIED = -1005;
    static final int SENSOR_NOT_RESPONDING = -1118;

    /** The library is one per process. */
    private static boolean initialized = false;

    /**
     * Initializes the library; fails with -1003 when it already is.
     */
    public void initialize() throws PtException {
        synchronized (PtGlobal.class) {
            if (initialized) {
                throw new PtException(ALREADY_INITIALIZED, "library already initialized");
            }
            initialized = true;
        }
    }

    /**
     * Ends the use of the library.
     */
    public void terminate() throws PtException {
        synchronized (PtGlobal.class) {
            if (!initialized) {
                throw new PtException(NOT_INITIALIZED, "library not initialized");
            }
            initialized = false;
        }
    }

    /**
     * Lists the sensors reachable through a DSN type ("usb,..."); other types fail with -1004.
     */
    public PtDeviceListItem[] enumerateDevices(String dsn) throws PtException {
        checkInitialized();
        if (!"usb".equals(param(dsn, null))) {
            throw new PtException(NOT_AVAILABLE, "DSN type not available: " + dsn);
        }
        List<PtDeviceListItem> items = new ArrayList<>();
        for (UsbDevice device : usbManager().getDeviceList().values()) {
            if (isSensor(device)) {
                items.add(new PtDeviceListItem(dsn + ",device=" + device.getDeviceName()));
            }
        }
        return items.toArray(new PtDeviceListItem[0]);
    }

    /**
     * Opens a session with the sensor that the DSN names (device=...), or the first one listed;
     * nvmprefix=... names where the sensor's non-volatile data is kept.
     */
    public PtConnectionAdvancedI open(String dsn) throws PtException {
        checkInitialized();
        if (!"usb".equals(param(dsn, null))) {
            throw new PtException(NOT_AVAILABLE, "DSN type not available: " + dsn);
        }
        String nvmPrefix = param(dsn, "nvmprefix");
        if (nvmPrefix != null && !new File(nvmPrefix).isDirectory()) {
            throw new PtException(INVALID_PARAMETER, "NVM folder missing: " + nvmPrefix);
        }
        String name = param(dsn, "device");
        UsbManager manager = usbManager();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (isSensor(device) && (name == null || name.equals(device.getDeviceName()))) {
                UsbDeviceConnection usb = manager.openDevice(device);
                if (usb == null) {
                    throw new PtException(ACCESS_DENIED, "cannot open " + device.getDeviceName());
                }
                return new SensorConnection(manager, device, usb);
            }
        }
        throw new PtException(SENSOR_NOT_RESPONDING, "sensor not found: " + dsn);
    }

    private static void checkInitialized() throws PtException {
        synchronized (PtGlobal.class) {
            if (!initialized) {
                throw new PtException(NOT_INITIALIZED, "library not initialized");
            }
        }
    }

    static boolean isSensor(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    static UsbManager usbManager() {
        return (UsbManager) ActivityThread.currentApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * The value of key=value in a DSN string; with key null, its type (the part before the first
     * comma).
     */
    private static String param(String dsn, String key) {
        String[] parts = dsn.split(",");
        if (key == null) {
            return parts[0].trim();
        }
        for (String part : parts) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(key)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
