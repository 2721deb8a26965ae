/*
 * Java bindings to a native capture library that is loaded once, when the class is first
 * initialized. Most calls are static natives taking the int handle created by createCMIris. Some
 * private natives return results through small arrays, and public wrappers turn these into
 * Version, Event and DMEvent objects. Another wrapper unpacks a DeviceInfo into its four strings.
 * The wrappers pass the native int result straight back to the caller.
 */
package com.talvato.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class CMI
{
  	static
  	{
  		// The libraries are loaded in this order before any native method can bind; a missing
  		// library makes class initialization fail with UnsatisfiedLinkError.
  		System.loadLibrary("Qt5Core");
  		System.loadLibrary("cmirisLib");
  		System.loadLibrary("cmiris");
  	}
  	
	/**
	 * native methods
	 */
	 public static native int         createCMIris(
	 		int                  deviceModel,
	 		int[]                handleOut
	 );
	 
	/**
	 * Private; callers use the public overload that takes a DeviceInfo.
	 */
	private static native int        openDevice(
			int                  handle,
			String               modelName,
			String               serialNumber,
			String               hardwareRev,
			String               firmwareRev
	);
	
	public static native int         closeDevice(
			int                  handle
	);
	
	public static native int         destroyCMIris(
			int                  handle
	);
	
	public static native int         startCapture(
			int                  handle,
			ByteBuffer           buffer
	);
	
	public static native int         stopCapture(
			int                  handle
	);
	
	public static native int         setBMTMode(
			int                  handle,
			int                  mode
	);
	
	public static native int         setWhichEye(
			int                  handle,
			int                  whichEye
	);
	
	public static native ByteBuffer  malloc(
			int                  size
	);
	
	public static native void        free(
			ByteBuffer           buffer
	);
	
	public static native ByteBuffer  fromImage(
			int                  image,
			int                  width,
			int                  height
	);
	
	public static native void        blit8To32(
			Bitmap               dst,
			ByteBuffer           src,
			int                  width,
			int                  height
	);
	
	public static native int         getBufferSize(
			int                  handle,
			int                  whichEye,
			int                  whichImage,
			int[]                bufferSizeOut
	);
	
	public static native int         forceCapture(
			int                  handle
	);

	public static native int         releasePreviewBuffer(
			int                  handle,
			int                  index
	);

	/**
	 * Reports the three version numbers through one-element arrays and is wrapped by the public
	 * no-argument getCMIrisVersion.
	 */
	private static native void       getCMIrisVersion(
			int[]                major,
			int[]                minor,
			int[]                revision
	);

	/**
	 * Raw form that fills an int array; the public overload turns that array into an Event.
	 */
	private static native int        readEvent(
			int                  handle,
			int[]                eventOut,
			int                  timeOut
	);

	/**
	 * Raw form that fills an event code and a device description string array; it is wrapped by
	 * the public DMEvent overload.
	 */
	private static native int        readDMEvent(
			int                  handle,
			int[]                eventOut,
			String[]             deviceInfoOut,
			int                  timeOut
	);
    
	public static native void        chmod777();

	/**
	 * getVersion
	 * @return the library version
	 */
	public static Version            getCMIrisVersion()
	{
		// One-element arrays act as out-parameters, since Java cannot pass an int by reference.
		int[] major = new int[1];
		int[] minor = new int[1];
		int[] revision = new int[1];
		
		getCMIrisVersion( major, minor, revision );
		Version v = new Version();
		v.major    = major[0];
		v.minor    = minor[0];
		v.revision = revision[0];
		
		return v;
	}

    /**
     * Opens the device described by the given device info.
     */
    public static int openDevice(
			int                  handle,
			DeviceInfo           deviceInfo
    )
    {
    	// Passes the four DeviceInfo strings in field order; a null deviceInfo throws
    	// NullPointerException here.
    	return openDevice( handle, deviceInfo.modelName, deviceInfo.serialNumber, deviceInfo.hardwareRev, deviceInfo.firmwareRev );
    }
    
	/**
	 * Reads the next event; the result is stored in eventOut[0].
	 */
	public static int readEvent(
			int                  handle,
			Event[]              eventOut,
			int                  timeOut
	)
	{
		// The array is sized by Event.createIntsArray and then filled by the native readEvent.
		int[] eventArray = Event.createIntsArray();
		int err = readEvent( handle, eventArray, timeOut );
		// eventOut[0] is replaced even when err is not CmiError.SUCCESS, so callers need to check
		// err first; eventOut needs at least one element.
		eventOut[0] = new Event( eventArray );
		
		return err;
	}
	
	/**
	 * Reads the next device manager event; the result is stored in dmEventOut[0].
	 */
	public static int readDMEvent(
			int                  handle,
			DMEvent[]            dmEventOut,
			int                  timeOut
	)
	{
		int[] eventArray = new int[1];
		// Starts as four empty strings, so entries the native call leaves unfilled still produce
		// empty fields rather than nulls.
		String[] deviceInfoArray = DeviceInfo.createStringsArray();
		int err = readDMEvent( handle, eventArray, deviceInfoArray, timeOut );
		// As with readEvent, dmEventOut[0] is replaced whatever err says and needs at least one
		// element.
		dmEventOut[0] = new DMEvent( eventArray[0], deviceInfoArray );
		
		return err;
	}
}
