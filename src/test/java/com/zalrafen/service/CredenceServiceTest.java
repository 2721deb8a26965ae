package com.zalrafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.zalrimex.ServiceConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CredenceServiceTest {
    private ServiceClient client;

    @After
    public void tearDown() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Binds, asks for the configuration, and waits up to 2000 ms for a RESULT_OK reply. It then
     * closes and nulls the client, so one test can call this once per product and tearDown does
     * not close it twice.
     */
    private Bundle configuration(int productNameId) {
        client = ServiceClient.bind(productNameId);
        client.send(ServiceConstants.GET_CONFIGURATION, null);
        Message reply = client.await(ServiceConstants.GET_CONFIGURATION, ServiceConstants.RESULT_OK, 2000);
        assertNotNull(reply);
        client.close();
        client = null;
        return reply.getData();
    }

    @Test
    public void configurationTellsEachDeviceTypesProductAndPeripherals() {
        Bundle tab = configuration(R.string.credencetab_v4_product_name);
        // The CredenceTAB V4 reports fingerprint, card, MRZ and e-passport readers but no iris
        // scanner.
        assertEquals("CredenceTAB V4", tab.getString(ServiceConstants.PRODUCT_NAME));
        assertEquals("1.0", tab.getString(ServiceConstants.VERSION_NAME));
        assertTrue(tab.getBoolean(ServiceConstants.FINGERPRINT_SCANNER));
        assertTrue(tab.getBoolean(ServiceConstants.CARD_READER));
        assertTrue(tab.getBoolean(ServiceConstants.MRZ_READER));
        assertTrue(tab.getBoolean(ServiceConstants.EPASSPORT_READER));
        assertFalse(tab.getBoolean(ServiceConstants.IRIS_SCANNER));

        // The Credence Two V1 reports a fingerprint scanner but no card or MRZ reader.
        Bundle two = configuration(R.string.credence_two_v1_product_name);
        assertEquals("Credence Two V1", two.getString(ServiceConstants.PRODUCT_NAME));
        assertTrue(two.getBoolean(ServiceConstants.FINGERPRINT_SCANNER));
        assertFalse(two.getBoolean(ServiceConstants.CARD_READER));
        assertFalse(two.getBoolean(ServiceConstants.MRZ_READER));
    }

    @Test
    public void preferencesAreReadAndSetOnlyToAllowedValues() {
        client = ServiceClient.bind(R.string.credence_two_v1_product_name);
        Bundle get = new Bundle();
        get.putString(ServiceConstants.PREFERENCES_KEY, "PREF_TIMEOUT");
        client.send(ServiceConstants.GET_PREFERENCES, get);
        Message reply = client.await(ServiceConstants.GET_PREFERENCES, ServiceConstants.RESULT_OK, 2000);
        // PREF_TIMEOUT reads "0" before it has been set.
        assertEquals("0", reply.getData().getString(ServiceConstants.PREFERENCES_VALUE));

        // The copy keeps PREFERENCES_KEY, so the set goes to the same preference.
        Bundle set = new Bundle(get);
        set.putString(ServiceConstants.PREFERENCES_VALUE, "30");
        client.send(ServiceConstants.SET_PREFERENCES, set);
        reply = client.await(ServiceConstants.SET_PREFERENCES, ServiceConstants.RESULT_OK, 2000);
        assertEquals("30", reply.getData().getString(ServiceConstants.PREFERENCES_VALUE));

        set.putString(ServiceConstants.PREFERENCES_VALUE, "7");
        client.send(ServiceConstants.SET_PREFERENCES, set);
        // "7" is refused with RESULT_FAIL, and the reply still carries the stored "30".
        reply = client.await(ServiceConstants.SET_PREFERENCES, ServiceConstants.RESULT_FAIL, 2000);
        assertEquals("30", reply.getData().getString(ServiceConstants.PREFERENCES_VALUE));
    }

    @Test
    public void fileAccessOverUsbSwitchesBetweenMtpAndPtp() {
        client = ServiceClient.bind(R.string.credence_two_v1_product_name);
        // Switches access on and then off, and each reply echoes the state it was asked for.
        for (boolean on : new boolean[]{true, false}) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ServiceConstants.USB_FILE_ACCESS, on);
            client.send(ServiceConstants.ENABLE_FILE_ACCESS_OVER_USB, bundle);
            Message reply = client.await(ServiceConstants.ENABLE_FILE_ACCESS_OVER_USB, ServiceConstants.RESULT_OK, 2000);
            assertEquals(on, reply.getData().getBoolean(ServiceConstants.USB_FILE_ACCESS));
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last two broadcasts are checked: on gives usb_function "mtp", off gives "ptp".
        assertEquals("mtp", sent.get(sent.size() - 2).getStringExtra("usb_function"));
        assertEquals("ptp", sent.get(sent.size() - 1).getStringExtra("usb_function"));
    }

    @Test
    public void screenOffSwitchesEveryPeripheralOff() throws Exception {
        client = ServiceClient.bind(R.string.credencetab_v1_product_name);
        client.send(ServiceConstants.OPEN_FINGERPRINT, null);
        // The file is read right after send with no await, and gpio119 has to be "1" after
        // OPEN_FINGERPRINT.
        assertEquals("1", Files.readString(Paths.get("/sys/class/gpio/gpio119/value")).trim());
        client.send(ServiceConstants.SCREEN_OFF, null);
        assertEquals("0", Files.readString(Paths.get("/sys/class/gpio/gpio119/value")).trim());
        // Screen-off drops gpio119 to "0" and leaves the power controller in ALLOFF.
        assertEquals(PowerController.PowerMode.ALLOFF, ((CredenceService) client.service()).getPowerController().getMode());
    }

    @Test
    public void unknownCommandFails() {
        client = ServiceClient.bind(R.string.credence_two_v1_product_name);
        // The Credence Two V1 replies RESULT_FAIL to GET_CARD_STATUS.
        client.send(ServiceConstants.GET_CARD_STATUS, null);
        assertNotNull(client.await(ServiceConstants.GET_CARD_STATUS, ServiceConstants.RESULT_FAIL, 2000));
    }
}
