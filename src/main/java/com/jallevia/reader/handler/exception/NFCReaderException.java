package com.jallevia.reader.handler.exception;

import javax.smartcardio.CardException;

/**
 * Exception class for NFC reader issues.
 * 
 */
public class NFCReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param message
	 *            The message to pass.
	 */
	public NFCReaderException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param cardException
	 *            The card exception.
	 */
	public NFCReaderException(CardException cardException) {
		// Keeps the CardException as the cause, so its message and stack trace stay available.
		super(cardException);
	}
}
