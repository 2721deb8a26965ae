/*
 * Pairs a device-manager event code, one of the constants 5 to 8, with the device it concerns;
 * CMI.readDMEvent builds these.
 */
package com.talvato.sdk;

public class DMEvent
{
	public static final int DEVICE_ARRIVAL    = 5;
	public static final int DEVICE_REMOVAL    = 6;
	public static final int POWER_SUSPENDED   = 7;
	public static final int POWER_RESUMED     = 8;
	
	public int event;
	public DeviceInfo deviceInfo;
	
	public DMEvent()
	{
		event = 0;
		deviceInfo = new DeviceInfo();
	}
	
	public DMEvent( int event, String[] strings )
	{
    	this.event = event;
    	deviceInfo = new DeviceInfo( strings );
	}
}
