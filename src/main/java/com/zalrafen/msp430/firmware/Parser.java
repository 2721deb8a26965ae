package com.zalrafen.msp430.firmware;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Intel HEX parser: reads the records of the stream line by line and hands each DATA record to
 * the DataListener with its full address (the record's 16-bit offset plus the base set by the last
 * EXT_SEG or EXT_LIN record), then calls eof() at the EOF record.
 */
public class Parser {

    private static final String TAG = "Msp430Parser";

    private final BufferedReader reader;
    private DataListener dataListener;
    /**
     * The base stays 0 until an EXT_SEG or EXT_LIN record sets it, and it carries over to every
     * later DATA record.
     */
    private long baseAddress = 0;

    public Parser(InputStream is) {
        reader = new BufferedReader(new InputStreamReader(is));
    }

    /**
     * Sets the listener that receives the data records and the end of the file.
     */
    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    /**
     * Parses the stream up to the EOF record. Blank lines are skipped. Throws IntelHexException
     * on a malformed record, a bad checksum, or a stream that ends without an EOF record.
     */
    public void parse() throws IntelHexException, IOException {
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            // Trimming drops stray CR and spaces around the record, so CRLF files parse.
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (parseRecord(line, lineNo)) {
                return;
            }
        }
        // Also reached by an empty stream.
        throw new IntelHexException("No EOF record");
    }

    /**
     * Handles one record; returns true at the EOF record.
     */
    private boolean parseRecord(String line, int lineNo) throws IntelHexException {
        // Lines are non-empty here, so charAt(0) is safe. 11 characters is the colon plus 5 bytes
        // (count, 2 address bytes, type, checksum). An odd length means the colon plus whole hex
        // pairs.
        if (line.charAt(0) != ':' || line.length() < 11 || (line.length() & 1) == 0) {
            throw new IntelHexException("Malformed record at line " + lineNo);
        }
        // For example, ":00000001FF" has 11 characters, giving 5 bytes.
        byte[] bytes = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(line.charAt(1 + 2 * i), 16);
            int lo = Character.digit(line.charAt(2 + 2 * i), 16);
            if (hi < 0 || lo < 0) {
                throw new IntelHexException("Invalid hex digit at line " + lineNo);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
            // The checksum byte is included in the sum, so a valid record totals 0 mod 256:
            // 00+00+00+01+FF = 0x100.
            sum += bytes[i] & 0xFF;
        }
        int length = bytes[0] & 0xFF;
        // The byte count covers only the data; the other 5 bytes are count, address, type and
        // checksum.
        if (bytes.length != length + 5) {
            throw new IntelHexException("Wrong record length at line " + lineNo);
        }
        if ((sum & 0xFF) != 0) {
            throw new IntelHexException("Checksum error at line " + lineNo);
        }
        int offset = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        byte[] data = new byte[length];
        // Data starts after count, 2 address bytes and type; the checksum byte is left out.
        System.arraycopy(bytes, 4, data, 0, length);

        switch (RecordType.fromInt(bytes[3] & 0xFF)) {
            case DATA:
                if (dataListener != null) {
                    // With EXT_LIN 0x0001 and offset 0x2000, the address passed is 0x10000 +
                    // 0x2000 = 0x12000.
                    dataListener.data(baseAddress + offset, data);
                }
                return false;
            case EOF:
                if (dataListener != null) {
                    dataListener.eof();
                }
                // Returning true stops parse(), so lines after EOF are never read.
                return true;
            case EXT_SEG:
                // A segment base is the word times 16: 0x1000 gives 0x10000.
                baseAddress = (long) word(data, lineNo) << 4;
                return false;
            case EXT_LIN:
                // A linear base is the word times 65536: 0x0001 gives 0x10000.
                baseAddress = (long) word(data, lineNo) << 16;
                return false;
            case START_SEG:
            case START_LIN:
                Log.d(TAG, "start address record ignored at line " + lineNo);
                return false;
            default:
                throw new IntelHexException("Unknown record type at line " + lineNo);
        }
    }

    private int word(byte[] data, int lineNo) throws IntelHexException {
        if (data.length != 2) {
            throw new IntelHexException("Address record needs 2 bytes at line " + lineNo);
        }
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }
}
