package com.zalrafen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;
import com.zalrafen.sdk.DocumentData;
import com.zalrafen.sdk.MRZData;
import com.zalrafen.sdk.PersonalData;
import com.zalrafen.stubs.readers.AccessOcrReader;
import com.zalrafen.stubs.readers.EktpReaderUsb;
import com.zalrafen.stubs.usb.UsbStandIn;
import com.zalrimex.ServiceConstants;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The CredenceOne V3 and V4 readers: the access MRZ reader and the e-KTP card reader,
 * with the ICAO document reader over it.
 * Run inside stubs/device-sysfs for the OTG state file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCable.class)
public class CredenceOneReadersTest {

    /**
     * Starts with FF D8 and ends with FF D9, the JPEG start and end markers, and is compared byte
     * for byte against the photograph the NFC read returns.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 0x10, 0x20, 0x30, (byte) 0xFF, (byte) 0xD9};

    private File input;
    private ServiceClient client;

    @Before
    public void setUp() {
        input = ServiceClient.inputDir();
        UsbStandIn.reset();
    }

    @After
    public void tearDown() {
        // client stays null when a test fails before it binds.
        if (client != null) {
            client.close();
        }
    }

    private static void plug(UsbStandIn device) {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device.device(), true);
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(input, name).toPath(), text.getBytes());
    }

    /**
     * Lays out one e-KTP card as files; the second line of ektp.bio and the two fingerprint
     * templates are what the NFC test later asserts.
     */
    private void layEktpCard() throws IOException {
        write("ektp.samid", "SAM0001234567");
        write("ektp.hwid", "RDR-42");
        write("ektp.uid", "04A1B2C3D4E5F6");
        Files.write(new File(input, "ektp.photo").toPath(), PHOTO);
        write("ektp.bio", "3171234567890001\nBUDI SANTOSO\nJAKARTA, 17-08-1980\nISLAM\nJL. MERDEKA 1\n");
        write("ektp.signature", "signature-image");
        write("ektp.fp1", "template-right-thumb");
        write("ektp.fp2", "template-right-index");
    }

    @Test
    public void accessMrzReaderOpensReadsTheDocumentAndCloses() throws IOException {
        // A TD3 MRZ, two lines of 44 characters, written with a '\n' after each line; the raw
        // reply checked below has '\r' after each line instead.
        String line1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
        String line2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
        write("mrz.txt", line1 + "\n" + line2 + "\n");
        plug(new AccessOcrReader());
        client = ServiceClient.bind(R.string.credence_one_v3_product_name);

        client.send(ServiceConstants.OPEN_MRZ, null);
        // Opening waits up to 10 s, and every later step needs the reader open.
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, 1, 10000));
        client.send(ServiceConstants.READ_MRZ, null);
        Message m = client.await(ServiceConstants.READ_MRZ, 1, 5000);
        assertNotNull(m);
        assertEquals(line1 + "\r" + line2 + "\r", m.getData().getString(ServiceConstants.MRZ_DATA_RAW_STRING));
        // The parsed string is only checked to contain the surname.
        assertTrue(m.getData().getString(ServiceConstants.MRZ_DATA_PARSED_STRING).contains("ERIKSSON"));
        client.send(ServiceConstants.CLOSE_MRZ, null);
        m = client.await(ServiceConstants.CLOSE_MRZ, 1, 10000);
        assertNotNull(m);
        // arg2 carries the close reason, which is SYSTEM_NORMAL for a close the client asked for.
        assertEquals(ServiceConstants.SYSTEM_NORMAL, m.arg2);
    }

    /** With one simultaneous device set while the service runs, the card reader closes the MRZ reader. */
    @Test
    public void oneSimultaneousDeviceSetLaterClosesMrzForCardReader() {
        plug(new AccessOcrReader());
        ServiceClient.plug(0x0DC3, 0x1004);
        client = ServiceClient.bind(R.string.credence_one_v3_product_name);
        System.gc();
        // Set only after bind, so the service is already running when the limit of one device
        // changes.
        client.setPreference("PREF_SIMULTANEOUS_DEVICES", "One");
        client.send(ServiceConstants.OPEN_MRZ, null);
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, 1, 10000));

        // Only CARD_OPEN_COMMAND is sent, so the CLOSE_MRZ reply awaited next has to come from the
        // service closing the MRZ reader on its own.
        client.send(ServiceConstants.CARD_OPEN_COMMAND, null);
        Message closed = client.await(ServiceConstants.CLOSE_MRZ, 1, 10000);
        assertNotNull("MRZ closed", closed);
        assertEquals(ServiceConstants.SYSTEM_NORMAL, closed.arg2);
    }

    @Test
    public void ektpReadNfcGivesTheCardsDataOrNoCard() throws IOException {
        layEktpCard();
        plug(new EktpReaderUsb());
        client = ServiceClient.bind(R.string.credence_one_ektp_product_name);

        client.send(ServiceConstants.READ_NFC, null);
        // An intermediate NFC status update must come before the final READ_NFC reply.
        assertNotNull(client.await(ServiceConstants.NFC_STATUS_UPDATE, ServiceConstants.RESULT_INTERMEDIATE, 10000));
        Message m = client.await(ServiceConstants.READ_NFC, 1, 10000);
        assertNotNull(m);
        Bundle b = m.getData();
        // The bundle needs the class loader of JalleviaNfcData before getParcelable can unparcel
        // it.
        b.setClassLoader(JalleviaNfcData.class.getClassLoader());
        JalleviaNfcData data = b.getParcelable(ServiceConstants.NFC_DATA);
        // Each array can be longer than its data, so only the first Len bytes are compared.
        assertArrayEquals(PHOTO, java.util.Arrays.copyOf(data.photograph, data.photographLen));
        assertEquals("BUDI SANTOSO", data.name);
        assertArrayEquals("template-right-thumb".getBytes(), java.util.Arrays.copyOf(data.fpos1, data.fpos1Len));
        assertArrayEquals("template-right-index".getBytes(), java.util.Arrays.copyOf(data.fpos2, data.fpos2Len));

        // With ektp.uid gone, the second read replies with arg1 2 and "No card found".
        new File(input, "ektp.uid").delete();
        client.send(ServiceConstants.READ_NFC, null);
        // This await does not filter on arg1, so whatever reply comes first is checked.
        m = client.await(ServiceConstants.READ_NFC, 10000);
        assertEquals(2, m.arg1);
        assertEquals("No card found", m.getData().getString(ServiceConstants.NFC_STATUS_STRING));
    }

    @Test
    public void ektpCardControllerOpensSendsApduAndCloses() throws Exception {
        // Each card.apdu line holds a command, a space, and the response with its status words at
        // the end. Example: 00B0000008 gets 0102030405060708 plus 9000, so sw1 0x90, sw2 0 and
        // eight data bytes; the select gets only 6A82.
        write("card.atr", "3B8880014A434F50323431B5");
        write("card.apdu", "00A4040C07A0000000030000 6A82\n00B0000008 01020304050607089000\n");
        plug(new EktpReaderUsb());
        client = ServiceClient.bind(R.string.credence_one_ektp_product_name);

        client.send(ServiceConstants.CARD_OPEN_COMMAND, null);
        assertNotNull(client.await(ServiceConstants.CARD_OPEN_COMMAND, 1, 10000));
        Bundle apdu = new Bundle();
        apdu.putByteArray("data", Utils.toByteArray("00B0000008"));
        client.send(ServiceConstants.CARD_SYNC_COMMAND, apdu);
        Message m = client.await(ServiceConstants.CARD_SYNC_COMMAND, 1, 5000);
        assertNotNull(m);
        // The cast is needed because getByte returns a signed byte, and 0x90 as a byte is -112.
        assertEquals((byte) 0x90, m.getData().getByte("sw1"));
        assertEquals(0, m.getData().getByte("sw2"));
        assertArrayEquals(Utils.toByteArray("0102030405060708"), m.getData().getByteArray("data"));
        // The ICAO terminal's card channel goes through the same controller.
        javax.smartcardio.CardChannel channel = new com.zalrafen.icao.CredenceCardTerminal(
                ((CredenceService) client.service()).getCardController()).connect("*").getBasicChannel();
        // The SELECT goes through the ICAO terminal built on the service's own card controller and
        // comes back with SW 0x6A82 from card.apdu.
        assertEquals(0x6A82, channel.transmit(new javax.smartcardio.CommandAPDU(
                Utils.toByteArray("00A4040C07A0000000030000"))).getSW());
        client.send(ServiceConstants.CARD_CLOSE_COMMAND, null);
        m = client.await(ServiceConstants.CARD_CLOSE_COMMAND, 1, 10000);
        assertNotNull(m);
        assertEquals(ServiceConstants.SYSTEM_NORMAL, m.arg2);
    }

    @Test
    public void icaoReadDoesBacAndSendsEachDataGroupOfTheChip() throws Exception {
        // The chip is laid out as one directory per application, with files named by their ICAO
        // LDS file identifiers: 011E for EF.COM, and 0101, 0102, 010B and 010C for DG1, DG2, DG11
        // and DG12.
        File app = new File(input, "chip/A0000002471001");
        app.mkdirs();
        Files.write(new File(input, "chip/ATR").toPath(), Utils.toByteArray("3B8080010101"));
        // EF.COM lists DG1, DG2, DG11 and DG12, the four groups whose intermediate replies are
        // awaited below.
        Files.write(new File(app, "011E").toPath(), new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG,
                LDSFile.EF_DG2_TAG, LDSFile.EF_DG11_TAG, LDSFile.EF_DG12_TAG}).getEncoded());
        // DG1 holds the same TD3 MRZ; its document number, birth date and expiry are the BAC keys
        // sent later.
        Files.write(new File(app, "0101").toPath(), new DG1File(new MRZInfo("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
                + "L898902C36UTO7408122F1204159ZE184226B<<<<<10")).getEncoded());
        // A blank 12x16 grayscale image.
        BufferedImage image = new BufferedImage(12, 16, BufferedImage.TYPE_BYTE_GRAY);
        ByteArrayOutputStream j2k = new ByteArrayOutputStream();
        ImageWriter writer = new J2KImageWriterSpi().createWriterInstance();
        J2KImageWriteParam param = new J2KImageWriteParam();
        // Writes a bare JPEG 2000 codestream with no JP2 file wrapper.
        param.setWriteCodeStreamOnly(true);
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(j2k);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(image, null, null), param);
        stream.close();
        // The face record declares 12x16 and JPEG 2000 data, which the Bitmap size check below
        // relies on.
        Files.write(new File(app, "0102").toPath(), new DG2File(List.of(new FaceInfo(List.of(new FaceImageInfo(
                Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0, new int[3], new int[3], 0, 0, 0, 0, 0, null, 12, 16,
                new ByteArrayInputStream(j2k.toByteArray()), j2k.size(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000))))).getEncoded());
        Files.write(new File(app, "010B").toPath(), new DG11File("ERIKSSON<<ANNA<MARIA", null, "123456789", "19740812",
                List.of("ZENITH"), null, null, null, null, null, null, null, null).getEncoded());
        Files.write(new File(app, "010C").toPath(), new DG12File("UTOPIA OFFICE", "20020415", null, null, null, null,
                null, null, null).getEncoded());
        plug(new EktpReaderUsb());
        client = ServiceClient.bind(R.string.credence_one_ektp_product_name);

        client.send(ServiceConstants.ICAO_READER_OPEN, null);
        assertNotNull(client.await(ServiceConstants.CARD_OPEN_COMMAND, 1, 10000));
        // Example: the MRZ line "L898902C36UTO7408122F1204159" gives document number L898902C3,
        // birth date 740812 and expiry 120415.
        Bundle keys = new Bundle();
        keys.putString(ServiceConstants.DOCUMENT_NUMBER, "L898902C3");
        keys.putString(ServiceConstants.DATE_OF_BIRTH, "740812");
        keys.putString(ServiceConstants.EXPIRATION, "120415");
        client.send(ServiceConstants.ICAO_READER_READ, keys);
        // The replies come in order: BAC done, then one intermediate result per data group, then
        // arg1 1 once the read is complete.
        assertNotNull(client.await(ServiceConstants.ICAO_READER_READ, ServiceConstants.RESULT_INTERMEDIATE_BAC_DONE, 10000));
        MRZData mrz = icaoData(ServiceConstants.RESULT_INTERMEDIATE_DGI_1);
        assertEquals("ERIKSSON", mrz.getLastName());
        assertArrayEquals(new String[]{"ANNA", "MARIA"}, mrz.getGivenNames());
        assertEquals("L898902C3", mrz.getDocumentNumber());
        // as a client in another process gets it
        Parcel parcel = Parcel.obtain();
        mrz.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(MRZData.CREATOR.createFromParcel(parcel).isFemale());
        Bitmap face = icaoData(ServiceConstants.RESULT_INTERMEDIATE_DGI_2);
        assertEquals(12, face.getWidth());
        assertEquals(16, face.getHeight());
        PersonalData personal = icaoData(ServiceConstants.RESULT_INTERMEDIATE_DGI_11);
        assertEquals("123456789", personal.getPersonalNumber());
        assertEquals("ZENITH", personal.getPlaceOfBirth());
        DocumentData document = icaoData(ServiceConstants.RESULT_INTERMEDIATE_DGI_12);
        assertEquals("UTOPIA OFFICE", document.getIssuingAuthority());
        assertEquals("20020415", document.getDateOfIssue());
        assertNotNull(client.await(ServiceConstants.ICAO_READER_READ, 1, 10000));

        // A birth date one day off the chip's MRZ gives keys that do not match, and the read
        // replies with arg1 2.
        keys.putString(ServiceConstants.DATE_OF_BIRTH, "740813");
        client.send(ServiceConstants.ICAO_READER_READ, keys);
        assertNotNull(client.await(ServiceConstants.ICAO_READER_READ, 2, 10000));
    }

    /**
     * T is taken from the assignment at each call, so a parcelable of another type throws
     * ClassCastException there. The class loader must be set before unparcelling the SDK types.
     */
    private <T> T icaoData(int result) {
        Message m = client.await(ServiceConstants.ICAO_READER_READ, result, 10000);
        assertNotNull(m);
        m.getData().setClassLoader(MRZData.class.getClassLoader());
        return m.getData().getParcelable(ServiceConstants.ICAO_DATA);
    }
}
