package com.jallevia.reader;

/**
 * The answer to one reader operation: a response code (0 on success, see ResponseCode) and the
 * data that came with it, or null.
 */
public class DualCardResponse {

	/**
	 * Starts at 0, the success code, until setResponseCode is called.
	 */
	private int responseCode;
	private byte[] responseData;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to it show through.
	 */
	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}
}
