/*
 * Drives a HID MRZ reader through the Android USB host API. open() finds the device by vendor and
 * product id, claims interface 0 and starts a thread that polls its interrupt IN endpoint.
 * readReports() frames each document between STX and ETX, and AccessDataMSRRx() either answers a
 * waiting READ_MRZ or stores the document until execute() asks for it. The flags isMrzOpen,
 * executeCalled and document are shared between the service's calls and the reader thread, and
 * they are changed under the object's lock. closeReader() clears them and stops the thread, and
 * READ_MRZ needs a successful open() first.
 */
package com.zalrafen.service;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.cysavio.device.AccessDeviceStatusListener;
import com.cysavio.device.AccessMSRDataListener;
import com.cysavio.device.AccessParserNDKInterface;
import com.zalrimex.ServiceConstants;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The access MRZ reader of the CredenceOne V3 (USB 0x0DB5:0x013E), an OCR reader on HID. Its
 * input reports [n][n data bytes] carry each document read as STX, the MRZ lines each ended by CR,
 * ETX. A document read is answered to the pending READ_MRZ, or kept for the next one. Replies as
 * ElyctisMRZController: (30,1/2), (26,1/2) with MRZ_STATUS_STRING and the MRZ data, (31,1,reason),
 * MRZ_STATUS_CHANGE (35).
 */
public class AccessMRZController implements CredenceService.ServiceController, AccessDeviceStatusListener,
        AccessMSRDataListener {
    private static final String TAG = AccessMRZController.class.getName();

    private static final int VENDOR_ID = 0x0db5;
    private static final int PRODUCT_ID = 0x013e;
    /**
     * Presence states sent in MRZ_STATUS_CHANGE; currentState is only ever set to PRESENT, so the
     * first read reports previous 0 (UNKNOWN) and current 2 (PRESENT).
     */
    private static final int UNKNOWN = 0, ABSENT = 1, PRESENT = 2;
    /**
     * Milliseconds each poll of the endpoint may block; it bounds how long the reader thread takes
     * to notice an interrupt.
     */
    private static final int READ_TIMEOUT = 200;

    private final CredenceService service;
    /**
     * Volatile because isOpening() and AccessDevicePowerStatus() read these flags without taking
     * the lock.
     */
    private volatile boolean isOpening = false;
    private volatile boolean isMrzOpen = false;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private Thread readThread;
    private int currentState = UNKNOWN;
    /** A document read and not yet answered to READ_MRZ. */
    private byte[] document;
    /**
     * Set when READ_MRZ arrived with no stored document, so the next document read answers it
     * directly instead of being stored.
     */
    private boolean executeCalled = false;

    AccessMRZController(CredenceService service) {
        this.service = service;
    }

    /**
     * Opens the reader and starts taking its reports: (30,1), or (30,2) when it is not on USB or
     * not permitted.
     */
    @Override
    public synchronized void open() {
        Log.d(TAG, "open");
        // Already open: replies OK again without touching the connection or the thread.
        if (isMrzOpen) {
            sendMessageToClient(ServiceConstants.OPEN_MRZ, ServiceConstants.RESULT_OK, null);
            return;
        }
        isOpening = true;
        UsbManager manager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        // With several matching readers attached, the last one listed is used.
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID) {
                device = d;
            }
        }
        if (device == null || device.getInterfaceCount() == 0) {
            isOpening = false;
            sendMessageToClient(ServiceConstants.OPEN_MRZ, ServiceConstants.RESULT_FAIL, "MRZ reader not found");
            return;
        }
        // Without permission, the FAIL reply and the isOpening reset come from
        // AccessDeviceNoPermissions.
        if (!manager.hasPermission(device)) {
            AccessDeviceNoPermissions();
            return;
        }
        usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        // Picks the last interrupt IN endpoint of interface 0; if there is none the device is
        // never opened, which ends in the same failure reply as a refused claim.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && e.getDirection() == UsbConstants.USB_DIR_IN) {
                in = e;
            }
        }
        connection = in == null ? null : manager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            // Closes a connection whose claim failed, so the device handle is not left held by a
            // half-open reader.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            isOpening = false;
            sendMessageToClient(ServiceConstants.OPEN_MRZ, ServiceConstants.RESULT_FAIL, "MRZ reader could not be opened");
            return;
        }
        // The thread gets its own final copies, so closeReader can clear the fields while the
        // thread finishes its last transfer on the connection it started with.
        final UsbDeviceConnection c = connection;
        final UsbEndpoint endpoint = in;
        document = null;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readReports(c, endpoint);
            }
        }, "AccessOcrRead");
        // Marks the reader open and replies OK before the thread starts, so any document the
        // thread delivers already sees isMrzOpen set; the lock is re-entered because open()
        // already holds it.
        AccessDeviceConnected(DEVICE_TYPE_OCR, device.getManufacturerName(), device.getProductName());
        readThread.start();
    }

    /**
     * Takes the reader's input reports until the reader is closed; each complete document goes to
     * AccessDataMSRRx.
     */
    private void readReports(UsbDeviceConnection c, UsbEndpoint endpoint) {
        // One buffer of the endpoint's packet size is reused for every report, while data collects
        // the bytes of the document in progress across reports.
        byte[] report = new byte[endpoint.getMaxPacketSize()];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean inDocument = false;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Returns the byte count, or a negative value on timeout or error, in which case
                // the loop below does nothing and the interrupt flag is checked again.
                int n = c.bulkTransfer(endpoint, report, report.length, READ_TIMEOUT);
                // Walks the report's payload, clamped to the bytes actually received: for n = 8
                // and a length byte of 10 the bound is min(10, 7) = 7, so indices 1 to 7 are read.
                for (int i = 1; n > 0 && i <= Math.min(report[0] & 0xff, n - 1); i++) {
                    // STX starts a document and drops any unfinished one; bytes outside STX and
                    // ETX, and an ETX with no STX before it, are ignored.
                    if (report[i] == 0x02) {
                        data.reset();
                        inDocument = true;
                    } else if (report[i] == 0x03 && inDocument) {
                        inDocument = false;
                        byte[] doc = data.toByteArray();
                        // Delivered without STX and ETX; the MRZ lines keep their CR ends for
                        // sendResults to split.
                        AccessDataMSRRx(DEVICE_TYPE_OCR, ByteBuffer.wrap(doc), doc.length);
                    } else if (inDocument) {
                        data.write(report[i]);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including the connection closing under a transfer, ends the thread
            // after logging.
            Log.e(TAG, "readReports - " + e, e);
        }
        Log.d(TAG, "readReports - stopped");
    }

    /**
     * Closes the reader; (31,1,reason) when it was open or the caller forces the message.
     */
    @Override
    public void close(boolean forceSendCloseMessage, int reason) {
        Log.d(TAG, "close - force " + forceSendCloseMessage);
        // closeReader runs first, so the reply goes out only after the thread is stopped and the
        // device is released.
        boolean wasOpen = closeReader();
        if (wasOpen || forceSendCloseMessage) {
            // arg1 is RESULT_OK and arg2 carries the caller's reason; a disconnect passes 0 and no
            // force, so it replies only if the reader was open.
            Message msg = Message.obtain(null, ServiceConstants.CLOSE_MRZ, ServiceConstants.RESULT_OK, reason);
            msg.setData(new Bundle());
            service.sendMessageToClient(msg);
        }
    }

    private boolean closeReader() {
        Thread t;
        UsbDeviceConnection c;
        boolean wasOpen;
        // State is swapped out under the lock, but the join and the USB close happen after the
        // lock is released: the reader thread may be waiting for this lock inside AccessDataMSRRx,
        // and holding it through the join would stall both for the whole second.
        synchronized (this) {
            wasOpen = isMrzOpen;
            isMrzOpen = false;
            isOpening = false;
            executeCalled = false;
            document = null;
            t = readThread;
            readThread = null;
            c = connection;
            connection = null;
        }
        if (t != null) {
            // The interrupt ends the poll loop within one READ_TIMEOUT; join waits up to a second
            // and then the connection is closed regardless.
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which join cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }
        if (c != null) {
            c.releaseInterface(usbInterface);
            c.close();
        }
        return wasOpen;
    }

    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel");
    }

    @Override
    public void onBind() {
        Log.d(TAG, "onBind");
    }

    @Override
    public void onUnbind() {
        Log.d(TAG, "onUnbind");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Releases the reader without sending CLOSE_MRZ.
        closeReader();
    }

    @Override
    public boolean isOpening() {
        return isOpening;
    }

    @Override
    public void startApiTimeout() {
    }

    @Override
    public void stopApiTimeout() {
    }

    @Override
    public boolean isPeripheralAvailable() {
        return Utils.checkUsbDevice(service, VENDOR_ID, PRODUCT_ID);
    }

    /**
     * Answers READ_MRZ with the document read, or with the next one: (26,1) with the raw and parsed
     * MRZ, or (26,2) when the reader is not open.
     */
    synchronized void execute() {
        // setAllOffModeAfterDelay is called before anything else, so even a failing READ_MRZ goes
        // through it.
        service.getPowerController().setAllOffModeAfterDelay();
        if (!isMrzOpen) {
            sendMessageToClient(ServiceConstants.READ_MRZ, ServiceConstants.RESULT_FAIL, "MRZ not open");
            return;
        }
        // A document read before this request is answered at once and consumed. Otherwise the
        // request waits, and further READ_MRZ calls made before a read still produce a single
        // reply.
        if (document != null) {
            sendResults(document);
            document = null;
        } else {
            executeCalled = true;
        }
    }

    @Override
    public boolean AccessDevicePowerStatus() {
        return isMrzOpen;
    }

    @Override
    public synchronized void AccessDeviceNoPermissions() {
        Log.d(TAG, "AccessDeviceNoPermissions");
        // Ends the opening phase begun in open(); nothing has been claimed yet, so nothing needs
        // closing.
        isOpening = false;
        sendMessageToClient(ServiceConstants.OPEN_MRZ, ServiceConstants.RESULT_FAIL, "No permission for the MRZ reader");
    }

    @Override
    public synchronized void AccessDeviceConnected(char deviceType, String manufacturer, String product) {
        Log.d(TAG, "AccessDeviceConnected - type " + (int) deviceType + " " + manufacturer + " " + product);
        isMrzOpen = true;
        isOpening = false;
        sendMessageToClient(ServiceConstants.OPEN_MRZ, ServiceConstants.RESULT_OK, null);
    }

    @Override
    public void AccessDeviceDisconnected(int deviceType) {
        Log.d(TAG, "AccessDeviceDisconnected - type " + deviceType);
        // Closes without forcing, so CLOSE_MRZ is sent only if the reader was open.
        close(false, 0);
    }

    @Override
    public void AccessDataMSRTracksRx(char deviceType, ByteBuffer[] TrackData, int[] TrackLengths) {
        // Track data is not an MRZ read, so it is logged and dropped.
        Log.d(TAG, "AccessDataMSRTracksRx - type " + (int) deviceType + ", not an OCR read");
    }

    /**
     * A document read: the MRZ becomes present, and the pending READ_MRZ gets it.
     */
    @Override
    public synchronized void AccessDataMSRRx(char deviceType, ByteBuffer data, int length) {
        // Copies length bytes from the buffer's position; readReports passes a freshly wrapped
        // array whose position is 0.
        byte[] raw = new byte[length];
        data.get(raw, 0, length);
        Log.d(TAG, "AccessDataMSRRx - " + length + " bytes");
        if (currentState != PRESENT) {
            sendStatusChangeMessage(currentState, PRESENT);
            currentState = PRESENT;
        }
        // Either answers the waiting READ_MRZ or keeps only the newest document, replacing one
        // that has not been asked for yet.
        if (executeCalled) {
            executeCalled = false;
            sendResults(raw);
        } else {
            document = raw;
        }
    }

    private void sendResults(byte[] raw) {
        String text = new String(raw, StandardCharsets.US_ASCII);
        // split drops trailing empty strings, so a text of two lines each ended by CR gives an
        // array of two, and the third line passed below is "".
        String[] lines = text.split("\r");
        String parsed = null;
        try {
            parsed = new AccessParserNDKInterface().AccessHIDParseOCR(lines.length > 0 ? lines[0] : "",
                    lines.length > 1 ? lines[1] : "", lines.length > 2 ? lines[2] : "", false);
        } catch (Throwable t) {
            // A parse failure still sends RESULT_OK with a null parsed string; the raw bytes and
            // text are included either way.
            Log.e(TAG, "sendResults - parse failed: " + t);
        }
        Message msg = Message.obtain(null, ServiceConstants.READ_MRZ, ServiceConstants.RESULT_OK, 0);
        Bundle bundle = new Bundle();
        bundle.putString("MRZ_STATUS_STRING", "MRZ read successful");
        bundle.putByteArray("MRZ_DATA_RAW_BYTES", raw);
        bundle.putString("MRZ_DATA_RAW_STRING", text);
        bundle.putString("MRZ_DATA_PARSED_STRING", parsed);
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    private void sendStatusChangeMessage(int prev, int current) {
        Message msg = Message.obtain(null, ServiceConstants.MRZ_STATUS_CHANGE, ServiceConstants.RESULT_OK, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("MRZ_PREVIOUS_STATUS", prev);
        bundle.putInt("MRZ_CURRENT_STATUS", current);
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }

    private void sendMessageToClient(int command, int result, String hint) {
        // arg2 is 0, and the hint goes into MRZ_STATUS_STRING only when one is given, so a plain
        // OK carries an empty bundle.
        Message msg = Message.obtain(null, command, result, 0);
        Bundle bundle = new Bundle();
        if (hint != null) {
            bundle.putString("MRZ_STATUS_STRING", hint);
        }
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }
}
