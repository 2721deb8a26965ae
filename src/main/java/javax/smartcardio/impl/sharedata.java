/*
 * Holds public static fields that any class can read or replace: a USB connection, its interface
 * and endpoints, two controller references and a byte buffer.
 */
package javax.smartcardio.impl;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.zalrafen.service.APDUCardReaderController;
import com.zalrafen.service.EktpCardReaderController;

import java.nio.ByteBuffer;

/**
 * It is abstract and has no abstract members, so it cannot be instantiated directly and serves
 * only as a holder of static fields.
 */
public abstract class sharedata {
    /**
     * Every field starts as null until some code assigns it, so callers must check for null before
     * use.
     */
    public static UsbDeviceConnection mConnection_sc;
    public static UsbEndpoint mEndpointIntr_sc;
    public static UsbInterface mInterface_sc;

    public static UsbEndpoint mEndpointBulkIn_sc;
    public static UsbEndpoint mEndpointBulkOut_sc;
    public static UsbEndpoint mEndpointInter_sc;


    public static APDUCardReaderController apduContext;
    public static EktpCardReaderController currContext;

    public static ByteBuffer BitmapBuffer;
}
