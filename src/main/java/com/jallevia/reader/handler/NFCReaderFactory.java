/*
 * Hands out reader handlers through one lazily created, shared factory. Both getHandler methods
 * check the reader name against the known name prefixes. A match returns a new
 * JalleviaNFCReaderHandler, with or without an Android Context and Intent. Any other name throws
 * NFCReaderException.
 */
package com.jallevia.reader.handler;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.jallevia.reader.handler.exception.NFCReaderException;

public final class NFCReaderFactory {

	private static NFCReaderFactory instance;

	private static final boolean DEBUG = false;

	@SuppressWarnings("unused")
	private UsbDevice mDevice;
	@SuppressWarnings("unused")
	private UsbDeviceConnection mConnection;
	@SuppressWarnings("unused")
	private UsbEndpoint mEndpointBulkIn;
	@SuppressWarnings("unused")
	private UsbEndpoint mEndpointBulkOut;
	@SuppressWarnings("unused")
	private UsbEndpoint mEndpointInter;
	@SuppressWarnings("unused")
	private UsbManager mUsbManager;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private final static String TAG = NFCReaderFactory.class.getSimpleName();

	private NFCReaderFactory() {

	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static NFCReaderFactory getInstance() {
		if (instance == null) {
			instance = new NFCReaderFactory();
		}
		return instance;
	}

	/**
	 * Matching uses a case-sensitive startsWith, so "JALLEVIA DRAGON NFC 1" passes but "jallevia
	 * dragon nfc" fails. A null name throws NullPointerException rather than NFCReaderException.
	 */
	private static boolean isSupported(String readerName) {
		return readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_620)
				|| readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_ABCM6)
				|| readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_ABCMI)
				|| readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DRAGON)
				|| readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DRAGON_CCID);
	}

	public NFCReaderHandler getHandler(String readerName)
			throws NFCReaderException {
		// A new handler, and with it a new reader, is built on every call.
		if (isSupported(readerName)) {
			return new JalleviaNFCReaderHandler(readerName);
		} else
			throw new NFCReaderException("Reader not supported !");
	}

	public NFCReaderHandler getHandler(String readerName, Context context,
			Intent intent) throws NFCReaderException {
		// The name check is the same as in the one-argument version, and context and intent are
		// passed on as given.
		if (isSupported(readerName)) {
			return new JalleviaNFCReaderHandler(readerName, context, intent);
		} else
			throw new NFCReaderException("Reader not supported !");
	}

}
