/*
 * Stand-in for the far end of a USB cable: a device as the Android USB host API sees it (its
 * descriptors as a UsbDevice) and the answers it gives to control and bulk transfers. Robolectric's
 * ShadowUsbDeviceConnection answers every control transfer with its length and echoes every bulk
 * transfer, IN or OUT, into one outgoing pipe, so a device that answers needs the host side to
 * hand each transfer on the connection to the stand-in of the connection's device (of(device)).
 * Plugging devices in and out is the host's part: a device that re-enumerates asks the Host. The
 * host side also tells the stand-in when a connection to its device is closed (closed()).
 */
package com.zalrafen.stubs.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class UsbStandIn {

    private static final String TAG = "UsbStandIn";

    /** What the host does when a device appears on or leaves the bus. */
    public interface Host {
        void attach(UsbDevice device);

        void detach(UsbDevice device);
    }

    private static final Map<String, UsbStandIn> byName = new ConcurrentHashMap<>();
    private static final AtomicInteger nextAddress = new AtomicInteger(20);
    private static volatile Host host;

    private UsbDevice device;

    /** Sets the host that plugs devices in and out (null: nobody sees re-enumerations). */
    public static void setHost(Host h) {
        host = h;
    }

    /** The stand-in behind a device, or null when the device has none (it does not answer). */
    public static UsbStandIn of(UsbDevice device) {
        return device == null ? null : byName.get(device.getDeviceName());
    }

    /** Forgets every device (between runs). */
    public static void reset() {
        byName.clear();
    }

    /** The device as enumerated on the bus now; a new one after each re-enumeration. */
    public synchronized UsbDevice device() {
        if (device == null) {
            String name = String.format("/dev/bus/usb/001/%03d", nextAddress.getAndIncrement());
            device = new UsbDevice.Builder(name, vendorId(), productId(), 0, 0, 0, "stand-in", productName(),
                    "1.0", new UsbConfiguration[]{configuration()}, null, false, false, false, false, false)
                    .build(new IUsbSerialReader.Default());
            byName.put(name, this);
        }
        return device;
    }

    /** Leaves the bus; the host stops listing the device. */
    protected void detach() {
        UsbDevice d = device();
        Log.d(TAG, "detach " + d.getDeviceName());
        byName.remove(d.getDeviceName());
        synchronized (this) {
            device = null;
        }
        Host h = host;
        if (h != null) {
            h.detach(d);
        }
    }

    /** Comes onto the bus as the given device (itself, or what it turned into). */
    protected static void attach(UsbStandIn standIn) {
        UsbDevice d = standIn.device();
        Log.d(TAG, "attach " + d.getDeviceName());
        Host h = host;
        if (h != null) {
            h.attach(d);
        }
    }

    protected abstract int vendorId();

    protected abstract int productId();

    protected abstract String productName();

    /** The device's one configuration with its interfaces and endpoints. */
    protected abstract UsbConfiguration configuration();

    /**
     * A control transfer: for IN requests (requestType bit 7) the device fills buffer from offset;
     * returns the bytes moved, or -1 when the device stalls the request.
     */
    public abstract int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                        int offset, int length);

    /** A bulk or interrupt transfer on the endpoint; returns the bytes moved, or -1. */
    public abstract int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout);

    /** The host has closed a connection to the device; a device that acts on it overrides this. */
    public void closed() {
    }

    /** Builds a configuration of interfaces, each given as {interface, endpoint...}. */
    protected static UsbConfiguration config(Object[]... interfaces) {
        UsbConfiguration c = new UsbConfiguration(1, null, 0x80, 50);
        UsbInterface[] intfs = new UsbInterface[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            intfs[i] = (UsbInterface) interfaces[i][0];
            UsbEndpoint[] eps = new UsbEndpoint[interfaces[i].length - 1];
            for (int e = 0; e < eps.length; e++) {
                eps[e] = (UsbEndpoint) interfaces[i][e + 1];
            }
            intfs[i].setEndpoints(eps);
        }
        c.setInterfaces(intfs);
        return c;
    }
}
