package com.jallevia.connection.exception;

/**
 * A failure of a card operation on the reader connection.
 */
public class ConnectionException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form of this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The message to pass.
	 */
	public ConnectionException(String message) {
		super(message);
	}
}
