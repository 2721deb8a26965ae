/*
 * Callbacks that report reader power, missing permissions, connection and disconnection, using the
 * device-type codes below.
 */
package com.cysavio.device;

public interface AccessDeviceStatusListener {
	
	public final char DEVICE_TYPE_BARCODE = 0x01;
	public final char DEVICE_TYPE_MSR = 0x02;
	public final char DEVICE_TYPE_OCR = 0x04;
	/**
	 * Equals DEVICE_TYPE_MSR | DEVICE_TYPE_OCR, which is 0x02 | 0x04.
	 */
	public final char DEVICE_TYPE_MSR_OCR = 0x06;
	
	
	public boolean AccessDevicePowerStatus();
	public void AccessDeviceNoPermissions();
	public void AccessDeviceConnected(char deviceType, String manufacturer, String product);
	public void AccessDeviceDisconnected(int deviceType);
	
}
