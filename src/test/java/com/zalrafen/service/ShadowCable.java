package com.zalrafen.service;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.zalrafen.stubs.usb.UsbStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's side of the cable: hands each transfer on a connection to the stand-in of its
 * device, where Robolectric's shadow answers control transfers with their length and echoes
 * bulk transfers; a device without a stand-in does not answer. Closing the connection tells the
 * stand-in.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCable extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;

    private UsbStandIn device() {
        // The device is looked up on each call from the connection's mDevice field, so this name
        // must match the framework's field.
        return UsbStandIn.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        // The form without an offset is the same transfer starting at offset 0.
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        UsbStandIn d = device();
        // the setup packet carries one byte each for the type and the request, two for value and index
        return d == null ? -1 : d.controlTransfer(requestType & 0xFF, request & 0xFF, value & 0xFFFF,
                index & 0xFFFF, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn d = device();
        return d == null ? -1 : d.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected void close() {
        UsbStandIn d = device();
        if (d != null) {
            d.closed();
        }
    }
}
