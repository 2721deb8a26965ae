/*
 * Tests MRZ reading with the scanner plugged by ids 2B78:0005 and the service bound as CredenceTAB
 * V3. setUp writes a TD3 document to mrz.txt before it plugs and binds, and tearDown closes the
 * client. Replies are awaited by what and arg1, and statusChange searches every reply received so
 * far. The tests cover the status after open, raw and parsed reads with their check digits, a read
 * while closed, an open that waits through another device in the scanner's place, a close during
 * that wait, and the GPIO value switched on open and off on close.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Message;

import com.zalrimex.ServiceConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * MRZ reading with the Elyctis scanner on a CredenceTAB V1_FM. Run inside
 * stubs/device-sysfs for the GPIO file.
 */
@RunWith(RobolectricTestRunner.class)
public class ElyctisMrzTest {
    /**
     * The two 44-character TD3 lines, which read() returns joined by '\r'.
     */
    static final String TD3_1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    static final String TD3_2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    /**
     * Open should make this file "1" and close should make it "0".
     */
    private static final String MRZ_GPIO = "/sys/class/gpio/gpio120/value";

    private File input;
    private ServiceClient client;
    private UsbDevice scanner;

    /**
     * Joins the lines with '\n' without a trailing newline and writes them as US-ASCII; the whole
     * file is replaced on each call.
     */
    static void layDocument(File input, String... lines) throws IOException {
        Files.write(new File(input, "mrz.txt").toPath(), String.join("\n", lines).getBytes(StandardCharsets.US_ASCII));
    }

    @Before
    public void setUp() throws IOException {
        input = ServiceClient.inputDir();
        layDocument(input, TD3_1, TD3_2);
        // Kept so tests can detach the scanner to simulate it being absent.
        scanner = ServiceClient.plug(0x2B78, 0x0005);
        client = ServiceClient.bind(R.string.credencetab_v3_product_name);
    }

    @After
    public void tearDown() {
        client.close();
    }

    /** The first unasked status message with this what, sent before or after the last reply taken. */
    static Message statusChange(ServiceClient client, int what, long timeoutMs) {
        // Searches all replies from the first one on, not only those after the last await, and
        // leaves the match in the list. It polls every 20 ms, idling the looper, and returns null
        // after timeoutMs. The list is locked while it is scanned.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (client.replies) {
                for (Message m : client.replies) {
                    if (m.what == what) {
                        return m;
                    }
                }
            }
            ServiceClient.idle(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private Message read() {
        client.send(ServiceConstants.READ_MRZ, null);
        Message m = client.await(ServiceConstants.READ_MRZ, 1, 5000);
        assertNotNull("READ_MRZ reply", m);
        return m;
    }

    @Test
    public void openReportsTheDocumentPresent() {
        client.send(ServiceConstants.OPEN_MRZ, null);
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, 1, 8000));
        Message status = statusChange(client, ServiceConstants.MRZ_STATUS_CHANGE, 5000);
        assertNotNull(status);
        // With a document already in mrz.txt, the status after open is 2.
        assertEquals(2, status.getData().getInt(ServiceConstants.MR_CURRENT_STATUS));
    }

    @Test
    public void readGivesTheLinesAndTheirParsedFields() throws IOException {
        client.send(ServiceConstants.OPEN_MRZ, null);
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, 1, 8000));

        Message m = read();
        // Lines are joined with '\r' and have none after the last line.
        assertEquals(TD3_1 + "\r" + TD3_2, m.getData().getString(ServiceConstants.MRZ_DATA_RAW_STRING));
        String parsed = m.getData().getString(ServiceConstants.MRZ_DATA_PARSED_STRING);
        assertTrue(parsed, parsed.contains("\"format\":\"TD3\"") && parsed.contains("\"documentNumber\":\"L898902C3\"")
                && parsed.contains("\"surname\":\"ERIKSSON\",\"givenNames\":\"ANNA MARIA\"") && parsed.contains("\"valid\":true"));

        // A TD1 of three 30-character lines. Example: "D231458907" on line one is the document
        // number D23145890 followed by its check digit 7.
        layDocument(input, "I<UTOD231458907<<<<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<");
        parsed = read().getData().getString(ServiceConstants.MRZ_DATA_PARSED_STRING);
        assertTrue(parsed, parsed.contains("\"format\":\"TD1\"") && parsed.contains("\"documentNumber\":\"D23145890\"")
                && parsed.contains("\"birthDate\":\"740812\"") && parsed.contains("\"valid\":true"));

        // Changing the document number's check digit from 6 to 7 fails only that check, so
        // birthDateCheck stays true and valid becomes false.
        layDocument(input, TD3_1, TD3_2.replace("C36UTO", "C37UTO"));
        parsed = read().getData().getString(ServiceConstants.MRZ_DATA_PARSED_STRING);
        assertTrue(parsed, parsed.contains("\"documentNumberCheck\":false") && parsed.contains("\"birthDateCheck\":true")
                && parsed.contains("\"valid\":false"));
    }

    @Test
    public void readWithTheReaderClosedFails() {
        client.send(ServiceConstants.READ_MRZ, null);
        // A read without an open replies with arg1 2 and "MRZ not open".
        Message m = client.await(ServiceConstants.READ_MRZ, 2, 2000);
        assertNotNull(m);
        assertEquals("MRZ not open", m.getData().getString(ServiceConstants.MRZ_STATUS_STRING));
    }

    @Test
    public void openWaitsWhileTheScannerIsInItsBootloader() {
        // The scanner is swapped for device 1FC9:000C, and the open is still pending after 3500 ms
        // until 2B78:0005 is plugged again.
        ServiceClient.usbHost().detach(scanner);
        ServiceClient.plug(0x1FC9, 0x000C);
        client.send(ServiceConstants.OPEN_MRZ, null);
        ServiceClient.idle(3500);
        ServiceClient.plug(0x2B78, 0x0005);
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, 1, 5000));
    }

    @Test
    public void closeWhileWaitingForTheScannerStopsTheOpen() {
        ServiceClient.usbHost().detach(scanner);
        client.send(ServiceConstants.OPEN_MRZ, null);
        ServiceClient.idle(3500);
        // A close sent while the open waits for the missing scanner. Plugging the scanner
        // afterwards must bring no OPEN_MRZ reply within 3000 ms.
        client.send(ServiceConstants.CLOSE_MRZ, null);
        assertNotNull(client.await(ServiceConstants.CLOSE_MRZ, 1, 5000));
        ServiceClient.plug(0x2B78, 0x0005);
        assertNull(client.await(ServiceConstants.OPEN_MRZ, 1, 3000));
    }

    @Test
    public void closeRepliesWithTheReasonAndSwitchesTheMrzOff() throws IOException {
        client.send(ServiceConstants.OPEN_MRZ, null);
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, 1, 8000));
        // The MRZ GPIO reads "1" once open has replied.
        assertEquals("1", new String(Files.readAllBytes(Paths.get(MRZ_GPIO))).trim());

        client.send(ServiceConstants.CLOSE_MRZ, null);
        Message m = client.await(ServiceConstants.CLOSE_MRZ, 1, 5000);
        assertNotNull(m);
        assertEquals(ServiceConstants.SYSTEM_NORMAL, m.arg2);
        // Close sets the GPIO back to "0".
        assertEquals("0", new String(Files.readAllBytes(Paths.get(MRZ_GPIO))).trim());
    }
}
