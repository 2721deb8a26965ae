/*
 * Runs the same e-passport checks once for each card API, "MRTD" and "SCard", through a service
 * bound under the credencetab_v3 product name. setUp lays out four things before binding: an MRZ
 * document, and a chip tree (an ATR file plus one applet directory holding file 011E) in the input
 * directory; two plugged USB devices; the API string in the default preferences; and a cleared
 * card singleton, so each parameter reaches the service. Tests talk only through
 * ServiceClient.send and await. openReaders must run before any card command, because a card open
 * is answered with a failure while the MRZ reader is closed.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zalrimex.ServiceConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * The e-passport RF reader of a CredenceTAB V1_FM, through each card API.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpassportTest {
    private static final byte[] ATR = {0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0x09};
    /**
     * These bytes are both the content written to file 011E and the exact data READ BINARY must
     * return; their length also serves as the Le of that read.
     */
    private static final byte[] EF_COM = {0x60, 0x0B, 0x5F, 0x01, 0x04, 0x30, 0x31, 0x30, 0x37, 0x5C, 0x02, 0x61, 0x75};

    /**
     * The name pattern "{0}" labels each run with its API string, so a failure shows which card
     * API it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> apis() {
        // Each row is one constructor argument list, so two rows give two runs of every test.
        return Arrays.asList(new Object[][] {{"MRTD"}, {"SCard"}});
    }

    /**
     * The card API this run writes to PREF_ELYCTIS_CARD_API before binding.
     */
    private final String api;
    /**
     * Bound anew in each setUp and closed in tearDown.
     */
    private ServiceClient client;

    public EpassportTest(String api) {
        this.api = api;
    }

    @Before
    public void setUp() throws Exception {
        File input = ServiceClient.inputDir();
        ElyctisMrzTest.layDocument(input, ElyctisMrzTest.TD3_1, ElyctisMrzTest.TD3_2);
        // The directory name matches the AID bytes selected in selectAndReadBinaryGiveTheFile, and
        // the file 011E inside it matches the file ID selected next.
        File applet = new File(input, "chip/A0000002471001");
        // Files.write does not create parent directories, so the applet directory must exist
        // before 011E is written into it.
        applet.mkdirs();
        Files.write(new File(input, "chip/ATR").toPath(), ATR);
        Files.write(new File(applet, "011E").toPath(), EF_COM);
        ServiceClient.plug(0x2B78, 0x0005);
        ServiceClient.plug(0x1FFA, 0x0002);
        // commit() writes synchronously, so the API is stored before the service is bound and
        // chooses it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Preferences.Preference.PREF_ELYCTIS_CARD_API.name(), api).commit();
        // The card API is chosen once per process; each run here chooses it afresh.
        Field single = ElyctisCard.class.getDeclaredField("m_single");
        // The field is private and static: setAccessible opens it, and the null receiver passed to
        // set addresses the static field.
        single.setAccessible(true);
        single.set(null, null);
        client = ServiceClient.bind(R.string.credencetab_v3_product_name);
    }

    @After
    public void tearDown() {
        client.close();
    }

    /**
     * The order matters: the MRZ reader opens first (8 s allowed), then the card reader (5 s); a
     * card open with the MRZ closed fails, as openWithTheMrzClosedFails shows.
     */
    private void openReaders() {
        client.send(ServiceConstants.OPEN_MRZ, null);
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, 1, 8000));
        client.send(ServiceConstants.EPASS_CARD_OPEN, null);
        assertNotNull(client.await(ServiceConstants.EPASS_CARD_OPEN, 1, 5000));
    }

    /**
     * Takes ints so bytes above 0x7F need no casts; each is narrowed to its low 8 bits, e.g. 0xA4
     * becomes (byte) -92. The APDU goes out with PROTOCOL_T0_T1 set, and a reply with arg 1 must
     * arrive within 3 s.
     */
    private Message command(int... bytes) {
        byte[] apdu = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            apdu[i] = (byte) bytes[i];
        }
        Bundle b = new Bundle();
        b.putByteArray("data", apdu);
        b.putBoolean(ServiceConstants.PROTOCOL_T0_T1, true);
        client.send(ServiceConstants.EPASS_CARD_COMMAND, b);
        Message m = client.await(ServiceConstants.EPASS_CARD_COMMAND, 1, 3000);
        assertNotNull(m);
        return m;
    }

    @Test
    public void openReportsTheChipPresent() {
        openReaders();
        // Waits up to 5 s for a card status change and expects MR_CURRENT_STATUS to be 2.
        Message status = ElyctisMrzTest.statusChange(client, ServiceConstants.SCARD_STATUS_CHANGE, 5000);
        assertNotNull(status);
        assertEquals(2, status.getData().getInt(ServiceConstants.MR_CURRENT_STATUS));
    }

    @Test
    public void selectAndReadBinaryGiveTheFile() {
        openReaders();
        assertNotNull(ElyctisMrzTest.statusChange(client, ServiceConstants.SCARD_STATUS_CHANGE, 5000));
        // Past one more poll of the card monitor, the chip (now connected) must still be present.
        ServiceClient.idle(1500);

        // ISO 7816 SELECT by AID (P1 04, P2 0C, Lc 7) of the applet laid out in setUp; status 90
        // 00 means success.
        Message m = command(0x00, 0xA4, 0x04, 0x0C, 0x07, 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01);
        assertEquals((byte) 0x90, m.getData().getByte("sw1"));
        assertEquals((byte) 0x00, m.getData().getByte("sw2"));
        // SELECT by file ID 011E, the file that holds EF_COM.
        m = command(0x00, 0xA4, 0x02, 0x0C, 0x02, 0x01, 0x1E);
        assertEquals((byte) 0x90, m.getData().getByte("sw1"));
        // READ BINARY from offset 0 with Le equal to EF_COM's length, so the whole file comes back
        // in one reply.
        m = command(0x00, 0xB0, 0x00, 0x00, EF_COM.length);
        assertEquals((byte) 0x90, m.getData().getByte("sw1"));
        assertArrayEquals(EF_COM, m.getData().getByteArray("data"));
    }

    @Test
    public void openWithTheMrzClosedFails() {
        // No openReaders here, so the MRZ reader is still closed and the reply carries arg 2 and
        // the reason text.
        client.send(ServiceConstants.EPASS_CARD_OPEN, null);
        Message m = client.await(ServiceConstants.EPASS_CARD_OPEN, 2, 3000);
        assertNotNull(m);
        assertEquals("MRZ reader is closed", m.getData().getString(ServiceConstants.MRZ_STATUS_STRING));
    }

    @Test
    public void reopenAfterCloseFindsTheReader() {
        openReaders();
        // Closing and then reopening checks that the card reader is found again within the same
        // bound service.
        client.send(ServiceConstants.EPASS_CARD_CLOSE, null);
        assertNotNull(client.await(ServiceConstants.EPASS_CARD_CLOSE, 1, 3000));
        client.send(ServiceConstants.EPASS_CARD_OPEN, null);
        assertNotNull(client.await(ServiceConstants.EPASS_CARD_OPEN, 1, 5000));
    }

    @Test
    public void closeRepliesWithTheReason() {
        openReaders();
        client.send(ServiceConstants.EPASS_CARD_CLOSE, null);
        Message m = client.await(ServiceConstants.EPASS_CARD_CLOSE, 1, 3000);
        assertNotNull(m);
        // arg2 carries the reason for the close; a requested close reports SYSTEM_NORMAL.
        assertEquals(ServiceConstants.SYSTEM_NORMAL, m.arg2);
    }
}
