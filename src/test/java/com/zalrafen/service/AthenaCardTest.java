/*
 * Tests the card commands of the service, bound under the CredenceTwo V2 product name, with a
 * smart-card reader plugged in as USB device 0x24DC:0x1004. Before each test the card's content is
 * written as files into the input folder: an ATR, a file under a folder named by the applet's AID,
 * and a MIFARE 1K memory image. Most tests send CARD_OPEN_COMMAND first and then send APDUs in
 * bundles through CARD_SYNC_COMMAND. They check the reply's arg1 (1 where the command must
 * succeed, 2 where the read must fail), its status words and its data. Other tests cover an
 * unplugged reader, terminal waits, and connect, disconnect and close.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Message;

import com.selnovel.smartcardio.CardTerminal;
import com.selnovel.smartcardio.TerminalFactory;
import com.zalrafen.biometrics.ApduCommand;
import com.zalrimex.ServiceConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Smart cards in the Athena reader of a CredenceTwo V2_FC.
 */
@RunWith(RobolectricTestRunner.class)
public class AthenaCardTest {
    /** A T=0 card. */
    private static final String ATR = "3B 6E 00 00 80 31 80 66 B0 84 12 01 6E 01 83 00 90 00";
    /**
     * The AID is written as seven bytes of hex; it names the applet's folder and is the data of
     * the SELECT below.
     */
    private static final String AID = "A0000002471001";
    /**
     * These are exactly 16 ASCII bytes, the size of one MIFARE block.
     */
    private static final byte[] BLOCK_4 = "sixteen bytes!!!".getBytes();

    private ServiceClient client;
    private UsbDevice reader;

    @Before
    public void setUp() throws Exception {
        File input = ServiceClient.inputDir();
        Files.write(new File(input, "card.atr").toPath(), ATR.getBytes());
        File applet = new File(input, "card/" + AID);
        applet.mkdirs();
        Files.write(new File(applet, "011E").toPath(), new byte[] {0x60, 0x03, 0x5F, 0x01, 0x00});
        // MIFARE 1K: key A and key B FF..FF in every sector trailer
        byte[] mifare = new byte[1024];
        for (int sector = 0; sector < 16; sector++) {
            // This is the byte offset of the sector's last block, its trailer. For example, sector
            // 0 gives block 3, byte 48; sector 15 gives block 63, byte 1008.
            int t = (sector * 4 + 3) * 16;
            Arrays.fill(mifare, t, t + 16, (byte) 0xFF);
            // Bytes 6 to 9 of each trailer, between key A in bytes 0 to 5 and key B in bytes 10 to
            // 15, get these four bytes; the rest of the trailer stays FF.
            System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, mifare, t + 6, 4);
        }
        // Block 4 is the first block of sector 1, at byte offset 64.
        System.arraycopy(BLOCK_4, 0, mifare, 4 * 16, 16);
        Files.write(new File(input, "card.mifare").toPath(), mifare);
        // The device is kept so closeStopsTheSearchForTheReader can unplug it and plug it in
        // again.
        reader = ServiceClient.plug(0x24DC, 0x1004);
        client = ServiceClient.bind(R.string.credence_two_v2_product_name);
    }

    @After
    public void tearDown() {
        // The client is closed after every test, so the next test binds a fresh one.
        client.close();
    }

    private void open() {
        client.send(ServiceConstants.CARD_OPEN_COMMAND, null);
        assertNotNull(client.await(ServiceConstants.CARD_OPEN_COMMAND, 1, 10000));
    }

    private Message command(String apdu) {
        Bundle b = new Bundle();
        b.putBoolean(ServiceConstants.PROTOCOL_T0_T1, false);
        // Spaces are stripped so ApduCommand gets bare hex digits.
        b.putParcelable(ServiceConstants.APDU, new ApduCommand(apdu.replace(" ", "")));
        client.send(ServiceConstants.CARD_SYNC_COMMAND, b);
        Message m = client.await(ServiceConstants.CARD_SYNC_COMMAND, 5000);
        assertNotNull(m);
        return m;
    }

    @Test
    public void openReportsTheCardWithItsAtr() {
        open();
        Message status = client.await(ServiceConstants.CARD_STATUS_CHANGE, 5000);
        assertNotNull(status);
        assertEquals(2, status.getData().getInt(ServiceConstants.CARD_CURRENT_STATUS));
        // The ATR is compared as lowercase hex with no spaces.
        assertEquals(ATR.replace(" ", "").toLowerCase(), status.getData().getString(ServiceConstants.CARD_ATR));
    }

    @Test
    public void apduSelectGivesDataAndUnknownApduGivesItsStatusWords() {
        open();
        // T=0: the reader fetches the FCI with GET RESPONSE after the card's 61 xx
        Message m = command("00 A4 04 00 07 " + AID + " 00");
        assertEquals(1, m.arg1);
        assertEquals((byte) 0x90, m.getData().getByte("sw1"));
        assertEquals(0x00, m.getData().getByte("sw2"));
        byte[] fci = m.getData().getByteArray("data");
        // 0x6F is the FCI template tag. The AID closes the FCI: the eighth byte from the end is
        // its length, 7, followed by its seven bytes.
        assertEquals(0x6F, fci[0]);
        assertEquals(new ApduCommand(AID).command.length, fci[fci.length - 8]);
        assertArrayEquals(new ApduCommand(AID).command, Arrays.copyOfRange(fci, fci.length - 7, fci.length));

        m = command("00 12 00 00");
        // An instruction byte of 12 is not known to the card, which answers 6D 00, the ISO 7816
        // status for an unsupported instruction.
        assertEquals((byte) 0x6D, m.getData().getByte("sw1"));
        assertEquals(0x00, m.getData().getByte("sw2"));
    }

    @Test
    public void mifareReadsABlockAndReadsBackWhatWasWritten() {
        open();
        // This is a read of block 4 (P2 04); the last three bytes ask for 16 bytes in extended
        // length form.
        Message m = command("FF B0 00 04 00 00 10");
        assertEquals(1, m.arg1);
        assertArrayEquals(BLOCK_4, m.getData().getByteArray("data"));

        byte[] written = "written to blk 5".getBytes();
        // This is an update of block 5 with an extended Lc of 16, followed by the 16 data bytes as
        // hex.
        StringBuilder write = new StringBuilder("FF D6 00 05 00 00 10");
        for (byte x : written) {
            write.append(String.format("%02X", x));
        }
        assertEquals(1, command(write.toString()).arg1);
        m = command("FF B0 00 05 00 00 10");
        assertEquals(1, m.arg1);
        assertArrayEquals(written, m.getData().getByteArray("data"));
    }

    @Test
    public void mifareDataAcrossSectorsOfA4kCardReadsBackAsWritten() throws Exception {
        // MIFARE 4K: 32 sectors of 4 blocks, then 8 of 16 from block 128; sector 33 has another key A
        byte[] mifare = new byte[4096];
        for (int sector = 0; sector < 40; sector++) {
            // The trailer offsets run like this: sector 31 has trailer block 127 at byte 2032,
            // sector 32 has block 143 at byte 2288, and sector 33 has block 159 at byte 2544.
            int t = (sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15) * 16;
            // Only sector 33's trailer is filled with 0x11, so its key A is not FF..FF.
            Arrays.fill(mifare, t, t + 16, (byte) (sector == 33 ? 0x11 : 0xFF));
            System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, mifare, t + 6, 4);
        }
        // The image is written before open(), so it is in place when the card is opened.
        Files.write(new File(System.getProperty("stubs.input"), "card.mifare").toPath(), mifare);
        open();
        // 32 bytes from block 126, the last data block of sector 31, go on in block 128 of sector 32
        byte[] data = new byte[32];
        // This starts at block 0x7E, which is 126, with length 0x20, which is 32. The data fills
        // blocks 126 and 128 and skips trailer 127.
        StringBuilder write = new StringBuilder("FF D6 00 7E 00 00 20");
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
            write.append(String.format("%02X", data[i]));
        }
        assertEquals(1, command(write.toString()).arg1);
        Message m = command("FF B0 00 7E 00 00 20");
        assertEquals(1, m.arg1);
        assertArrayEquals(data, m.getData().getByteArray("data"));
        // from block 142 on into sector 33, which does not take key A FF..FF
        assertEquals(2, command("FF B0 00 8E 00 00 20").arg1);
    }

    @Test
    public void closeStopsTheSearchForTheReader() {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The reader is unplugged before open, so the service cannot find it.
        shadowOf(usbManager).removeUsbDevice(reader);
        client.send(ServiceConstants.CARD_OPEN_COMMAND, null);
        // the reader is powered, then looked for and looked for again a second later
        ServiceClient.idle(3000);
        client.send(ServiceConstants.CARD_CLOSE_COMMAND, null);
        // The reader comes back only after the close. The 2.5 s idle spans more than one search
        // interval, yet no open reply may arrive.
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        ServiceClient.idle(2500);
        assertNull(client.await(ServiceConstants.CARD_OPEN_COMMAND, 1, 0));
    }

    @Test
    public void terminalWaitsEndAtTheirTimeout() throws Exception {
        open();
        TerminalFactory factory = TerminalFactory.getDefault();
        // The terminal factory is given the bound service as its parent.
        factory.SetParentActivity(client.service());
        CardTerminal terminal = factory.terminals().list().get(0);
        // The card stays in, so the present-wait returns true and the absent-wait runs out its 100
        // ms and returns false.
        assertTrue(terminal.waitForCardPresent(100));
        assertFalse(terminal.waitForCardAbsent(100));
    }

    @Test
    public void connectDisconnectAndClose() {
        open();
        client.send(ServiceConstants.CARD_CONNECT_SYNC, null);
        assertNotNull(client.await(ServiceConstants.CARD_CONNECT_SYNC, 1, 5000));
        client.send(ServiceConstants.CARD_DISCONNECT_SYNC, null);
        assertNotNull(client.await(ServiceConstants.CARD_DISCONNECT_SYNC, 1, 5000));
        client.send(ServiceConstants.CARD_CLOSE_COMMAND, null);
        Message m = client.await(ServiceConstants.CARD_CLOSE_COMMAND, 1, 5000);
        assertNotNull(m);
        // The close reply must carry SYSTEM_NORMAL in arg2.
        assertEquals(ServiceConstants.SYSTEM_NORMAL, m.arg2);
    }
}
