/*
 * Part of the RF reader stand-ins (com.scdroid.ccid.USBReader and com.identive.libs.SCard, which
 * both drive the Elyctis RF reader 0x1FFA:0x0002): the contactless chip in the reader's field.
 * The chip is the folder "chip" in the folder named by the system property stubs.input (default
 * stubs/input): its ATR is the file chip/ATR (raw bytes); the folder is the master file, each
 * sub-folder a DF named by its AID or file id in hex (e.g. A0000002471001) and each other file an
 * EF named by its file id in hex (e.g. 011E). It answers ISO 7816-4 SELECT (by AID, by file id)
 * and READ BINARY; without chip/ATR there is no chip in the field.
 */
package com.scdroid.ccid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ContactlessChip {
    private final File root;
    private final byte[] atr;
    private File currentDf;
    private File currentEf;

    private ContactlessChip(File root, byte[] atr) {
        this.root = root;
        this.atr = atr;
        this.currentDf = root;
    }

    /** Powers on the chip in the field and returns it; null when there is none. */
    public static ContactlessChip inField() {
        File root = new File(System.getProperty("stubs.input", "stubs/input"), "chip");
        try {
            return new ContactlessChip(root, Files.readAllBytes(new File(root, "ATR").toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /** True while a chip is in the field. */
    public static boolean isInField() {
        return new File(new File(System.getProperty("stubs.input", "stubs/input"), "chip"), "ATR").isFile();
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    /** Runs one command APDU; returns the response data followed by SW1 SW2. */
    public byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] body = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
                return sw(0x6700);
            }
            body = new byte[lc];
            System.arraycopy(apdu, 5, body, 0, lc);
            if (apdu.length == 6 + lc) {
                le = apdu[5 + lc] == 0 ? 256 : apdu[5 + lc] & 0xFF;
            }
        }
        switch (ins) {
            case 0xA4:
                return select(p1, body);
            case 0xB0:
                return readBinary(p1, p2, le);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] body) {
        File found;
        switch (p1) {
            case 0x04:
                found = body.length == 0 ? null : new File(root, hex(body));
                if (found != null && !found.isDirectory()) {
                    found = null;
                }
                break;
            case 0x00:
            case 0x01:
            case 0x02:
                if (body.length != 2 && !(p1 == 0x00 && body.length == 0)) {
                    return sw(0x6700);
                }
                String fid = hex(body);
                if (body.length == 0 || fid.equals("3F00")) {
                    found = root;
                } else {
                    found = new File(currentDf, fid);
                    if (!found.exists() || (p1 == 0x01 && !found.isDirectory()) || (p1 == 0x02 && !found.isFile())) {
                        found = null;
                    }
                }
                break;
            default:
                return sw(0x6A86);
        }
        if (found == null) {
            return sw(0x6A82);
        }
        if (found.isDirectory()) {
            currentDf = found;
            currentEf = null;
        } else {
            currentEf = found;
        }
        return sw(0x9000);
    }

    private byte[] readBinary(int p1, int p2, int le) {
        if (le < 0) {
            return sw(0x6700);
        }
        if ((p1 & 0x80) != 0) {
            return sw(0x6A81);
        }
        if (currentEf == null) {
            return sw(0x6986);
        }
        byte[] content;
        try {
            content = Files.readAllBytes(currentEf.toPath());
        } catch (IOException e) {
            return sw(0x6581);
        }
        int offset = (p1 << 8) | p2;
        if (offset > content.length) {
            return sw(0x6B00);
        }
        int n = Math.min(le, content.length - offset);
        byte[] response = new byte[n + 2];
        System.arraycopy(content, offset, response, 0, n);
        int status = n < le ? 0x6282 : 0x9000;
        response[n] = (byte) (status >> 8);
        response[n + 1] = (byte) status;
        return response;
    }

    private static byte[] sw(int status) {
        return new byte[] {(byte) (status >> 8), (byte) status};
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
