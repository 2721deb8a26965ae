/*
 * Stand-in for the CredenceOne V3's access OCR (MRZ) reader on USB (0x0DB5:0x013E; a HID device,
 * interface 0 with interrupt endpoint 0x81 IN of 64 bytes). When it senses a document in its slot
 * it reads the MRZ once and sends it as input reports [n][n data bytes][padding], n up to 63: STX
 * (0x02), each MRZ line followed by CR, ETX (0x03). It reads the next document when this one has
 * been taken out. The document is the one in stubs.input: mrz.txt, one MRZ line a line; no file:
 * the slot is empty.
 */
package com.zalrafen.stubs.readers;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.zalrafen.stubs.usb.UsbStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;

public class AccessOcrReader extends UsbStandIn {

    private static final int REPORT = 64;

    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private boolean documentRead = false;

    @Override
    protected int vendorId() {
        return 0x0DB5;
    }

    @Override
    protected int productId() {
        return 0x013E;
    }

    @Override
    protected String productName() {
        return "OCR Reader";
    }

    @Override
    protected UsbConfiguration configuration() {
        return config(new Object[]{new UsbInterface(0, 0, "OCR", 3, 0, 0), new UsbEndpoint(0x81, 3, REPORT, 1)});
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                               int length) {
        return -1;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == 0) {
            return -1;
        }
        byte[] report;
        synchronized (this) {
            sense();
            report = toHost.poll();
        }
        if (report == null) {
            try {
                Thread.sleep(Math.min(Math.max(timeout, 1), 50));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        int n = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, offset, n);
        return n;
    }

    /** Reads a document newly put in the slot into reports. */
    private void sense() {
        File file = new File(System.getProperty("stubs.input", "stubs/input"), "mrz.txt");
        String text;
        try {
            text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII) : null;
        } catch (Exception e) {
            text = null;
        }
        if (text == null) {
            documentRead = false;
            return;
        }
        if (documentRead) {
            return;
        }
        documentRead = true;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x02);
        for (String line : text.split("\n")) {
            String l = line.trim();
            if (!l.isEmpty()) {
                data.write(l.getBytes(StandardCharsets.US_ASCII), 0, l.length());
                data.write('\r');
            }
        }
        data.write(0x03);
        byte[] all = data.toByteArray();
        for (int at = 0; at < all.length; at += REPORT - 1) {
            int n = Math.min(REPORT - 1, all.length - at);
            byte[] report = new byte[REPORT];
            report[0] = (byte) n;
            System.arraycopy(all, at, report, 1, n);
            toHost.add(report);
        }
    }
}
