package com.zalrafen.msp430.firmware;

/**
 * Exception for fw file type
 */

class IntelHexException extends Exception {
    /**
     * Carries a message describing a problem with the firmware file.
     */
    IntelHexException(String str) {
        super(str);
    }
}
