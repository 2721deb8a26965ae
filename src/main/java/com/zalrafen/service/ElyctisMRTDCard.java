/*
 * Drives a USB card reader through the scdroid CCID library on behalf of an ElyctisCard caller.
 * openCardReader finds the reader with the fixed vendor and product IDs and opens it, openCard or
 * scard_connect attaches an eMRTDCard connection to it, and transmit passes command bytes over
 * that connection. closeCard and closeCardReader release the connection and then the reader. The
 * reader and the connection are static, so every instance, including the one getInstance keeps,
 * shares a single reader and a single connection. Failures are logged and become false or null
 * results rather than thrown exceptions.
 */
package com.zalrafen.service;

import android.content.Context;
import android.util.Log;

import com.scdroid.ccid.USBReader;
import com.scdroid.smartcard.SCException;

import java.util.List;

public class ElyctisMRTDCard extends ElyctisCard {

    private static final String TAG = "ElyctisMTRDCard";

    private static final int EPASS_PRODUCT_ID = 0x02;

    private static final int EPASS_VENDOR_ID = 0x1FFA;

    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads see the
     * fully built object. Calls after the first ignore their context argument.
     */
    private static volatile ElyctisMRTDCard INSTANCE;
    private Context mContext;
    /**
     * Null means no card is attached; scard_connect treats any non-null value as already
     * connected, and closeCard or closeCardReader reset it.
     */
    private static eMRTDCard mCardConnection = null;
    private static USBReader mReader = null;

    public static ElyctisMRTDCard getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (eMRTDCard.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ElyctisMRTDCard(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Public, so callers can build extra instances besides the shared one, but these still use the
     * same static reader and connection.
     */
    public ElyctisMRTDCard(Context context) {
        mContext = context;
    }

    /**
     * Returns null when no attached reader matches. If the first lookup is empty, it queries three
     * more times, one second apart, and keeps only the last list, so the calling thread can block
     * for about three seconds.
     */
    private static USBReader getReader(Context context) throws Exception {
        USBReader reader = null;
        List<USBReader> ReaderList = USBReader.getReaders(context);
        Log.d(TAG, "getReaders. Reader list len:" + ReaderList.size());
        if (ReaderList.size() == 0) { // Sometime, we have to wait a bit
            for (int i = 0; i < 3; i++) {
                Log.d(TAG, "getReaders. Waiting for Readers");
                Thread.sleep(1000);
                ReaderList = USBReader.getReaders(context);
            }
        }

        // The first reader whose product ID and vendor ID both match wins; other devices in the
        // list are ignored.
        for (USBReader rdr : ReaderList) {
            if (rdr.getPID() == EPASS_PRODUCT_ID && rdr.getVID() == EPASS_VENDOR_ID) {
                Log.d(TAG, "getReaders: Found valid reader");
                reader = rdr;
                break;
            }
        }
        return reader;
    }

    public static String toHexaStr(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < length; i++) {
            sb.append(String.format("", Byte.valueOf(bytes[i])));
        }
        return sb.toString();
    }

    /**
     * Returns true at once if a connection exists, and false if openCardReader has not produced a
     * reader. Otherwise it reopens the reader and blocks until a card is detected before
     * connecting. Exceptions are swallowed, so the result only reports whether mCardConnection
     * ended up non-null.
     */
    public boolean scard_connect() {
        try {
            if (mCardConnection != null) {
                return true;
            }

            if (mReader != null) {
                mReader.Open();
                mReader.isCardPresent();
                mReader.WaitCardEvent(USBReader.CARD_EVENT_DETECED);
                mCardConnection = (eMRTDCard) mReader.ConnectCard(eMRTDCard.class.getName(),
                                                                  (byte) 3);
                // The connection object is given the shared reader so that it can use the reader
                // directly.
                mCardConnection.mReader = mReader;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (mCardConnection != null);
    }

    /**
     * Returns null when the card raises SCException or any other exception. This includes the case
     * where no card has been connected, because the resulting NullPointerException is caught too.
     */
    @Override
    public byte[] transmit(byte[] cmd) {
        byte[] data = null;
        try {
            data = mCardConnection.Transmit(cmd);
        } catch (SCException sce) {
            Log.d(TAG, "Transmit Exception" + sce.getLocalizedMessage());
            sce.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "Transmit Exception" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Without USB permission this only requests it and returns false, so the caller has to call
     * again once permission is granted. It returns true only after the matching reader has been
     * opened.
     */
    @Override
    public boolean openCardReader(Context context) {
        boolean status = false;

        try {
            // The lookup uses the context stored by the constructor.
            mReader = getReader(mContext);
            if (mReader != null && mReader.hasPermission() == false) {
                Log.d(TAG, "openCardReader: mReader - no Permissions  Requesting...");
                mReader.requestPermission();
            }
            else if (mReader != null) { // reader is present and have permission
                mReader.Open();
                String productInfo = " . Product name:" + mReader.getProductName();
                String readerInfo = " . Reader name:" + mReader.getReaderName();
                String vendorInfo = " . Vendor name:" + mReader.getVendorName();

                Log.d(TAG, "openCardReader success." + productInfo + readerInfo + vendorInfo);
                status = true;
            }
            else {
                Log.d(TAG, "openCardReader: getReader returned null");
            }
        } catch (Exception e) {
            Log.e(TAG, "openCardReader Failed", e);
            // Clearing the reader after a failure makes openCard and isCardPresent report no
            // reader until the next successful open.
            mReader = null;
        }
        return status;
    }

    /**
     * The card connection is closed before the reader that carries it. If either close throws, the
     * method returns false and the field that failed keeps its old value.
     */
    @Override
    public boolean closeCardReader() {
        try {
            if (mCardConnection != null) {
                mCardConnection.close();
                mCardConnection = null;
            }

            if (mReader != null) {
                mReader.Close();
                mReader = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "closeCardReader error:" + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Requires a reader from openCardReader and a card already in the slot. Unlike scard_connect,
     * it does not wait for a card to arrive.
     */
    @Override
    public boolean openCard() {
        if (mReader != null) {
            try {
                if (mReader.isCardPresent()) {
                    mCardConnection = (eMRTDCard) mReader.ConnectCard(eMRTDCard.class.getName(),
                                                                      (byte) 3);
                    if (mCardConnection != null) {
                        mCardConnection.mReader = mReader;
                        Log.d(TAG, "openCard success. ATR" + mCardConnection.GetATR());
                        return true;
                    }
                    else {
                        Log.d(TAG, "openCard fail. Card Present but failed to connect");
                        return false;
                    }
                }
                else {
                    Log.d(TAG, "Card is not present");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "openCard Failed:" + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void closeCard() {
        try {
            if (mCardConnection != null) {
                mCardConnection.close();
                mCardConnection = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "openCard Failed:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no reader is open or when reading the slot status throws.
     */
    @Override
    public boolean isCardPresent() {
        try {
            if (mReader != null) {
                int cardStatus = mReader.GetSlotStatus();
                if (cardStatus == 0 || cardStatus == 1) {
                    return true;  // card is present but may or may not be connected
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
