/*
 * Stand-in for the ACS reader SDK's com.acs.smartcard.RemovedCardException (not served by any
 * registry): the slot has no card.
 */
package com.acs.smartcard;

/**
 * Thrown when the card was removed from (or never was in) the slot.
 */
public class RemovedCardException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemovedCardException(String message) {
        super(message);
    }
}
