/*
 * Part of the usb-serial stand-in: the Elyctis MRZ scanner (USB 0x2B78:0x0005) on the other end
 * of the CDC-ACM port. It takes frames [code][lenHi][lenLo][payload] and answers in the same
 * frames: 'V' with its version, 'P' 0x80 (presence poll) with 0x20 when a document lies on it or
 * 0x10 when none does, 'P' 0x00/0x01 and 'C' with the mode byte, and 'I' with the document's MRZ
 * lines separated by CR (empty without a document). The document is the file mrz.txt in the
 * folder named by the system property stubs.input (default stubs/input), one MRZ line a line.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class ElyctisScanner {
    private static final String VERSION = "MRZ stand-in 1.0";

    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

    static boolean isScanner(UsbDevice device) {
        return (device.getVendorId() == 0x2B78 || device.getVendorId() == 0xFFFF) && device.getProductId() == 0x0005;
    }

    /** Bytes from the host; every complete frame is answered. */
    synchronized void receive(byte[] bytes) {
        fromHost.write(bytes, 0, bytes.length);
        byte[] buf = fromHost.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 3) {
            int len = ((buf[pos + 1] & 0xFF) << 8) | (buf[pos + 2] & 0xFF);
            if (buf.length - pos - 3 < len) {
                break;
            }
            byte[] payload = new byte[len];
            System.arraycopy(buf, pos + 3, payload, 0, len);
            answer(buf[pos], payload);
            pos += 3 + len;
        }
        fromHost.reset();
        fromHost.write(buf, pos, buf.length - pos);
        notifyAll();
    }

    /** What the scanner sent and the host has not read yet, at most max bytes. */
    synchronized int read(byte[] dest, int max, int timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (toHost.size() == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return 0;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        byte[] pending = toHost.toByteArray();
        int n = Math.min(max, pending.length);
        System.arraycopy(pending, 0, dest, 0, n);
        toHost.reset();
        toHost.write(pending, n, pending.length - n);
        return n;
    }

    private void answer(byte code, byte[] payload) {
        switch (code) {
            case 'V':
                frame(code, VERSION.getBytes(StandardCharsets.US_ASCII));
                break;
            case 'P':
                if (payload.length > 0 && (payload[0] & 0xFF) == 0x80) {
                    frame(code, new byte[] {(byte) (mrzLines().isEmpty() ? 0x10 : 0x20)});
                } else {
                    frame(code, payload.length > 0 ? new byte[] {payload[0]} : new byte[0]);
                }
                break;
            case 'C':
                frame(code, payload.length > 0 ? new byte[] {payload[0]} : new byte[0]);
                break;
            case 'I':
                frame(code, String.join("\r", mrzLines()).getBytes(StandardCharsets.US_ASCII));
                break;
            default:
                break;
        }
    }

    private void frame(byte code, byte[] payload) {
        toHost.write(code);
        toHost.write(payload.length >> 8);
        toHost.write(payload.length & 0xFF);
        toHost.write(payload, 0, payload.length);
    }

    /** The MRZ lines of the document on the scanner; empty when there is none. */
    private static List<String> mrzLines() {
        List<String> lines = new ArrayList<>();
        File file = new File(System.getProperty("stubs.input", "stubs/input"), "mrz.txt");
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            lines.clear();
        }
        return lines;
    }
}
