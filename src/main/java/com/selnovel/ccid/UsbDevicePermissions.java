/*
 * Checks USB permission for the Android USB device behind a reader name, and opens that device,
 * keeping each opened connection in a map so it can be closed later. A reader is matched to a
 * device by comparing the last-but-two and last-but-one space-separated integers of the reader
 * name with the last two slash-separated integers of the device name. When the activity is null,
 * checking is off: every reader counts as permitted and GetReaderFd returns 0.
 * CloseDeviceConnection can only find a connection that GetReaderFd stored.
 */
package com.selnovel.ccid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class UsbDevicePermissions
{
	//============================================================================================================================
	// data members
	private  boolean mCheckPermssions = false;
	private  UsbManager mUsbManager = null;
	private Context mApplicationContext = null;
	/**
	 * Static, so every instance shares the context from the last instance constructed with a
	 * non-null activity.
	 */
	private  static Context mParentContext;
	/**
	 * Keyed by the handle built in GetReaderFd; entries are added there and removed in
	 * CloseDeviceConnection.
	 */
	private HashMap<Long, UsbDeviceConnection> mConnections = new HashMap<Long, UsbDeviceConnection>();


	//============================================================================================================================
	// constructor
	public UsbDevicePermissions(Object iActivity)
	{
	    // A null activity turns permission checking off rather than failing.
	    if(iActivity == null)
	    	mCheckPermssions = false;
	    else
	    {
			mCheckPermssions = true;
		    // The activity must be a Context, or this cast throws ClassCastException.
		    mParentContext = (Context)iActivity;
		    mUsbManager = (UsbManager)mParentContext.getSystemService(Context.USB_SERVICE);
		    mConnections.clear();
	    }

	}

    //============================================================================================================================
    // CloseDeviceConnection to release reader
    public void CloseDeviceConnection(Long iHandle)
    {
    	// An unknown handle gives null here, and close then throws NullPointerException; the
    	// connection is closed before its map entry is dropped.
    	UsbDeviceConnection connection = mConnections.get(iHandle);
		connection.close();
		mConnections.remove(iHandle);
    }

	//============================================================================================================================
	// ReaderHasPermissions
	public boolean ReaderHasPermissions(String iReaderName)
	{
		if(mCheckPermssions)
		{
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			while(deviceIterator.hasNext())
			{
				UsbDevice device = deviceIterator.next();

		        // The reader name must end in three space-separated integers, or indexing or
		        // parseInt throws.
		        String[] separated = iReaderName.split(" ");
				int A1 = Integer.parseInt(separated[separated.length-3]);
				int A2 = Integer.parseInt(separated[separated.length-2]);

				// The device name must end in two slash-separated integers; for example, a name
				// ending 001/005 gives d1 = 1 and d2 = 5.
				separated = device.getDeviceName().split("/");
				int d1 = Integer.parseInt(separated[separated.length-2]);
				int d2 = Integer.parseInt(separated[separated.length-1]);

				if(A1 == d1 && A2 == d2)
				{
					// The first matching device decides the answer, and later devices are not
					// examined.
					return mUsbManager.hasPermission(device);
				}
			}
			return false;
		}
		else
			return true;
	}

	//============================================================================================================================
	// GetReaderFd to open reader and return its file descriptor
	public int GetReaderFd(String iReaderName)
	{
		if(mCheckPermssions)
		{
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			while(deviceIterator.hasNext())
			{
				UsbDevice device = deviceIterator.next();

				String[] separated = iReaderName.split(" ");
				int A1 = Integer.parseInt(separated[separated.length-3]);
				int A2 = Integer.parseInt(separated[separated.length-2]);
				int A3 = Integer.parseInt(separated[separated.length-1]);

				separated = device.getDeviceName().split("/");
				int d1 = Integer.parseInt(separated[separated.length-2]);
				int d2 = Integer.parseInt(separated[separated.length-1]);

				if(A1 == d1 && A2 == d2)
				{
			    	// For a reader name ending "1 5 2" and a device name ending 001/005, the
			    	// handle is 1*65536 + 5*256 + 2 = 66818.
			    	Long devHandle = (long)(d1*0x10000 + d2*0x100 + A3);
					UsbDeviceConnection connection = mUsbManager.openDevice(device);
					if(connection != null)
					{
						mConnections.put(devHandle, connection);
						// Only a connection that actually opened is stored, and its native file
						// descriptor is returned.
						return connection.getFileDescriptor();
					}
					// A return of 0 means the matching device could not be opened, and no map
					// entry is made.
					return 0;
				}
			}
			return 0;
		}
		else
			return 0;
	}



}
