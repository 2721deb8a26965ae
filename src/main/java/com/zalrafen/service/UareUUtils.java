package com.zalrafen.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

/**
 * Finds the U.are.U readers on the USB host and turns their raw images into bitmaps.
 */
public class UareUUtils {
    private static final String TAG = UareUUtils.class.getName();
    private static UareUUtils instance;

    // The readers last handed out; held until enableCamera() gives the USB host back.
    private ReaderCollection readers;

    /**
     * Lazy singleton. It is synchronized so two threads that call it first still share one
     * instance.
     */
    public static synchronized UareUUtils getInstance() {
        if (instance == null) {
            instance = new UareUUtils();
        }
        return instance;
    }

    private UareUUtils() {
    }

    /**
     * Lists the U.are.U readers plugged in now (an empty collection when there is none).
     */
    public synchronized ReaderCollection getReaders(Context context) throws UareUException {
        Log.d(TAG, "getReaders");
        ReaderCollection found = UareUGlobal.GetReaderCollection(context);
        // Scans the USB host so the collection lists the readers attached at this moment.
        found.GetReaders();
        Log.d(TAG, "getReaders - found " + found.size());
        readers = found;
        return found;
    }

    /**
     * Lets go of the readers that getReaders() handed out, so the camera can have the USB host.
     */
    public synchronized void enableCamera() {
        Log.d(TAG, "enableCamera");
        readers = null;
    }

    /**
     * A gray ARGB bitmap of an 8-bit grayscale image of width x height bytes, row by row.
     */
    public static Bitmap GetBitmapFromRaw(byte[] raw, int width, int height) {
        // raw must hold at least width * height bytes, or the loop throws
        // ArrayIndexOutOfBoundsException. Extra bytes are ignored.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int g = raw[i] & 0xFF;
            // The grey level goes into red, green and blue with full alpha. For example, 0x80
            // becomes 0xFF808080.
            pixels[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
