/*
 * Wraps one JalleviaReader behind the NFCReaderHandler interface. Each card-presence check and
 * each wait is passed straight to that reader, and getTagConnection wraps the same reader in a
 * Connection. The reader is built once, by whichever constructor runs. open and close do nothing,
 * so callers need no particular call order before using the other methods.
 */
package com.jallevia.reader.handler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevia.connection.IConnection;
import com.jallevia.connection.exception.ConnectionException;
import com.jallevia.connection.internal.Connection;
import com.jallevia.reader.JalleviaReader;
import com.jallevia.reader.handler.exception.NFCReaderException;

/**
 * Handler for the listed reader names. Each instance owns one JalleviaReader, built in the
 * constructor and handed out unchanged by getReader().
 */
public class JalleviaNFCReaderHandler implements NFCReaderHandler {

	final private static String TAG = "JalleviaNFCReaderHandler";

	/**
	 * NFCReaderFactory.isSupported matches these names as prefixes, so a reader name such as
	 * "JALLEVIA DE-620 CONTACTLESS 00" also gets this handler.
	 */
	public final static String READER_NAME_DE_620 = "JALLEVIA DE-620 CONTACTLESS";
	public final static String READER_NAME_DE_ABCM6 = "JALLEVIA DE-ABCM6";
	public final static String READER_NAME_DE_ABCMI = "JALLEVIA DE-ABCMI RFRW";

	public final static String READER_NAME_DRAGON = "JALLEVIA DRAGON CONTACTLESS";
	public final static String READER_NAME_DRAGON_CCID = "JALLEVIA DRAGON NFC";

	private JalleviaReader jalleviaReader = null;

	public JalleviaNFCReaderHandler(String readerName) throws NFCReaderException {
		super();
		Log.d(TAG, "JalleviaReaderHandler: " + readerName);
		jalleviaReader = new JalleviaReader(readerName);
	}

	/**
	 * Same as the one-argument constructor, except the Android Context and Intent go to the reader
	 * unchanged.
	 */
	public JalleviaNFCReaderHandler(String readerName, Context context,
			Intent intent) throws NFCReaderException {
		super();
		Log.d(TAG, "JalleviaReaderHandler: " + readerName);
		jalleviaReader = new JalleviaReader(readerName, context, intent);
	}

	@Override
	public boolean isCardPresent() throws NFCReaderException {
		return jalleviaReader.isCardPresent();
	}

	@Override
	public boolean waitForCardPresent(long timeOutInMillis)
			throws NFCReaderException {
		return jalleviaReader.waitForCardPresent(timeOutInMillis);
	}

	@Override
	public boolean waitForCardAbsent(long timeOutInMillis)
			throws NFCReaderException {
		return jalleviaReader.waitForCardAbsent(timeOutInMillis);
	}

	/**
	 * Left empty, like close, so the reader is not opened or released here.
	 */
	@Override
	public void open() {

	}

	@Override
	public void close() {

	}

	@Override
	public JalleviaReader getReader() throws NFCReaderException {
		return jalleviaReader;
	}

	@Override
	public IConnection getTagConnection() throws NFCReaderException,
			ConnectionException {
		// Each call builds a new Connection, and all of these connections share the single reader
		// held by this handler.
		return new Connection(jalleviaReader);
	}

}
