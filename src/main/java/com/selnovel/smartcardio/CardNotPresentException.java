package com.selnovel.smartcardio;

/**
 * Thrown when an operation needs a card and none is in the reader, or the card was removed.
 */
public class CardNotPresentException extends CardException {

    private static final long serialVersionUID = 1346879911706545215L;

    /**
     * @param message what failed
     */
    public CardNotPresentException(String message) {
        // Being a CardException, it is caught by handlers for CardException, so catch it first to
        // tell a missing card apart.
        super(message);
    }

    /**
     * @param cause the failure this one wraps
     */
    public CardNotPresentException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message what failed
     * @param cause the failure this one wraps
     */
    public CardNotPresentException(String message, Throwable cause) {
        super(message, cause);
    }
}
