package com.zalrafen.authentec;

import android.graphics.Bitmap;
import android.util.Log;

import com.upek.android.ptapi.PtConnectionAdvancedI;
import com.upek.android.ptapi.PtException;
import com.upek.android.ptapi.struct.PtInfo;

import java.nio.ByteBuffer;

/**
 * Grabs one finger image on an open sensor connection in its own thread. It asks the user to
 * place a finger, waits for the sensor's image and hands it to the listener as a Bitmap, the raw
 * 8-bit image and an ISO/IEC 19794-4:2005 finger image record. Interrupting the thread stops the
 * grab without a callback.
 */
public class OpGrab extends Thread {

    private static final String TAG = OpGrab.class.getName();

    /** Message that asks the user for a finger. */
    public static final String PLACE_FINGER = "Place finger on sensor";

    /** How long the sensor waits for a finger, in milliseconds. */
    private static final int GRAB_TIMEOUT = 30000;

    private final PtConnectionAdvancedI conn;
    private final byte imageType;
    private final GrabListener listener;

    /**
     * Receives the result of a grab, on the grab's thread.
     */
    public interface GrabListener {
        /**
         * The image grabbed: as a Bitmap, as 8-bit grey levels row by row, and as an ISO/IEC
         * 19794-4 finger image record.
         */
        void onGrabbed(Bitmap bitmap, byte[] rawImage, byte[] iso);

        /**
         * A message for the user.
         */
        void onGrabMessage(String message);

        /**
         * The grab failed.
         */
        void onGrabError(String message);
    }

    /**
     * @param conn an open connection to the sensor
     * @param imageType the image type the sensor is asked for
     * @param listener receives the result
     */
    public OpGrab(PtConnectionAdvancedI conn, byte imageType, GrabListener listener) {
        this.conn = conn;
        this.imageType = imageType;
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.d(TAG, "run");
        try {
            // Read before the grab, because width, height and resolution are needed to turn the
            // raw image into a bitmap and a record.
            PtInfo info = conn.info();
            listener.onGrabMessage(PLACE_FINGER);
            // Blocks until the sensor returns an image or the call throws.
            byte[] raw = conn.grab(imageType, GRAB_TIMEOUT);
            // If the thread was interrupted during the grab, the image is dropped and the listener
            // gets no callback.
            if (isInterrupted()) {
                Log.d(TAG, "run - interrupted");
                return;
            }
            Bitmap bitmap = toBitmap(raw, info.imageWidth, info.imageHeight);
            byte[] iso = isoRecord(raw, info.imageWidth, info.imageHeight, info.imageResolution);
            listener.onGrabbed(bitmap, raw, iso);
        } catch (PtException e) {
            // An exception during an interruption counts as the cancel and is not reported as an
            // error.
            if (isInterrupted()) {
                Log.d(TAG, "run - interrupted: " + e.getMessage());
                return;
            }
            Log.w(TAG, "run - " + e.getMessage());
            listener.onGrabError(e.getMessage());
        }
    }

    /**
     * A grey ARGB bitmap of an 8-bit image.
     */
    static Bitmap toBitmap(byte[] raw, int width, int height) {
        // raw must hold at least width * height bytes, one grey byte per pixel, row by row.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int g = raw[i] & 0xFF;
            // Grey level g becomes opaque ARGB: g = 0x80 gives 0xFF808080.
            pixels[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * An ISO/IEC 19794-4:2005 finger image record of one uncompressed 8-bit live-scan plain
     * image: the 32-byte general header, the 14-byte finger image header, then the pixels.
     */
    static byte[] isoRecord(byte[] raw, int width, int height, int resolution) {
        int fingerLength = 14 + raw.length;
        // For example, a 256 x 360 image gives 92160 pixel bytes, a finger block of 92174 bytes
        // and a record of 92206 bytes.
        long recordLength = 32 + fingerLength;
        // The 32 + 14 header bytes and the pixels fill the buffer exactly, so array() returns the
        // record with no slack.
        ByteBuffer b = ByteBuffer.allocate((int) recordLength); // big-endian
        // general record header
        b.put(new byte[] {'F', 'I', 'R', 0});          // format identifier
        b.put(new byte[] {'0', '1', '0', 0});          // version
        // The 6-byte field is split into a high 2 bytes and a low 4 bytes.
        b.putShort((short) (recordLength >>> 32));    // record length, 6 bytes
        b.putInt((int) recordLength);
        b.putShort((short) 0);                         // capture device ID: not reported
        b.putShort((short) 31);                        // image acquisition level 31 (500 ppi class, 8 bits)
        b.put((byte) 1);                               // number of fingers
        b.put((byte) 1);                               // scale units: pixels per inch
        // The four resolution fields are 2 bytes each, so the resolution is cast to short.
        b.putShort((short) resolution);               // horizontal scan resolution
        b.putShort((short) resolution);               // vertical scan resolution
        b.putShort((short) resolution);               // horizontal image resolution
        b.putShort((short) resolution);               // vertical image resolution
        b.put((byte) 8);                               // pixel depth
        b.put((byte) 0);                               // compression: none, not bit-packed
        b.putShort((short) 0);                         // reserved
        // finger image header
        b.putInt(fingerLength);                        // length of the finger data block
        b.put((byte) 0);                               // finger position: unknown
        b.put((byte) 1);                               // count of views
        b.put((byte) 1);                               // view number
        b.put((byte) 254);                             // image quality: not reported
        b.put((byte) 0);                               // impression type: live-scan plain
        // Both line lengths are 2-byte fields.
        b.putShort((short) width);                     // horizontal line length
        b.putShort((short) height);                    // vertical line length
        b.put((byte) 0);                               // reserved
        b.put(raw);
        return b.array();
    }
}
