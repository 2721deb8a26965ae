/*
 * Powers a fingerprint reader or a card reader through one sysfs GPIO line and keeps the base
 * class's power mode in step with two on-flags. updateMode records the requested flag, closes the
 * controller of each peripheral whose flag is off, and writes the line when the device type
 * matches. It then hands the mode derived by calculatePowerMode to setMode. searchPowerMode probes
 * by raising the line, waiting, and asking each controller whether its peripheral answers, then
 * switches everything off.
 */
package com.zalrafen.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalrimex.ServiceConstants;

class CredenceTwoGpioController extends PowerController {

    private static String TAG = CredenceTwoGpioController.class.getName();

    private static final String CREDENCETWO_FINGER_GPIO = "/sys/class/gpio/gpio117/value";

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; without it
     * the listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private int simultaneous_devices = 1;
    /**
     * Requested on-state of each peripheral; calculatePowerMode combines the two, and the close
     * helpers close a controller only while its flag is false.
     */
    private boolean fingerprint_on = false;
    private boolean cardreader_on = false;

    /**
     * Switches to all-off before calling each controller's onDestroy; a controller the service
     * returns as null is skipped.
     */
    @Override
    public void onDestroy(boolean forceSendCloseMessage, int reason) {
        Log.d(TAG, "CredenceTwoGpioController onDestroy");
        Log.d(TAG, " Set ALLOFF Mode");
        setAllOffMode(reason, forceSendCloseMessage);
        Log.d(TAG, "onDestroy: Calling each controller's onDestroy");
        if (service.getIbFingerprintController() != null) {
            service.getIbFingerprintController().onDestroy();
        }
        if (service.getCardController() != null) {
            service.getCardController().onDestroy();
        }
    }

    /**
     * A missing card controller counts as not opening; any other mode, such as ALLOFF, logs a
     * warning and yields false.
     */
    @Override
    public synchronized boolean isControllerOpening(PowerController.PowerMode power_mode) {
        Log.d(TAG, "isControllerOpening");
        Log.d(TAG, "isControllerOpening - " + power_mode.name());
        boolean opening = false;
        switch (power_mode) {
            case FINGERPRINT:
                opening = service.getIbFingerprintController().isOpening();
                break;
            case CARD_READER:
                opening = service.getCardController() != null && service.getCardController().isOpening();
                break;
            default:
                Log.w(TAG, "isControllerOpening - unexpected mode" + power_mode.name());
                break;
        }
        return opening;
    }

    @Override
    public synchronized boolean needsEnabling(PowerController.PowerMode new_otg_mode) {
        Log.d(TAG, "CredenceTwoGpioController::needsEnabling " + new_otg_mode.name());
        return super.needsEnabling(new_otg_mode);
    }

    @Override
    public synchronized boolean updateMode(PowerController.PowerMode new_power_mode, boolean on, int reason,
            boolean forceCloseMessage) {
        Log.d(TAG, "CredenceTwoGpioController updateMode");
        // A request to switch on is refused while either controller is opening: on becomes false,
        // no flag, GPIO or mode changes, and false is returned. Switch-off requests always
        // proceed, so the result is true only for an accepted switch-on.
        if (on && (isControllerOpening(PowerController.PowerMode.FINGERPRINT) || isControllerOpening(
                PowerController.PowerMode.CARD_READER))) {
            on = false;
        }
        else {
            switch (new_power_mode) {
                case FINGERPRINT:
                    // The flag must be set before the close helpers run, since they read it; the
                    // card controller is closed too, without a forced message, but only if its own
                    // flag is off.
                    fingerprint_on = on;
                    closeFingerprintController(reason, forceCloseMessage);
                    closeCardController(reason, false);
                    // Only the CredenceTwoV1_F type drives the line for fingerprint; on other
                    // types the flag and mode still change without touching the GPIO.
                    if (service.getDeviceType() == DeviceType.CredenceTwoV1_F) {
                        Utils.writeToSysfile(CREDENCETWO_FINGER_GPIO, fingerprint_on ? "1" : "0");
                    }
                    else {
                        Log.v(TAG, "this is not a credenceTwo USB device. doing nothing");
                    }
                    break;
                case CARD_READER:
                    cardreader_on = on;
                    closeFingerprintController(reason, false);
                    closeCardController(reason, forceCloseMessage);
                    // For the card reader the same line is driven only on CredenceTwoV2_FC, so
                    // each type powers just its own peripheral through it.
                    if (service.getDeviceType() == DeviceType.CredenceTwoV2_FC) {
                        Utils.writeToSysfile(CREDENCETWO_FINGER_GPIO, cardreader_on ? "1" : "0");
                    }
                    else {
                        Log.v(TAG, "this is not a credenceTwo parallel device. do nothing");
                    }
                    break;
                case ALLOFF:
                    // Clearing both flags first makes both close helpers act, and the line is
                    // driven low on every device type.
                    fingerprint_on = false;
                    cardreader_on = false;
                    closeFingerprintController(reason, forceCloseMessage);
                    closeCardController(reason, forceCloseMessage);
                    Utils.writeToSysfile(CREDENCETWO_FINGER_GPIO, "0");
                    break;
                default:
                    Log.w(TAG, "selectPowerMode - unexpected mode" + power_mode.name());
                    break;
            }
            setMode(calculatePowerMode(fingerprint_on, cardreader_on), reason);
        }
        return on;
    }

    /**
     * Maps the two flags to one of four modes: card only, fingerprint only, both as
     * CARDREADER_FINGERPRINT, or neither as ALLOFF.
     */
    private PowerController.PowerMode calculatePowerMode(Boolean FingerprintReader, Boolean SmartCardReader) {
        PowerMode calculatedPowerMode;
        if (SmartCardReader && !FingerprintReader) {
            calculatedPowerMode = PowerMode.CARD_READER;
        }
        else if (!SmartCardReader && FingerprintReader) {
            calculatedPowerMode = PowerMode.FINGERPRINT;
        }
        else if (SmartCardReader && FingerprintReader) {
            calculatedPowerMode = PowerMode.CARDREADER_FINGERPRINT;
        }
        else {
            calculatedPowerMode = PowerMode.ALLOFF;
        }
        return calculatedPowerMode;
    }

    @Override
    protected synchronized PowerMode searchPowerMode() {
        PowerMode currentPowerMode = PowerController.PowerMode.ALLOFF;

        Log.d(TAG, "searchPowerMode");
        try {
            Log.d(TAG, "Turn ON the only GPIO on C2. Start 3Sec Wait");
            // The line is raised before probing and held for 3000 ms so the peripherals can come
            // up; each controller is then asked whether its peripheral answers, e.g. only the
            // fingerprint reader answering yields FINGERPRINT.
            Utils.writeToSysfile(CREDENCETWO_FINGER_GPIO, "1");
            Thread.sleep(3000);
            fingerprint_on = service.getIbFingerprintController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Checking Fingerprint Status:" + fingerprint_on);
            cardreader_on = service.getCardController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Card Reader Status:" + cardreader_on);
            currentPowerMode = calculatePowerMode(fingerprint_on, cardreader_on);
            Log.d(TAG, "Current Power Mode:" + currentPowerMode);
            // Powers everything down after the probe, as a request to switch off, which a
            // controller still opening cannot refuse; the returned mode reflects what was
            // detected, not the current power state.
            updateMode(PowerMode.ALLOFF, false, ServiceConstants.SYSTEM_NORMAL, false);
        }
        catch (Exception ex) {
            // If the failure happens before the mode is computed, the ALLOFF default is returned.
            ex.printStackTrace();
            // The line is not left driven, and an interrupt stays visible to the caller.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            updateMode(PowerMode.ALLOFF, false, ServiceConstants.SYSTEM_NORMAL, false);
        }
        return currentPowerMode;
    }

    @Override
    protected synchronized int getPowerStartupDelay() {
        return super.getPowerStartupDelay();
    }

    /**
     * Reads the preference once at construction, then re-reads it whenever that single key changes
     * in the app's default SharedPreferences.
     */
    CredenceTwoGpioController(CredenceService service) {
        super(service);

        Log.d(TAG, "CredenceTwoGpioController constructor");
        getSimultaneousDevicesFromPreferences();

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES.name())) {
                    getSimultaneousDevicesFromPreferences();
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(TheApp.getAppContext())
                .registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Stored values "One" or "1" give 1; any other value, e.g. "Two", gives 2.
     */
    private void getSimultaneousDevicesFromPreferences() {
        if ((!Preferences.getStringValue(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES).equals("One")) &&
                (!Preferences.getStringValue(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES).equals("1"))) {
            simultaneous_devices = 2;
        }
        else {
            simultaneous_devices = 1;
        }
        Log.d(TAG, "getSimultaneousDevicesFromPreferences: " + simultaneous_devices);
    }

    /**
     * Closes the fingerprint controller only when its flag is off, so a peripheral still requested
     * on is never closed here; reason and forceCloseMessage are passed through to close.
     */
    private void closeFingerprintController(int reason, boolean forceCloseMessage) {
        if (!this.fingerprint_on) {
            if (service.getIbFingerprintController() != null) {
                Log.d(TAG, "closeFingerprintController: Sending fingerprint close");
                service.getIbFingerprintController().close(forceCloseMessage, reason);
            }
        }
    }

    private void closeCardController(int reason, boolean forceCloseMessage) {
        if (!this.cardreader_on) {
            if (service.getCardController() != null) {
                Log.d(TAG, "closeCardController: Sending Card Reader Close");
                service.getCardController().close(forceCloseMessage, reason);
            }
        }
    }
}
