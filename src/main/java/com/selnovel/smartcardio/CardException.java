package com.selnovel.smartcardio;

/**
 * Thrown when a reader or card operation fails, as javax.smartcardio.CardException.
 */
public class CardException extends Exception {

    /**
     * Fixed serial version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 7787607144922050628L;

    /**
     * @param message what failed
     */
    public CardException(String message) {
        super(message);
    }

    /**
     * @param cause the failure this one wraps
     */
    public CardException(Throwable cause) {
        // The message becomes the cause's toString, as with Exception(Throwable).
        super(cause);
    }

    /**
     * @param message what failed
     * @param cause the failure this one wraps
     */
    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
