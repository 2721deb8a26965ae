/*
 * Stand-in for the ACS reader SDK's com.acs.smartcard.Reader (not served by any registry): an ACS
 * reader with one slot holding the card in stubs.input (ContactCard: card.atr, card.apdu);
 * reader.control holds the reader's answers to control (escape) commands, one line
 * "COMMAND-HEX RESPONSE-HEX" each.
 */
package com.acs.smartcard;

import com.zalrafen.stubs.readers.ContactCard;

/**
 * An ACS smart card reader.
 */
public class Reader {
    /** Power action: power the card down. */
    public static final int CARD_POWER_DOWN = 0;
    /** Power action: cold reset. */
    public static final int CARD_COLD_RESET = 1;
    /** Power action: warm reset. */
    public static final int CARD_WARM_RESET = 2;

    private boolean powered = false;

    /**
     * Powers the card in the slot: down (action 0) or a reset (1 cold, 2 warm), which returns its
     * ATR (an empty array on power down).
     */
    public byte[] power(int slotNum, int action) throws RemovedCardException {
        byte[] atr = ContactCard.atr();
        if (atr == null) {
            powered = false;
            throw new RemovedCardException("The card has been removed.");
        }
        if (action == CARD_POWER_DOWN) {
            powered = false;
            return new byte[0];
        }
        powered = true;
        return atr;
    }

    /**
     * Sends an APDU to the powered card; the answer goes in response, its length is returned.
     */
    public int transmit(int slotNum, byte[] command, int commandLen, byte[] response, int responseLen)
            throws RemovedCardException {
        if (ContactCard.atr() == null) {
            powered = false;
            throw new RemovedCardException("The card has been removed.");
        }
        if (!powered) {
            throw new IllegalStateException("The card is not powered.");
        }
        return copy(ContactCard.answer(command, commandLen), response, responseLen);
    }

    /**
     * Sends a control (escape) command to the reader; its answer goes in response, its length is
     * returned (0 for a command the reader does not answer).
     */
    public int control(int slotNum, int controlCode, byte[] command, int commandLen, byte[] response,
                       int responseLen) {
        byte[] answer = ContactCard.lookup("reader.control", command, commandLen);
        return copy(answer == null ? new byte[0] : answer, response, responseLen);
    }

    private static int copy(byte[] answer, byte[] response, int responseLen) {
        if (answer.length > responseLen) {
            throw new IllegalArgumentException("The response buffer is too small.");
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }
}
