/*
 * Pairs a USB device with its reader name and permission flag; TerminalFactory.ListAllDevices
 * builds these.
 */
package com.selnovel.smartcardio;

import android.hardware.usb.UsbDevice;

public final class DeviceInfo {
	public  UsbDevice device;
	public  String name;
	public 	boolean permitted;

	DeviceInfo(UsbDevice dev, String dev_name, boolean permit) {
		this.device      = dev;
		this.name	     = dev_name;
		this.permitted   = permit;
	}

}
