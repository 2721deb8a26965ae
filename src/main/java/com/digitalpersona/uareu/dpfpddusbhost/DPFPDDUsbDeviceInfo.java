package com.digitalpersona.uareu.dpfpddusbhost;

/**
 * One connected reader as DPFPDDUsbQueryDevices lists it.
 */
public class DPFPDDUsbDeviceInfo
{
	/**
	* USB device id
	*/
	public int DeviceID;
	/**
	* USB device name (its path under /dev/bus/usb)
	*/
	public String DeviceName;
	/**
	* USB vendor id
	*/
	public int DeviceVID;
	/**
	* USB product id
	*/
	public int DevicePID;
}
