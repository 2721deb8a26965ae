/*
 * Reads a whole file into a byte array and returns null when the file is too large, cannot be
 * opened, cannot be fully read or cannot be closed. Close errors are caught in the finally block,
 * so the stream is closed on every path that opened it.
 */
package com.zalrafen.elyctis.firmware;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class FileUtil {

    private static final String TAG = "Ely DFU";

    static byte[] getFileAsBytes(File file) {
        byte[] buff = null;
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));
            long file_size = file.length();
            // A Java array is indexed by int, so a file longer than Integer.MAX_VALUE (2147483647)
            // bytes cannot be held.
            if (file_size > Integer.MAX_VALUE) {
                Log.e(TAG, "File " + file.getName() + "fis too large");
                return null;
            }
            buff = new byte[(int) file_size];
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full or read returns -1 at end of stream.
            while (offset < buff.length
                    && (numRead = fis.read(buff, offset, buff.length - offset)) >= 0) {
                offset += numRead;
            }
            // The stream ended before file.length() bytes arrived, so the partial data is dropped.
            if (offset < buff.length) {
                new IOException("Could not completely read file "
                        + file.getName()).printStackTrace();
                buff = null;
            }
        } catch (FileNotFoundException fnfe) {
            // The exception comes from opening the stream, before buff is allocated, so buff is
            // still null here.
            Log.e(TAG, "Cannot find " + file.getName());
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            Log.e(TAG, "Cannot read " + file.getName());
            ioe.printStackTrace();
            buff = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close input stream for " + file.getName());
                    e.printStackTrace();
                    // A close failure also drops data that was already read in full.
                    buff = null;
                }
            }
        }
        return buff;
    }
}
