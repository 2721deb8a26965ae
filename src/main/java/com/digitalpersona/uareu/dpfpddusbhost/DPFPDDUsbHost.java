/*
 * Finds attached USB devices whose vendor and product IDs appear as a pair in
 * DPFPDDUsbDeviceTable, reports them, and opens one by its device name into a DPFPDDUsbHandle that
 * all later calls share. The expected order is: count the devices, query that many, check or
 * request permission, open, then read, write, poll status or send commands, and finally close.
 * Every failure is reported as a DPFPDDUsbException with the same code. DPFPDDUsbGetFD hands the
 * open connection's descriptor to native code.
 */
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class DPFPDDUsbHost extends Application {
	/**
	* USB request constants
	*/
	private static final byte USB_VENDOR_REQUEST = (byte)0x40;

	private static final byte USB_VENDOR_REQUEST_READ = (byte)0xC0;

	private static final byte USB_REQUEST_WRITE = (byte)0x0C;

	private static final int USB_VALUE = 0x100;

	private static final byte USB_REQ_GET_DESCRIPTOR = 0x06;

	private static final byte USB_REQ_SET_CONFIGURATION = 0x09;
	
	private static final byte USB_RECIP_DEVICE = 0x00;

	private static final byte USB_ENDPOINT_IN = (byte)0x80;

	private static final byte USB_ENDPOINT_OUT = (byte)0x00;
	
	private static final int USB_BULK_TIMEOUT = 5000;
	
	private static final int USB_CONTROL_TIMEOUT = 1000;
	/**
	* OS native functions
	*/
	public static native Context DPFPDDUsbGetContext();
	public static native int DPFPDDUsbInit(Object context);
	/**
	* DPFPDDUsbGetDeviceCount - Get connected devices count
	*/
	public static int DPFPDDUsbGetDeviceCount(Context appContext)
	{
		int count = 0;
		
		UsbManager mUsbManager = (UsbManager)appContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			// The two table arrays are paired by index, so a device is counted once for each
			// matching VendorID[i]/ProductID[i] pair.
			for(int i = 0; i < DPFPDDUsbDeviceTable.VendorID.length; i++)
			{
				if(device.getVendorId() == DPFPDDUsbDeviceTable.VendorID[i])
				{
					if(device.getProductId() == DPFPDDUsbDeviceTable.ProductID[i])
					{
						count++;
					}
				}
			}
		}
		
		return count;
	}
	/**
	* DPFPDDUsbQueryDevices - Get info of all connected devices
	*/
	public static DPFPDDUsbDeviceInfo[] DPFPDDUsbQueryDevices(Context appContext, int dev_cnt)
	{
		// The array always has dev_cnt slots; if fewer devices match, the remaining slots stay
		// null, and matches beyond dev_cnt are skipped.
		DPFPDDUsbDeviceInfo[] DeviceInfo = new DPFPDDUsbDeviceInfo[dev_cnt];
		int count = 0;
	
		UsbManager mUsbManager = (UsbManager)appContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext()){
			UsbDevice device = deviceIterator.next();
			for(int i = 0; i < DPFPDDUsbDeviceTable.VendorID.length; i++){
				if(device.getVendorId() == DPFPDDUsbDeviceTable.VendorID[i]){
					if(device.getProductId() == DPFPDDUsbDeviceTable.ProductID[i]){
						if(count < dev_cnt){
							// If filling an entry throws, count is not advanced, so the next match
							// reuses the same slot.
							try{
								DeviceInfo[count] = new DPFPDDUsbDeviceInfo();
								DeviceInfo[count].DeviceID = device.getDeviceId();
								DeviceInfo[count].DeviceName = device.getDeviceName();
								DeviceInfo[count].DeviceVID = device.getVendorId();
								DeviceInfo[count].DevicePID = device.getProductId();
								count++;
							} 
							catch (Exception ex){
							}
						}
					}
				}
			}
		}
		
		return DeviceInfo;
	}
	/**
	* DPFPDDUsbCheckAndRequestPermissions - Check and request android system permissions to open device
	*/
	public static boolean DPFPDDUsbCheckAndRequestPermissions(Object appContext, Object mPermissionIntent, String DeviceName) throws DPFPDDUsbException
	{			
		// Returns true only when permission is already held; false means a request was just sent
		// and the answer comes later through the PendingIntent, so the caller must check again
		// before opening.
		boolean have_perm = true;
	 		
		UsbManager mUsbManager = (UsbManager)((Context)appContext).getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext()){
			UsbDevice device = deviceIterator.next();
			if(DeviceName.equals(device.getDeviceName())){				
				if (! mUsbManager.hasPermission(device)) {
					mUsbManager.requestPermission(device, (PendingIntent)mPermissionIntent);
					have_perm = false;
				}
				return have_perm;
			}
		}
		
		throw new DPFPDDUsbException(96075807);
	}
	/**
	* DPFPDDUsbOpenDevice - Open USB device
	*/
	public static DPFPDDUsbHandle DPFPDDUsbOpenDevice(Context appContext, String DeviceName) throws DPFPDDUsbException
	{
		boolean device_found = false;
		DPFPDDUsbHandle usbHandle = new DPFPDDUsbHandle();
		
		usbHandle.mUsbManager = (UsbManager)appContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbHandle.mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext())
		{
			// The handle keeps the device found by the loop; break stops the search at the first
			// name match, so later devices cannot overwrite it.
			usbHandle.device = deviceIterator.next();
			if(DeviceName.equals(usbHandle.device.getDeviceName())){
				device_found = true;				
				if (! usbHandle.mUsbManager.hasPermission(usbHandle.device)) {
					throw new DPFPDDUsbException(96075807);
				}
				break;
			}
		}
		
		if(!device_found)
		{
			throw new DPFPDDUsbException(96075807);
		}
		
		// Endpoints are taken by position on interface 0 (0 as bulk in, 1 as bulk out, 2 as
		// interrupt); their direction and type are not checked here.
		usbHandle.usbInterface = usbHandle.device.getInterface(0);		
		usbHandle.EP_bulk_in = usbHandle.usbInterface.getEndpoint(0);
		usbHandle.EP_bulk_out = usbHandle.usbInterface.getEndpoint(1);
		usbHandle.EP_interrupt = usbHandle.usbInterface.getEndpoint(2);
		
		usbHandle.hConn = usbHandle.mUsbManager.openDevice(usbHandle.device);
		if(usbHandle.hConn == null)
		{
			throw new DPFPDDUsbException(96075807);
		}
		
		// Passing true forces any kernel driver off the interface; on failure the connection is
		// closed first, so no open connection is left behind.
		if(!usbHandle.hConn.claimInterface(usbHandle.usbInterface, true))
		{
			usbHandle.hConn.close();
			throw new DPFPDDUsbException(96075807);
		}
				
		//Initialize device parameters		
		byte[] tmp_bytes = new byte[64];		
		// The start-up sequence sets configuration 0, reads the first 64 bytes of configuration
		// descriptor 0 (wValue 0x200 is type 2, index 0), sets configuration 1, then issues the
		// same 8-byte vendor read that DPFPDDUsbReadStatusReg uses. The transfer results are not
		// checked.
		usbHandle.hConn.controlTransfer(USB_RECIP_DEVICE, USB_REQ_SET_CONFIGURATION, 0, 0, tmp_bytes, 0, USB_CONTROL_TIMEOUT);		
		usbHandle.hConn.controlTransfer(USB_ENDPOINT_IN, USB_REQ_GET_DESCRIPTOR, 0x200, 0, tmp_bytes, 0x40, USB_CONTROL_TIMEOUT);
		usbHandle.hConn.controlTransfer(USB_RECIP_DEVICE, USB_REQ_SET_CONFIGURATION, 1, 0, tmp_bytes, 0, USB_CONTROL_TIMEOUT);
		usbHandle.hConn.controlTransfer(0xC0, USB_REQUEST_WRITE, 0, 0, tmp_bytes, 8, USB_CONTROL_TIMEOUT);
		
		return usbHandle;
	}
	/**
	* DPFPDDUsbCloseDevice - Close USB device
	*/
	public static void DPFPDDUsbCloseDevice(DPFPDDUsbHandle usbHandle)
	{
		// Does nothing for a handle that never got a connection; the interface is released before
		// the connection is closed.
		if(usbHandle.hConn != null)
		{
			usbHandle.hConn.releaseInterface(usbHandle.usbInterface);
			usbHandle.hConn.close();
		}
	}
	/**
	* DPFPDDUsbReadData - Read data from USB device through bulk transfer
	*/
	public static byte[] DPFPDDUsbReadData(DPFPDDUsbHandle usbHandle, int length) throws DPFPDDUsbException
	{
		byte[] pBuffer = new byte[length];
		if(usbHandle.hConn == null)
		{
			throw new DPFPDDUsbException(96075807);
		}
		// bulkTransfer returns -1 on error or timeout, so both failures and short reads throw;
		// only an exact length succeeds.
		int bytes_transferred = usbHandle.hConn.bulkTransfer(usbHandle.EP_bulk_in, pBuffer, length, USB_BULK_TIMEOUT);
		if(bytes_transferred != length)
		{
			throw new DPFPDDUsbException(96075807);
		}
		return pBuffer;
	}
	/**
	* DPFPDDUsbWriteData - Write data to USB device through bulk transfer
	*/
	public static void DPFPDDUsbWriteData(DPFPDDUsbHandle usbHandle, byte[] pBuffer, int length) throws DPFPDDUsbException
	{				
		if(usbHandle == null)
		{
			throw new DPFPDDUsbException(96075807);
		}
		
		if(usbHandle.hConn == null)
		{
			throw new DPFPDDUsbException(96075807);
		}
		// The first length bytes of pBuffer are sent, and anything other than a full write throws.
		int bytes_transferred = usbHandle.hConn.bulkTransfer(usbHandle.EP_bulk_out, pBuffer, length, USB_BULK_TIMEOUT);
		if(bytes_transferred != length)
		{
			throw new DPFPDDUsbException(96075807);
		}
	}
	/**
	 * Turns each byte into two uppercase hex digits, high nibble first; for example {0x3A,
	 * (byte)0xFF} gives "3AFF".
	 */
	public static String bytesToHex(byte[] bytes) 
	{
	    final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        // The mask stops sign extension, so (byte)0xFF becomes 255 instead of -1 and indexes
	        // the table correctly.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	/**
	* DPFPDDUsbReadStatusReg - Read device status register from USB device through control transfer
	*/
	public static int DPFPDDUsbReadStatusReg(DPFPDDUsbHandle usbHandle) throws DPFPDDUsbException
	{
		int reg_value = 0;
		
		byte[] pBuffer = {0, 0, 0, 0, 0, 0, 0, 0};
		if(usbHandle.hConn == null)
		{
			throw new DPFPDDUsbException(96075807);
		}
			
		// Vendor device-to-host request expecting exactly 8 bytes; anything shorter or a failed
		// transfer throws.
		int bytes_transferred = usbHandle.hConn.controlTransfer(USB_VENDOR_REQUEST_READ, USB_REQUEST_WRITE, 0, 0, pBuffer, 8, USB_CONTROL_TIMEOUT);
		if(bytes_transferred != 8)
		{
			throw new DPFPDDUsbException(96075807);
		}
		
		// Bytes 4 to 7 are combined little-endian; bytes 4..7 = 01 00 40 00 give 0x00400001, and
		// byte 7 at 0x80 or above makes the result negative.
		reg_value += (pBuffer[7] & 0xFF) << 24;
		reg_value += (pBuffer[6] & 0xFF) << 16;
		reg_value += (pBuffer[5] & 0xFF) << 8;
		reg_value += pBuffer[4] & 0xFF;
		
		return reg_value;
	}
	/**
	* DPFPDDUsbSendCommand - Send command to USB device through control transfer
	*/
	public static void DPFPDDUsbSendCommand(DPFPDDUsbHandle usbHandle, short command) throws DPFPDDUsbException
	{
		boolean ready = false;
		byte[] data_bytes = {0, 0, 0, 0, 0, 0, 0, 0};
		long status_reg = 0;
		
		// Polls the status register up to 20 times at 50 ms intervals, so it waits about one
		// second for bit 0x4000 to clear before failing; an interrupt ends the wait at once.
		for(int i = 0; i < 20; i++)
		{
			status_reg = DPFPDDUsbReadStatusReg(usbHandle);			
			// Only bit 0x4000 is tested, so the long copy of the int register gives the same
			// result as the int would.
			if((status_reg & 0x4000) == 0)
			{
				ready = true;
				break;
			}
			
			try{
				Thread.sleep(50);
			}
			catch(InterruptedException ex){
				// The caller's interrupt is kept, and the device taken as not ready.
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		if(!ready)
		{
			throw new DPFPDDUsbException(96075807);
		}
				
		// Vendor host-to-device request with USB_VALUE as wValue, the command as wIndex and one
		// zero data byte; success means exactly that one byte was accepted.
		int bytes_transferred = usbHandle.hConn.controlTransfer(USB_VENDOR_REQUEST, USB_REQUEST_WRITE, USB_VALUE, command, data_bytes, 1, USB_CONTROL_TIMEOUT);

		if(bytes_transferred != 1)
		{
			throw new DPFPDDUsbException(96075807);
		}
	}
	/**
	* DPFPDDUsbGetFD - Get device file descriptor to interact with USB device in native mode wrappers
	*/
	public static int DPFPDDUsbGetFD(DPFPDDUsbHandle usbHandle)
	{
		// Needs a handle whose connection is open; the descriptor belongs to the connection and is
		// no longer usable once DPFPDDUsbCloseDevice has closed it.
		return usbHandle.hConn.getFileDescriptor();
	}
}
