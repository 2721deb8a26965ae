/*
 * Stand-in for the ACS reader SDK's com.acs.smartcard.Reader (not served by any registry): an ACS
 * reader with one slot holding the card in stubs.input. card.atr holds the card's ATR in hex (no
 * file: no card); card.apdu holds the card's answers, one line "COMMAND-HEX RESPONSE-HEX" each, a
 * command it does not know getting 6D 00; reader.control holds the reader's answers to control
 * (escape) commands in the same form.
 */
package com.acs.smartcard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        String atr = read("card.atr");
        if (atr == null) {
            powered = false;
            throw new RemovedCardException("The card has been removed.");
        }
        if (action == CARD_POWER_DOWN) {
            powered = false;
            return new byte[0];
        }
        powered = true;
        return hex(atr.trim());
    }

    /**
     * Sends an APDU to the powered card; the answer goes in response, its length is returned.
     */
    public int transmit(int slotNum, byte[] command, int commandLen, byte[] response, int responseLen)
            throws RemovedCardException {
        if (read("card.atr") == null) {
            powered = false;
            throw new RemovedCardException("The card has been removed.");
        }
        if (!powered) {
            throw new IllegalStateException("The card is not powered.");
        }
        byte[] answer = lookup("card.apdu", command, commandLen);
        return copy(answer == null ? new byte[]{0x6D, 0x00} : answer, response, responseLen);
    }

    /**
     * Sends a control (escape) command to the reader; its answer goes in response, its length is
     * returned (0 for a command the reader does not answer).
     */
    public int control(int slotNum, int controlCode, byte[] command, int commandLen, byte[] response,
                       int responseLen) {
        byte[] answer = lookup("reader.control", command, commandLen);
        return copy(answer == null ? new byte[0] : answer, response, responseLen);
    }

    private static int copy(byte[] answer, byte[] response, int responseLen) {
        if (answer.length > responseLen) {
            throw new IllegalArgumentException("The response buffer is too small.");
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }

    private static byte[] lookup(String name, byte[] command, int commandLen) {
        String text = read(name);
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < commandLen; i++) {
            sb.append(String.format("%02X", command[i] & 0xff));
        }
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && parts[0].equalsIgnoreCase(sb.toString())) {
                return hex(parts[1]);
            }
        }
        return null;
    }

    private static String read(String name) {
        File file = new File(System.getProperty("stubs.input", "stubs/input"), name);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
