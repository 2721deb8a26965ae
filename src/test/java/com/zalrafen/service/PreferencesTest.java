/*
 * Builds the settings activity under Robolectric and checks its PreferenceFragment: every key of
 * the Preferences.Preference enum must be on screen, and all but two settings carry a summary. The
 * bug-report checkbox must follow the validity of the e-mail field. Toggling PREF_USB_MTP in the
 * default shared preferences must broadcast a USB function change, mtp when set and ptp when
 * cleared.
 */
package com.zalrafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Counts leaf preferences with a non-null summary, descending into categories and nested
     * screens; a group is never counted itself, so headings do not inflate the total.
     */
    private static int countWithSummary(PreferenceGroup group) {
        int n = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            android.preference.Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                n += countWithSummary((PreferenceGroup) p);
            } else if (p.getSummary() != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void settingsScreenListsSettingsChecksTheEmailAndSwitchesUsbFunction() {
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // to the content view before it is looked up.
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment);
        // Each enum constant's name serves as a preference key, so each must be found in the
        // inflated screen; the assertion message names any missing key.
        for (Preferences.Preference key : Preferences.Preference.values()) {
            assertNotNull(key.name(), fragment.findPreference(key.name()));
        }
        // Every setting but the empty bug-report name and e-mail shows a summary.
        assertEquals(Preferences.Preference.values().length - 2, countWithSummary(fragment.getPreferenceScreen()));
        // The timeout summary spells out the current value; in this fresh run it reads Never.
        assertEquals("Peripherals power off after Never idle",
                fragment.findPreference("PREF_TIMEOUT").getSummary().toString());

        CheckBoxPreference bugReport = (CheckBoxPreference) fragment.findPreference("PREF_BUG_REPORT");
        EditTextPreference email = (EditTextPreference) fragment.findPreference("PREF_BUG_REPORT_EMAIL");
        // An address that fails validation disables the bug-report checkbox; a valid one enables
        // it and also becomes the e-mail field's summary.
        email.setText("not an address");
        assertFalse(bugReport.isEnabled());
        email.setText("tester@example.com");
        assertTrue(bugReport.isEnabled());
        assertEquals("E-mail: tester@example.com", email.getSummary().toString());

        Application app = RuntimeEnvironment.getApplication();
        // Switching on and then off should produce two broadcasts, mtp then ptp; earlier
        // broadcasts may come first, so only the last two are checked.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREF_USB_MTP", true).commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREF_USB_MTP", false).commit();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent on = sent.get(sent.size() - 2);
        assertEquals("zalrafen.intent.usbmanager.SET_CURRENT_FUNCTION", on.getAction());
        assertEquals("mtp", on.getStringExtra("usb_function"));
        assertEquals("ptp", sent.get(sent.size() - 1).getStringExtra("usb_function"));
    }
}
