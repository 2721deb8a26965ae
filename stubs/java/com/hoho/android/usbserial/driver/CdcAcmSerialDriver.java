/*
 * Stand-in for com.hoho.android.usbserial.driver.CdcAcmSerialDriver (usb-serial-for-android): a
 * CDC-ACM port. The bytes written go to the device on the port, which here is the stand-in of the
 * Elyctis MRZ scanner (ElyctisScanner) when the device is that scanner; reads return what it sent,
 * one USB packet (64 bytes) at a time.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public class CdcAcmSerialDriver extends UsbSerialDriver {
    private static final int MAX_PACKET_SIZE = 64;

    private ElyctisScanner scanner;
    private boolean opened = false;

    public CdcAcmSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public synchronized void open() throws IOException {
        if (mDevice == null || mConnection == null) {
            throw new IOException("No USB connection");
        }
        if (scanner == null) {
            scanner = ElyctisScanner.isScanner(mDevice) ? new ElyctisScanner() : null;
        }
        opened = true;
    }

    @Override
    public synchronized void close() throws IOException {
        // Unlike the library's close(), which also closes the USB connection, this leaves the
        // connection open and only drops the scanner.
        scanner = null;
        opened = false;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        ElyctisScanner device;
        synchronized (this) {
            device = scanner;
        }
        if (device == null) {
            sleep(timeoutMillis);
            return 0;
        }
        return device.read(dest, Math.min(dest.length, MAX_PACKET_SIZE), timeoutMillis);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        ElyctisScanner device;
        synchronized (this) {
            if (!opened) {
                throw new IOException("Port not open");
            }
            device = scanner;
        }
        if (device != null) {
            device.receive(src);
        }
        return src.length;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
