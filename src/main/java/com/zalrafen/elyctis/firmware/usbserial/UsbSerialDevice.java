package com.zalrafen.elyctis.firmware.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

/**
 * A CDC ACM serial port over the Android USB host API: the communication interface takes the
 * line coding and control line requests, the data interface carries the bytes on its bulk
 * endpoints. Call open(), then the setters, then write().
 */
public class UsbSerialDevice {

    private static final String TAG = "UsbSerialDevice";

    private static final int USB_CLASS_CDC_DATA = 0x0A;
    private static final int ACM_REQUEST_TYPE = 0x21;                   //!< class request to the interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int TIMEOUT = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint outEndpoint;

    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Returns a port for the device on the open connection, or null when either is missing or the
     * device has no CDC data interface.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == USB_CLASS_CDC_DATA) {
                return new UsbSerialDevice(device, connection);
            }
        }
        Log.d(TAG, "no CDC data interface on " + device.getDeviceName());
        return null;
    }

    /**
     * Claims the communication and data interfaces, finds the bulk OUT endpoint, raises DTR and
     * RTS and sends the line coding. Returns false if an interface or the endpoint is missing or a
     * request fails.
     */
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            // The first communication interface and the first CDC data interface are kept. Both
            // fields survive a failed open(), so a second open() reuses them.
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = intf;
            } else if (intf.getInterfaceClass() == USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = intf;
            }
        }
        if (controlInterface == null || dataInterface == null) {
            Log.d(TAG, "open - missing CDC interfaces");
            return false;
        }
        // Both interfaces are claimed with force set to true, which detaches any kernel driver
        // bound to them. The control interface is claimed first; if the data claim fails, the
        // control interface stays claimed.
        if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
            Log.d(TAG, "open - cannot claim the interfaces");
            return false;
        }
        // There is no break, so when several bulk OUT endpoints exist, the last one wins.
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = dataInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = ep;
            }
        }
        if (outEndpoint == null) {
            Log.d(TAG, "open - no bulk OUT endpoint");
            return false;
        }
        // The value 0x03 sets bit 0 (DTR) and bit 1 (RTS). A negative transfer result means
        // failure and ends open() with false.
        if (controlRequest(SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS, null) < 0) {
            return false;
        }
        // The line coding goes out last, so the values set before open() reach the device here.
        return setLineCoding();
    }

    /**
     * Sets the rate in bits per second and sends the new line coding.
     */
    public void setBaudRate(int baudRate) {
        // Before open() this only stores the rate, because setLineCoding returns false while no
        // control interface is set. Its result is dropped here.
        this.baudRate = baudRate;
        setLineCoding();
    }

    /**
     * Sets the data bits (5, 6, 7, 8 or 16) and sends the new line coding.
     */
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    /**
     * Sets the stop bits: 1, 2, or 3 for one and a half; sends the new line coding.
     */
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    /**
     * Sets the parity (0 none, 1 odd, 2 even, 3 mark, 4 space) and sends the new line coding.
     */
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * CDC ACM carries no flow control request: 0 (off) is what the port does; any other value is
     * logged and ignored.
     */
    public void setFlowControl(int flowControl) {
        if (flowControl != 0) {
            Log.d(TAG, "setFlowControl - " + flowControl + " not supported by CDC ACM");
        }
    }

    /**
     * Writes the bytes on the bulk OUT endpoint in packets of its maximum size. Returns the number
     * of bytes written, or -1 if the port is not open or a transfer fails.
     */
    public int write(byte[] data) {
        if (outEndpoint == null || data == null) {
            Log.d(TAG, "write - port not open");
            return -1;
        }
        // Floored at 1, so a zero max packet size still moves the loop forward instead of asking
        // for 0-byte chunks.
        int packet = Math.max(outEndpoint.getMaxPacketSize(), 1);
        int offset = 0;
        while (offset < data.length) {
            // Chunks never exceed one packet: 100 bytes at a packet size of 64 go out as 64 then
            // 36. Offset advances by the count actually written.
            int n = connection.bulkTransfer(outEndpoint, data, offset, Math.min(packet, data.length - offset), TIMEOUT);
            if (n < 0) {
                Log.d(TAG, "write - bulk transfer failed at " + offset);
                return -1;
            }
            offset += n;
        }
        // An empty array makes no transfer and returns 0.
        return offset;
    }

    /**
     * Sends SET_LINE_CODING: rate (4 bytes little-endian), stop bits (0 one, 1 one and a half,
     * 2 two), parity, data bits. Does nothing before open().
     */
    private boolean setLineCoding() {
        if (controlInterface == null) {
            return false;
        }
        // Maps the setter's 1, 2 or 3 to the CDC codes 0, 2 or 1. Any other value is sent as 0
        // (one stop bit).
        byte stop = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
        // The rate is little-endian: 9600 = 0x2580 goes out as 80 25 00 00, followed by stop,
        // parity and data bits, 7 bytes in all.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stop, (byte) parity, (byte) dataBits};
        return controlRequest(SET_LINE_CODING, 0, coding) >= 0;
    }

    private int controlRequest(int request, int value, byte[] data) {
        // wIndex is the control interface's id. 0x21 is host-to-device, class request, interface
        // recipient. A negative result is logged and returned.
        int result = connection.controlTransfer(ACM_REQUEST_TYPE, request, value, controlInterface.getId(),
                data, data == null ? 0 : data.length, TIMEOUT);
        if (result < 0) {
            Log.d(TAG, "control request " + request + " failed: " + result);
        }
        return result;
    }
}
