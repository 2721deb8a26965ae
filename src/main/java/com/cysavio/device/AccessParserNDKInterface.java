/*
 * Loads the AccessHIDNDK native library when the class is first initialized and exposes its MSR
 * and OCR parsing functions, which take and return strings.
 */
package com.cysavio.device;

public class AccessParserNDKInterface {
	
    static {
        System.loadLibrary("AccessHIDNDK");
    }
	
	public native String AccessHIDParseMSR(String jsonData, String prefix, String suffix, boolean looseError);
	public native String AccessHIDParseOCR(String line1, String line2, String line3, boolean looseError);
	public native String AccessHIDParseLastError();
	
}
