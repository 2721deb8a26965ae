package com.selnovel.smartcardio;

import java.util.Arrays;

/**
 * A response APDU: the data followed by the two status words, as javax.smartcardio.ResponseAPDU.
 */
public final class ResponseAPDU implements java.io.Serializable {

    private static final long serialVersionUID = 6962744978375594225L;

    private final byte[] apdu;

    /**
     * @param apdu the response bytes, at least the two status words; the array is copied
     */
    public ResponseAPDU(byte[] apdu) {
        // SW1 and SW2 are read from the last two bytes, so fewer than two is rejected.
        if (apdu.length < 2) {
            throw new IllegalArgumentException("apdu must be at least 2 bytes long");
        }
        this.apdu = apdu.clone();
    }

    /**
     * @return the number of data bytes
     */
    public int getNr() {
        return apdu.length - 2;
    }

    /**
     * @return a copy of the data bytes, empty when there are none
     */
    public byte[] getData() {
        // All but the last two bytes.
        return Arrays.copyOf(apdu, apdu.length - 2);
    }

    /**
     * @return SW1 as 0..255
     */
    public int getSW1() {
        return apdu[apdu.length - 2] & 0xff;
    }

    /**
     * @return SW2 as 0..255
     */
    public int getSW2() {
        return apdu[apdu.length - 1] & 0xff;
    }

    /**
     * @return SW1 * 256 + SW2
     */
    public int getSW() {
        // For example, 90 00 gives 0x9000.
        return (getSW1() << 8) | getSW2();
    }

    /**
     * @return a copy of the whole response
     */
    public byte[] getBytes() {
        return apdu.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ResponseAPDU) && Arrays.equals(apdu, ((ResponseAPDU) obj).apdu);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(apdu);
    }

    @Override
    public String toString() {
        // Lower-case hex without leading zeros, e.g. SW=9000.
        return "ResponseAPDU: " + apdu.length + " bytes, SW=" + Integer.toHexString(getSW());
    }
}
