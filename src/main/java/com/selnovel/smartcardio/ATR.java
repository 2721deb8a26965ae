package com.selnovel.smartcardio;

import java.util.Arrays;

/**
 * The answer-to-reset bytes of a card, as javax.smartcardio.ATR.
 */
public final class ATR implements java.io.Serializable {

    private static final long serialVersionUID = 6695383790847736493L;

    private final byte[] atr;

    /**
     * @param atr the ATR bytes; the array is copied
     */
    public ATR(byte[] atr) {
        // Copied so that later changes to the caller's array cannot alter this ATR.
        this.atr = atr.clone();
    }

    /**
     * @return a copy of the ATR bytes
     */
    public byte[] getBytes() {
        // A fresh copy on each call, so callers cannot change the stored bytes.
        return atr.clone();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by content, matching hashCode.
        return (obj instanceof ATR) && Arrays.equals(atr, ((ATR) obj).atr);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(atr);
    }

    @Override
    public String toString() {
        return "ATR: " + atr.length + " bytes";
    }
}
