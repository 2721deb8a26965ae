package com.selnovel.smartcardio;

import java.util.Arrays;

/**
 * A command APDU as ISO 7816-4 lays it out (cases 1, 2, 3 and 4, short and extended), as
 * javax.smartcardio.CommandAPDU.
 */
public final class CommandAPDU implements java.io.Serializable {

    private static final long serialVersionUID = 398698301286670877L;

    private final byte[] apdu;
    /** number of data bytes */
    private int nc;
    /** maximum number of response bytes expected */
    private int ne;
    /** offset of the data in apdu */
    private int dataOffset;

    /**
     * @param apdu the whole command: header, then Lc and data and/or Le; the array is copied
     * @throws IllegalArgumentException if the bytes are no valid APDU
     */
    public CommandAPDU(byte[] apdu) {
        // Copied before parsing, so later changes to the caller's array cannot make nc, ne and
        // dataOffset disagree with the bytes.
        this.apdu = apdu.clone();
        parse();
    }

    private void parse() {
        int n = apdu.length;
        if (n < 4) {
            throw new IllegalArgumentException("apdu must be at least 4 bytes long");
        }
        if (n == 4) {
            // case 1
            return;
        }
        int l1 = apdu[4] & 0xff;
        if (n == 5) {
            // case 2s
            ne = (l1 == 0) ? 256 : l1;
            return;
        }
        // A nonzero fifth byte means the short forms; zero means the extended forms.
        if (l1 != 0) {
            // For example, header, Lc 03 and three data bytes make 4 + 1 + 3 = 8 bytes: case 3s.
            if (n == 4 + 1 + l1) {
                // case 3s
                nc = l1;
                dataOffset = 5;
                return;
            } else if (n == 4 + 2 + l1) {
                // case 4s
                nc = l1;
                dataOffset = 5;
                int l2 = apdu[n - 1] & 0xff;
                ne = (l2 == 0) ? 256 : l2;
                return;
            }
            throw new IllegalArgumentException("Invalid APDU: length=" + n + ", b1=" + l1);
        }
        // Extended forms need the zero byte and two length bytes after the header, so at least 7
        // bytes.
        if (n < 7) {
            throw new IllegalArgumentException("Invalid APDU: length=" + n + ", b1=" + l1);
        }
        int l2 = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
        if (n == 7) {
            // case 2e
            ne = (l2 == 0) ? 65536 : l2;
            return;
        }
        // With data following, an extended Lc of zero is invalid.
        if (l2 == 0) {
            throw new IllegalArgumentException("Invalid APDU: length=" + n + ", b1=" + l1 + ", b2||b3=" + l2);
        }
        if (n == 4 + 3 + l2) {
            // case 3e
            nc = l2;
            dataOffset = 7;
            return;
        } else if (n == 4 + 5 + l2) {
            // case 4e
            nc = l2;
            dataOffset = 7;
            int leOfs = n - 2;
            int l3 = ((apdu[leOfs] & 0xff) << 8) | (apdu[leOfs + 1] & 0xff);
            ne = (l3 == 0) ? 65536 : l3;
            return;
        }
        throw new IllegalArgumentException("Invalid APDU: length=" + n + ", b1=" + l1 + ", b2||b3=" + l2);
    }

    /** @return the class byte as 0..255 */
    public int getCLA() {
        return apdu[0] & 0xff;
    }

    /** @return the instruction byte as 0..255 */
    public int getINS() {
        return apdu[1] & 0xff;
    }

    /** @return P1 as 0..255 */
    public int getP1() {
        return apdu[2] & 0xff;
    }

    /** @return P2 as 0..255 */
    public int getP2() {
        return apdu[3] & 0xff;
    }

    /** @return the number of data bytes (Nc) */
    public int getNc() {
        return nc;
    }

    /** @return a copy of the data bytes, empty when there are none */
    public byte[] getData() {
        // Without data, nc and dataOffset stay 0, so this returns an empty array.
        return Arrays.copyOfRange(apdu, dataOffset, dataOffset + nc);
    }

    /** @return the maximum number of response bytes expected (Ne), 0 when none */
    public int getNe() {
        return ne;
    }

    /** @return a copy of the whole command */
    public byte[] getBytes() {
        return apdu.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CommandAPDU) && Arrays.equals(apdu, ((CommandAPDU) obj).apdu);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(apdu);
    }

    @Override
    public String toString() {
        return "CommandAPDU: " + apdu.length + " bytes, nc=" + nc + ", ne=" + ne;
    }
}
