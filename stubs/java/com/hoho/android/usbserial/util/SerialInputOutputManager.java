/*
 * Stand-in for com.hoho.android.usbserial.util.SerialInputOutputManager (usb-serial-for-android):
 * a Runnable that reads the port until stopped and hands every read to its Listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;

public class SerialInputOutputManager implements Runnable {
    private static final int READ_WAIT_MILLIS = 200;

    private final UsbSerialDriver mDriver;
    private final Listener mListener;
    private volatile boolean mStopped = false;

    public interface Listener {
        /** Called with the bytes of one read. */
        void onNewData(byte[] data);

        /** Called when the reading stops on an error. */
        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        mDriver = driver;
        mListener = listener;
    }

    /** Ends the reading loop after the read in progress. */
    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!mStopped) {
                int len = mDriver.read(buffer, READ_WAIT_MILLIS);
                if (len > 0 && !mStopped && mListener != null) {
                    byte[] data = new byte[len];
                    System.arraycopy(buffer, 0, data, 0, len);
                    mListener.onNewData(data);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (mListener != null) {
                mListener.onRunError(e);
            }
        }
    }
}
