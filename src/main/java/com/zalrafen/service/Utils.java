package com.zalrafen.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Static helpers shared by the controllers: USB presence, kernel files, images and hex data.
 */
public class Utils {
    private static final String TAG = Utils.class.getName();

    /**
     * Scores of the U.are.U matcher are dissimilarities from 0 up to 0x7FFFFFFF; the false match
     * rate of a score is score / 0x7FFFFFFF.
     */
    private static final int SCORE_MAX = 0x7FFFFFFF;

    private Utils() {
    }

    /**
     * True when the host's UsbManager lists a device with this vendor and product id.
     */
    public static boolean checkUsbDevice(Context context, int vendorId, int productId) {
        // getSystemService may return null, and that counts as no device.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return false;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a value to a kernel file such as a GPIO value; a failure is logged.
     */
    public static void writeToSysfile(String path, String value) {
        Log.d(TAG, "writeToSysfile - " + path + " = " + value);
        // FileWriter truncates the file, and the value is written without a newline. A failure is
        // only logged, so callers cannot tell whether the write took effect.
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(value);
        } catch (IOException e) {
            Log.w(TAG, "writeToSysfile - " + e.getMessage());
        }
    }

    /**
     * Runs a shell command line as root and waits for it; returns its exit code, or -1 when it
     * cannot run.
     */
    public static int execRootCommand(String cmd) {
        Log.d(TAG, "execRootCommand - " + cmd);
        try {
            // The line runs under sh -c, so pipes and redirections in cmd work. stderr is merged
            // into the output stream.
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            // The output is drained before waitFor so the child cannot stall on a full pipe.
            process.getInputStream().readAllBytes();
            return process.waitFor();
        } catch (IOException e) {
            Log.w(TAG, "execRootCommand - " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The method still returns -1.
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /**
     * Saves the bitmap as a PNG file; returns false when it cannot be written.
     */
    public static boolean savePNG(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect. compress() reports its own
            // failure as false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "savePNG - " + e.getMessage());
            return false;
        }
    }

    /**
     * Fills the buffer with the 8-bit grey levels of the bitmap, row by row, and returns a grey
     * copy of the bitmap.
     */
    public static Bitmap toGrayscale(Bitmap bitmap, ByteBuffer buffer) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The buffer needs width * height bytes of room from position 0, or put() throws
        // BufferOverflowException.
        buffer.clear();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luma weights in thousandths with truncation. For example, pure red 255 gives 255 *
            // 299 / 1000 = 76.
            int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            buffer.put((byte) grey);
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        // Rewound so reading starts at the first pixel. The limit stays at the capacity, not at
        // the count written.
        buffer.rewind();
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the bytes to a file; returns false when it cannot be written.
     */
    public static boolean writeByteBufferFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "writeByteBufferFile - " + e.getMessage());
            return false;
        }
    }

    /**
     * Tells in words how sure a match of this dissimilarity score is, from its false match rate.
     */
    public static String getMatchConfidance(int score) {
        // Negative scores are rejected before the division.
        if (score < 0) {
            return "Invalid score " + score;
        }
        // For example, score 21474 gives an FMR just under 0.00001 ("very high"), while 21475
        // gives just over it ("high").
        double fmr = (double) score / SCORE_MAX;
        String confidence;
        if (fmr < 0.00001) {
            confidence = "very high";
        } else if (fmr < 0.0001) {
            confidence = "high";
        } else if (fmr < 0.001) {
            confidence = "medium";
        } else if (fmr < 0.01) {
            confidence = "low";
        } else {
            confidence = "no match";
        }
        return "Match confidence: " + confidence + " (score " + score + ", FMR " + fmr + ")";
    }

    /**
     * Hex dump of the bytes, two digits each, separated by spaces.
     */
    public static String dumpBytes(byte[] data) {
        // null gives "null"; an empty array gives an empty string.
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masked to 0..255 so a negative byte prints as two digits, e.g. -1 as FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Parses hex digits into bytes; spaces between them are allowed. Returns null for an odd
     * count of digits or a character that is not a hex digit.
     */
    public static byte[] toByteArray(String hex) {
        // All whitespace, including tabs and newlines, is stripped. A null hex throws
        // NullPointerException.
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit gives -1 for a non-hex character, which the check below turns into
            // null.
            int hi = Character.digit(digits.charAt(2 * i), 16);
            int lo = Character.digit(digits.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // For example, "7F" gives hi 7 and lo 15, so the byte is 0x7F.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep early and is kept.
     */
    public static void sleep(long ms) {
        try {
            // A negative ms makes Thread.sleep throw IllegalArgumentException, which is not caught
            // here.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
