/*
 * Drives a USB smart-card reader for the card service. openReader finds the device, claims its
 * first interface and publishes the connection and endpoints in the static sharedata fields, and
 * frame then uses those fields for each exchange. The APDU paths (execute, sendAndReceive) and the
 * power commands all go through frame, which wraps the payload in the reader's header, does one
 * bulk write and one bulk read, and strips the reader's status byte and trailing 90 00. readNfc
 * opens the reader if needed and runs readCard on its own thread, posting progress updates and
 * then one final result. Each outcome reaches the client as a Message built by reply; every method
 * that calls frame holds the controller's lock.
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
import android.os.SystemClock;
import android.util.Log;

import com.zalrafen.biometrics.ApduCommand;
import com.zalrimex.ServiceConstants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lib.apdu.apdu;
import lib.apdu.sharedata;

/**
 * The e-KTP card reader of the CredenceOne V4 (USB 0x1DB2:0x080E). As the card controller it
 * passes APDUs to the card in its field through the reader's bulk endpoints, kept in
 * lib.apdu.sharedata; READ_NFC reads the e-KTP card through lib.apdu into a JalleviaNfcData.
 * Reader frames are FE cmd FE FE len data; the reader answers [status][data][90 00].
 */
public class EktpCardReaderController implements CredenceService.CardController {
    private static final String TAG = EktpCardReaderController.class.getName();

    private static final int VENDOR_ID = 0x1db2;
    private static final int PRODUCT_ID = 0x080e;
    /**
     * Reader command bytes, sent second in each frame; the two power commands carry the fixed
     * payloads set in connectToCard and disconnectToCard.
     */
    private static final byte CMD_POWER_ON = (byte) 0xC0;
    private static final byte CMD_POWER_OFF = (byte) 0x82;
    private static final byte CMD_CARD_APDU = (byte) 0xC9;
    /**
     * Milliseconds allowed for each bulk write and each bulk read in frame, so one exchange can
     * wait up to twice this.
     */
    private static final int USB_TIMEOUT = 2000;

    private final CredenceService service;
    /**
     * Volatile so isOpening() can be polled without the lock while open() runs; it is true only
     * for the span of openReader inside open().
     */
    private volatile boolean isOpening = false;
    /**
     * True between a successful openReader and closeReader; frame returns null while it is false,
     * so card commands fail instead of using a closed connection.
     */
    private volatile boolean isOpen = false;
    /**
     * Thread of the last readNfc; used only to refuse a second read while it is still alive.
     */
    private Thread readThread;

    EktpCardReaderController(CredenceService service) {
        this.service = service;
    }

    /**
     * Opens the reader and answers (24,1), or (24,2) when it is not on USB or not permitted.
     */
    @Override
    public synchronized void open() {
        Log.d(TAG, "open");
        // isOpening is raised only around openReader and is cleared before the reply is sent.
        isOpening = true;
        boolean ok = openReader();
        isOpening = false;
        reply(ServiceConstants.CARD_OPEN_COMMAND, ok ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, null);
    }

    /**
     * Closes the reader; (27,1,reason) when it was open or the caller forces the message.
     */
    @Override
    public synchronized void close(boolean forceSendCloseMessage, int reason) {
        Log.d(TAG, "close - force " + forceSendCloseMessage);
        // Captured before closeReader, which clears isOpen; this value decides whether the close
        // message goes out.
        boolean wasOpen = isOpen;
        closeReader();
        if (wasOpen || forceSendCloseMessage) {
            reply(ServiceConstants.CARD_CLOSE_COMMAND, ServiceConstants.RESULT_OK, reason, null);
        }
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
    public synchronized void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Releases the USB interface without sending any message to the client.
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
        // Reports presence through Utils.checkUsbDevice without opening the reader or changing
        // isOpen.
        return Utils.checkUsbDevice(service, VENDOR_ID, PRODUCT_ID);
    }

    /**
     * Sends the APDU (apdu_command, or data when it is null) to the card; answers (mode,1) with
     * data, sw1 and sw2, or (mode,2).
     */
    @Override
    public synchronized void execute(int mode, boolean protocol_t0_t1, byte[] data, ApduCommand apdu_command) {
        // An ApduCommand takes precedence over the raw bytes; with neither, the call fails without
        // reaching the reader.
        byte[] command = apdu_command != null ? apdu_command.getCommandBytes() : data;
        byte[] answer = command == null ? null : transmitToCard(command);
        if (answer == null) {
            reply(mode, ServiceConstants.RESULT_FAIL, 0, null);
            return;
        }
        Bundle bundle = new Bundle();
        // transmitToCard guarantees at least two bytes, so the last two are the status word and
        // the rest is data; for an answer 61 62 63 90 00, data is 61 62 63, sw1 is 0x90 and sw2 is
        // 0x00.
        bundle.putByteArray("data", Arrays.copyOf(answer, answer.length - 2));
        bundle.putByte("sw1", answer[answer.length - 2]);
        bundle.putByte("sw2", answer[answer.length - 1]);
        reply(mode, ServiceConstants.RESULT_OK, 0, bundle);
    }

    /**
     * The card's answer (data and SW1 SW2) to the command, or null.
     */
    @Override
    public synchronized byte[] sendAndReceive(ApduCommand command) {
        byte[] answer = transmitToCard(command.getCommandBytes());
        if (answer != null) {
            // The response is stored on the command only on success; on failure null is returned
            // and the command is left as it was.
            command.setResponse(answer);
        }
        return answer;
    }

    /**
     * Powers the card in the field on: (50,1), or (50,2) without a card or an open reader.
     */
    @Override
    public synchronized void connectToCard() {
        // A good reader answer with an empty payload still counts as success; only a null from
        // frame (closed reader, short write, or bad status or trailer) fails.
        reply(ServiceConstants.CARD_CONNECT_SYNC,
                frame(CMD_POWER_ON, new byte[]{0, 0}) != null ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, null);
    }

    /**
     * Powers the card off: (51,1), or (51,2).
     */
    @Override
    public synchronized void disconnectToCard() {
        reply(ServiceConstants.CARD_DISCONNECT_SYNC,
                frame(CMD_POWER_OFF, new byte[]{0}) != null ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, null);
    }

    /**
     * Reads the e-KTP card in the field (SAM, UID, photo, bio data, signature, both fingerprints,
     * SAM and reader ids): NFC_STATUS_UPDATE (19,3) hints on the way, then (18,1) with NFC_DATA,
     * or (18,2) with NFC_STATUS_STRING.
     */
    void readNfc() {
        Log.d(TAG, "readNfc");
        // A live earlier read is refused at once with a failure result instead of starting a
        // second thread.
        if (readThread != null && readThread.isAlive()) {
            nfcResult(ServiceConstants.RESULT_FAIL, "Card read in progress", null);
            return;
        }
        synchronized (this) {
            // Opening under the lock keeps it from overlapping open, close or a frame exchange; a
            // reader that is already open is reused.
            if (!isOpen && !openReader()) {
                nfcResult(ServiceConstants.RESULT_FAIL, "e-KTP reader not found", null);
                return;
            }
        }
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readCard();
                } catch (Throwable t) {
                    // Any throwable from lib.apdu or from the copying below still ends in a
                    // READ_NFC failure message rather than no reply.
                    Log.e(TAG, "readNfc - " + t, t);
                    nfcResult(ServiceConstants.RESULT_FAIL, "Card read failed", null);
                }
            }
        }, "EktpRead");
        readThread.start();
    }

    private void readCard() {
        // Elapsed milliseconds at the start; the difference becomes totalTime.
        long start = SystemClock.elapsedRealtime();
        apdu card = new apdu(null);
        nfcStatus("Opening SAM");
        // A SAMID must be present before any card is touched; without one the read stops here.
        card.InitProcedure(card._ASYNC_INIT_SAM);
        if (card.SAMID == null || card.SAMID.length == 0) {
            nfcResult(ServiceConstants.RESULT_FAIL, "SAM not found", null);
            return;
        }
        nfcStatus("Looking for card");
        byte[] uid = card.getuid();
        if (uid == null || uid.length == 0) {
            nfcResult(ServiceConstants.RESULT_FAIL, "No card found", null);
            return;
        }
        // Authentication counts as passed only when initicc's answer ends in 90 00; a missing or
        // one-byte answer fails the same way.
        byte[] sw = card.initicc(uid, 0, uid.length);
        if (sw == null || sw.length < 2 || sw[sw.length - 2] != (byte) 0x90 || sw[sw.length - 1] != 0) {
            nfcResult(ServiceConstants.RESULT_FAIL, "Card authentication failed", null);
            return;
        }
        // Each InitProcedure step is followed by copying that item's fields from card as they
        // stand after the step, with no check per step.
        JalleviaNfcData data = new JalleviaNfcData();
        nfcStatus("Reading photo");
        card.InitProcedure(card._ASYNC_READ_PHOTO);
        data.photograph = card.foto;
        data.photographLen = card.LenPhoto;
        nfcStatus("Reading bio data");
        card.InitProcedure(card._ASYNC_READ_BIO);
        data.bioData = card.bioData;
        data.bioDataLen = card.bioDataLen;
        nfcStatus("Reading signature");
        card.InitProcedure(card._ASYNC_READ_SIGNATURE);
        data.signature = card.Signature;
        data.signatureLen = card.SigLen;
        nfcStatus("Reading fingerprints");
        card.InitProcedure(card._ASYNC_READ_PRIMARY_FP);
        data.fpos1 = card.fingerprint1;
        data.fpos1Len = card.fp1Len;
        card.InitProcedure(card._ASYNC_READ_SECONDARY_FP);
        data.fpos2 = card.fingerprint2;
        data.fpos2Len = card.fp2Len;
        // The fingerprint indexes are copied only after both fingerprint reads.
        data.primaryFingerprintIndex = card.indexPrimary;
        data.secondaryFingerprintIndex = card.indexSecondary;
        data.SAMID = card.SAMID;
        // SAMID was checked non-null above, so its length is taken directly; HWID may be null and
        // then gives a length of 0.
        data.samIDLen = card.SAMID.length;
        data.ReaderID = card.HWID;
        data.readerIDLen = card.HWID == null ? 0 : card.HWID.length;
        data.CardID = uid;
        data.cardIDLen = uid.length;
        // Text fields are decoded as US-ASCII; null fields stay null, and bytes outside ASCII
        // decode to the replacement character.
        data.NIK = text(card.data_nik);
        data.name = text(card.data_nama);
        data.placeOfBirth = text(card.data_ttl);
        data.religion = text(card.data_agama);
        data.address = text(card.data_alamat);
        data.village = text(card.data_desa);
        data.gender = text(card.data_jk);
        data.maritialStatus = text(card.data_kawin);
        data.occupation = text(card.data_kerja);
        data.regency = text(card.data_kabupaten);
        data.province = text(card.data_provinsi);
        data.bloodGroup = text(card.data_darah);
        data.subDistrict = text(card.data_camat);
        data.expiryDate = text(card.data_berlaku);
        data.totalTime = String.valueOf(SystemClock.elapsedRealtime() - start);
        // Only the photo and bio data are required: a card with no signature or fingerprints still
        // succeeds, but an empty photo or bio block fails the whole read and discards what was
        // collected.
        if (data.photographLen == 0 || data.bioDataLen == 0) {
            nfcResult(ServiceConstants.RESULT_FAIL, "Card data could not be read", null);
            return;
        }
        nfcResult(ServiceConstants.RESULT_OK, "Card read successful", data);
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.US_ASCII);
    }

    /**
     * Progress updates use the same status-string key as the final result, so clients read
     * progress and outcome the same way.
     */
    private void nfcStatus(String status) {
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.NFC_STATUS_STRING, status);
        reply(ServiceConstants.NFC_STATUS_UPDATE, ServiceConstants.RESULT_INTERMEDIATE, 0, bundle);
    }

    private void nfcResult(int result, String status, JalleviaNfcData data) {
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.NFC_STATUS_STRING, status);
        if (data != null) {
            bundle.putParcelable(ServiceConstants.NFC_DATA, data);
            // The card id goes out twice, inside the parcelable and as Utils.dumpBytes text under
            // NFC_CARD; every failure path passes null data, so this happens only on success.
            bundle.putString(ServiceConstants.NFC_CARD, Utils.dumpBytes(data.CardID));
        }
        reply(ServiceConstants.READ_NFC, result, 0, bundle);
    }

    private void reply(int what, int result, int reason, Bundle bundle) {
        // The result goes in arg1 and the reason in arg2, with no target handler; delivery is left
        // to service.sendMessageToClient.
        Message msg = Message.obtain(null, what, result, reason);
        if (bundle != null) {
            msg.setData(bundle);
        }
        service.sendMessageToClient(msg);
    }

    /**
     * Finds the reader on USB, opens it and keeps its connection and endpoints in sharedata.
     */
    private boolean openReader() {
        if (isOpen) {
            return true;
        }
        UsbManager manager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        // If several matching devices are attached, the last one in the map's iteration is used.
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID) {
                device = d;
            }
        }
        // Permission must already be granted; this method never asks for it, so a reader without
        // permission simply fails to open.
        if (device == null || device.getInterfaceCount() == 0 || !manager.hasPermission(device)) {
            Log.d(TAG, "openReader - reader not found or not permitted");
            return false;
        }
        UsbInterface intf = device.getInterface(0);
        UsbEndpoint in = null, out = null, intr = null;
        // Endpoints are sorted by type and direction; when there are several of one kind, the last
        // one seen is kept, and the interrupt endpoint is optional.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = e;
                } else {
                    out = e;
                }
            } else if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                intr = e;
            }
        }
        // Both bulk endpoints are required before the device is opened at all.
        UsbDeviceConnection connection = in == null || out == null ? null : manager.openDevice(device);
        // The claim is forced, detaching any kernel driver; a connection whose claim fails is
        // closed here so it is not left open.
        if (connection == null || !connection.claimInterface(intf, true)) {
            Log.d(TAG, "openReader - could not open the reader");
            if (connection != null) {
                connection.close();
            }
            return false;
        }
        // These static fields are the channel frame reads from, so isOpen is set only after all of
        // them are in place.
        sharedata.mConnection_sc = connection;
        sharedata.mInterface_sc = intf;
        sharedata.mEndpointBulkIn_sc = in;
        sharedata.mEndpointBulkOut_sc = out;
        sharedata.mEndpointIntr_sc = intr;
        isOpen = true;
        return true;
    }

    private void closeReader() {
        if (isOpen) {
            // The interface is released before the connection is closed, because releasing needs
            // the open connection.
            sharedata.mConnection_sc.releaseInterface(sharedata.mInterface_sc);
            sharedata.mConnection_sc.close();
            sharedata.mConnection_sc = null;
            isOpen = false;
        }
    }

    private byte[] transmitToCard(byte[] command) {
        // The APDU is sent after one extra leading byte left at zero, so a 5-byte APDU becomes a
        // 6-byte payload; the reader's answer must still hold at least the two status-word bytes.
        byte[] data = new byte[command.length + 1];
        System.arraycopy(command, 0, data, 1, command.length);
        byte[] answer = frame(CMD_CARD_APDU, data);
        return answer == null || answer.length < 2 ? null : answer;
    }

    /**
     * Sends a reader frame and returns the data of a good answer, or null.
     */
    private byte[] frame(byte cmd, byte[] data) {
        // Every caller of frame holds the controller's lock, so close cannot clear the connection
        // in the middle of an exchange.
        if (!isOpen) {
            return null;
        }
        // The frame is FE, the command, FE, FE, one length byte, then the payload; for
        // connectToCard this gives FE C0 FE FE 02 00 00.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFE);
        out.write(cmd);
        out.write(0xFE);
        out.write(0xFE);
        out.write(data.length);
        out.write(data, 0, data.length);
        byte[] frame = out.toByteArray();
        // A short write counts as failure, and no read is attempted.
        if (sharedata.mConnection_sc.bulkTransfer(sharedata.mEndpointBulkOut_sc, frame, frame.length, USB_TIMEOUT) != frame.length) {
            return null;
        }
        // The whole answer must arrive in a single bulk read of at most 4096 bytes.
        byte[] buf = new byte[4096];
        int n = sharedata.mConnection_sc.bulkTransfer(sharedata.mEndpointBulkIn_sc, buf, buf.length, USB_TIMEOUT);
        // A good answer is at least three bytes, starts with status byte 0 and ends in 90 00; for
        // example, 00 AA BB 90 00 (n = 5) returns AA BB, and 00 90 00 returns an empty array.
        if (n < 3 || buf[0] != 0 || buf[n - 2] != (byte) 0x90 || buf[n - 1] != 0) {
            Log.d(TAG, "frame - reader answered " + n + " bytes, status " + (n > 0 ? buf[0] : -1));
            return null;
        }
        return Arrays.copyOfRange(buf, 1, n - 2);
    }
}
