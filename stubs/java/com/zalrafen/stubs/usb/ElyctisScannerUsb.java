/*
 * Stand-in for the Elyctis MRZ scanner (USB 0x2B78:0x0005) as the USB host API sees it: a CDC ACM
 * port (interface 0 communication with an interrupt IN endpoint, interface 1 data with bulk OUT
 * and IN endpoints) that takes frames [code][lenHi][lenLo][payload] at 9600 baud 8N1. Of its
 * frames it acts on the boot frame 0xFA "Erase Magic number": it resets into its DFU bootloader,
 * leaving the bus and coming back as the DFU device (ElyctisDfuDevice). Bytes sent at another line
 * coding arrive garbled and are dropped. It senses nothing for this, so it reads no input file.
 */
package com.zalrafen.stubs.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ElyctisScannerUsb extends UsbStandIn {

    private static final String TAG = "ElyctisScannerUsb";
    private static final byte BOOT_CODE = (byte) 0xFA;
    private static final byte[] BOOT_MAGIC = "Erase Magic number".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LINE_CODING_9600_8N1 = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};

    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private byte[] lineCoding = new byte[7];
    private ElyctisDfuDevice bootloader;

    @Override
    protected int vendorId() {
        return 0x2B78;
    }

    @Override
    protected int productId() {
        return 0x0005;
    }

    @Override
    protected String productName() {
        return "MRZ scanner";
    }

    @Override
    protected UsbConfiguration configuration() {
        return config(new Object[]{new UsbInterface(0, 0, "CDC ACM", 2, 2, 1), new UsbEndpoint(0x83, 3, 16, 16)},
                new Object[]{new UsbInterface(1, 0, "CDC data", 0x0A, 0, 0),
                        new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
    }

    /** The DFU device the scanner came back as, or null while it runs its firmware. */
    public synchronized ElyctisDfuDevice bootloader() {
        return bootloader;
    }

    @Override
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                            int offset, int length) {
        if (requestType == 0x21 && request == 0x20 && length == 7) {        // SET_LINE_CODING
            lineCoding = Arrays.copyOfRange(buffer, offset, offset + 7);
            return length;
        }
        if (requestType == 0x21 && request == 0x22) {                       // SET_CONTROL_LINE_STATE
            return 0;
        }
        if (requestType == 0xA1 && request == 0x21 && length >= 7) {       // GET_LINE_CODING
            System.arraycopy(lineCoding, 0, buffer, offset, 7);
            return 7;
        }
        return -1;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != 0) {                                 // IN: nothing to say
            sleep(timeout);
            return 0;
        }
        boolean boot;
        synchronized (this) {
            if (!Arrays.equals(lineCoding, LINE_CODING_9600_8N1)) {
                Log.d(TAG, "garbled bytes at line coding " + Arrays.toString(lineCoding));
                return length;
            }
            fromHost.write(buffer, offset, length);
            boot = takeBootFrame();
        }
        if (boot) {
            Log.d(TAG, "boot frame: resetting into the DFU bootloader");
            detach();
            ElyctisDfuDevice dfu = new ElyctisDfuDevice();
            synchronized (this) {
                bootloader = dfu;
            }
            attach(dfu);
        }
        return length;
    }

    /** Takes the complete frames from the received bytes; true if one was the boot frame. */
    private boolean takeBootFrame() {
        byte[] buf = fromHost.toByteArray();
        int pos = 0;
        boolean boot = false;
        while (buf.length - pos >= 3) {
            int len = ((buf[pos + 1] & 0xFF) << 8) | (buf[pos + 2] & 0xFF);
            if (buf.length - pos - 3 < len) {
                break;
            }
            if (buf[pos] == BOOT_CODE && Arrays.equals(Arrays.copyOfRange(buf, pos + 3, pos + 3 + len), BOOT_MAGIC)) {
                boot = true;
            }
            pos += 3 + len;
        }
        fromHost.reset();
        fromHost.write(buf, pos, buf.length - pos);
        return boot;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(Math.min(ms, 100));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
