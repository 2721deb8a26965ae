/*
 * Turns the PREF_USB_MTP preference into a broadcast that asks for MTP or PTP as the USB function.
 * A lazily created single instance registers a listener on the default shared preferences in its
 * constructor. Each change to that key reads the boolean and passes it to setUsbMtp, which sends
 * the intent with the chosen function name as an extra. Nothing is broadcast for changes made
 * before getInstance is first called.
 */
package com.zalrafen.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class MtpController {
	private static String TAG = MtpController.class.getName();
	private static MtpController instance;
	private static final String USB_FUNCTION_MTP = "mtp";
	private static final String USB_FUNCTION_PTP = "ptp";
	private static final String EXTRA_USB_FUNCTION = "usb_function";
	private static final String USB_FUNCTION_INTENT = "zalrafen.intent.usbmanager.SET_CURRENT_FUNCTION";
	
	static MtpController getInstance() {
		if( instance == null )
			instance = new MtpController();
		return instance;
	}
	
	protected MtpController() {
        Context context = TheApp.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The listener is a field initializer, so it is already set when the constructor body
        // runs. Keeping it in a field matters because SharedPreferences holds registered listeners
        // only weakly.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preference_changed_listener);
	}
	
	SharedPreferences.OnSharedPreferenceChangeListener preference_changed_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		 public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			 if( key.equals(Preferences.Preference.PREF_USB_MTP.name()) ) {
				 boolean checked 	= Preferences.getBooleanValue(Preferences.Preference.PREF_USB_MTP);
				 setUsbMtp(checked);
			 }
		 }
	};

    // Broadcasts the requested USB function (MTP or PTP)
    void setUsbMtp(boolean enable) {
        Log.d(TAG, "setUsbMtp - " + String.valueOf(enable));
        String function;

        if (enable) {
        	function = USB_FUNCTION_MTP;
        }
        else {
        	// An unchecked preference maps to PTP, so false sends "ptp" and true sends "mtp".
        	function = USB_FUNCTION_PTP;
        }

        Intent usbFunctionIntent = new Intent();
        
        usbFunctionIntent.setAction(USB_FUNCTION_INTENT);
        usbFunctionIntent.putExtra(EXTRA_USB_FUNCTION, function);

        TheApp.getAppContext().sendBroadcast(usbFunctionIntent);
	}

}
