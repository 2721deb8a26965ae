/*
 * Stand-in for the MSP430's USB bootstrap loader (HID, USB 0x2047:0x0200; interface 0 with
 * interrupt endpoint 0 IN and endpoint 1 OUT of 64 bytes). Reports are [0x3F][length][command]
 * [address low, mid, high][data]; answers are 64-byte reports [0x3F][length][0x3B][code] (code 0
 * done, 4 locked, 5 password error, 7 unknown command) or [0x3F][length][0x3A][data].
 * It starts as the ROM loader, locked: RX password (0x11, 32 bytes) unlocks it when the bytes
 * equal the interrupt vectors at 0xFFE0-0xFFFF, and otherwise mass-erases the flash (so the vectors
 * read 0xFF) and answers 5. Unlocked it takes RX data block fast (0x1B, no answer) and load PC
 * (0x17, no answer): a PC inside the bytes written by 0x1B starts that image as the RAM loader,
 * which leaves the bus and comes back on it; the RAM loader also takes RX data block (0x10, flash
 * write, answers 0) and TX data block (0x18). A PC anywhere else starts the application, which is
 * not on the USB bus. Its flash starts erased and its RAM cleared; it senses nothing, so it reads
 * no input file; read() gives what its memory holds.
 */
package com.zalrafen.stubs.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;

public class Msp430HidBsl extends UsbStandIn {

    private static final String TAG = "Msp430HidBsl";
    private static final int REPORT = 64;
    private static final int FLASH_START = 0x4400;
    private static final int VECTORS = 0xFFE0;

    private final byte[] memory = new byte[0x100000];
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private boolean unlocked = false;
    private boolean ramLoader = false;
    private boolean running = false;
    private int imageStart = -1, imageEnd = -1;

    public Msp430HidBsl() {
        Arrays.fill(memory, FLASH_START, memory.length, (byte) 0xFF);
    }

    @Override
    protected int vendorId() {
        return 0x2047;
    }

    @Override
    protected int productId() {
        return 0x0200;
    }

    @Override
    protected String productName() {
        return "MSP430 BSL";
    }

    @Override
    protected UsbConfiguration configuration() {
        return config(new Object[]{new UsbInterface(0, 0, "HID BSL", 3, 0, 0),
                new UsbEndpoint(0x81, 3, REPORT, 1), new UsbEndpoint(0x01, 3, REPORT, 1)});
    }

    /** What the memory holds at the address. */
    public synchronized byte[] read(int at, int length) {
        return Arrays.copyOfRange(memory, at, at + length);
    }

    /** True once a load PC has started the application. */
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                               int length) {
        return -1;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != 0) {
            return readReport(buffer, offset, length, timeout);
        }
        String start;
        synchronized (this) {
            if (length < 3 || buffer[offset] != 0x3F || (buffer[offset + 1] & 0xFF) > length - 2) {
                Log.d(TAG, "malformed report of " + length + " bytes");
                return length;
            }
            byte[] core = Arrays.copyOfRange(buffer, offset + 2, offset + 2 + (buffer[offset + 1] & 0xFF));
            start = command(core);
        }
        if (start != null) {
            detach();
            if (start.equals("ram")) {
                attach(this);
            }
        }
        return length;
    }

    /** Runs one command; returns "ram" or "app" when a load PC starts code, else null. */
    private String command(byte[] core) {
        int cmd = core[0] & 0xFF;
        int addr = core.length >= 4 ? (core[1] & 0xFF) | (core[2] & 0xFF) << 8 | (core[3] & 0x0F) << 16 : -1;
        if (cmd != 0x11 && addr + REPORT > memory.length) {
            answer(7);
            return null;
        }
        switch (cmd) {
            case 0x11:
                if (core.length != 33) {
                    answer(7);
                } else if (Arrays.equals(Arrays.copyOfRange(core, 1, 33), read(VECTORS, 32))) {
                    unlocked = true;
                    answer(0);
                } else {
                    Log.d(TAG, "wrong password: mass erase");
                    Arrays.fill(memory, FLASH_START, memory.length, (byte) 0xFF);
                    unlocked = false;
                    answer(5);
                }
                return null;
            case 0x1B:
                if (unlocked && addr >= 0) {
                    int n = core.length - 4;
                    System.arraycopy(core, 4, memory, addr, n);
                    imageStart = imageStart < 0 ? addr : Math.min(imageStart, addr);
                    imageEnd = Math.max(imageEnd, addr + n);
                }
                return null;
            case 0x10:
                if (!ramLoader) {
                    answer(7);
                } else if (!unlocked) {
                    answer(4);
                } else {
                    for (int i = 4; i < core.length; i++) {
                        memory[addr + i - 4] &= core[i];      // flash bits only go from 1 to 0
                    }
                    answer(0);
                }
                return null;
            case 0x18:
                if (!ramLoader || !unlocked || core.length != 6) {
                    answer(ramLoader && !unlocked ? 4 : 7);
                } else {
                    int n = Math.min((core[4] & 0xFF) | (core[5] & 0xFF) << 8, REPORT - 3);
                    byte[] r = new byte[REPORT];
                    r[0] = 0x3F;
                    r[1] = (byte) (n + 1);
                    r[2] = 0x3A;
                    System.arraycopy(memory, addr, r, 3, n);
                    toHost.add(r);
                    notifyAll();
                }
                return null;
            case 0x17:
                if (!unlocked || addr < 0) {
                    return null;
                }
                if (addr >= imageStart && addr < imageEnd) {
                    Log.d(TAG, "RAM loader started at " + Integer.toHexString(addr));
                    ramLoader = true;
                    return "ram";
                }
                Log.d(TAG, "application started at " + Integer.toHexString(addr));
                running = true;
                return "app";
            default:
                answer(7);
                return null;
        }
    }

    private void answer(int code) {
        byte[] r = new byte[REPORT];
        r[0] = 0x3F;
        r[1] = 2;
        r[2] = 0x3B;
        r[3] = (byte) code;
        toHost.add(r);
        notifyAll();
    }

    private synchronized int readReport(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (toHost.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        byte[] r = toHost.poll();
        int n = Math.min(length, r.length);
        System.arraycopy(r, 0, buffer, offset, n);
        return n;
    }
}
