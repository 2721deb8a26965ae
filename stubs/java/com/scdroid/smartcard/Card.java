/*
 * Stand-in for com.scdroid.smartcard.Card (SCDroid smart card library): a card connected through
 * a USBReader; subclasses say whether they know the card by its ATR. Only the members this project
 * calls, and the link to the reader that USBReader.ConnectCard sets.
 */
package com.scdroid.smartcard;

import com.scdroid.ccid.USBReader;

public class Card {
    private USBReader cardReader;

    /** Says whether this class handles the card with this ATR. */
    public boolean IdentifyCard(byte[] ATR) {
        return true;
    }

    /** Sends a command APDU and returns the response APDU (data, SW1, SW2). */
    public byte[] Transmit(byte[] apdu) throws SCException {
        if (cardReader == null) {
            throw new SCException("Card not connected");
        }
        return cardReader.Transmit(apdu);
    }

    /** Links the card to the reader it was connected through. */
    public void setReader(USBReader reader) {
        cardReader = reader;
    }
}
