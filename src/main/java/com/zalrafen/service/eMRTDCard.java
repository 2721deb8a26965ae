/*
 * A Card subclass that accepts every card it is offered, keeps the ATR bytes it receives, and
 * supplies hex conversion helpers for byte arrays.
 */
package com.zalrafen.service;

import com.scdroid.ccid.USBReader;
import com.scdroid.smartcard.Card;

public class eMRTDCard extends Card {

	USBReader mReader;
	protected byte[] mATR;

	@Override
	public boolean IdentifyCard(byte[] ATR) { mATR = ATR; return true; }

	public String GetATR()                  { return toHexString(mATR); }

	public void close()                     { if(mReader!=null) { mReader.Close(); } }

	// HexString must be of the form "0123456789ABCD..." with no spaces between the bytes
	public static byte[] fromHexString(String HexString) {
		// Integer division drops a trailing odd character; for example, "0AFF" gives {10, -1}.
		int len = HexString.length()/2;
		byte[] bytes = new byte[len];
		for (int i=0; i<len; i++) {
			bytes[i] = (byte) Integer.parseInt(HexString.substring(i*2, i*2+2), 16);
		}		
		return bytes;
	}
	
    public static String toHexString(byte[] data, String separator) {
		String HexString = "";
		for (int i=0; i<data.length; i++) {
			// Each byte prints as two uppercase hex digits, so {10, -1} with ":" as separator
			// gives "0A:FF".
			HexString = HexString + (i > 0 ? separator : "") + String.format("%02X", data[i]);
		}
		return HexString;
	}
    
    public static String toHexString(byte[] data) {
    	return toHexString(data, " ");
    }
	
}
