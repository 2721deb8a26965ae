/*
 * Major, minor and revision numbers, filled in by CMI.getCMIrisVersion.
 */
package com.talvato.sdk;

public class Version {
	
	public int major;
	public int minor;
	public int revision;
}
