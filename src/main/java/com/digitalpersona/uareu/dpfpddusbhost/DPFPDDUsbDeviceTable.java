package com.digitalpersona.uareu.dpfpddusbhost;

/**
 * USB ids of the supported readers: row i is VendorID[i] with ProductID[i].
 */
public class DPFPDDUsbDeviceTable
{
	/**
	* Vendor ids
	*/
	public static final int[] VendorID = {0x05BA};
	/**
	* Product ids
	*/
	public static final int[] ProductID = {0x000D};
}
