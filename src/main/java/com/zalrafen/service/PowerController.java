/*
 * Tracks the current power mode and switches everything off after an idle timeout. setPowerMode
 * records a changed mode through needsEnabling and setMode. It then either restarts the countdown
 * with setAllOffModeAfterDelay or, for ALLOFF, cancels it. The countdown runs on a one-thread
 * scheduled executor; when it fires, run_disable_power clears the pending future and asks
 * updateMode for ALLOFF with a timed-out reason. The timeout comes from PREF_TIMEOUT in seconds,
 * and a preference listener restarts a pending countdown when that value changes. The base
 * updateMode does nothing and returns false.
 */
package com.zalrafen.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalrimex.ServiceConstants;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class PowerController {
	private static String TAG = PowerController.class.getName();
	protected CredenceService service;
	/**
	 * This is the same object as service; the assignment compiles only because CredenceService is
	 * a Context.
	 */
	protected Context context;
	
	/**
	 * Starts as INITIALIZED, so a first request for any other mode, ALLOFF included, counts as a
	 * change in needsEnabling.
	 */
	PowerMode power_mode = PowerMode.INITIALIZED;
		
    enum PowerMode {
    	ALLOFF,									// All off
    	CAMERA,
    	FINGERPRINT,
    	IRIS,
  
    	CARD_READER,   
    	INITIALIZED,							// Initialized
    	MRZ,
    	CARDREADER_FINGERPRINT, 				// Card Reader and Fingerprint together
    	MRZ_CARDREADER, 						// MRZ and Card Reader
    	MRZ_FINGERPRINT,
    	MRZ_CARDREADER_FINGERPRINT, 			// MRZ, the card reader and Fingerprint
    	FINGERPRINT_IRIS,
    	MSP430,									// MSP430 mode
    }
    
	private enum FlashMode { FLASH_OFF, FLASH_TORCH, FLASH_ON, INITIALIZED };

    private ScheduledExecutorService executor;	// Executor to offload a delay before power off

	/**
	 * This is null whenever no power-off is pending, and disableTimer restores that state.
	 */
	private ScheduledFuture<?> future;			// Future of the currently pending power off
		
	// Power delay startup timeout in milli seconds
	private static int POWER_STARTUP_DELAY = 2000;
	// Power timeout in milli seconds
	private int power_timeout = 0;
	
	protected PowerController(CredenceService service) {

		Log.d(TAG, "constructor");
		this.service = service;
		this.context = service;
		// One thread is enough, because each scheduling cancels the previous power-off first,
		// leaving at most one pending.
		ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
		// The thread ends while no power-off is pending, so a destroyed controller leaves none behind.
		pool.setKeepAliveTime(1, TimeUnit.SECONDS);
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
		
    	// Read the timeout value from preferences
		getPowerTimeoutFromPreferences();
        // The timeout is read before the listener is registered, so the listener always compares
        // against a loaded value.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TheApp.getAppContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(preference_changed_listener);
	}
    
    /**
     * Restarts the countdown only if one is pending and the value really changed. The new delay
     * counts from now, so changing 30 to 60 seconds with 20 seconds left schedules a fresh 60 s. A
     * new value of 0 just cancels the countdown.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preference_changed_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		 public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			 if( key.equals(Preferences.Preference.PREF_TIMEOUT.name()) ) {
				 int previous_power_timeout = power_timeout;
				 getPowerTimeoutFromPreferences();
				 if( future != null ) {
					 if( previous_power_timeout != power_timeout ) {
						 setAllOffModeAfterDelay();
					 }
				 }
			 }
		 }
	};
    
    private void getPowerTimeoutFromPreferences() {
    	int timeout_secs = Preferences.getIntValue(Preferences.Preference.PREF_TIMEOUT);
		Log.d(TAG, "getPowerTimeoutFromPreferences: "+ timeout_secs);
		// The preference holds seconds, so a stored "30" becomes 30000 ms. A result of 0 means no
		// automatic power-off.
		power_timeout = timeout_secs*1000;
    }
    
	public void onDestroy(boolean forceSendCloseMessage, int reason) {
		Log.d(TAG, "onDestroy");
	}
	
	protected synchronized PowerMode getMode() {
		return power_mode;
	}
	
	protected synchronized int getPowerStartupDelay() {
		return POWER_STARTUP_DELAY;
	}

	private int getPowerTimeout() {
		return power_timeout;
	}
	
	public synchronized boolean isControllerOpening(PowerMode power_mode) {
		return false;
	}
	
	/**
	 * Compares by identity, which is exact for enum constants.
	 */
	public synchronized boolean needsEnabling(PowerMode new_power_mode)  {
	   	if( (power_mode) ==  new_power_mode ) {
    		Log.d(TAG, "needsEnabling current power_mode = "+ power_mode + " requested mode " + new_power_mode + " returning false");
    		return false;
    	}
    	else {
    		Log.d(TAG, "needsEnabling current power_mode = "+ power_mode + " requested mode " + new_power_mode + " returning true");
    		return true;
    	}
	}
	
	public synchronized boolean updateMode(PowerMode new_power_mode, boolean on, int reason, boolean forceClientMessage) {
		return false;
	}

	private void selectFlashMode( FlashMode mode) {
	}
	
	/**
	 * This goes through updateMode rather than setMode, so with the base updateMode the recorded
	 * mode is left unchanged.
	 */
	synchronized void setAllOffMode(int reason, boolean forceClientMessage ) {
		
		Log.d(TAG, "setAllOffMode");
		updateMode(PowerMode.ALLOFF, false, reason, forceClientMessage);
	}
	
    /** Schedules all-off mode after the power timeout. If another all-off is pending, it is cancelled first */
    /** Only disables the power timer if timeout is 0 */
    synchronized void setAllOffModeAfterDelay() {

    	// Cancelling first means each call restarts the countdown instead of adding a second one.
    	disableTimer();
    	
        int delay = getPowerTimeout();
        // Zero or a negative timeout schedules nothing, while 30000 schedules one power-off 30 s
        // from now.
        if( delay > 0 ) {
        	Log.d(TAG, "setAllOffModeAfterDelay - " + (delay / 1000) +" secs");
        	future = executor.schedule( run_disable_power, delay, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Runs on the executor thread and waits for the controller lock in disableTimer. Clearing
     * future first stops the preference listener from treating this power-off as still pending.
     */
    private Runnable run_disable_power = new Runnable(){
        public void run(){
        	Log.d(TAG, "run_disable_power ");
            disableTimer();
            updateMode(PowerMode.ALLOFF, false, ServiceConstants.TIMED_OUT, true); 
            selectFlashMode(FlashMode.FLASH_OFF);
        }
    };
    
    public synchronized void disableTimer() {
    	if( future != null ) {
    		Log.d(TAG, "disableTimer");
    		// Passing false never interrupts a power-off that is already running; it only stops
    		// one that has not begun.
    		future.cancel(false);
    		future = null;
    	}    	
    }

    
    synchronized void setMode(PowerMode new_power_mode, int reason ) {
    	
    	Log.d(TAG, "setMode - "+new_power_mode.name());

    	// Only this method writes power_mode, and entering ALLOFF here also drops any pending
    	// countdown.
    	power_mode= new_power_mode;
    	
    	if( power_mode == PowerMode.ALLOFF ) {
        	disableTimer();
    	}
    }

    synchronized protected  PowerMode searchPowerMode() {
    	
    	Log.d(TAG, "SearchPowerMode");
    	return power_mode;

    }


    /**
     * Returns whether the mode actually changed. The countdown is restarted even when the mode is
     * unchanged, so repeated requests for the same mode keep pushing the power-off back.
     */
    synchronized boolean setPowerMode( PowerMode new_power_mode, int reason) {
    	boolean needs_enabling = needsEnabling(new_power_mode);
    	Log.d(TAG, "setPowerMode - new mode "+ new_power_mode.name() + " current mode " + power_mode.name() + " , needs_enabling: " + Boolean.toString(needs_enabling));
    	if( needs_enabling ) {
    		setMode(new_power_mode, reason);
    	}

    	if( new_power_mode != PowerMode.ALLOFF) {
    		setAllOffModeAfterDelay();
    	}
    	else {
      		// Just disable the power timer
      		disableTimer();
        }

    	return needs_enabling;
    }
    
    protected synchronized boolean isKernelInPowerState() {
    	return true;
    }

}
