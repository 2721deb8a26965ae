/*
 * Drives a USB firmware update of a scanner in caller-ordered steps: SetUsbDevice, then
 * SetupUsbConnection to open the device and claim an interface, then UpdateFirmware, with
 * EnterDeviceIntoDFUMode usable in between only once a serial link exists. The connection and
 * claimed interface live in fields shared by the outer class and its AsyncTask, which uses them
 * for every control transfer and closes them when it finishes. For each PHASE in turn the task
 * loads an asset file, sends a 40-byte header block, waits for the device, sends the file in
 * 512-byte blocks and polls status. Progress and the final result reach the FirmwareUpdateListener
 * on the main thread.
 */
package com.zalrafen.elyctis.firmware;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrafen.elyctis.firmware.usbserial.UsbSerialDevice;
import com.zalrafen.service.ElyctisMRZController;
import com.zalrafen.service.TheApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ElyctisUpdateTool {

    /**
     * Log tag shared by the outer class and the download task.
     */
    private final static String TAG = "AVI LOGCAT";
    /**
     * Written raw over the serial link by EnterDeviceIntoDFUMode.
     */
    private final static byte[] DFU_ENTER_BOOT_MODE_CODE = new byte[]{(byte) 0xFA, 0x00, 0x12, 0x45, 0x72, 0x61, 0x73, 0x65,
            0x20, 0x4D, 0x61, 0x67, 0x69, 0x63, 0x20, 0x6E, 0x75, 0x6D, 0x62, 0x65, 0x72};
    private UsbManager usbManager;
    /**
     * Opened by SetupUsbConnection, used by the download task for every control transfer and set
     * to null by CloseUsbConnection, so UpdateFirmware needs a successful SetupUsbConnection
     * first.
     */
    private UsbDeviceConnection usbDeviceConnection;
    /**
     * Assigned only by setupSerialConnection, which runs only for vendor MRZ_VID;
     * EnterDeviceIntoDFUMode writes through it.
     */
    private UsbSerialDevice usbSerialDevice;
    /**
     * Interface 0 for vendor MRZ_VID_TWO, interface 1 for any other vendor; released and cleared
     * by CloseUsbConnection.
     */
    private UsbInterface usbInterface;
    /**
     * Must be set through SetUsbDevice before SetupUsbConnection, which dereferences it right
     * after openDevice.
     */
    private UsbDevice usbDevice;
    private FirmwareUpdateListener firmwareUpdateListener;

    /**
     * The listener receives every progress and result callback of the download task.
     */
    public ElyctisUpdateTool(UsbManager usbManager, FirmwareUpdateListener firmwareUpdateListener) {
        this.usbManager = usbManager;
        this.firmwareUpdateListener = firmwareUpdateListener;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read; any exception while
     * opening or reading yields null, which doInBackground treats as a failed update.
     */
    private byte[] loadFirmwareFilesFromAssets(String filename) {
        InputStream open;
        byte[] buffer = null;
        try {
            open = TheApp.getAppContext().getAssets().open(filename);
            buffer = new byte[open.available()];
            open.read(buffer);
            open.close();
        } catch (Exception e) {
            buffer = null;
        }
        return buffer;
    }

    /**
     * Only stores the device; nothing is opened until SetupUsbConnection.
     */
    public void SetUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    /**
     * Returns false if the device cannot be opened or the bulk endpoints are missing; for vendor
     * 0x2b78 the result also depends on opening the serial link. A failure after the device was
     * opened closes it again.
     */
    public boolean SetupUsbConnection() {
        log("ENTER FUNCTION -> SetupUsbConnection()");
        // openDevice returns null when the device cannot be opened; nothing has been claimed yet,
        // so there is nothing to close on this path.
        usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            log("usbManager.openDevice(\n" + usbDevice.toString() + "\n) failed: null");
            log("EXITING FUNCTION -> SetupUsbConnection()");
            return false;
        }

        if (usbDevice.getVendorId() == ElyctisMRZController.MRZ_VID_TWO) {
            usbInterface = usbDevice.getInterface(0);
        } else {
            usbInterface = usbDevice.getInterface(1);
        }
        log("usbInterface = " + usbInterface.toString());

        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it.
        usbDeviceConnection.claimInterface(usbInterface, true);

        // Endpoints are only checked for vendor MRZ_VID with one of the two scanner product IDs;
        // any other device passes this step.
        if (!retrieveUsbEndPoints(usbInterface, usbDevice)) {
            log("retrieveUsbEndPoints(usbInterface, usbDevice) -> FALSE");
            log("EXITING FUNCTION -> SetupUsbConnection()");
            CloseUsbConnection();
            return false;
        }

        // Only vendor MRZ_VID gets a serial link; for other vendors the method returns true with
        // just the raw connection, so usbSerialDevice stays unset.
        if (usbDevice.getVendorId() == ElyctisMRZController.MRZ_VID) {
            log("EXITING FUNCTION -> SetupUsbConnection()");
            return setupSerialConnection();
        }

        log("EXITING FUNCTION -> SetupUsbConnection()");
        return true;
    }

    /**
     * Blocks the calling thread for 2 s after the write; usbSerialDevice exists only after
     * SetupUsbConnection opened the serial link for vendor MRZ_VID.
     */
    public void EnterDeviceIntoDFUMode() {
        usbSerialDevice.write(DFU_ENTER_BOOT_MODE_CODE);
        sleep(2000);
    }

    /**
     * Returns immediately; the outcome arrives later through the listener, after the task has
     * closed the connection.
     */
    public void UpdateFirmware() {
        new DownloadAsynckTask().execute();
    }

    /**
     * An interrupt during the sleep is only printed, and the wait ends early.
     */
    private void sleep(long milli) {
        try {
            Thread.sleep(milli);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for any device other than the listed scanners; for those it needs at least one
     * bulk OUT and one bulk IN endpoint, keeping the last of each seen. The endpoints are only
     * checked, never stored.
     */
    private boolean retrieveUsbEndPoints(UsbInterface mIntf, UsbDevice device) {
        log("ENTER FUNCTION -> retrieveUsbEndPoints()");
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;
        int dpid, dvid;
        if (device == null || mIntf == null) {
            log("either Device or UsbInterface were null");
            log("EXIT FUNCTION -> retrieveUsbEndPoints()");
            return false;
        }
        dpid = device.getProductId();
        dvid = device.getVendorId();
        if ((dpid == ElyctisMRZController.MRZ_PID_SCANNER || dpid == ElyctisMRZController.MRZ_PID_SCANNER_TWO)
                && dvid == ElyctisMRZController.MRZ_VID) {
            log("Device matched...retrieving end points...");
            for (int i = 0; i < mIntf.getEndpointCount(); i++) {
                UsbEndpoint ep = mIntf.getEndpoint(i);
                // Interrupt and other non-bulk endpoints are ignored.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        epOut = ep;
                    } else {
                        epIn = ep;
                    }
                }
            }

            if (epOut == null || epIn == null) {
                Log.d(TAG, "FAILED TO GET all endpoints");
                log("EXIT FUNCTION -> retrieveUsbEndPoints()");
                return false;
            }
            Log.d(TAG, "successfully got all endpoints");
            log("EXIT FUNCTION -> retrieveUsbEndPoints()");
            return true;

        }
        return true;
    }

    private boolean setupSerialConnection() {
        log("ENTER FUNCTION -> SetupSerialConnection()");
        // The serial wrapper is built on the connection already opened by SetupUsbConnection; the
        // same failure branch handles both a null wrapper and a failed open().
        usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbDeviceConnection);
        if (usbSerialDevice != null && usbSerialDevice.open()) {
            // 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control
            usbSerialDevice.setBaudRate(9600);
            usbSerialDevice.setDataBits(8);
            usbSerialDevice.setStopBits(1);
            usbSerialDevice.setParity(0);
            usbSerialDevice.setFlowControl(0);

            log("EXIT FUNCTION -> SetupSerialConnection()");
            return true;
        } else {
            log("UsbSerialDevice.createUsbSerialDevice(device, usbDeviceConnection) -> RETURNED NULL");
            log("EXIT FUNCTION -> SetupSerialConnection()");
            CloseUsbConnection();
            return false;
        }
    }

    /**
     * Releases the interface before closing the connection, because the release needs the
     * connection still open; the null checks let it run again after an earlier close.
     */
    private void CloseUsbConnection() {
        if (usbInterface != null) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbInterface = null;
        }

        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }

    private void log(String str) {
        Log.d(TAG, str);
    }

    /**
     * PHASE.values() sets the download order, firmware binary first, then OCR; the phase also
     * picks the asset file, the header fields and the progress offset.
     */
    private enum PHASE {
        BINARY_FILE, OCR_FILE
    }

    /**
     * doInBackground runs the transfers on a worker thread; onProgressUpdate and onPostExecute run
     * on the main thread. Progress values are 0 to 99 during the binary phase and 100 to 199
     * during the OCR phase.
     */
    private class DownloadAsynckTask extends AsyncTask<Void, Integer, Boolean> {

        private final byte DFU_REQ_TO_DEVICE = 0x21;                                        //!< Used for Sending binary to Device
        private final byte DFU_REQ_FROM_DEVICE = (byte) 0xA1;                               //!< Used for receiving status from Device
        private final byte DFU_DOWNLOAD = 0x01;                                             //!< Used for Sending binary to Device
        private final byte DFU_UPLOAD = 0x02;                                               //!< Used for receiving status from Device
        private final byte DFU_GETSTATUS = 0x03;                                            //!< Used for receiving status from Device
        private final byte DFU_STATE_IDLE = 0x02;                                           //!< DFU FOTA in Idle state.
        private final byte DFU_STATE_DNLOAD_IDLE = 0x05;                                    //!< DFU state download Idle.
        private final byte[] DFUPROG_VALIDVAL = new byte[]{0x43, 0x18, 0x00, (byte) 0xdb}; //!< update validation value
        private final byte[] DFU_4BYTES_ZERO = new byte[]{0x00, 0x00, 0x00, 0x00};          //!< Four Bytes zero.
        private final byte[] DFU_4BYTES_ONE = new byte[]{0x01, 0x00, 0x00, 0x00};           //!< Four Bytes one
        private final byte[] DFU_4BYTES_TWO = new byte[]{0x02, 0x00, 0x00, 0x00};           //!< Four Bytes two

        // Fw start address
        private final byte[] DFU_4BYTES_FW_ADDRESS = new byte[]{0x00, 0x00, 0x01, (byte) 0x80};        //!< fw byte address
        private final byte[] DFU_4BYTES_FW_LENGTH = new byte[]{0x00, 0x00, 0x04, 0x00};                 //!< fw byte length

        //  ocr address
        private final byte[] DFU_4BYTES_OCR_ADDRESS = new byte[]{0x00, 0x00, 0x08, (byte) 0x80};    //!< OCR byte address
        private final byte[] DFU_4BYTES_OCR_LENGTH = new byte[]{0x00, 0x00, 0x04, 0x00};                //!< OCR byte length
        /**
         * Holds the current phase's file and is replaced when the next phase loads its asset.
         */
        private byte[] byFileBytes;

        /**
         * The highest allowed block count: a file of 118784 bytes needs 232 blocks and is
         * accepted, while 118785 bytes needs 233 blocks and is rejected.
         */
        private static final int MAX_NO_OF_CHUNKS = 232;
        private static final int MAX_DFUDOWNLOAD_PKTSIZE = 512;                         //!< Maximum pkt in DFU

        /**
         * A zero-length DNLOAD with wValue 1; controlTransfer returns the transferred length, or a
         * negative value on failure.
         */
        private int sendDfuZeroDownload() {
            int nStatus = usbDeviceConnection.controlTransfer(DFU_REQ_TO_DEVICE, DFU_DOWNLOAD, 0x01, 0, null, 0, 1000);
            Log.d(TAG, "Download 0 packet status: " + nStatus);
            return nStatus;
        }

        /**
         * Makes up to 10 GETSTATUS attempts with no delay between them and stops at the first
         * positive return; after 10 failures the caller gets the array back with its earlier
         * contents.
         */
        private byte[] getDFUStatus(byte[] bStatus) {
            int nTrial = 10;

            while (nTrial > 0) {
                int ret = usbDeviceConnection.controlTransfer(DFU_REQ_FROM_DEVICE, DFU_GETSTATUS, 0, 0, bStatus, 6, 1000);
                Log.d(TAG, "GET DFU Status code received: " + ret);
                Log.d(TAG, "GET DFU Status buffer: " + HexUtil.toHexString(bStatus));
                if (ret > 0) {
                    // Dismiss loop
                    nTrial = 0;
                } else {
                    nTrial--;
                }
            }
            return bStatus;
        }

        /**
         * Sends one block, polls status, sends a zero-length download, then polls status again.
         * Returns false, without polling, when the device refuses the block.
         */
        private boolean basicDfuDownload(int nBlockNo, byte[] bufferToSend) {
            // Starts at all zeros, so if every status read fails, byte 4 never matches a state and
            // each pass runs until its limit.
            byte[] bStatus = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            Log.v(TAG, "------------- Basic DFU Download -----------");
            Log.v(TAG, "Block # " + nBlockNo);
            Log.v(TAG, "Buffer sent " + HexUtil.toHexString(bufferToSend));
            // The block number travels in wValue; a negative result means the device refused the
            // block or the transfer timed out.
            int nStatus = usbDeviceConnection.controlTransfer(DFU_REQ_TO_DEVICE, DFU_DOWNLOAD, nBlockNo, 0, bufferToSend, bufferToSend.length, 1000);
            Log.v(TAG, "Status received " + nStatus);
            Log.v(TAG, "Buffer received " + HexUtil.toHexString(bufferToSend));
            if (nStatus < 0) {
                return false;
            }

            // Pass 0 waits for the device after the data block, then sends the zero-length
            // download, whose result is only logged; pass 1 waits again after it.
            for (int i = 0; i < 2; i++) {
                int endLoop = 20;
                while (true) {
                    bStatus = getDFUStatus(bStatus);
                    sleep(15);
                    endLoop--;
                    // Polls until the state is IDLE or DNLOAD_IDLE, at most 20 times on each pass.
                    if (bStatus[4] == DFU_STATE_IDLE) {
                        Log.d(TAG, "DFU State IDLE: returning");
                        break;
                    } else if (bStatus[4] == DFU_STATE_DNLOAD_IDLE) {
                        Log.d(TAG, "DFU State DOWNLOAD IDLE: returning");
                        break;
                    }
                    // Reaching the limit ends the pass like a reached state, and the method still
                    // returns true.
                    if (endLoop < 0) {
                        Log.e(TAG, "Exiting");
                        break;
                    }
                }
                if (i == 0) {
                    nStatus = sendDfuZeroDownload();
                    Log.d(TAG, "Download Zero length packet status: " + nStatus);
                }
            }
            return true;
        }

        /**
         * Builds a 40-byte header of ten 4-byte fields and sends it as block 1. The first word
         * selects the target (0 for firmware, 1 for OCR), followed by the size, then the address
         * and length for that target, then the fixed fields. Returns false when the device
         * refuses it.
         */
        private boolean programInitialPacket(int byFileSize, PHASE phase) {
            byte[] bySend;

            // ByteArrayOutputStream does not throw here; the catch only satisfies the checked
            // IOException of OutputStream.write(byte[]).
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                if (phase == PHASE.BINARY_FILE) {
                    outputStream.write(DFU_4BYTES_ZERO);
                } else {
                    outputStream.write(DFU_4BYTES_ONE);
                }
                outputStream.write(DFU_4BYTES_TWO);
                // The header keeps its 40-byte layout only if HexUtil.toDFUBytes yields four
                // bytes.
                outputStream.write(HexUtil.toDFUBytes(byFileSize));
                if (phase == PHASE.BINARY_FILE) {
                    outputStream.write(DFU_4BYTES_FW_ADDRESS);
                    outputStream.write(DFU_4BYTES_FW_LENGTH);
                } else {
                    outputStream.write(DFU_4BYTES_OCR_ADDRESS);
                    outputStream.write(DFU_4BYTES_OCR_LENGTH);
                }
                outputStream.write(DFU_4BYTES_ONE);
                outputStream.write(DFU_4BYTES_ZERO);
                outputStream.write(DFU_4BYTES_ZERO);
                outputStream.write(DFUPROG_VALIDVAL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            bySend = outputStream.toByteArray();
            Log.d(TAG, "Initial packet: " + HexUtil.toHexString(bySend));
            // The header goes out as block 1; the file blocks are then numbered from 0.
            return basicDfuDownload(1, bySend);
        }

        /**
         * Tries a 16-byte DFU_UPLOAD up to 20 times, sleeping 250 ms after each failed try, and
         * follows a success with a zero-byte upload whose result is only logged. Returns the
         * length of the successful upload, or the last non-positive result after 20 failures.
         */
        private int progGetStatus() {
            int dfulen = -1;
            // get nTrial as 20 (n = 1 to 20)
            int nTrial = 20;
            final byte[] progBuff = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            final byte[] progBuffTemp = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            final byte[] getDFUStatusTemp = {0x00, 0x00, 0x00, 0x00};

            Log.d(TAG, "Step a) DFU_UPLOAD with 16 bytes");
            while (nTrial > 0) {
                // A result of 0 counts as a failed try, the same as a negative one.
                dfulen = usbDeviceConnection.controlTransfer(DFU_REQ_FROM_DEVICE, DFU_UPLOAD, 0x00, 0x00, progBuff, 16, 1000);
                Log.d(TAG, "dfu length: " + dfulen);
                Log.d(TAG, "& Buffer: " + HexUtil.toHexString(progBuff));
                if (dfulen <= 0) {
                    nTrial--;
                    sleep(250);
                } else {
                    Log.d(TAG, "Step b) DFU_UPLOAD with 0 byte");
                    System.arraycopy(progBuff, 0, getDFUStatusTemp, 0, getDFUStatusTemp.length);
                    int nStatus = usbDeviceConnection.controlTransfer(DFU_REQ_FROM_DEVICE, DFU_UPLOAD, 0x00, 0x00, progBuffTemp, 0, 1000);
                    Log.d(TAG, "DFU_UPLOAD 0 byte status: " + nStatus);
                    Log.d(TAG, "& Buffer: " + HexUtil.toHexString(progBuffTemp));
                    nTrial = 0;
                }
            }

            if (nTrial > 0) {
                return -1;
            }
            return dfulen;
        }

        private boolean setCredenceServiceFirmwareFileStatus(String status) {
            boolean res = false;

            String filename = "CredenceServiceFirmwareUpdateStatus.data";
            File credenceServiceFirmwareStatusFile = new File(TheApp.getAppContext().getExternalCacheDir(), filename);
            try {
                if (!credenceServiceFirmwareStatusFile.exists())
                    credenceServiceFirmwareStatusFile.createNewFile();
            } catch (Exception err) {
            }

            try {
                FileOutputStream fos = TheApp.getAppContext().openFileOutput(
                        credenceServiceFirmwareStatusFile.getName(), Context.MODE_PRIVATE);

                fos.write(status.getBytes());
                res = true;
            } catch (Exception err) {
            }

            return res;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "entering doInBackground");
            int dfulen = -1;
            final byte[] progBuff = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            int nTotalBlockNos;
            byte[] byChunk = new byte[MAX_DFUDOWNLOAD_PKTSIZE];
            byte[] byLatest;
            int nOffset;
            final byte[] getDfuTemp = new byte[4];
            int nDownLoadProg;

            // A failure at any step returns false for the whole task, so the OCR phase runs only
            // after the binary phase succeeds.
            for (PHASE phase : PHASE.values()) {
                Log.d(TAG, "########## Step 1: Prog Get Status ##########");
                dfulen = progGetStatus();
                if (dfulen < 0) {
                    return false;
                }

                Log.d(TAG, "########## Step 2: Program Inital Packet #########");
                if (phase == PHASE.BINARY_FILE) {
                    byFileBytes = loadFirmwareFilesFromAssets("elyctis_fw/fw.bin");
                } else {
                    byFileBytes = loadFirmwareFilesFromAssets("elyctis_fw/fw_ocr.ocr");
                }

                if (byFileBytes == null) {
                    return false;
                }
                // The file size goes into the header so the device knows how many bytes follow.
                int byFileSize = byFileBytes.length;
                if (!programInitialPacket(byFileSize, phase)) {
                    return false;
                }
                sleep(250);

                Log.d(TAG, "########## Step 3: Waiting for the scanner #########");
                // Polls every 10 ms until status byte 0 is 0 or 0x02; a device that reports neither
                // within 1000 polls (gone, or never ready) fails the update.
                int nWaitPolls = 1000;
                // The post-decrement leaves nWaitPolls at -1 only when all 1000 polls ran out; the
                // break below leaves it at 0 or more.
                while (nWaitPolls-- > 0) {
                    dfulen = usbDeviceConnection.controlTransfer(DFU_REQ_FROM_DEVICE, DFU_UPLOAD, 0x00, 0x00, progBuff, 16, 1000);
                    Log.d(TAG, HexUtil.toHexString(progBuff));
                    {
                        // A failed or empty upload waits 10 ms and polls again.
                        if (dfulen <= 0) {
                            sleep(10);
                        } else {
                            System.arraycopy(progBuff, 0, getDfuTemp, 0, getDfuTemp.length);
                            if (0 == progBuff[0] || 0x02 == progBuff[0]) {
                                Log.d(TAG, "########## Step 4: Prog Get Status ##########");
                                dfulen = progGetStatus();
                                if (dfulen < 0) {
                                    return false;
                                }

                                Log.d(TAG, "########## Step 5: Sending the firmware #########");
                                // Rounds up to whole blocks: 1300 bytes gives 1300 / 512 = 2 plus
                                // 1 for the 276-byte remainder, so 3 blocks of 512, 512 and 276
                                // bytes.
                                nTotalBlockNos = byFileBytes.length / MAX_DFUDOWNLOAD_PKTSIZE;
                                if (byFileBytes.length % MAX_DFUDOWNLOAD_PKTSIZE != 0) {
                                    nTotalBlockNos++;
                                }
                                if ((nTotalBlockNos - 1) >= MAX_NO_OF_CHUNKS) {
                                    return false;
                                }
                                nOffset = 0;

                                for (int nBlockNo = 0; nBlockNo < nTotalBlockNos; nBlockNo++) {
                                    // update progress ...
                                    nDownLoadProg = (nBlockNo * 100) / nTotalBlockNos;
                                    // The last block carries only the bytes that remain; a file
                                    // that is an exact multiple, such as 1024 bytes, still ends
                                    // with a full 512-byte block.
                                    if (nBlockNo == (nTotalBlockNos - 1)) {
                                        int nLastLength = byFileBytes.length - nOffset;
                                        byLatest = new byte[nLastLength];
                                        for (int tempCntr = 0; (nOffset + tempCntr) < byFileBytes.length; tempCntr++) {
                                            byLatest[tempCntr] = byFileBytes[nOffset + tempCntr];
                                        }
                                        if (!basicDfuDownload(nBlockNo, byLatest)) {
                                            return false;
                                        }
                                    } else {
                                        // byChunk is reused for every full block, and
                                        // basicDfuDownload sends its whole 512-byte length.
                                        for (int i = 0; i < MAX_DFUDOWNLOAD_PKTSIZE; i++) {
                                            byChunk[i] = byFileBytes[nOffset + i];
                                        }
                                        if (!basicDfuDownload(nBlockNo, byChunk)) {
                                            return false;
                                        }
                                    }
                                    nOffset = nOffset + MAX_DFUDOWNLOAD_PKTSIZE;
                                    // The OCR phase adds 100 so that onProgressUpdate can tell the
                                    // two phases apart.
                                    if (phase == PHASE.OCR_FILE) {
                                        publishProgress(100 + nDownLoadProg);
                                    } else {
                                        publishProgress(nDownLoadProg);
                                    }

                                    // Adds a 1 ms pause after blocks whose progress value is a
                                    // multiple of 4.
                                    if (nDownLoadProg % 4 == 0) {
                                        sleep(1);
                                    }
                                }
                                Log.d(TAG, "########## Step 6: Prog Get Status ##########");
                                // Reads the upload status twice after the last block; either
                                // failure fails the update.
                                for (int i = 0; i < 2; i++) {
                                    dfulen = progGetStatus();
                                    if (dfulen < 0) {
                                        return false;
                                    }
                                }
                                sleep(500);
                                // Leaves the wait loop with nWaitPolls still at 0 or more, so the
                                // check below passes and the next phase starts.
                                break;
                            }
                            // The device answered but is not ready yet, so it waits 10 ms before
                            // the next poll.
                            sleep(10);
                        }
                    }
                }
                // Only an exhausted wait loop reaches -1 here.
                if (nWaitPolls < 0) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... sProgress) {
            Log.d(TAG, "Progress: " + sProgress[0]);
            // Maps raw progress into the listener's range: 0 gives 33, 66 gives 33 + 4422 / 98 =
            // 78, and the first OCR value 100 gives 33 + 6700 / 98 = 101.
            int progress = 33 + ((sProgress[0] * 67) / 98);
            firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, progress, "In progress...");
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);
            // The connection is closed before the listener is told the result, so the listener
            // sees an already closed device.
            CloseUsbConnection();
            if (isSuccessful) {
                firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.UPDATE_COMPLETE, 100, "Update complete.");
            } else {
                firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.FAILURE, 0, "Failed to download firmware to device.");
            }
        }
    }
}
