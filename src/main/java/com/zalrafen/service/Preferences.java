/*
 * Provides the settings screen, plus static helpers that read and write values in the app's
 * default shared preferences. The Preference enum names each setting; its constant names are the
 * stored keys. Each constant carries a default from a string resource, except PREF_FW_UPDATE,
 * which uses a literal. getStringValue, getIntValue and getBooleanValue fall back to that default,
 * while setStringValue commits a string. The activity shows SettingsFragment, which refreshes each
 * preference's summary on start and on every change. The fragment also ties the bug report
 * checkbox to whether the entered e-mail is valid.
 */
package com.zalrafen.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Settings screen; SettingsFragment builds its dialog and toasts on the activity that holds it.
 */
public class Preferences extends PreferenceActivity {
	
	private static final String TAG = Preferences.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "OnCreate");
		super.onCreate(savedInstanceState);
		
		SettingsFragment settings_fragment = new SettingsFragment();
		// Replacing android.R.id.content puts the fragment in place of the activity's whole
		// content view.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settings_fragment).commit();
		// Create the MtpController so it can listen for the preference changing
		MtpController.getInstance();
	}
	
	/**
	 * Returns null for a null preference; otherwise it returns the stored string, or the enum
	 * default when the key is absent.
	 */
	public static String getStringValue( final Preference preference ) {
		
		if( preference == null ) {
			return null;
		}
		else {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TheApp.getInstance());
			return sharedPreferences.getString(preference.toString(), preference.getDefault());
		}
	}
	

	/**
	 * Writes synchronously with commit, and a failure is only logged. There is no null check here,
	 * so preference must not be null.
	 */
	public static void setStringValue( final Preference preference, final String value ) {
		Log.d(TAG, "setStringValue -  "+preference.toString() + ": " + value);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TheApp.getInstance());
		SharedPreferences.Editor editor = sharedPreferences.edit(); 
		editor.putString(preference.toString(), value);
    	try{
    		editor.commit();
    	}
    	catch( Exception ex ) {
			Log.w(TAG, "setStringValue - "+ ex.getMessage());
        }		
	}
	
	/**
	 * List preferences store text, so parsing the string is tried first: a stored "45" returns 45.
	 * If that throws, for example because the key holds an int, getInt reads it with the parsed
	 * default as fallback.
	 */
	public static int getIntValue(final Preference preference) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TheApp.getInstance());
		// Stays 0 when the fallback default itself cannot be parsed as an int.
		int intValue = 0;
		
		try {
			String stringValue = sharedPreferences.getString(preference.toString(), preference.getDefault());
			intValue = Integer.parseInt(stringValue);
		} catch (Exception e) {
			
			// Try getInt if getString fails.
			try {
				intValue = sharedPreferences.getInt(preference.toString(), Integer.parseInt(preference.getDefault()));
			} catch (NumberFormatException ne) {
				// Logs the message of the first failure, not the second one.
				Log.d(TAG, "getIntValue = " + e.getMessage());
			}
		}
		
		return intValue;
	}
	
	
	/**
	 * Returns a boxed Boolean, so a null preference can yield null. The default goes through
	 * parseBoolean, which makes any text other than "true" (ignoring case) mean false.
	 */
	public static Boolean getBooleanValue( final Preference preference ) {
		
		if( preference == null ) {
			return null;
		}
		else {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TheApp.getInstance());
			return sharedPreferences.getBoolean(preference.toString(), Boolean.parseBoolean(preference.getDefault()));
		}
	}
	
	/**
	 * Constant names double as shared-preference keys through the default toString. The screen's
	 * XML preferences use the same names, for example "PREF_BUG_REPORT".
	 */
	public enum Preference {
		
		PREF_BUG_REPORT(R.string.pref_default_bug_report),
		PREF_BUG_REPORT_NAME(R.string.pref_default_bug_report_name),
		PREF_BUG_REPORT_EMAIL(R.string.pref_default_bug_report_email),
		PREF_TIMEOUT(R.string.pref_default_otg_timeout),
		PREF_SIMULTANEOUS_DEVICES( R.string.pref_default_simultaneous_devices),
		PREF_SHUTTER_CLICK(R.string.pref_default_shutter_click),
		PREF_CAMERA_RESOLUTION(R.string.pref_default_camera_resolution),
		PREF_FLASH_USAGE(R.string.pref_default_flash_usage),
		PREF_USB_MTP(R.string.pref_default_usb_mtp),
		PREF_FINGERPRINT_THRESHOLD( R.string.pref_default_fingerprint_threshold ),
		PREF_ELYCTIS_CARD_API(R.string.pref_elyctis_card_api_default),
		PREF_FW_UPDATE("");

		private final String dflt;

		String getDefault() {
			return dflt;
		}
		
		Preference( int rsource_id ){
			// Resolved once, when the enum class initializes, so the app context must exist before
			// Preference is first touched.
			dflt = TheApp.getAppContext().getResources().getString( rsource_id );
		}
		
		Preference( String dflt ){
			this.dflt = dflt;
		}
		
		/**
		 * Only PREF_TIMEOUT and PREF_SIMULTANEOUS_DEVICES are checked. The value must be one of
		 * the entries in the matching array resource, and only then is it committed. Every other
		 * key returns false and stores nothing.
		 */
		public boolean validateAndSet(final Context context, final String value) {
			boolean valid = false;
			switch(this) {
			case PREF_TIMEOUT:
				valid = isPartOfList(context, value, R.array.pref_values_otg_timeout);
				if( valid ) {
					setStringValue(this, value);
				}
				break;
			case PREF_SIMULTANEOUS_DEVICES:
				valid = isPartOfList(context, value, R.array.pref_values_simultaneous_devices);
				if( valid ) {
					setStringValue(this, value);
				}
				break;
			default:
				break;
			}
			return valid;
		}
		/**
		 * Matching is exact and case-sensitive against the resource's value array, and an empty
		 * array rejects every value.
		 */
		private boolean isPartOfList( final Context context, final String value, int listId) {
			final String [] values = context.getResources().getStringArray(listId);
			if( values != null ) {
				for( String v : values ) {
					if( v.equals(value)) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Returns the value as text. List and text keys come back as stored, the two checkbox keys
		 * as "true" or "false". Any other key, such as PREF_BUG_REPORT_EMAIL, returns null.
		 */
		public String getValue(final Context context) {
			String value = null;
			switch(this) {
			case PREF_TIMEOUT:
			case PREF_SIMULTANEOUS_DEVICES:
			case PREF_FINGERPRINT_THRESHOLD:
			case PREF_FLASH_USAGE:
			case PREF_CAMERA_RESOLUTION:
			case PREF_FW_UPDATE:
				value = getStringValue(this);
				break;
			case PREF_USB_MTP:
			case PREF_SHUTTER_CLICK:		
				value = getBooleanValue(this).toString();
				break;
			default:
				break;
				
			}
			
			return value;
		}

	}

	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		/**
		 * The bug report checkbox, found by its key in onCreate; setSummary enables it only while
		 * the e-mail is valid.
		 */
		CheckBoxPreference cbPref;
		ProgressDialog progressDialog;
		/**
		 * Set by setSummary for the e-mail key, then copied into the checkbox's checked state
		 * whenever the e-mail changes.
		 */
		boolean isEmailValid = false;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			cbPref = (CheckBoxPreference) findPreference("PREF_BUG_REPORT");
			
			// Built against the hosting activity, with determinate horizontal progress, and the
			// back key cannot dismiss it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Firmware Update Status");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
		}
				
		/**
		 * Registering here and unregistering in onStop keeps summaries live only while the screen
		 * is visible. updateSummaries catches up on any changes made in between.
		 */
		@Override
		public void onStart() { 
		    // Set up a listener whenever a key changes  
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		    // Set up the summaries
		    updateSummaries(getPreferenceScreen());
		    // Call to the superclass
		    super.onStart();
		}
		
		@Override
		public void onStop() {
		    // Unregister the listener  
		    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);  
		 
		    // Call to the superclass
		    super.onStop();
		}
		
		
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, android.preference.Preference preference)	 {
		    return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		
		/**
		 * Runs after the new value is saved. findPreference returns null for keys not on this
		 * screen, and setSummary tolerates that. For the e-mail key, setSummary has just set
		 * isEmailValid, so an invalid address also unchecks the bug report box.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		    // Triggered after a key is changed
		    android.preference.Preference pref = findPreference(key);
		    setSummary(pref);
		    if(key.equals(Preference.PREF_BUG_REPORT_EMAIL.name())) {
		    	cbPref.setChecked(isEmailValid);
		    }
		}
		
		/**
		 * Recurses into categories and nested screens, so every leaf preference gets its summary
		 * set.
		 */
		private void updateSummaries(PreferenceGroup pg) {
		    // Loops though all preference objects
		    for (int i=0; i<pg.getPreferenceCount(); i++) {
		 
		        android.preference.Preference p = pg.getPreference(i);
		 
		        if (p instanceof PreferenceGroup) {
		            updateSummaries((PreferenceGroup)p);
		        }
		        else {
		            setSummary(p);
		        }
		    }  
		 
		}
		
		/**
		 * Fills a summary template for each known key, and keys without a branch keep their
		 * existing summary.
		 */
		private void setSummary(android.preference.Preference pref) {
		    String summary = null;
		    String result = null;
		    if(pref == null) {
		    	Log.d(TAG, "setSummary - null preference");
		    } else if (pref.getKey().equals(Preference.PREF_BUG_REPORT_NAME.toString())) {
		    	summary = getString(R.string.pref_summary_bug_report_name);
		    	EditTextPreference etp = ((EditTextPreference)pref);
		        // When no name is saved, getText is null and a toast asks for one instead. This
		        // also happens each time the screen starts.
		        result = String.format(summary, etp.getText());
		        if( result != null && etp.getText() != null ) {
		        	pref.setSummary(result);
		        }
		        else {
		        	this.DisplayToast("Please enter your name");
		        }
		        } else if (pref.getKey().equals(Preference.PREF_BUG_REPORT_EMAIL.toString())) {
			    	EditTextPreference etp = ((EditTextPreference)pref);
			        summary = getString(R.string.pref_summary_bug_report_email);
			        // An empty or invalid address leaves the previous summary in place and
			        // disables the bug report checkbox.
			        if (validateEmail(etp.getText())) {
				        result = String.format(summary, etp.getText());
				        pref.setSummary(result);
				        isEmailValid = true;
				        cbPref.setEnabled(isEmailValid);
			        } else {
			        	isEmailValid = false;
			        	cbPref.setEnabled(isEmailValid);
			        }
		        }else if (pref.getKey().equals(Preference.PREF_TIMEOUT.toString())) {

			    	summary = getString(R.string.pref_summary_otg_timeout);
			    	ListPreference lpref = (ListPreference)pref;	    	
			        // getEntry returns the label shown to the user for the stored value, not the
			        // stored value itself.
			        result = String.format(summary, lpref.getEntry());
			        pref.setSummary(result);
		    	}else if (pref.getKey().equals(Preference.PREF_SIMULTANEOUS_DEVICES.toString())) {

			    	summary = getString(R.string.pref_summary_simultaneous_devices);
			    	ListPreference lpref = (ListPreference)pref;	    	
			        result = String.format(summary, lpref.getEntry());
			        pref.setSummary(result);
		    	}
		        else if (pref.getKey().equals(Preference.PREF_CAMERA_RESOLUTION.toString())) {

			    	summary = getString(R.string.pref_summary_camera_resolution);
			    	ListPreference lpref = (ListPreference)pref;	    	
			        result = String.format(summary, lpref.getEntry());
			        pref.setSummary(result);
		    	}
		        else if (pref.getKey().equals(Preference.PREF_FLASH_USAGE.toString())) {

			    	summary = getString(R.string.pref_summary_flash_usage);
			    	ListPreference lpref = (ListPreference)pref;	    	
			        result = String.format(summary, lpref.getEntry());
			        pref.setSummary(result);
		    	}
		    	else if (pref.getKey().equals(Preference.PREF_FINGERPRINT_THRESHOLD.toString()))
		    	{
		    		summary = getString(R.string.pref_summary_fingerprint_threshold);
			    	EditTextPreference etp = ((EditTextPreference)pref);
			        // The threshold is shown as typed, without any numeric check.
			        result = String.format(summary, etp.getText());
			        pref.setSummary(result);
		    	}
		    // Set summary to be the user-description for the selected value 
		 
		}
		
		@Override
		public Context getContext() {
			// Returns the hosting activity, so the result is null while the fragment is detached.
			return getActivity();
		}
		
		private void DisplayToast( String str ) {
			Toast.makeText( getActivity(), str, Toast.LENGTH_SHORT ).show();
		}
	
	}
	
	
    /**
     * Null or empty text is invalid without running the matcher. Otherwise the whole string must
     * match Android's EMAIL_ADDRESS pattern, not just a part of it.
     */
    public static boolean validateEmail( String email_address )
    {
    	boolean is_valid = false; 
    	if( !TextUtils.isEmpty( email_address ) )
        {
    		is_valid = Patterns.EMAIL_ADDRESS.matcher(email_address).matches();
    	}
        return is_valid;
    } 

}
