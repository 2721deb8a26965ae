package com.zalrafen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.acs.smartcard.Reader;
import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.reader.protocol.ProtocolExtended;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;
import com.jallevia.connection.IConnection;
import com.jallevia.reader.handler.JalleviaNFCReaderHandler;
import com.jallevia.reader.handler.NFCReaderFactory;
import com.jallevia.reader.handler.NFCReaderHandler;
import com.jallevia.reader.handler.exception.NFCReaderException;
import com.zalrafen.acs.Boot;
import com.zalrafen.acs.Transmit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import jj2000.JJ2000Frontend;

/**
 * The bundled libraries' calls, as their callers make them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Test
    public void jpeg2000CodestreamDecodesToBitmapOfItsSizeAndPixels() throws Exception {
        BufferedImage image = new BufferedImage(12, 7, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 12; x++) {
                // Each pixel gets a distinct, predictable gray value, (x*20 + y*3) masked to a
                // byte, so a mix-up of rows and columns would show in the pixel check.
                image.getRaster().setSample(x, y, 0, (x * 20 + y * 3) & 0xff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = new J2KImageWriterSpi().createWriterInstance();
        J2KImageWriteParam param = new J2KImageWriteParam();
        // Lossless coding keeps every sample exact, which the single-pixel comparison depends on;
        // with code stream only, JJ2000Frontend is handed a bare codestream without the JP2 file
        // wrapper.
        param.setLossless(true);
        param.setWriteCodeStreamOnly(true);
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(image, null, null), param);
        // Closing the cache stream flushes its buffered bytes into out, so toByteArray sees the
        // whole codestream.
        stream.close();

        Bitmap bitmap = JJ2000Frontend.decode(out.toByteArray());

        assertEquals(12, bitmap.getWidth());
        assertEquals(7, bitmap.getHeight());
        // At x=5, y=4 the sample is 5*20 + 4*3 = 112, so the decoded pixel should be opaque gray
        // 0xFF707070: alpha 0xFF and 112 (0x70) in red, green and blue.
        int v = (5 * 20 + 4 * 3) & 0xff;
        assertEquals(0xFF000000 | v << 16 | v << 8 | v, bitmap.getPixel(5, 4));
    }

    @Test
    public void acsBootGivesAtrAndTransmitGivesTheCardsAnswer() throws Exception {
        File in = ServiceClient.inputDir();
        Files.write(new File(in, "card.atr").toPath(), "3B8F8001804F0CA000000306030001000000006A".getBytes());
        StringBuilder record = new StringBuilder();
        // The record is 300 bytes of 0x5A; with the 9000 status word the card's answer comes to
        // 302 bytes.
        for (int i = 0; i < 300; i++) {
            record.append("5A");
        }
        Files.write(new File(in, "card.apdu").toPath(), ("FFCA000000 04A1B2C3D49000\n00A4040007A0000000041010 6A82\n"
                + "00B2010C0001F4 " + record + "9000\n").getBytes());
        Reader reader = new Reader();

        // Boot returns the ATR bytes written to card.atr, unchanged.
        assertArrayEquals(Utils.toByteArray("3B8F8001804F0CA000000306030001000000006A"), Boot.boot(reader));
        byte[] uid = Transmit.transmit(reader, 0, -1, "FFCA000000");
        assertArrayEquals(Utils.toByteArray("04A1B2C3D49000"), uid);
        // responseOk accepts this answer ending in 9000 and rejects the next one, whose listed
        // answer is 6A82.
        assertTrue(Transmit.responseOk(uid));
        assertFalse(Transmit.responseOk(Transmit.transmit(reader, 0, -1, "00A4040007A0000000041010")));
        // a record longer than the 300-byte response buffer fails in the reader: no answer, not the UID's
        assertEquals(0, Transmit.transmit(reader, 0, -1, "FFCA000000\n00B2010C0001F4").length);
    }

    @Test
    public void protocolExtendedChainsALongApduAndItsLongAnswer() throws Exception {
        // The command begins 00D60000 and then 000258, whose last two bytes, 0x0258 = 600, match
        // the 600 data bytes the loop appends; the answer gets 600 bytes of (i*7) masked to a
        // byte, then 9000.
        StringBuilder cmd = new StringBuilder("00D60000000258");
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            cmd.append(String.format("%02X", i & 0xff));
            answer.append(String.format("%02X", (i * 7) & 0xff));
        }
        answer.append("9000");
        File in = ServiceClient.inputDir();
        Files.write(new File(in, "card.atr").toPath(), "3B00".getBytes());
        Files.write(new File(in, "card.apdu").toPath(), (cmd + " " + answer + "\n").getBytes());
        byte[] send = Utils.toByteArray(cmd.toString());
        // 1024 bytes leave room for the 602-byte answer; recvLen receives the length actually
        // written.
        byte[] recv = new byte[1024];
        int[] recvLen = new int[1];

        // The test expects 0 from protoTransmit and the whole answer, 600 data bytes plus the two
        // status bytes, in recv from this single call.
        assertEquals(0, new ProtocolExtended(new CardCmd()).protoTransmit(send, send.length, recv, recvLen));
        assertEquals(602, recvLen[0]);
        assertArrayEquals(Utils.toByteArray(answer.toString()), java.util.Arrays.copyOf(recv, recvLen[0]));
    }

    @Test
    public void nfcReaderFactoryGivesHandlersForKnownReaderNamesOnly() throws Exception {
        File in = ServiceClient.inputDir();
        // Byte i of the 1024-byte memory image holds the low byte of i, so any block's contents
        // follow from its index: block 5 is bytes 80 through 95.
        byte[] mifare = new byte[1024];
        for (int i = 0; i < mifare.length; i++) {
            mifare[i] = (byte) i;
        }
        byte[] key = Utils.toByteArray("A0A1A2A3A4A5");
        // The key goes to offset 7*16 = 112, the start of block 7, which in the MIFARE Classic 1K
        // layout is the trailer of the sector holding blocks 4 to 7, block 5 among them.
        System.arraycopy(key, 0, mifare, 7 * 16, 6);
        Files.write(new File(in, "card.mifare").toPath(), mifare);
        Files.write(new File(in, "card.atr").toPath(), "3B8180018080".getBytes());
        Files.write(new File(in, "card.apdu").toPath(), "00A4040002DF01 6F029F019000\n".getBytes());
        NFCReaderFactory factory = NFCReaderFactory.getInstance();
        // The handler is asked for by a known reader name followed by " 0"; the device is
        // connected after the connection is fetched and before any card operation.
        NFCReaderHandler handler = factory.getHandler(JalleviaNFCReaderHandler.READER_NAME_DE_620 + " 0");
        IConnection connection = handler.getTagConnection();
        handler.getReader().connectNfcDevice();

        // The key is loaded with the same leading arguments the reads and the write below use; a
        // response code of 0 is what the test counts as success.
        assertEquals(0, connection.DEA_LoadKey(0, (byte) 0x60, (byte) 1, key).getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(mifare, 5 * 16, 6 * 16),
                connection.DEA_Read(0, (byte) 0x60, (byte) 1, (byte) 5).getResponseData());
        byte[] block = "sixteen bytes!!!".getBytes();
        // The string is exactly 16 bytes, one block; after the write, reading block 5 must return
        // it instead of the file's original bytes.
        assertEquals(0, connection.DEA_Write(0, (byte) 0x60, (byte) 1, (byte) 5, block).getResponseCode());
        assertArrayEquals(block, connection.DEA_Read(0, (byte) 0x60, (byte) 1, (byte) 5).getResponseData());
        // A plain APDU on the same connection is answered from card.apdu, as with the ACS reader.
        assertArrayEquals(Utils.toByteArray("6F029F019000"),
                connection.DE_APDU(0, 7, Utils.toByteArray("00A4040002DF01")).getResponseData());
        // Every listed reader name, through either getHandler overload, must yield a
        // JalleviaNFCReaderHandler; the three-argument form is given the application and null.
        for (String name : new String[]{JalleviaNFCReaderHandler.READER_NAME_DE_620,
                JalleviaNFCReaderHandler.READER_NAME_DE_ABCM6, JalleviaNFCReaderHandler.READER_NAME_DE_ABCMI,
                JalleviaNFCReaderHandler.READER_NAME_DRAGON, JalleviaNFCReaderHandler.READER_NAME_DRAGON_CCID}) {
            assertTrue(factory.getHandler(name + " 0") instanceof JalleviaNFCReaderHandler);
            assertTrue(factory.getHandler(name + " 0", RuntimeEnvironment.getApplication(), null)
                    instanceof JalleviaNFCReaderHandler);
        }
        // A name outside the list is refused with NFCReaderException carrying this exact message.
        try {
            factory.getHandler("OMNIKEY 5427");
            fail();
        } catch (NFCReaderException e) {
            assertEquals("Reader not supported !", e.getMessage());
        }
    }
}
