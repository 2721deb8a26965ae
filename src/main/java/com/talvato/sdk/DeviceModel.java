/*
 * Two model codes, 0 and 1, held as static int fields.
 */
package com.talvato.sdk;

public class DeviceModel
{
	public static int CMI_DMX_EMX_MODEL = 0;
	public static int CMI_BMT_MODEL =1;
}
