/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver (usb-serial-for-android): a
 * serial port over an opened USB device. Only the members this project calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public abstract class UsbSerialDriver {
    protected final UsbDevice mDevice;
    protected final UsbDeviceConnection mConnection;

    protected UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        mDevice = device;
        mConnection = connection;
    }

    public abstract void open() throws IOException;

    public abstract void close() throws IOException;

    /** Reads what the device sent, at most one USB packet; 0 when nothing came within timeoutMillis. */
    public abstract int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Writes src to the device; returns the number of bytes written. */
    public abstract int write(byte[] src, int timeoutMillis) throws IOException;
}
