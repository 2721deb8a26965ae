/*
 * Drives DO_FW_UPDATE through the bound service against devices attached to the USB host, then
 * reads back what each device received. In these tests the product chosen at bind goes with the
 * device. The credencetab_v3 binding updates an Elyctis scanner through its DFU bootloader, and
 * the credence_one_v1 binding programs an MSP430 through its HID BSL. Each test attaches its
 * device before binding, sends one update request and waits for replies by result code. setUp and
 * tearDown connect UsbStandIn to the service's USB host and disconnect it again around every test.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.zalrafen.stubs.usb.ElyctisDfuDevice;
import com.zalrafen.stubs.usb.ElyctisScannerUsb;
import com.zalrafen.stubs.usb.Msp430HidBsl;
import com.zalrafen.stubs.usb.UsbStandIn;
import com.zalrimex.ServiceConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/**
 * DO_FW_UPDATE (42) through the bound service, with the devices' stand-ins on the USB bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCable.class)
public class FirmwareUpdateTest {

    /**
     * Stays null if a test fails before bind, which is why tearDown checks it.
     */
    private ServiceClient client;

    @Before
    public void setUp() {
        // Only the side effect of inputDir is wanted here; the returned File is discarded.
        ServiceClient.inputDir();
        UsbStandIn.reset();
        // UsbStandIn is reset and tied to this test's USB host; tearDown sets the host back to
        // null.
        UsbStandIn.setHost(ServiceClient.usbHost());
    }

    @After
    public void tearDown() {
        if (client != null) {
            client.close();
        }
        UsbStandIn.setHost(null);
    }

    private static byte[] asset(String name) throws Exception {
        // Reads a whole asset; try-with-resources closes the stream even when the read throws.
        try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return is.readAllBytes();
        }
    }

    @Test
    public void elyctisScannerTakesFirmwareThroughDfu() throws Exception {
        ElyctisScannerUsb scanner = new ElyctisScannerUsb();
        ServiceClient.usbHost().attach(scanner.device());
        client = ServiceClient.bind(R.string.credencetab_v3_product_name);

        client.send(ServiceConstants.DO_FW_UPDATE, null);
        // The progress reply (RESULT_INTERMEDIATE, IN_PROGRESS) must arrive within 20 s, before
        // the final RESULT_OK reply, which gets up to 60 s.
        Message progress = client.await(ServiceConstants.DO_FW_UPDATE, ServiceConstants.RESULT_INTERMEDIATE, 20000);
        assertNotNull(progress);
        assertEquals("IN_PROGRESS", progress.getData().getString(ServiceConstants.DATA_TYPE));
        Message end = client.await(ServiceConstants.DO_FW_UPDATE, ServiceConstants.RESULT_OK, 60000);
        assertNotNull(end);
        assertEquals("UPDATE_COMPLETE", end.getData().getString(ServiceConstants.DATA_TYPE));

        // The bootloader kept by the scanner object holds what was written; it is read back at two
        // load addresses and compared byte for byte with the assets.
        ElyctisDfuDevice dfu = scanner.bootloader();
        byte[] fw = asset("elyctis_fw/fw.bin");
        byte[] ocr = asset("elyctis_fw/fw_ocr.ocr");
        assertArrayEquals(fw, dfu.read(0x80010000L, fw.length));
        assertArrayEquals(ocr, dfu.read(0x80080000L, ocr.length));
        // with both images taken the bootloader resets into the scanner, which opens again
        client.send(ServiceConstants.OPEN_MRZ, null);
        assertNotNull(client.await(ServiceConstants.OPEN_MRZ, ServiceConstants.RESULT_OK, 8000));
    }

    @Test
    public void elyctisUpdateFailsWhenTheBootloaderStopsAnswering() {
        ElyctisScannerUsb scanner = new ElyctisScannerUsb();
        ServiceClient.usbHost().attach(scanner.device());
        client = ServiceClient.bind(R.string.credencetab_v3_product_name);

        // returns once the transfer has started; it then sends the program header and waits
        client.send(ServiceConstants.DO_FW_UPDATE, null);
        // The 150 ms pause lets the transfer begin; the reset then cuts off the bootloader's
        // answers partway, so the update must end in RESULT_FAIL with FAILURE.
        ServiceClient.idle(150);
        UsbStandIn.reset();
        Message end = client.await(ServiceConstants.DO_FW_UPDATE, ServiceConstants.RESULT_FAIL, 30000);
        assertNotNull(end);
        assertEquals("FAILURE", end.getData().getString(ServiceConstants.DATA_TYPE));
    }

    @Test
    public void msp430TakesBslAndHexRecords() {
        Msp430HidBsl bsl = new Msp430HidBsl();
        ServiceClient.usbHost().attach(bsl.device());
        client = ServiceClient.bind(R.string.credence_one_v1_product_name);

        client.send(ServiceConstants.DO_FW_UPDATE, null);
        // No intermediate reply is awaited here; only the final reply with MSP_UPDATE_COMPLETE is
        // checked.
        Message end = client.await(ServiceConstants.DO_FW_UPDATE, ServiceConstants.RESULT_OK, 60000);
        assertNotNull(end);
        assertEquals("MSP_UPDATE_COMPLETE", end.getData().getString(ServiceConstants.DATA_TYPE));
        // HEX.hex: FF 3F at 0x4400, the reset vector 00 44 at 0xFFFE; the BSL.txt image at 0x2500
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x3F}, bsl.read(0x4400, 2));
        assertArrayEquals(new byte[]{0x00, 0x44}, bsl.read(0xFFFE, 2));
        assertArrayEquals(new byte[]{0, 0, 0, 0, (byte) 0xFF, 0x3F}, bsl.read(0x2500, 6));
        assertTrue(bsl.isRunning());
    }

    @Test
    public void noDeviceEndsInFailureWithReason() {
        // No device is attached, so the update cannot connect and fails with the connection reason
        // in STATUS_STRING.
        client = ServiceClient.bind(R.string.credence_one_v1_product_name);

        client.send(ServiceConstants.DO_FW_UPDATE, null);
        Message end = client.await(ServiceConstants.DO_FW_UPDATE, ServiceConstants.RESULT_FAIL, 20000);
        assertNotNull(end);
        assertEquals("FAILURE", end.getData().getString(ServiceConstants.DATA_TYPE));
        assertEquals("Failed to set up connection to device.", end.getData().getString(ServiceConstants.STATUS_STRING));
    }
}
