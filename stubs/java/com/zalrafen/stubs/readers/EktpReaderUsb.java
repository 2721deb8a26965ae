/*
 * Stand-in for the CredenceOne V4_E's e-KTP card reader on USB (0x1DB2:0x080E; interface 0 with
 * bulk endpoints 0x81 IN and 0x02 OUT and interrupt endpoint 0x83 IN). The host writes reader
 * frames FE cmd FE FE len data to the bulk OUT endpoint and reads the answer from bulk IN:
 * [status][data][90 00], status 0 done, 2 no card in the field, 7 unknown command.
 * Commands: C0 power the card on (data: slot, 0; answers its ATR), 82 power it off (data: slot),
 * C9 pass an APDU to the card (data: slot, APDU; answers the card's answer with its status words).
 * The card in the field is the contactless chip in stubs.input (com.scdroid.ccid.ContactlessChip,
 * chip/ATR and its files) when there is one, else ContactCard (card.atr, card.apdu). Power on
 * gives the chip a fresh start; an APDU reaches the chip that is held in the field.
 */
package com.zalrafen.stubs.readers;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.scdroid.ccid.ContactlessChip;
import com.zalrafen.stubs.usb.UsbStandIn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public class EktpReaderUsb extends UsbStandIn {

    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private ContactlessChip chip;

    @Override
    protected int vendorId() {
        return 0x1DB2;
    }

    @Override
    protected int productId() {
        return 0x080E;
    }

    @Override
    protected String productName() {
        return "e-KTP Reader";
    }

    @Override
    protected UsbConfiguration configuration() {
        return config(new Object[]{new UsbInterface(0, 0, "e-KTP", 0xFF, 0, 0),
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x83, 3, 8, 10)});
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                               int length) {
        return -1;
    }

    @Override
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != 0) {
            byte[] answer = toHost.poll();
            if (answer == null) {
                return -1;
            }
            int n = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, offset, n);
            return n;
        }
        if (length < 5 || buffer[offset] != (byte) 0xFE || buffer[offset + 2] != (byte) 0xFE
                || buffer[offset + 3] != (byte) 0xFE || (buffer[offset + 4] & 0xff) > length - 5) {
            return length;
        }
        byte[] data = Arrays.copyOfRange(buffer, offset + 5, offset + 5 + (buffer[offset + 4] & 0xff));
        toHost.add(command(buffer[offset + 1] & 0xff, data));
        return length;
    }

    private byte[] command(int cmd, byte[] data) {
        boolean rf = ContactlessChip.isInField();
        if (rf && (chip == null || cmd == 0xC0)) {
            chip = ContactlessChip.inField();
        }
        byte[] atr = rf ? chip.getAtr() : ContactCard.atr();
        switch (cmd) {
            case 0xC0:
                if (atr == null) {
                    return answer(2, new byte[0]);
                }
                return answer(0, atr);
            case 0x82:
                return answer(atr == null ? 2 : 0, new byte[0]);
            case 0xC9:
                if (atr == null || data.length < 1) {
                    return answer(2, new byte[0]);
                }
                byte[] apdu = Arrays.copyOfRange(data, 1, data.length);
                return answer(0, rf ? chip.transmit(apdu) : ContactCard.answer(apdu, apdu.length));
            default:
                return answer(7, new byte[0]);
        }
    }

    private static byte[] answer(int status, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status);
        out.write(data, 0, data.length);
        out.write(0x90);
        out.write(0x00);
        return out.toByteArray();
    }
}
