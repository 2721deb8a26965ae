package com.jallevia.reader.handler;

import com.jallevia.connection.IConnection;
import com.jallevia.connection.exception.ConnectionException;
import com.jallevia.reader.JalleviaReader;
import com.jallevia.reader.handler.exception.NFCReaderException;

/**
 * Card detection and tag access for one reader. The waits take a timeout where 0 means wait
 * without limit.
 */
public interface NFCReaderHandler {

	/**
	 * Open the reader handler.
	 */
	public void open();

	/**
	 * close the reader handler.
	 */
	public void close();

	/**
	 * Gives the reader behind this handler.
	 */
	public JalleviaReader getReader() throws NFCReaderException;

	/**
	 * Checks whether a card is present.
	 * 
	 * @return <b>true</b> if a card is present, <b>false</b> otherwise.
	 * @throws NFCReaderException
	 *             If a failure occurs.
	 */
	public boolean isCardPresent() throws NFCReaderException;

	/**
	 * Check if card is present within TTL.
	 * 
	 * @param timeOutInMillis
	 *            in milliseconds. The value 0 indicates no timeout.
	 * @return <b>true</b> if card present detected, <b>false</b> if the
	 *         specified timeout elapsed.
	 * @throws NFCReaderException
	 *             If a failure occurs.
	 */
	public boolean waitForCardPresent(long timeOutInMillis)
			throws NFCReaderException;

	/**
	 * Check if card absence detected within TTL.
	 * 
	 * @param timeOutInMillis
	 *            in milliseconds. The value 0 indicates no timeout.
	 * @return <b>true</b> if card absence detected, <b>false</b> if the
	 *         specified timeout elapsed.
	 * @throws NFCReaderException
	 *             If a failure occurs.
	 */
	public boolean waitForCardAbsent(long timeOutInMillis)
			throws NFCReaderException;

	/**
	 * Returns a connection to the tag.
	 */
	public IConnection getTagConnection() throws NFCReaderException,
			ConnectionException;

}
