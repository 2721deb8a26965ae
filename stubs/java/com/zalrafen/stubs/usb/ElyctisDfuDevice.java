/*
 * Stand-in for the Elyctis scanner's DFU bootloader (USB 0x1FC9:0x000C, interface 0 of class DFU,
 * no endpoints), the device the scanner becomes after its boot frame. It follows the USB DFU 1.1
 * state machine on control transfers: DNLOAD (0x21/1) of a block, GETSTATUS (0xA1/3) while it
 * writes the block (dfuDNBUSY, then dfuDNLOAD-IDLE), a zero-length DNLOAD to end the transaction
 * (dfuMANIFEST-SYNC, dfuMANIFEST, then dfuIDLE), UPLOAD (0xA1/2) and CLRSTATUS/GETSTATE/ABORT;
 * a request the state does not allow stalls (-1) and puts it in dfuERROR.
 * Each transaction carries one block to its programming algorithm: with no operation running,
 * the block is a program header of nine little-endian words (target, command 2 = program, size,
 * address, region length, 1, 0, 0, check word 0xDB001843); the algorithm erases the region (busy
 * for one status read) and takes the next `size` bytes in blocks numbered 0, 1, 2... at
 * address + offset. UPLOAD returns 16 bytes: status word (0 ready, 1 busy, 2 done, 3 bad header,
 * 4 bad block), target, bytes taken, size. Once both images (target 0, the firmware, and target 1,
 * the OCR) are programmed, the host closing its connection resets it: it leaves the bus and comes
 * back as the scanner (ElyctisScannerUsb). Its flash starts erased; it senses nothing, so it reads
 * no input file; read() gives what its flash holds.
 */
package com.zalrafen.stubs.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class ElyctisDfuDevice extends UsbStandIn {

    private static final String TAG = "ElyctisDfuDevice";

    private static final int DNLOAD = 1, UPLOAD = 2, GETSTATUS = 3, CLRSTATUS = 4, GETSTATE = 5, ABORT = 6;
    private static final int IDLE = 2, DNLOAD_SYNC = 3, DNBUSY = 4, DNLOAD_IDLE = 5, MANIFEST_SYNC = 6,
            MANIFEST = 7, UPLOAD_IDLE = 9, ERROR = 10;
    private static final int ERR_STALLEDPKT = 0x0F;
    private static final int ST_READY = 0, ST_BUSY = 1, ST_DONE = 2, ST_BAD_HEADER = 3, ST_BAD_BLOCK = 4;
    private static final int CHECK_WORD = 0xDB001843;
    private static final int MAX_BLOCK = 512;

    private final TreeMap<Long, byte[]> flash = new TreeMap<>();
    private int state = IDLE;
    private int dfuStatus = 0;
    private byte[] pendingBlock;
    private int pendingBlockNo;

    private int algoStatus = ST_READY;
    private int busyReads = 0;
    private boolean programming = false;
    private int target, size, taken, nextBlock;
    private int targetsDone = 0;
    private long address;

    @Override
    protected int vendorId() {
        return 0x1FC9;
    }

    @Override
    protected int productId() {
        return 0x000C;
    }

    @Override
    protected String productName() {
        return "DFU bootloader";
    }

    @Override
    protected UsbConfiguration configuration() {
        return config(new Object[]{new UsbInterface(0, 0, "DFU", 0xFE, 1, 2)});
    }

    /** What the flash holds at the address: 0xFF where it is erased or outside every region. */
    public synchronized byte[] read(long at, int length) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) 0xFF);
        for (Map.Entry<Long, byte[]> region : flash.entrySet()) {
            for (int i = 0; i < length; i++) {
                long offset = at + i - region.getKey();
                if (offset >= 0 && offset < region.getValue().length) {
                    out[i] = region.getValue()[(int) offset];
                }
            }
        }
        return out;
    }

    @Override
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                            int offset, int length) {
        if (requestType == 0x21 && request == DNLOAD) {
            if (length > 0 && length <= MAX_BLOCK && (state == IDLE || state == DNLOAD_IDLE) && buffer != null) {
                pendingBlock = Arrays.copyOfRange(buffer, offset, offset + length);
                pendingBlockNo = value;
                state = DNLOAD_SYNC;
                return length;
            }
            if (length == 0 && state == DNLOAD_IDLE) {
                state = MANIFEST_SYNC;
                return 0;
            }
            return stall("DNLOAD of " + length + " in state " + state);
        }
        if (requestType == 0xA1 && request == GETSTATUS && length >= 6 && buffer != null) {
            if (state == DNLOAD_SYNC) {
                program(pendingBlockNo, pendingBlock);
                state = DNBUSY;
            } else if (state == DNBUSY) {
                state = DNLOAD_IDLE;
            } else if (state == MANIFEST_SYNC) {
                state = MANIFEST;
            } else if (state == MANIFEST) {
                state = IDLE;
            }
            int pollTimeout = state == DNBUSY ? 10 : 0;
            byte[] status = {(byte) dfuStatus, (byte) pollTimeout, 0, 0, (byte) state, 0};
            System.arraycopy(status, 0, buffer, offset, 6);
            return 6;
        }
        if (requestType == 0xA1 && request == UPLOAD && (state == IDLE || state == UPLOAD_IDLE)) {
            int[] words = {algoStatus, target, taken, size};
            int n = Math.min(length, 16);
            for (int i = 0; i < n && buffer != null; i++) {
                buffer[offset + i] = (byte) (words[i / 4] >> (8 * (i % 4)));
            }
            if (busyReads > 0 && --busyReads == 0) {
                algoStatus = ST_READY;
            }
            state = n == length && n > 0 ? UPLOAD_IDLE : IDLE;
            return n;
        }
        if (requestType == 0x21 && request == CLRSTATUS && state == ERROR) {
            state = IDLE;
            dfuStatus = 0;
            return 0;
        }
        if (requestType == 0xA1 && request == GETSTATE && length >= 1 && buffer != null) {
            buffer[offset] = (byte) state;
            return 1;
        }
        if (requestType == 0x21 && request == ABORT && state != ERROR) {
            state = IDLE;
            return 0;
        }
        return stall("request " + requestType + "/" + request + " in state " + state);
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return -1;
    }

    @Override
    public void closed() {
        synchronized (this) {
            if (targetsDone != 3) {
                return;
            }
        }
        Log.d(TAG, "both images programmed: resetting into the scanner");
        detach();
        attach(new ElyctisScannerUsb());
    }

    private int stall(String why) {
        Log.d(TAG, "stall: " + why);
        state = ERROR;
        dfuStatus = ERR_STALLEDPKT;
        return -1;
    }

    /** The programming algorithm: a header starts an operation, the blocks after it fill it. */
    private void program(int blockNo, byte[] block) {
        if (!programming) {
            header(block);
            return;
        }
        if (blockNo != nextBlock || taken + block.length > size) {
            Log.d(TAG, "block " + blockNo + " of " + block.length + " bytes refused, expected " + nextBlock);
            algoStatus = ST_BAD_BLOCK;
            programming = false;
            return;
        }
        byte[] region = flash.get(address);
        System.arraycopy(block, 0, region, taken, block.length);
        taken += block.length;
        nextBlock++;
        if (taken == size) {
            Log.d(TAG, "programmed " + size + " bytes at " + Long.toHexString(address));
            algoStatus = ST_DONE;
            programming = false;
            targetsDone |= 1 << target;
        }
    }

    private void header(byte[] h) {
        if (h.length != 36 || word(h, 1) != 2 || word(h, 8) != CHECK_WORD
                || word(h, 2) <= 0 || word(h, 4) <= 0 || word(h, 2) > word(h, 4)) {
            Log.d(TAG, "bad program header of " + h.length + " bytes");
            algoStatus = ST_BAD_HEADER;
            return;
        }
        target = word(h, 0);
        size = word(h, 2);
        address = word(h, 3) & 0xFFFFFFFFL;
        byte[] region = new byte[word(h, 4)];
        Arrays.fill(region, (byte) 0xFF);
        flash.put(address, region);
        taken = 0;
        nextBlock = 0;
        programming = true;
        algoStatus = ST_BUSY;
        busyReads = 1;
        Log.d(TAG, "erased " + region.length + " bytes at " + Long.toHexString(address) + " for " + size + " bytes");
    }

    private static int word(byte[] b, int i) {
        return (b[4 * i] & 0xFF) | (b[4 * i + 1] & 0xFF) << 8 | (b[4 * i + 2] & 0xFF) << 16 | (b[4 * i + 3] & 0xFF) << 24;
    }
}
