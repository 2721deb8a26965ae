/*
 * Wraps the com.identive.libs SCard library, which exposes PC/SC-style calls, as an ElyctisCard.
 * The constructor requests USB permission and establishes a context. openCardReader lists the
 * readers and records one by name, openCard connects to it and reads the card's ATR, transmit
 * exchanges command and response bytes, and closeCard and closeCardReader disconnect. The SCard
 * handle, ATR and reader name are static and shared by all instances, while selectedReader belongs
 * to each instance and is copied into the static name before every connect. Result codes are
 * compared against the SCARD_ERRORS values and reported through the log.
 */
package com.zalrafen.service;

import android.content.Context;
import android.util.Log;

import com.identive.libs.SCard;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class ElyctisSCard extends ElyctisCard {
    private static final String TAG = "ElyctisSCard";
    private static final int SCARD_UNKNOWN = 0x0000;
    private static final int SCARD_ABSENT = 0x0001;
    private static final int SCARD_PRESENT = 0x0002;

    /**
     * Static: the last connect's ATR as lowercase hex, the reader name passed to SCardConnect, and
     * the single SCard handle. Setting m_card to null makes getSCardReaders create and initialise
     * a new handle.
     */
    private static String m_atr = null;
    private static String m_selected_rdr;
    private static SCard m_card = null;

    /**
     * Per-instance copy of the chosen reader; openCard requires it to be non-null.
     */
    String selectedReader = null;

    /**
     * PC/SC result codes, matched by value in getEnumByName and compared with library return
     * values throughout the class.
     */
    private enum SCARD_ERRORS {
        SCARD_S_SUCCESS((long) 0),
        /**
         * Literals such as 0x80100001 are negative ints, so the cast sign-extends them: 0x80100001
         * becomes -2146435071L, not 2148532225L. A return value matches a constant only if the
         * library returns the same sign-extended form.
         */
        SCARD_F_INTERNAL_ERROR((long) 0x80100001),
        SCARD_E_CANCELLED((long) 0x80100002),
        SCARD_E_INVALID_HANDLE((long) 0x80100003),
        SCARD_E_INVALID_PARAMETER((long) 0x80100004),
        SCARD_E_INVALID_TARGET((long) 0x80100005),
        SCARD_E_NO_MEMORY((long) 0x80100006),
        SCARD_F_WAITED_TOO_LONG((long) 0x80100007),
        SCARD_E_INSUFFICIENT_BUFFER((long) 0x80100008),
        SCARD_E_UNKNOWN_READER((long) 0x80100009),
        SCARD_E_TIMEOUT((long) 0x8010000A),
        SCARD_E_SHARING_VIOLATION((long) 0x8010000B),
        SCARD_E_NO_SMARTCARD((long) 0x8010000C),
        SCARD_E_UNKNOWN_CARD((long) 0x8010000D),
        SCARD_E_CANT_DISPOSE((long) 0x8010000E),
        SCARD_E_PROTO_MISMATCH((long) 0x8010000F),
        SCARD_E_NOT_READY((long) 0x80100010),
        SCARD_E_INVALID_VALUE((long) 0x80100011),
        SCARD_E_SYSTEM_CANCELLED((long) 0x80100012),
        SCARD_F_COMM_ERROR((long) 0x80100013),
        SCARD_F_UNKNOWN_ERROR((long) 0x80100014),
        SCARD_E_INVALID_ATR((long) 0x80100015),
        SCARD_E_NOT_TRANSACTED((long) 0x80100016),
        SCARD_E_READER_UNAVAILABLE((long) 0x80100017),
        SCARD_P_SHUTDOWN((long) 0x80100018),
        SCARD_E_PCI_TOO_SMALL((long) 0x80100019),
        SCARD_E_READER_UNSUPPORTED((long) 0x8010001A),
        SCARD_E_DUPLICATE_READER((long) 0x8010001B),
        SCARD_E_CARD_UNSUPPORTED((long) 0x8010001C),
        SCARD_E_SERVICE_STOPPED((long) 0x8010001E),
        SCARD_E_NO_SERVICE((long) 0x8010001D),
        SCARD_E_UNEXPECTED((long) 0x8010001F),
        SCARD_E_ICC_INSTALLATION((long) 0x80100020),
        SCARD_E_ICC_CREATEORDER((long) 0x80100021),
        SCARD_E_UNSUPPORTED_FEATURE((long) 0x80100022),
        SCARD_E_DIR_NOT_FOUND((long) 0x80100023),
        SCARD_E_FILE_NOT_FOUND((long) 0x80100024),
        SCARD_E_NO_DIR((long) 0x80100025),
        SCARD_E_NO_FILE((long) 0x80100026),
        SCARD_E_NO_ACCESS((long) 0x80100027),
        SCARD_E_WRITE_TOO_MANY((long) 0x80100028),
        SCARD_E_BAD_SEEK((long) 0x80100029),
        SCARD_E_INVALID_CHV((long) 0x8010002A),
        SCARD_E_UNKNOWN_RES_MNG((long) 0x8010002B),
        SCARD_E_NO_SUCH_CERTIFICATE((long) 0x8010002C),
        SCARD_E_CERTIFICATE_UNAVAILABLE((long) 0x8010002D),
        SCARD_E_NO_READERS_AVAILABLE((long) 0x8010002E),
        SCARD_E_COMM_DATA_LOST((long) 0x8010002F),
        SCARD_E_NO_KEY_CONTAINER((long) 0x80100030),
        SCARD_E_SERVER_TOO_BUSY((long) 0x80100031),
        SCARD_W_UNSUPPORTED_CARD((long) 0x80100065),
        SCARD_W_UNRESPONSIVE_CARD((long) 0x80100066),
        SCARD_W_UNPOWERED_CARD((long) 0x80100067),
        SCARD_W_RESET_CARD((long) 0x80100068),
        SCARD_W_REMOVED_CARD((long) 0x80100069),
        SCARD_W_SECURITY_VIOLATION((long) 0x8010006A),
        SCARD_W_WRONG_CHV((long) 0x8010006B),
        SCARD_W_CHV_BLOCKED((long) 0x8010006C),
        SCARD_W_EOF((long) 0x8010006D),
        SCARD_W_CANCELLED_BY_USER((long) 0x8010006E),
        SCARD_W_CARD_NOT_AUTHENTICATED((long) 0x8010006F);

        private long value;

        SCARD_ERRORS(long value) {
            this.value = value;
        }

        /**
         * Scans the constants linearly and returns the first name with that value. Unknown codes
         * give null, which transmit then logs as the text "null".
         */
        public static String getEnumByName(long code) {
            for (SCARD_ERRORS error : SCARD_ERRORS.values()) {
                if (code == error.value) {
                    return error.name();
                }
            }
            return null;
        }
    }

    /**
     * Every constant, SCARD_E_CANCELLED included, yields its plain name.
     */
    private static String getDetailedError(SCARD_ERRORS error) {
        switch (error) {
            case SCARD_E_CANCELLED:
                break;
        }
        return error.name();
    }

    /**
     * A permission or context failure is only logged. m_card stays assigned, so getSCardReaders
     * will not initialise it again.
     */
    protected ElyctisSCard(Context context) {
        Log.d(TAG, "ElyctisSCard Constructor");
        try {
            m_card = new SCard();
            if (m_card != null) {
                long ret;
                ret = m_card.USBRequestPermission(context);
                if (ret == SCARD_ERRORS.SCARD_S_SUCCESS.value) {
                    Log.d(TAG, "ElyctisSCard:SCard.USBRequestPermission Successful");
                    ret = m_card.SCardEstablishContext(context);
                    if (ret != SCARD_ERRORS.SCARD_S_SUCCESS.value) {
                        Log.e(TAG, "SCardEstablishContext failed. error " + ret);
                    }
                    else {
                        Log.d(TAG, "ElyctisSCard:SCard.SCardEstablishContext Successful");
                    }
                }
                else {
                    Log.e(TAG, "ElyctisSCard:SCard.USBRequestPermission failed. error " + ret);
                }
            }
            else {
                Log.e(TAG, "ElyctisSCard: SCard null;");
            }
        } catch (Exception ex) {
            Log.e(TAG,
                  "ElyctisSCard: SCard initialization error. " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The library fills the caller's list, and the same list comes back on success. Null means the
     * listing failed. A handle cleared by closeCardReader is recreated here, and the context is
     * established only if permission is granted.
     */
    public ArrayList<String> getSCardReaders(Context context, ArrayList<String> deviceList) {
        Log.d(TAG, "getScardReaders()");
        if (m_card == null) {
            Log.d(TAG, "getScardReaders():initializing SCard");
            m_card = new SCard();
            if (m_card.USBRequestPermission(context) == SCARD_ERRORS.SCARD_S_SUCCESS.value) {
                m_card.SCardEstablishContext(context);
            }
        }

        if (m_card != null) {
            long ret = m_card.SCardListReaders(context, deviceList);
            if (ret != SCARD_ERRORS.SCARD_S_SUCCESS.value) {
                Log.e(TAG, "SCardListReaders failed. error " + ret);
                deviceList = null;
            }
            else {
                Log.e(TAG, "SCardListReaders returned readers. Length:" + deviceList.size());
                for (String device : deviceList) {
                    Log.d(TAG, "Device:" + device);
                }
            }
        }
        else {
            Log.e(TAG, "SCardListReaders: m_card null");
            deviceList = null;
        }
        return deviceList;
    }

    public static String toHexaStr(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < length; i++) {
            sb.append(String.format("", Byte.valueOf(bytes[i])));
        }
        return sb.toString();
    }

    public static void set_reader(String selected_rdr) {
        m_selected_rdr = selected_rdr;
    }

    /**
     * Connects to the static reader name. It returns false when the card is reported removed or
     * any other error occurs, and true on success even when the status check then finds no card
     * and sets m_atr to null. When the card is reported removed, SCardStatus is called only to log
     * the state.
     */
    public boolean scard_connect() {
        m_atr = new String();
        boolean result = true;
        long ret = m_card.SCardConnect(m_selected_rdr, 1, 1);
        if (ret == SCARD_ERRORS.SCARD_W_REMOVED_CARD.value) {
            Log.d(TAG, "SCardConnect returned No card. Calling Card State");
            result = false;
            SCard.SCardState cardState = m_card.new SCardState();
            ret = m_card.SCardStatus(cardState);
            if (ret == SCARD_ERRORS.SCARD_W_REMOVED_CARD.value) {
                Log.d(TAG, "SCardStatus returned card status=" + cardState.getnState());
            }
            else {
                Log.d(TAG, "SCardState returned error:" + ret);
            }
        }
        else if (ret == SCARD_ERRORS.SCARD_S_SUCCESS.value) {
            Log.d(TAG, "SCardConnect returned Success. Calling Card State");
            SCard.SCardState cardState = m_card.new SCardState();
            m_card.SCardStatus(cardState);
            int card_state = cardState.getnState();
            Log.d(TAG, "SCardStatus.getnState= " + card_state);
            if (card_state > 1) {
                // Each ATR byte is masked to 0..255, and values below 16 get a leading zero so
                // that every byte gives two hex digits. For example, the bytes 0x3B, 0x8F, 0x05
                // give "3b", "8f" (from the signed -113 masked to 143) and "05", producing
                // "3b8f05".
                for (int i = 0; i < cardState.getnATRlen(); i++) {
                    int temp = cardState.getAbyATR()[i] & 0xff;
                    if (temp < 16) {
                        m_atr += "0" + Integer.toHexString(cardState.getAbyATR()[i]);
                    }
                    else {
                        m_atr += Integer.toHexString(temp);
                    }
                }
                Log.d(TAG, m_atr + "");
            }
            else {
                Log.d(TAG, "SCardStatus Card not connected:" + card_state);
                m_atr = null;
            }
        }
        else {
            Log.e(TAG, "SCardConnect failed with error " + ret);
            result = false;
        }
        return result;
    }

    /**
     * A failed disconnect is only logged; callers are not told.
     */
    public void scard_disconnect() {
        Log.d(TAG, "scard_disconnect()");
        if (m_card != null) {
            long ret = m_card.SCardDisconnect(1);
            if (ret != SCARD_ERRORS.SCARD_S_SUCCESS.value) {
                Log.e(TAG, "SCardDisconnect failed. error " + ret);
            }
        }
    }

    /**
     * Throws NullPointerException when there is no SCard handle, for example after
     * closeCardReader. Otherwise it returns null on any non-success code and when zero bytes come
     * back.
     */
    @Override
    public byte[] transmit(byte[] cmd) {
        byte[] data = null;
        // Responses can use at most this 16 KiB buffer, whose size is passed to the library as the
        // output limit.
        byte[] out_bytes = new byte[16*1024];  // Response buffer

        SCard.SCardIOBuffer in_buffer = Objects.requireNonNull(m_card).new SCardIOBuffer();
        in_buffer.setnInBufferSize(cmd.length);
        in_buffer.setAbyInBuffer(cmd);
        in_buffer.setnOutBufferSize(out_bytes.length);
        in_buffer.setAbyOutBuffer(out_bytes);

        long t1 = (new Date()).getTime();
        long ret = m_card.SCardTransmit(in_buffer);
        long t2 = (new Date()).getTime();

        long t3 = t2 - t1;
        Log.v(TAG, "SCardTransmit:Sent Data:" + toHexaStr(cmd, 0, cmd.length));
        Log.v(TAG, "Time : " + t3);
        if (ret != SCARD_ERRORS.SCARD_S_SUCCESS.value) {
            Log.e(TAG, "SCardTransmit failed. error " + SCARD_ERRORS.getEnumByName(ret));
        }
        else {
            int returnBytes = in_buffer.getnBytesReturned();
            // Only the reported byte count is copied out. A report of 2 bytes gives a 2-byte
            // array, not the whole 16 KiB buffer.
            if (returnBytes > 0) {
                data = new byte[returnBytes];
                System.arraycopy(out_bytes, 0, data, 0, returnBytes);
            }
        }
        return data;
    }

    /**
     * Polls one reader with current state 0 and a first argument of 0L. The call's return code is
     * not checked, so the caller reads whatever event state the library filled into the single
     * entry, which is never null.
     */
    public SCard.SCARD_READERSTATE getCardStatus(String selectedReader) {
        SCard.SCARD_READERSTATE[] readerStateArray = new SCard.SCARD_READERSTATE[1];
        readerStateArray[0] = m_card.new SCARD_READERSTATE();
        readerStateArray[0].setnCurrentState(0);
        readerStateArray[0].setSzReader(selectedReader);
        m_card.SCardGetStatusChange(0L, readerStateArray, 1);
        return readerStateArray[0];
    }

    /**
     * Stops at the first listed name that passes the filter and stores it in both the instance and
     * the static field.
     */
    @Override
    public boolean openCardReader(Context context) {
        boolean status = false;
        ArrayList<String> deviceList = new ArrayList<>();
        deviceList = getSCardReaders(context, deviceList);

        if (deviceList != null) { //This will return all available readers

            for (String device : deviceList) {
                if (device.toUpperCase().contains("") ||
                    device.toUpperCase().contains("") ||
                    device.toUpperCase().contains("")) {
                    selectedReader = device;
                    Log.d("Selected Reader", device);
                    set_reader(selectedReader);
                    break;
                }
            }
            // True whenever the listing succeeded, even if no name was chosen. In that case
            // selectedReader keeps its earlier value, possibly null, and openCard then returns
            // false.
            status = true;
        }
        else {
            selectedReader = null;
        }
        return status;
    }

    /**
     * Clears the shared handle, so until getSCardReaders or openCardReader creates a new one,
     * every instance loses its connection.
     */
    @Override
    public boolean closeCardReader() {
        try {
            if (m_card != null) {
                m_card.SCardDisconnect(1);
                m_card = null;
            }

            if (selectedReader != null) {
                selectedReader = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "closeCardReader error:" + e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies this instance's reader into the static name first, because another instance may have
     * changed it.
     */
    @Override
    public boolean openCard() {
        boolean result = false;
        if (selectedReader != null) {
            set_reader(selectedReader);
            result = scard_connect();
        }
        return result;
    }

    @Override
    public void closeCard() {
        scard_disconnect();
    }

    /**
     * Returns true only when the status-change bit 0x02 is set and the presence bits show a card.
     * An event state of 0x22 becomes 0x20 and gives true, 0x122 masks to 0x20 and also gives true,
     * 0x32 masks to 0x30 and gives false, and any state without 0x02 gives false even with a card
     * inserted.
     */
    @Override
    public boolean isCardPresent() {
        boolean result = false;
        SCard.SCARD_READERSTATE readerState = getCardStatus(selectedReader);
        if (readerState != null) {
            if ((readerState.getnEventState() & 0x02) == 0x02) { //State Change occurred
                // Subtracting 2 clears the change bit, since the test above has just shown that it
                // is set.
                readerState.setnEventState(readerState.getnEventState() - 2);
                switch (readerState.getnEventState() & 0x30) { // EMPTY/PRESENT bits; INUSE, EXCLUSIVE may come with them
                    case 0x20:  //Card present
                        result = true; //card is present
                        break;
                    case 0x10:  //Card not present
                        // card is not present
                        break;
                    case 0x40:  //Card Exclusive mode
                        break;
                    case 0x80:  //Card In use
                        break;
                }
            }
        }

        return result;
    }
}
