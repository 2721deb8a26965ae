/*
 * Stand-in for com.scdroid.smartcard.SCException (SCDroid smart card library): a reader or card
 * failure.
 */
package com.scdroid.smartcard;

public class SCException extends Exception {
    public SCException(String message) {
        super(message);
    }
}
