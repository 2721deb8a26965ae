/*
 * Static slots shared across the package: the apdu instance, an activity, a buffer, and USB
 * connection and endpoint handles.
 */
package lib.apdu;

import android.app.Activity;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;

public abstract class sharedata {

	/**
	 * Set by the apdu constructor to the most recently created instance.
	 */
	public static apdu actapdu;
	public static Activity currAct;
	
	public static   ByteBuffer BitmapBuffer;
	public static   UsbDeviceConnection  mConnection_sc;

	public static     UsbInterface mInterface_sc;
	public static   UsbEndpoint  mEndpointBulkOut_sc;
	public static    UsbEndpoint  mEndpointBulkIn_sc;
	public static    UsbEndpoint  mEndpointInter_sc;
	public static  UsbEndpoint mEndpointIntr_sc=null;
}
