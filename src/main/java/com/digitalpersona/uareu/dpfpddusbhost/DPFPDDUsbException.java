package com.digitalpersona.uareu.dpfpddusbhost;

/**
 * Failure of a DPFPDDUsbHost call, with the error code handed back to the native layer.
 */
public class DPFPDDUsbException extends Exception
{
	/**
	* Error code
	*/
	public int ErrorCode;

	public DPFPDDUsbException(int errorCode)
	{
		// The code also goes into the message, so logs and stack traces show it without reading
		// ErrorCode.
		super("DPFPDD USB error " + errorCode);
		ErrorCode = errorCode;
	}
}
