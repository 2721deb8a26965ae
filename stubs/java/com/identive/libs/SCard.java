/*
 * Stand-in for com.identive.libs.SCard (Identive PC/SC library for Android): the PC/SC calls
 * this project makes, on the Elyctis RF reader 0x1FFA:0x0002 that the host's UsbManager lists.
 * The card in the reader's field is com.scdroid.ccid.ContactlessChip (stubs.input/chip). Return
 * codes are the PC/SC ones as the callers compare them ((long) of the int code); card states are
 * the Windows SCARD_* ordinals, reader event states the SCARD_STATE_* bits.
 */
package com.identive.libs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.scdroid.ccid.ContactlessChip;

import java.util.ArrayList;

/**
 * Runs a PC/SC session on USB readers that match SUPPORTED, each named from its manufacturer and
 * product names. The caller establishes a context, lists readers, connects, then reads status,
 * transmits APDUs to the ContactlessChip and disconnects. The connection lives in connectedReader
 * and chip, which the synchronized methods share; a null connectedReader means nothing is
 * connected. SCardGetStatusChange polls eventState every 50 ms. It builds the EMPTY and PRESENT
 * bits from whether a chip is in the field, and the EXCLUSIVE or INUSE bit from who holds the
 * connection.
 */
public class SCard {
    private static final long SCARD_S_SUCCESS = 0;
    private static final long SCARD_E_INVALID_HANDLE = (long) 0x80100003;
    private static final long SCARD_E_INSUFFICIENT_BUFFER = (long) 0x80100008;
    private static final long SCARD_E_UNKNOWN_READER = (long) 0x80100009;
    private static final long SCARD_E_TIMEOUT = (long) 0x8010000A;
    private static final long SCARD_E_NO_READERS_AVAILABLE = (long) 0x8010002E;
    private static final long SCARD_E_NO_ACCESS = (long) 0x80100027;
    private static final long SCARD_W_REMOVED_CARD = (long) 0x80100069;

    private static final int SCARD_ABSENT = 1, SCARD_SPECIFIC = 6;
    private static final int SCARD_STATE_CHANGED = 0x02, SCARD_STATE_UNKNOWN = 0x04, SCARD_STATE_EMPTY = 0x10,
            SCARD_STATE_PRESENT = 0x20, SCARD_STATE_EXCLUSIVE = 0x80, SCARD_STATE_INUSE = 0x100;
    private static final int SCARD_SHARE_EXCLUSIVE = 1;
    private static final int[][] SUPPORTED = {{0x1FFA, 0x0002}};

    private Context context;
    private boolean established;
    private String connectedReader;
    private int connectedShareMode;
    private int activeProtocol;
    private ContactlessChip chip;

    /** SCardStatus's result: the card state, protocol and ATR. */
    public class SCardState {
        private int nState;
        private int nProtocol;
        private byte[] abyATR = new byte[0];
        private int nATRlen;

        public int getnState() {
            return nState;
        }

        public int getnProtocol() {
            return nProtocol;
        }

        public byte[] getAbyATR() {
            return abyATR;
        }

        public int getnATRlen() {
            return nATRlen;
        }
    }

    /** SCardTransmit's command and response buffers. */
    public class SCardIOBuffer {
        private int nInBufferSize;
        private byte[] abyInBuffer;
        private int nOutBufferSize;
        private byte[] abyOutBuffer;
        private int nBytesReturned;

        public void setnInBufferSize(int n) {
            nInBufferSize = n;
        }

        public void setAbyInBuffer(byte[] in) {
            abyInBuffer = in;
        }

        public void setnOutBufferSize(int n) {
            nOutBufferSize = n;
        }

        public void setAbyOutBuffer(byte[] out) {
            abyOutBuffer = out;
        }

        public int getnBytesReturned() {
            return nBytesReturned;
        }
    }

    /** One reader's state for SCardGetStatusChange. */
    public class SCARD_READERSTATE {
        private String szReader;
        private int nCurrentState;
        private int nEventState;

        public void setSzReader(String reader) {
            szReader = reader;
        }

        public void setnCurrentState(int state) {
            nCurrentState = state;
        }

        public int getnEventState() {
            return nEventState;
        }

        public void setnEventState(int state) {
            nEventState = state;
        }
    }

    /** Asks the user for access to the reader; success once it is granted. */
    public long USBRequestPermission(Context context) {
        this.context = context;
        UsbDevice reader = findReader(null);
        if (reader == null) {
            return SCARD_E_NO_READERS_AVAILABLE;
        }
        if (usbManager().hasPermission(reader)) {
            return SCARD_S_SUCCESS;
        }
        usbManager().requestPermission(reader, PendingIntent.getBroadcast(context, 0,
                new Intent("com.identive.libs.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
        return SCARD_E_NO_ACCESS;
    }

    public long SCardEstablishContext(Context context) {
        this.context = context;
        established = true;
        return SCARD_S_SUCCESS;
    }

    /** Adds the names of the readers plugged in to readers; needs an established context. */
    public long SCardListReaders(Context context, ArrayList<String> readers) {
        if (!established) {
            return SCARD_E_INVALID_HANDLE;
        }
        this.context = context;
        for (UsbDevice d : usbManager().getDeviceList().values()) {
            if (isSupported(d)) {
                readers.add(readerName(d));
            }
        }
        return readers.isEmpty() ? SCARD_E_NO_READERS_AVAILABLE : SCARD_S_SUCCESS;
    }

    /** Powers the card in the named reader on and connects to it. */
    public synchronized long SCardConnect(String reader, int shareMode, int preferredProtocols) {
        if (context == null || findReader(reader) == null) {
            return SCARD_E_UNKNOWN_READER;
        }
        ContactlessChip powered = ContactlessChip.inField();
        if (powered == null) {
            return SCARD_W_REMOVED_CARD;
        }
        chip = powered;
        connectedReader = reader;
        connectedShareMode = shareMode;
        // Picks T=0 whenever bit 1 is set without asking the card, whereas PC/SC negotiates from
        // what the card supports; for example, preferredProtocols 3 gives 1 here.
        activeProtocol = (preferredProtocols & 1) != 0 ? 1 : 2;
        return SCARD_S_SUCCESS;
    }

    public synchronized long SCardStatus(SCardState state) {
        if (connectedReader == null) {
            return SCARD_E_INVALID_HANDLE;
        }
        if (!ContactlessChip.isInField()) {
            state.nState = SCARD_ABSENT;
            return SCARD_W_REMOVED_CARD;
        }
        state.nState = SCARD_SPECIFIC;
        state.nProtocol = activeProtocol;
        state.abyATR = chip.getAtr();
        state.nATRlen = state.abyATR.length;
        return SCARD_S_SUCCESS;
    }

    /**
     * The disposition is ignored here, while PC/SC leaves, resets or unpowers the card as it asks.
     */
    public synchronized long SCardDisconnect(int disposition) {
        if (connectedReader == null) {
            return SCARD_E_INVALID_HANDLE;
        }
        connectedReader = null;
        chip = null;
        return SCARD_S_SUCCESS;
    }

    public synchronized long SCardTransmit(SCardIOBuffer io) {
        if (connectedReader == null) {
            return SCARD_E_INVALID_HANDLE;
        }
        if (!ContactlessChip.isInField()) {
            return SCARD_W_REMOVED_CARD;
        }
        byte[] command = new byte[io.nInBufferSize];
        System.arraycopy(io.abyInBuffer, 0, command, 0, io.nInBufferSize);
        byte[] response = chip.transmit(command);
        if (response.length > io.nOutBufferSize) {
            return SCARD_E_INSUFFICIENT_BUFFER;
        }
        System.arraycopy(response, 0, io.abyOutBuffer, 0, response.length);
        io.nBytesReturned = response.length;
        return SCARD_S_SUCCESS;
    }

    /**
     * Fills each reader's event state; returns at once when one differs from its current state,
     * else after timeout milliseconds with SCARD_E_TIMEOUT.
     */
    public long SCardGetStatusChange(long timeout, SCARD_READERSTATE[] states, int count) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            boolean changed = false;
            for (int i = 0; i < count; i++) {
                int event = eventState(states[i].szReader);
                if (event != (states[i].nCurrentState & ~SCARD_STATE_CHANGED)) {
                    event |= SCARD_STATE_CHANGED;
                    changed = true;
                }
                states[i].nEventState = event;
            }
            if (changed) {
                return SCARD_S_SUCCESS;
            }
            if (System.currentTimeMillis() >= end) {
                return SCARD_E_TIMEOUT;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return SCARD_E_TIMEOUT;
            }
        }
    }

    private synchronized int eventState(String reader) {
        if (reader == null || context == null || findReader(reader) == null) {
            return SCARD_STATE_UNKNOWN;
        }
        if (!ContactlessChip.isInField()) {
            return SCARD_STATE_EMPTY;
        }
        int state = SCARD_STATE_PRESENT;
        if (reader.equals(connectedReader)) {
            state |= connectedShareMode == SCARD_SHARE_EXCLUSIVE ? SCARD_STATE_EXCLUSIVE : SCARD_STATE_INUSE;
        }
        return state;
    }

    private UsbDevice findReader(String name) {
        for (UsbDevice d : usbManager().getDeviceList().values()) {
            if (isSupported(d) && (name == null || name.equals(readerName(d)))) {
                return d;
            }
        }
        return null;
    }

    private static boolean isSupported(UsbDevice d) {
        for (int[] id : SUPPORTED) {
            if (d.getVendorId() == id[0] && d.getProductId() == id[1]) {
                return true;
            }
        }
        return false;
    }

    private static String readerName(UsbDevice d) {
        return d.getManufacturerName() + " " + d.getProductName() + " 00 00";
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
