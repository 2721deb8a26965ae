/*
 * Each method builds a fixed-layout frame, sends it with JalleviaReader.exchangeAPDU, and turns
 * the reply into a DualCardResponse. A reply ending in status 90 00 gives code 0, with data where
 * the method sets it. A null reply gives a per-method code, and any other reply gives 2. The DE_
 * methods also return the reply's first byte as the code when it is nonzero. The reader must be
 * opened, which the constructor does, and then connected through connectNfcDevice or
 * connectWithoutCard before any command. Without a connection the send throws NFCReaderException
 * and the method returns 2.
 */
package com.jallevia.connection.internal;

import com.jallevia.connection.IConnection;
import com.jallevia.connection.exception.ConnectionException;
import com.jallevia.reader.DualCardResponse;
import com.jallevia.reader.JalleviaReader;
import com.jallevia.reader.handler.exception.NFCReaderException;
import com.jallevia.utils.Hex;

import java.util.Arrays;

/**
 * Builds reader command frames as byte arrays and sends them through JalleviaReader. Reader failures
 * are caught and reported as response code 2, so in practice no ConnectionException escapes.
 */
public class Connection implements IConnection {

    private static final String TAG = "Connection";

    protected JalleviaReader jalleviaReader = null;
    protected byte[] cardId = null;

    /**
     * Looks up the matching terminal at once, so construction fails with NFCReaderException when
     * no terminal name matches; it does not connect to a card.
     */
    public Connection(JalleviaReader jalleviaReader) throws NFCReaderException {
        this.jalleviaReader = jalleviaReader;

        this.jalleviaReader.open();
    }


    @Override
    public DualCardResponse DEA_LoadKey(int nPort, byte mode, byte keyNo, byte[] keyData) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            // Eleven-byte frame: four header bytes, a length byte of 6, then six placeholder bytes
            // that the next line overwrites with the key. keyData shorter than six bytes throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            byte[] loadKey = new byte[]{(byte) 0xFD, 0x2F, mode, keyNo, 0x06, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            System.arraycopy(keyData, 0, loadKey, 5, 6);
            byte[] response = jalleviaReader.exchangeAPDU(loadKey);

            if (response == null) {
                res.setResponseCode(9);
                return res;
            }

            // Success needs the reply to be exactly the three bytes 00 90 00; any other reply,
            // including a longer one ending in 90 00, falls through to code 2.
            if (Hex.bytesToHexString(response).equals("009000")) {
                res.setResponseCode(0);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;

    }

    @Override
    public DualCardResponse DEA_Auth(int nPort, byte mode, byte keyno, byte blockNo) throws ConnectionException {

        DualCardResponse res = new DualCardResponse();
        try {
            // Sends the same 0x35 frame as DEA_Read, with one data byte carrying blockNo, and
            // parses the reply the same way.
            byte[] authKey = new byte[]{(byte) 0xFD, 0x35, mode, keyno, 0x01, blockNo};
            System.out.println("getReadBlockCommand: " + Hex.bytesToHexString(authKey));

            byte[] response = jalleviaReader.exchangeAPDU(authKey);
            if (response == null) {
                res.setResponseCode(5);
                return res;
            }
            // A 19-byte reply is one leading byte, 16 block bytes and status 90 00; copyOfRange(1,
            // 17) keeps only the 16 block bytes. A reply of any other length gives code 2.
            if (response.length == 19 && Hex.bytesToHexString(response).endsWith("9000")) {
                response = Arrays.copyOfRange(response, 1, 17);
                res.setResponseCode(0);
                res.setResponseData(response);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }

    @Override
    public DualCardResponse DEA_Read(int nPort, byte mode, byte keyno,byte blockNo) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            byte[] authKey = new byte[]{(byte) 0xFD, 0x35, mode, keyno, 0x01, blockNo};
            System.out.println("getReadBlockCommand: " + Hex.bytesToHexString(authKey));

            byte[] response = jalleviaReader.exchangeAPDU(authKey);
            if (response == null) {
                res.setResponseCode(5);
                return res;
            }
            // Same rule as DEA_Auth: only a 19-byte reply ending in 90 00 succeeds, and the data
            // returned is bytes 1 through 16.
            if (response.length == 19 && Hex.bytesToHexString(response).endsWith("9000")) {
                response = Arrays.copyOfRange(response, 1, 17);
                res.setResponseCode(0);
                res.setResponseData(response);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }

    @Override
    public DualCardResponse DEA_Write(int nPort, byte mode, byte keyno,byte blockNo, byte[] data) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            // 22-byte frame: header, length byte 0x11 (17, the block number plus 16 data bytes),
            // blockNo, then 16 zero bytes that the copy below fills.
            byte[] writeCom = new byte[]{(byte) 0xFD, 0x37, mode, keyno, 0x11, blockNo, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // Copies at most 16 bytes; shorter data leaves the rest zero and longer data is cut to
            // 16. For example, 10 bytes fill offsets 6 to 15 and leave 16 to 21 zero.
            System.arraycopy(data, 0, writeCom, 6, (data.length <= 16) ? data.length : 16);

            byte[] response = jalleviaReader.exchangeAPDU(writeCom);
            if (response == null) {
                res.setResponseCode(15);
                return res;
            }


            // Unlike the read methods, the whole reply, status bytes included, is returned as
            // data.
            if (response.length > 0 && Hex.bytesToHexString(response).endsWith("009000")) {

                res.setResponseCode(0);
                res.setResponseData(response);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }

    @Override
    public DualCardResponse DE_APDU(int nPort, int datalen, byte[] data) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            // datalen is both the array size and the length byte, so it must be 0 to 255 for the
            // two to agree, and data must hold at least datalen bytes.
            byte[] apdu = new byte[5 + datalen];
            apdu[0] = (byte) 0xFE;
            apdu[1] = 0x61;
            apdu[2] = (byte) 0xFE;
            apdu[3] = (byte) 0xFE;
            apdu[4] = (byte) datalen;

            System.arraycopy(data, 0, apdu, 5, datalen);

            byte[] response = jalleviaReader.exchangeAPDU(apdu);
            if (response == null) {
                res.setResponseCode(2);
                return res;
            }
            // Example: reply 00 AA BB 90 00 gives code 0 and data AA BB, and reply 05 90 00 gives
            // code 5 with no data. A bare 90 00 reads 0x90 as the first byte and yields code -112,
            // since the byte is signed.
            if (Hex.bytesToHexString(response).endsWith("9000")) {
                if (response[0] != 0) {
                    res.setResponseCode(response[0]);
                    return res;
                }
                res.setResponseCode(0);
                // Drops the leading status byte and the trailing 90 00; a reply of 00 90 00 leaves
                // an empty array.
                response = Arrays.copyOfRange(response, 1, response.length - 2);
                res.setResponseData(response);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }

    @Override
    public DualCardResponse DE_Control(int nPort, byte cmd, int datalen, byte[] data) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            byte[] apdu = new byte[5 + datalen];
            apdu[0] = (byte) 0xFE;
            apdu[1] = cmd;
            apdu[2] = (byte) 0xFE;
            apdu[3] = (byte) 0xFE;
            apdu[4] = (byte) datalen;

            // The guard lets callers pass null data when datalen is 0; the frame is then only the
            // five header bytes.
            if (datalen > 0)
                System.arraycopy(data, 0, apdu, 5, datalen);

            byte[] response = jalleviaReader.exchangeAPDU(apdu);
            if (response == null) {
                res.setResponseCode(2);
                return res;
            }
            if (Hex.bytesToHexString(response).endsWith("9000")) {
                if (response[0] != 0) {
                    res.setResponseCode(response[0]);
                    return res;
                }
                res.setResponseCode(0);
                response = Arrays.copyOfRange(response, 1, response.length - 2);
                res.setResponseData(response);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }

    @Override
    public DualCardResponse DE_IC_PowerOn(int nPort, byte slotNo) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            // Seven-byte frame whose length byte is 2, covering the slot number and a trailing
            // zero byte.
            byte[] apdu = new byte[7];
            apdu[0] = (byte) 0xFE;
            apdu[1] = (byte) 0xC0;
            apdu[2] = (byte) 0xFE;
            apdu[3] = (byte) 0xFE;
            apdu[4] = (byte) 0x02;
            apdu[5] = slotNo;
            apdu[6] = (byte) 0x00;

            byte[] response = jalleviaReader.exchangeAPDU(apdu);
            if (response == null) {
                res.setResponseCode(5);
                return res;
            }
            if (Hex.bytesToHexString(response).endsWith("9000")) {
                if (response[0] != 0) {
                    res.setResponseCode(response[0]);
                    return res;
                }
                res.setResponseCode(0);
                response = Arrays.copyOfRange(response, 1, response.length - 2);
                res.setResponseData(response);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }

    @Override
    public DualCardResponse DE_CARD_APDU(int nPort, byte slotNo, int dataLen, byte[] data) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            // The length byte counts the slot byte too, so dataLen 4 gives a length byte of 5 and
            // a 10-byte frame. dataLen must stay at or below 254 for the byte to hold it.
            byte[] apdu = new byte[6 + dataLen];
            apdu[0] = (byte) 0xFE;
            apdu[1] = (byte) 0xC9;
            apdu[2] = (byte) 0xFE;
            apdu[3] = (byte) 0xFE;
            apdu[4] = (byte) (1 + dataLen);
            apdu[5] = slotNo;

            System.arraycopy(data, 0, apdu, 6, dataLen);

            byte[] response = jalleviaReader.exchangeAPDU(apdu);

            if (response == null) {
                res.setResponseCode(2);
                return res;
            }
            if (Hex.bytesToHexString(response).endsWith("9000")) {
                if (response[0] != 0) {
                    res.setResponseCode(response[0]);
                    return res;
                }
                res.setResponseCode(0);
                response = Arrays.copyOfRange(response, 1, response.length - 2);
                res.setResponseData(response);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }

    /**
     * Not declared in IConnection, so callers need a Connection reference. Handles the reply like
     * the other DE_ methods, but sets no data on success.
     */
    public DualCardResponse DE_IC_PowerOff(int nPort, byte slotNo) throws ConnectionException {
        DualCardResponse res = new DualCardResponse();
        try {
            byte[] apdu = new byte[6];
            apdu[0] = (byte) 0xFE;
            apdu[1] = (byte) 0x82;
            apdu[2] = (byte) 0xFE;
            apdu[3] = (byte) 0xFE;
            apdu[4] = (byte) 0x01;
            apdu[5] = slotNo;

            byte[] response = jalleviaReader.exchangeAPDU(apdu);

            if (response == null) {
                res.setResponseCode(5);
                return res;
            }

            if (Hex.bytesToHexString(response).endsWith("9000")) {
                if (response[0] != 0) {
                    res.setResponseCode(response[0]);
                    return res;
                }
                res.setResponseCode(0);
                return res;
            }
        } catch (NFCReaderException e) {
            e.printStackTrace();
        }
        res.setResponseCode(2);
        return res;
    }
}
