/*
 * Four descriptive device strings, exchanged with native code as a string array in fixed order;
 * CMI.readDMEvent fills one, and CMI.openDevice reads one.
 */
package com.talvato.sdk;

public class DeviceInfo
{
	/**
	 * Matches the number of public string fields.
	 */
	private static final int NUMBER_OF_STRINGS = 4;

	public String   modelName      	= "";
	public String   serialNumber   	= "";
	public String   hardwareRev    	= "";
	public String   firmwareRev    	= "";

	public static String[] createStringsArray()
	{
		String[] strings = new String[NUMBER_OF_STRINGS];
        for( int i = 0; i < strings.length; i++ )
        {
        	// Empty strings rather than nulls, so any entry left unfilled stays empty.
        	strings[i] = "";
        }
		
		return strings;
	}
	
	public DeviceInfo()
	{
		
	}
	
	/**
	 * Fills the fields in order: model name, serial number, hardware and firmware revision.
	 */
	public DeviceInfo( String[] strings )
	{
		this();
		// A null or short array leaves the remaining fields as empty strings, and entries past the
		// fourth are ignored.
		if( strings != null )
		{
			int n = strings.length;
			if( 0 < n )
			{
				modelName = strings[0];
			}
			if( 1 < n )
			{
				serialNumber = strings[1];
			}
			if( 2 < n )
			{
				hardwareRev = strings[2];
			}
			if( 3 < n )
			{
				firmwareRev = strings[3];
			}
		}
	}
}
