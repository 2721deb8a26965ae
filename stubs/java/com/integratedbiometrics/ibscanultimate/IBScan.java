// Stand-in for the Integrated Biometrics IBScanUltimate SDK's IBScan
// (com.integratedbiometrics.ibscanultimate): the scanners are the USB devices that the host's
// UsbManager lists with vendor 0x113F and one of the product ids the service accepts, in the order
// of their device names. Permission is asked of and told by the UsbManager. openDeviceAsync opens
// the device on a thread of its own, telling its init progress, then the open device or the error.
// The descriptions use the service's sensor strings: 0x1020 (the scanner in the app's USB filter) is
// the "WATSON MINI", any other product id a "COLUMBO"; all are on the "USB" interface.
package com.integratedbiometrics.ibscanultimate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IBScan {
    private static final String TAG = IBScan.class.getName();

    private static final int VENDOR_ID = 0x113F;
    private static final int[] PRODUCT_IDS = {0x1004, 0x1005, 0x1010, 0x1020, 0x1100, 0x1200, 0x1300};
    private static final int WATSON_MINI_PRODUCT_ID = 0x1020;
    private static final String ACTION_USB_PERMISSION = "com.integratedbiometrics.ibscanultimate.USB_PERMISSION";

    /* Opening takes OPEN_STEPS steps of OPEN_STEP_MS, each told as init progress. */
    private static final int OPEN_STEPS = 4;
    private static final long OPEN_STEP_MS = 100;

    private static IBScan instance;

    private volatile Context context;
    private volatile IBScanListener listener;
    private BroadcastReceiver permissionReceiver;
    /* The device opened last, or null; another open is refused while it is open or opening. */
    private IBScanDevice device;
    private boolean opening;

    /** What a scanner says of itself. */
    public static class DeviceDesc {
        public final String productName;
        public final String interfaceType;

        DeviceDesc(String productName, String interfaceType) {
            this.productName = productName;
            this.interfaceType = interfaceType;
        }
    }

    private IBScan() {
    }

    /** The one IBScan of the process. */
    public static synchronized IBScan getInstance(Context context) {
        if (instance == null) {
            instance = new IBScan();
        }
        if (context != null) {
            instance.setContext(context);
        }
        return instance;
    }

    /** True for a USB device that is a scanner of this SDK. */
    public static boolean isScanDevice(UsbDevice device) {
        if (device == null || device.getVendorId() != VENDOR_ID) {
            return false;
        }
        for (int id : PRODUCT_IDS) {
            if (device.getProductId() == id) {
                return true;
            }
        }
        return false;
    }

    /** Sets the context whose UsbManager is asked; null lets go of it. */
    public synchronized void setContext(Context context) {
        if (context != this.context && permissionReceiver != null) {
            try {
                this.context.unregisterReceiver(permissionReceiver);
            } catch (RuntimeException e) {
                Log.w(TAG, "setContext - " + e.getMessage());
            }
            permissionReceiver = null;
        }
        this.context = context;
    }

    public void setScanListener(IBScanListener listener) {
        this.listener = listener;
    }

    /** Number of scanners on the bus. */
    public int getDeviceCount() throws IBScanException {
        return scanners().size();
    }

    /** Description of the scanner at the index. */
    public DeviceDesc getDeviceDescription(int deviceIndex) throws IBScanException {
        UsbDevice usbDevice = scanner(deviceIndex);
        String name = usbDevice.getProductId() == WATSON_MINI_PRODUCT_ID ? "WATSON MINI" : "COLUMBO";
        return new DeviceDesc(name, "USB");
    }

    public boolean hasPermission(int deviceId) {
        UsbManager manager = usbManager();
        UsbDevice usbDevice = byId(deviceId);
        return manager != null && usbDevice != null && manager.hasPermission(usbDevice);
    }

    /** Asks the UsbManager for permission; the answer comes to scanDevicePermissionGranted. */
    public synchronized void requestPermission(int deviceId) {
        Log.d(TAG, "requestPermission - " + deviceId);
        UsbDevice usbDevice = byId(deviceId);
        UsbManager manager = usbManager();
        if (usbDevice == null || manager == null) {
            return;
        }
        if (manager.hasPermission(usbDevice)) {
            tellPermission(deviceId, true);
            return;
        }
        try {
            if (permissionReceiver == null) {
                permissionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (d != null) {
                            tellPermission(d.getDeviceId(), intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                        }
                    }
                };
                context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION),
                        Context.RECEIVER_NOT_EXPORTED);
            }
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(usbDevice,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        } catch (RuntimeException e) {
            Log.w(TAG, "requestPermission - " + e.getMessage());
            tellPermission(deviceId, false);
        }
    }

    /**
     * Starts opening the scanner at the index; scanDeviceInitProgress and scanDeviceOpenComplete
     * follow on another thread.
     */
    public synchronized void openDeviceAsync(int deviceIndex, String uniformityMaskPath) throws IBScanException {
        Log.d(TAG, "openDeviceAsync - " + deviceIndex);
        if (opening || (device != null && device.isOpened())) {
            throw new IBScanException(IBScanException.Type.DEVICE_ACTIVE);
        }
        final UsbDevice usbDevice = scanner(deviceIndex);
        final UsbManager manager = usbManager();
        if (!manager.hasPermission(usbDevice)) {
            throw new IBScanException(IBScanException.Type.PERMISSION_DENIED);
        }
        opening = true;
        Thread thread = new Thread(() -> doOpen(deviceIndex, usbDevice, manager), "IBScan-open");
        thread.setDaemon(true);
        thread.start();
    }

    private void doOpen(int deviceIndex, UsbDevice usbDevice, UsbManager manager) {
        IBScanDevice opened = null;
        IBScanException error = null;
        try {
            for (int step = 0; step <= OPEN_STEPS; step++) {
                Thread.sleep(OPEN_STEP_MS);
                IBScanListener l = listener;
                if (l != null) {
                    try {
                        l.scanDeviceInitProgress(deviceIndex, step * 100 / OPEN_STEPS);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "scanDeviceInitProgress - " + e, e);
                    }
                }
            }
            UsbDeviceConnection connection = manager.getDeviceList().containsValue(usbDevice)
                    ? manager.openDevice(usbDevice) : null;
            if (connection == null) {
                error = new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND);
            } else {
                opened = new IBScanDevice(usbDevice, connection);
            }
        } catch (InterruptedException e) {
            error = new IBScanException(IBScanException.Type.COMMAND_FAILED);
        } catch (RuntimeException e) {
            Log.e(TAG, "doOpen - " + e, e);
            error = new IBScanException(IBScanException.Type.COMMAND_FAILED);
        }
        synchronized (this) {
            opening = false;
            if (opened != null) {
                device = opened;
            }
        }
        Log.d(TAG, "doOpen - " + deviceIndex + (opened != null ? " open" : " failed: " + error.getType()));
        IBScanListener l = listener;
        if (l != null) {
            try {
                l.scanDeviceOpenComplete(deviceIndex, opened, error);
            } catch (RuntimeException e) {
                Log.e(TAG, "scanDeviceOpenComplete - " + e, e);
            }
        }
    }

    private void tellPermission(int deviceId, boolean granted) {
        IBScanListener l = listener;
        if (l != null) {
            try {
                l.scanDevicePermissionGranted(deviceId, granted);
            } catch (RuntimeException e) {
                Log.e(TAG, "scanDevicePermissionGranted - " + e, e);
            }
        }
    }

    private UsbManager usbManager() {
        Context ctx = context;
        return ctx == null ? null : (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    private List<UsbDevice> scanners() {
        List<UsbDevice> list = new ArrayList<>();
        UsbManager manager = usbManager();
        if (manager != null) {
            for (UsbDevice d : manager.getDeviceList().values()) {
                if (isScanDevice(d)) {
                    list.add(d);
                }
            }
        }
        list.sort(Comparator.comparing(UsbDevice::getDeviceName));
        return list;
    }

    private UsbDevice scanner(int deviceIndex) throws IBScanException {
        List<UsbDevice> list = scanners();
        if (deviceIndex < 0 || deviceIndex >= list.size()) {
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND);
        }
        return list.get(deviceIndex);
    }

    private UsbDevice byId(int deviceId) {
        for (UsbDevice d : scanners()) {
            if (d.getDeviceId() == deviceId) {
                return d;
            }
        }
        return null;
    }
}
