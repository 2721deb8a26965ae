/*
 * Updates device firmware over USB in the background: doInBackground finds the HID device matching
 * MSP_HID_VID and MSP_HID_PID, sends an RX password twice, writes a BSL image from BSL.txt and
 * jumps to it, reconnects, then streams HEX.hex records through Parser and jumps to the first
 * record's address. The first failing step stops the chain, and its message, which contains
 * "Failed", decides what onPostExecute reports and stores. Connection, endpoints, packetSize and
 * the flags set inside parser callbacks are shared fields, so SetupUsbConnection must succeed
 * before any transfer, including checkVersion, which reads device memory back to compare against a
 * hex file.
 */
package com.zalrafen.msp430.firmware;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.zalrafen.elyctis.firmware.FirmwareUpdateListener;
import com.zalrafen.service.TheApp;
import com.zalrafen.service.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

public class Msp430UpdateTool extends AsyncTask<Void, Integer, String> {
    private Context context;
    private FirmwareUpdateListener firmwareUpdateListener;

    /**
     * Stays true until writeHexFile sees its first record; nothing sets it back, so only the first
     * hex write on an instance captures firstAddress.
     */
    private boolean firstLoop = true;
    /**
     * Cleared by checkVersion's callback on the first record whose read-back differs; once false,
     * later records are no longer queried.
     */
    private boolean sameVersion = true;
    /**
     * Set by parser callbacks, which cannot return an error, and checked after parse() returns;
     * writeHexFile and checkVersion clear it first.
     */
    private boolean hasException = false;
    /**
     * Address of the first hex record, used as the load-PC target once the whole hex file is
     * written.
     */
    private int firstAddress = 0;
    /**
     * Last bulkTransfer result, the number of bytes moved or a negative value on failure, which
     * each step compares to its packet length.
     */
    private int status = 0;
    /**
     * Max packet size of the IN endpoint, used to size every reply buffer; it stays 0 until
     * SetupUsbConnection finds an IN endpoint at index 0.
     */
    private int packetSize = 0;

    /**
     * Every packet starts with startCode, then a length byte equal to the packet size minus two,
     * then a command byte; e.g. the 22-byte BSL packet carries length 20.
     */
    private final byte startCode = 0x3f;
    /**
     * Command for a data block to write: followed by a 3-byte little-endian address and the data.
     */
    private final byte rxDataBlock_cmd = 0x10;
    /**
     * Command asking the device to return a block: 3-byte address then 2-byte little-endian
     * length; the reply data starts at index 3.
     */
    private final byte txDataBlock_cmd = 0x18;
    private final byte txBufferSize_cmd = 0x1A;
    /**
     * Sets the program counter to the 3-byte little-endian address that follows it.
     */
    private final byte loadPc_cmd = 0x17;
    private static final String LOG_TAG = Msp430UpdateTool.class.getName();

    public static final int MSP_HID_VID = 8263; // 0x2047 in decimal form
    public static final int MSP_HID_PID = 512; //0x200 in decimal form

    private PendingIntent permissionIntent;

    private byte[] rxPassword = new byte[32];

    private UsbManager usbManager;
    /**
     * Matched device; kept across calls, so a later scan that finds no match reuses the previously
     * matched device.
     */
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    /**
     * OUT endpoint, taken from endpoint 1 of interface 0 when its direction is OUT; endPointRead
     * is endpoint 0 when its direction is IN.
     */
    private UsbEndpoint endPointWrite;
    private UsbEndpoint endPointRead;

    /**
     * Only looks up UsbManager; no device is opened until doInBackground runs SetupUsbConnection.
     */
    public Msp430UpdateTool(Context context, FirmwareUpdateListener firmwareUpdateListener) {
        Log.i(LOG_TAG, "creatig msp430updatetool");
        this.context = context;
        this.firmwareUpdateListener = firmwareUpdateListener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Runs the steps in a nested chain where each starts only if the previous returned true, so
     * the returned status names the first failure, or Pass. Progress goes straight to the listener
     * from this worker thread rather than through publishProgress.
     */
    @Override
    protected String doInBackground(Void... params) {
        String STATUS_FAILED_TO_SET_UP_USB_CONNECTION =
                "Failed to set up connection to device.";
        String STATUS_FAILED_TO_WRITE_HEX_FILE = "Failed to write hex file";
        String STATUS_FAILED_TO_GET_FIRMWARE_FILES = "Failed to load firmware files.";
        String STATUS_FAILED_TO_SEND_1ST_RX = "Failed to send 1st Rx passed.";
        String STATUS_FAILED_TO_SEND_2ND_RX = "Failed to send 2nd Rx passed";
        String STATUS_FAILED_TO_WRITE_BSL = "Failed to write BSL file";
        String STATUS_PASS = "Pass";

        String status = STATUS_PASS;

        // A task cancelled before it starts reports the firmware-files failure and touches no
        // device.
        if (this.isCancelled()) {
            status = STATUS_FAILED_TO_GET_FIRMWARE_FILES;
        } else {
            Log.i(LOG_TAG, "updating firmware.....");
            if (!SetupUsbConnection())
                status = STATUS_FAILED_TO_SET_UP_USB_CONNECTION;
            else {
                firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, 20, "");

                // The first password send accepts any reply; the second, with temp true, requires
                // a zero acknowledgement byte.
                if (!sendDefaultRxPassword(false)) {
                    status = STATUS_FAILED_TO_SEND_1ST_RX;
                } else {
                    firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, 30, "");

                    if (!sendDefaultRxPassword(true)) {
                        status = STATUS_FAILED_TO_SEND_2ND_RX;
                    } else {
                        firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, 40, "");

                        if (!writeBsl()) {
                            status = STATUS_FAILED_TO_WRITE_BSL;
                        } else {
                            firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, 55, "");

                            // Gives the device 3 s after the BSL load-PC command before the device
                            // list is scanned and a new connection opened.
                            sleep(3000);
                            if (!SetupUsbConnection()) {
                                status = "Failed to set up connection to device AFTER BSL";
                            } else {
                                firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, 75, "");

                                if (!writeHexFile()) {
                                    status = STATUS_FAILED_TO_WRITE_HEX_FILE;
                                } else {
                                    firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, 85, "");

                                    // Fills 85 to 99 in steps of one every 500 ms, about 7.5 s in
                                    // all, before Pass; onPostExecute then reports 100.
                                    for (int i = 85; i < 100; i++){
                                        firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.IN_PROGRESS, i, "");
                                        sleep(500);
                                    }

                                    status = STATUS_PASS;
                                }
                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);

        // Every failure string set in doInBackground contains "Failed", including the after-BSL
        // one, and Pass does not, so this substring alone chooses the outcome. The stored status
        // is UPDATE_COMPLETE while the listener gets MSP_UPDATE_COMPLETE.
        if (status.contains("Failed")) {
            setCredenceServiceFirmwareFileStatus(FirmwareUpdateListener.RESULT_CODE.FAILURE.toString());
            firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.FAILURE, 0, status);
        } else {
            setCredenceServiceFirmwareFileStatus(FirmwareUpdateListener.RESULT_CODE.UPDATE_COMPLETE.toString());
            firmwareUpdateListener.OnProgressUpdate(FirmwareUpdateListener.RESULT_CODE.MSP_UPDATE_COMPLETE, 100, "Update Complete.");
        }

        // Runs in both outcomes, setting the screen-off timeout to 15000 ms, that is 15 s.
        Settings.System.putInt(TheApp.getAppContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
    }

    public boolean isHidDeviceAvailable() {
      return Utils.checkUsbDevice(TheApp.getAppContext(), MSP_HID_VID, MSP_HID_PID);
    }

    /**
     * Takes the first attached device with the matching vendor and product ID, waits for
     * permission, then opens it and picks endpoints from interface 0. Returns true as soon as
     * openDevice gives a connection; the endpoint fields are only set when their directions match.
     */
    private boolean SetupUsbConnection() {
        boolean hasConnection = false;

        Log.i(LOG_TAG, "setting up usb connection");
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        for (UsbDevice ite : usbDeviceList.values()) {
            // look for the Credence MSP430 HID device
            if (ite.getVendorId() == MSP_HID_VID && ite.getProductId() == MSP_HID_PID) {
                // Asks only if permission is missing, but the 5 s wait below runs either way; if
                // permission is still missing afterwards, false is returned without opening
                // anything.
                if (!usbManager.hasPermission(ite))
                    usbManager.requestPermission(ite, permissionIntent);

                // wait 5 seconds for permission from user
                sleep(5000);

                if (!usbManager.hasPermission(ite))
                    return hasConnection;

                usbDevice = ite;
                break;
            }
        }

        // check if usbDevice found and the permission is granted
        if (usbDevice != null ) {
            // try to open a connection to the usb device, closing the one a former setup opened
            if (usbDeviceConnection != null)
                usbDeviceConnection.close();
            usbDeviceConnection = usbManager.openDevice(usbDevice);
            UsbInterface usbInterface = usbDevice.getInterface(0);

            // if usbDevice connection != null set up endpoints.
            if (usbDeviceConnection != null) {
                // force=true lets Android detach a kernel driver bound to the interface so bulk
                // transfers can use it.
                usbDeviceConnection.claimInterface(usbInterface, true);

                // check 1st endpoint for type and get endpointwrite
                if (UsbConstants.USB_DIR_OUT == usbInterface.getEndpoint(1).getDirection()) {
                    endPointWrite = usbInterface.getEndpoint(1);
                }
                // check second endpoint for type and get endpointread
                if (UsbConstants.USB_DIR_IN == usbInterface.getEndpoint(0).getDirection()) {
                    endPointRead = usbInterface.getEndpoint(0);

                    packetSize = endPointRead.getMaxPacketSize();
                }

                hasConnection = true;
            }
        }

        return hasConnection;
    }

    /**
     * Builds a 35-byte packet of start code, length 33, command 0x11 and 32 password bytes at
     * indexes 3 to 34, then reads one reply packet. With temp false any reply is accepted once the
     * send moved all 35 bytes; with temp true index 3 of the reply must be 0.
     */
    private boolean sendDefaultRxPassword(boolean temp) {
        boolean set = false;
        Log.i(LOG_TAG, "sending rx password...");
        byte[] packet = new byte[35];
        packet[0] = startCode;
        packet[1] = 33; //Length low byte
        packet[2] = 0x11; // RX password command

        // 64 hex digits give 32 bytes, exactly filling indexes 3 to 34 of the packet.
        byte[] defaultRxPassword = hexStringToByteArray("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        System.arraycopy(defaultRxPassword, 0, packet, 3, defaultRxPassword.length);

        // send RX password to device.
        status = usbDeviceConnection.bulkTransfer(endPointWrite, packet, packet.length, 255);

        if (status != packet.length) {
            Log.i(LOG_TAG, "RX Password could not be sent. Expected status: " + packet.length + " but received: " + status);
        } else {
            // receive ack
            byte[] buffer = new byte[packetSize];
            status = usbDeviceConnection.bulkTransfer(endPointRead, buffer, buffer.length, 255);

            if (temp) {
                // Index 3 holds the acknowledgement, the same offset where checkVersion finds
                // returned data.
                if (buffer[3] != 0x00) {
                    Log.d(LOG_TAG, "Did not receive ACK from MSP430. Expected: 0, but received: " + buffer[3]);
                    // set = false so we return false
                } else {
                    Log.i(LOG_TAG, "Received: " + byteArrayToHex(buffer));
                    set = true;
                }
            } else {
                Log.i(LOG_TAG, "Received: " + byteArrayToHex(buffer));
                set = true;
            }
        }

        return set;
    }

    /**
     * Sends the BSL image in 22-byte packets of start code, length 20, command 0x1B, 3-byte
     * little-endian address and 16 data bytes, without reading replies, then loads the PC at start
     * address + 4. For a start of 0x2500 the first packet carries 00 25 00 and the PC packet 04 25
     * 00.
     */
    private boolean writeBsl() {
        boolean written = false;
        byte[] pcArray;

        int firstLoc = getMemoryLocationBsl();
        int address = firstLoc;

        // assemble byte array of BSL values.
        byte[] data = createByteArraysFromFile();

        // i advances by 16 inside the body; the data length is a multiple of 16, so the last copy
        // ends exactly at the array end.
        for (int i = 0; i < data.length; ) {
            byte[] bufferToWrite = new byte[22];

            // command
            bufferToWrite[0] = startCode;             // start code
            bufferToWrite[1] = 20;                   // length
            bufferToWrite[2] = 0x1B;                 // command
            bufferToWrite[3] = (byte)(address & 0xff);             // cmd b0 = low
            bufferToWrite[4] = (byte)((address >> 8) & 0xff);      // cmd b1 = mid
            bufferToWrite[5] = (byte)((address >> 16) & 0xff);     // cmd b2 = high

            System.arraycopy(data, i, bufferToWrite, 6, 16);
            i += 16;

            Log.i(LOG_TAG, "Writing: " + byteArrayToHex(bufferToWrite) + " to location: " + address);

            // send bytes of BSL
            status = usbDeviceConnection.bulkTransfer(endPointWrite, bufferToWrite, bufferToWrite.length, 255);

            if (status != bufferToWrite.length)
                return false;

            address += 16;
        }

        //BSL written, now send load PC command pointing 4 bytes past the BSL start
        int pc = firstLoc + 4;
        pcArray = new byte[6];

        pcArray[0] = startCode;               // command start code
        pcArray[1] = (byte)4;                     // length
        pcArray[2] = loadPc_cmd;                  // load PC command
        pcArray[3] = (byte)(pc & 0xff);       // cmd b0
        pcArray[4] = (byte)((pc >> 8) & 0xff);         // cmd b1
        pcArray[5] = (byte)((pc >> 16) & 0xff);         // cmd b2

        // send load PC command
        status = usbDeviceConnection.bulkTransfer(endPointWrite, pcArray, pcArray.length, 255);

        if (status == pcArray.length)
            written = true;

        return written;
    }

    /**
     * Streams each record of the HEX.hex asset as a rxDataBlock packet and expects one full packet
     * back per record; failures only set hasException, so parsing continues to the end. If no
     * error was flagged, the PC is loaded with firstAddress. Any exception, such as a missing
     * asset, returns false.
     */
    private boolean writeHexFile() {
        boolean written = false;
        byte[] pcArray;
        InputStream is;

        try {
            hasException = false;

            is = context.getAssets().open("msp430_fw/HEX.hex");

            Parser ihp = null;

            ihp = new Parser(is);

            ihp.setDataListener(new DataListener() {
                public void data(long lAddress, byte[] byteData) {
                    if (firstLoop && !hasException) {
                        firstLoop = false;
                        firstAddress = (int)lAddress;
                    }

                    int address = (int)lAddress;

                    // Packet is 6 header bytes plus the data; e.g. a 16-byte record at 0x4400
                    // gives 22 bytes with length 20 and address bytes 00 44 00.
                    byte[] buffer = new byte[6 + byteData.length];
                    buffer[0] = startCode;                                      // command start code
                    buffer[1] = (byte)(buffer.length - 2);                    // length
                    buffer[2] = rxDataBlock_cmd;                                   // command
                    buffer[3] = (byte)(address & 0xff);                           // cmd b0 = low
                    buffer[4] = (byte)((address >> 8) & 0xff);                             // cmd b1 = mid
                    buffer[5] = (byte)((address >> 16) & 0xff);                             // cmd b2 = high

                    System.arraycopy(byteData, 0, buffer, 6, byteData.length);

                    int status = usbDeviceConnection.bulkTransfer(endPointWrite, buffer, buffer.length, 1000);

                    if (status == buffer.length) {
                        byte[] ack = new byte[packetSize];
                        int result = usbDeviceConnection.bulkTransfer(endPointRead, ack, ack.length, 1000);

                        // The reply counts as an acknowledgement only by its size; its contents
                        // are not inspected.
                        if (result == packetSize) {
                            Log.i(LOG_TAG, "Wrote: " + status + " bytes and received: " + result);
                        } else {
                            hasException = true;
                        }
                    } else {
                        Log.i(LOG_TAG, "Could not write");

                        hasException = true;
                    }
                }

                public void eof() {
                    Log.i(LOG_TAG, "Finished writing hex file");
                }
            });

            ihp.parse();

            if (hasException) {
                written = false;
            } else {
                pcArray = new byte[6];

                pcArray[0] = startCode;                                      // command start code
                pcArray[1] = (byte)4;                                            // length
                pcArray[2] = loadPc_cmd;                                           // load PC command
                pcArray[3] = (byte)(firstAddress & 0xff);                            // cmd b0
                pcArray[4] = (byte)((firstAddress >> 8) & 0xff);                              // cmd b1
                pcArray[5] = (byte)((firstAddress >> 16) & 0xff);                              // cmd b2

                int status = usbDeviceConnection.bulkTransfer(endPointWrite, pcArray, pcArray.length, 1000);

                if (status == pcArray.length) {
                    written = true;
                } else {
                    written = false;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "writeHexFile failed");
        }

        return written;
    }

    private int getMemoryLocationBsl() {
        InputStream is;
        BufferedReader br;
        String line;
        int startingPosition = -1;

        try {
            is = context.getAssets().open("msp430_fw/BSL.txt");

            br = new BufferedReader(new InputStreamReader(is));

            // assign first line to starting location
            line = br.readLine();

            line = line.replaceAll("@", "");
            startingPosition = Integer.parseInt(line, 16);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return startingPosition;
    }

    /**
     * Reads BSL.txt twice: the first pass skips the address line and counts the following lines
     * longer than 40 characters, stopping at the first shorter one; the second re-reads that many
     * lines and keeps 16 bytes from each. A line of 16 two-digit bytes with single spaces is 47
     * characters, so it counts. The result holds count × 16 bytes, or one byte after an
     * IOException.
     */
    private byte[] createByteArraysFromFile() {
        //Create byte array for formated bsl file. reformated file is used for ease of os use
        InputStream is;
        byte[] values = new byte[1];
        byte[] temp;
        int length = 0;

        try {
            // Get line count
            is = context.getAssets().open("msp430_fw/BSL.txt");

            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            //Skip first line
            br.readLine();

            //count lines left
            while (br.readLine().length() > 40)
                length++;

            br.close();

            is = context.getAssets().open("msp430_fw/BSL.txt");

            br = new BufferedReader(new InputStreamReader(is));

            br.readLine();

            int index = 0;
            values = new byte[length * 16];

            for (int i = 0; i < length; i++) {

                // read line from file and convert into byte array
                String str = br.readLine();
                temp = spacedHexStringToByteArray(str);

                // go through array and place items into main byte[] values
                for (int z = 0; z < 16; z++) {
                    values[index] = temp[z % 16];
                    index++;
                }
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            values = new byte[1];
        }

        return values;
    }

    /**
     * Masking with 0xff keeps each byte non-negative, so -1 prints as "ff", two lowercase digits
     * per byte.
     */
    private String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);

        for (byte anA : a)
            sb.append(String.format("%02x", anA & 0xff));

        return sb.toString();
    }

    /**
     * Splits on runs of whitespace and reads the first two characters of each token as high and
     * low nibble; "0A 1F" gives 0x0A, 0x1F.
     */
    private byte[] spacedHexStringToByteArray(String s) {
        String[] stringArray = s.split("\\s+");
        byte[] byteArray = new byte[stringArray.length];

        for (int i = 0; i < stringArray.length; i++) {
            byteArray[i] = (byte) ((Character.digit(stringArray[i].charAt(0), 16) << 4) + Character.digit(stringArray[i].charAt(1), 16));
        }

        return byteArray;
    }

    /**
     * Reads characters in pairs, high nibble first; "3F11" gives 0x3F, 0x11. The length is
     * expected to be even.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * An interrupted sleep ends early with the stack trace printed.
     */
    private void sleep(long mSec) {
        try {
            Thread.sleep(mSec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares each record of the Intel hex file at path with device memory: it sends an 8-byte tx
     * packet with 3-byte address and 2-byte length, reads one reply and compares the bytes from
     * index 3 with the record. Querying stops after the first mismatch or failed send. A 16-byte
     * record at 0x4400 sends 3F 06 18 00 44 00 10 00. Needs an open connection and records for
     * which length + 3 fits in packetSize.
     */
    public boolean checkVersion(String path) throws Exception {
        hasException = false;
        InputStream is;
        try {
            is = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new Exception("Could not find file: " + path);
        }
        Parser ihp;

        ihp = new Parser(is);

        sameVersion = true;

        ihp.setDataListener(new DataListener() {
            @Override
            public void data(long lAddress, byte[] byteData) {
                if (sameVersion && !hasException) {
                    int address = (int)lAddress;
                    int length = byteData.length;

                    byte[] buffer = new byte[8];
                    buffer[0] = startCode;
                    buffer[1] = (byte)(buffer.length - 2);
                    buffer[2] = txDataBlock_cmd;
                    buffer[3] = (byte)(address & 0xff);
                    buffer[4] = (byte)((address >> 8) & 0xff);
                    buffer[5] = (byte)((address >> 16) & 0xff);
                    buffer[6] = (byte)(length & 0xff);
                    buffer[7] = (byte)((length >> 8) & 0xff);

                    status = usbDeviceConnection.bulkTransfer(endPointWrite, buffer, buffer.length, 255);

                    if (status == buffer.length) {
                        Log.i(LOG_TAG, "Sent TX Data Block for address: " + Integer.toString(address) + ", length: " + length);
                    } else {
                        Log.i(LOG_TAG, "Could not send TX Data Block command");

                        hasException = true;
                    }

                    byte[] results = new byte[packetSize];
                    status = usbDeviceConnection.bulkTransfer(endPointRead, results, results.length, 255);

                    byte[] formattedResults = new byte[length];
                    System.arraycopy(results, 3, formattedResults, 0, formattedResults.length);

                    if (!Arrays.equals(byteData, formattedResults)) {
                        // if does not equal, device not running most up to date version.
                        sameVersion = false;
                    }
                }
            }

            @Override
            public void eof() {
                if (sameVersion)
                    Log.i(LOG_TAG, "Device is running latest version");
                else
                    Log.i(LOG_TAG, "Device is on old version");
            }
        });

        ihp.parse();

        // A failed send flagged inside the callback surfaces here as an exception rather than a
        // false result.
        if (hasException)
            throw new Exception("Could not send TX Data Block command");

        return sameVersion;
    }


    /**
     * Records the update outcome under the fixed file name; openFileOutput uses only the name, so
     * the bytes go to the app's private files directory, while the external-cache file is only
     * created. Returns true once the write call returns; any exception gives false.
     */
    private boolean setCredenceServiceFirmwareFileStatus(String updateStatus) {
        boolean ok = false;

        File statusFile = new File(TheApp.getAppContext().getExternalCacheDir(), "CredenceServiceFirmwareUpdateStatus.data");
        try {
            if (!statusFile.exists())
                statusFile.createNewFile();
        } catch (Exception e) {
        }

        try {
            FileOutputStream writer = null;
            writer = TheApp.getAppContext().openFileOutput(statusFile.getName(), Context.MODE_PRIVATE);
            writer.write(updateStatus.getBytes());
            ok = true;
        } catch (Exception e) {
        }

        return ok;
    }
}
