package com.digitalpersona.uareu.dpfpddusbhost;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
* DPFPDD USB handle.
*/
public class DPFPDDUsbHandle
{
	/**
	* USB device manager
	*/
	public UsbManager mUsbManager;
	/**
	* USB device
	*/
	public UsbDevice device;
	/**
	* USB device connection
	*/
	public UsbDeviceConnection hConn;
	/**
	* USB interface
	*/
	public UsbInterface usbInterface = null;
	/**
	* USB endpoints
	*/
	public UsbEndpoint EP_bulk_in = null;
	/**
	 * Filled by DPFPDDUsbOpenDevice from endpoints 0, 1 and 2 of interface 0, in that order; the
	 * order is assumed rather than checked by endpoint type or direction.
	 */
	public UsbEndpoint EP_bulk_out = null;
	public UsbEndpoint EP_interrupt = null;
}
