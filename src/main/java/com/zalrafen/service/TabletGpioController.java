/*
 * Switches power to three tablet peripherals (fingerprint, card reader, MRZ) by driving one GPIO
 * line per peripheral, and reports the combined result to the parent controller as a single power
 * mode. updateMode is the entry point: it refuses to power anything on while a peripheral's
 * controller is opening, records the requested on/off flag, closes the controller of each
 * peripheral whose flag is now off, writes the GPIO and then calls setMode with the mode built
 * from the three flags. searchPowerMode reuses updateMode to power each peripheral in turn and
 * probe which ones respond. The flags are shared state, so the overriding methods are
 * synchronized.
 */
package com.zalrafen.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalrimex.ServiceConstants;

public class TabletGpioController extends PowerController {

    /* Constants */
    private static final String CREDENCETAB_FINGER_GPIO = "/sys/class/gpio/gpio119/value";

    private static final String CREDENCETAB_CARD_GPIO = "/sys/class/gpio/gpio118/value";

    private static final String CREDENCETAB_MRZ_GPIO = "/sys/class/gpio/gpio120/value";

    private static final String STARLITE_FINGER_OPEN = "echo 1 > /sys/class/gpio/gpio133/value";

    private static final String STARLITE_FINGER_CLOSE = "echo 0 > /sys/class/gpio/gpio133/value";

    private static final String STARLITE_CARD_OPEN = "echo 1 > /sys/class/gpio/gpio127/value";

    private static final String STARLITE_CARD_CLOSE = "echo 0 > /sys/class/gpio/gpio127/value";

    private static final String STARLITE_MRZ_OPEN = "echo 1 > /sys/class/gpio/gpio134/value";

    private static final String STARLITE_MRZ_CLOSE = "echo 0 > /sys/class/gpio/gpio134/value";

    /* Member variables */
    private static String TAG = TabletGpioController.class.getName();

    /**
     * Only two values are ever stored: 1 when the preference reads "One" or "1", otherwise 3.
     */
    private int simultaneous_devices = 1;

    // Keep track of the tablet peripherals.
    private boolean cardreader_on = false;

    private boolean fingerprint_on = false;

    private boolean mrz_on = false;

    /**
     * Kept in a field so the listener stays reachable, since SharedPreferences holds registered
     * listeners only weakly; it re-reads the device count whenever that one preference key
     * changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preference_changed_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES.name())) {
                getSimultaneousDevicesFromPreferences();
            }
        }
    };

    /**
     * Reads the preference once before registering the listener, so the count is valid even if the
     * preference never changes afterwards.
     */
    TabletGpioController(CredenceService service) {
        super(service);
        Log.d(TAG, "TabletGpioController constructor");

        getSimultaneousDevicesFromPreferences();

        PreferenceManager.getDefaultSharedPreferences(TheApp.getAppContext()).registerOnSharedPreferenceChangeListener(preference_changed_listener);
    }

    private void getSimultaneousDevicesFromPreferences() {
        // Any other string, including an unrecognized one, falls through to 3.
        if (Preferences.getStringValue(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES).equals("One") ||
                Preferences.getStringValue(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES).equals("1")) {
            simultaneous_devices = 1;
        } else {
            // This is the default, in case either no preference exists or the data is simply invalid.
            simultaneous_devices = 3;
        }

        Log.d(TAG, "getSimultaneousDevicesFromPreferences: " + simultaneous_devices);
    }

    @Override
    public void onDestroy(boolean forceSendCloseMessage, int reason) {
        Log.d(TAG, "TabletGpioController onDestroy");
        // This needs to be called first so that all the children will have the
        // correct mode.
        Log.d(TAG, " Set ALLOFF Mode");
        setAllOffMode(reason, forceSendCloseMessage);

        Log.d(TAG, "onDestroy: Calling each controller's onDestroy");

        // Each child controller is null-checked because the service may not have created it.
        if (service.getCardController() != null) {
            service.getCardController().onDestroy();
        }

        if (service.getIbFingerprintController() != null) {
            service.getIbFingerprintController().onDestroy();
        }

        if (service.getElyctisMrzController() != null) {
            service.getElyctisMrzController().onDestroy();
        }
    }

    @Override
    public synchronized boolean isControllerOpening(PowerMode power_mode) {
        Log.d(TAG, "isControllerOpening");

        boolean opening = false;

        Log.d(TAG, "isControllerOpening - " + power_mode.name());

        // Check whether the controller of the given peripheral is currently opening.
        switch (power_mode) {
            case FINGERPRINT:
                if (service.getIbFingerprintController() != null && service.getIbFingerprintController().isOpening()) {
                    opening = true;
                }
                break;
            case CARD_READER:
                if (service.getCardController() != null && service.getCardController().isOpening()) {
                    opening = true;
                }
                break;
            case MRZ:
                if (service.getElyctisMrzController() != null && service.getElyctisMrzController().isOpening()) {
                    opening = true;
                }
                break;
            default:
                Log.w(TAG, "isControllerOpening - unexpected mode" + power_mode.name());
        }

        return opening;
    }

    @Override
    public synchronized boolean needsEnabling(PowerMode new_otg_mode) {
        Log.d(TAG, "TabletGpioController::needsEnabling " + new_otg_mode.name());
        // Only adds logging; the decision is the parent's.
        return super.needsEnabling(new_otg_mode);
    }

    // Open up the gpio for the controller we care about.
    @Override
    public synchronized boolean updateMode(PowerMode new_power_mode, boolean on, int reason, boolean forceCloseMessage) {
        Log.d(TAG, "TabletGpioController updateMode");

        /* Check if any of the controllers are busy opening
         *  */
        if (on && (isControllerOpening(PowerMode.CARD_READER)
                || isControllerOpening(PowerMode.FINGERPRINT)
                || isControllerOpening(PowerMode.MRZ))) {
            on = false;
        } else {
            // Otherwise switch the GPIO of the controller requested.
            switch (new_power_mode) {
                case FINGERPRINT:
                    // The flag must be set before the close calls, because each close helper acts
                    // only when its flag is false; this is how the requested peripheral is closed
                    // when switched off but spared when switched on.
                    fingerprint_on = on;
                    closeFingerprintController(reason, forceCloseMessage);
                    // The other peripherals are closed only if already flagged off, so ones that
                    // are on stay powered; only the requested controller receives the caller's
                    // forceCloseMessage.
                    closeCardController(reason, false);
                    closeMrzController(reason, false);
                    if (service.isCredenceTabFamily) {
                        Utils.writeToSysfile(CREDENCETAB_FINGER_GPIO, fingerprint_on ? "1" : "0");
                    } else if (service.getDeviceFamily() == DeviceFamily.Starlight) {
                        String cmd = fingerprint_on ? STARLITE_FINGER_OPEN : STARLITE_FINGER_CLOSE;
                        Utils.execRootCommand(cmd);
                    }
                    break;
                case CARD_READER:
                    cardreader_on = on;
                    closeFingerprintController(reason, false);
                    closeCardController(reason, forceCloseMessage);
                    closeMrzController(reason, false);
                    if (service.getDeviceFamily() == DeviceFamily.CredenceTAB) {
                        Utils.writeToSysfile(CREDENCETAB_CARD_GPIO, cardreader_on ? "1" : "0");
                    } else if (service.getDeviceFamily() == DeviceFamily.Starlight) {
                        String cmd = cardreader_on ? STARLITE_CARD_OPEN : STARLITE_CARD_CLOSE;
                        Utils.execRootCommand(cmd);
                    }
                    break;
                case MRZ:
                    mrz_on = on;
                    closeFingerprintController(reason, false);
                    closeCardController(reason, false);
                    closeMrzController(reason, forceCloseMessage);
                    if (service.getDeviceFamily() == DeviceFamily.CredenceTAB) {
                        Utils.writeToSysfile(CREDENCETAB_MRZ_GPIO, mrz_on ? "1" : "0");
                    } else if (service.getDeviceFamily() == DeviceFamily.Starlight) {
                        String cmd = mrz_on ? STARLITE_MRZ_OPEN : STARLITE_MRZ_CLOSE;
                        Utils.execRootCommand(cmd);
                    }
                    break;
                // Clears every flag first, so all three close helpers send a close, each with the
                // caller's forceCloseMessage.
                case ALLOFF:
                    mrz_on = false;
                    cardreader_on = false;
                    fingerprint_on = false;
                    closeFingerprintController(reason, forceCloseMessage);
                    closeCardController(reason, forceCloseMessage);
                    closeMrzController(reason, forceCloseMessage);
                    if (service.getDeviceFamily() == DeviceFamily.CredenceTAB) {
                        Utils.writeToSysfile(CREDENCETAB_CARD_GPIO, "0");
                        Utils.writeToSysfile(CREDENCETAB_FINGER_GPIO, "0");
                        Utils.writeToSysfile(CREDENCETAB_MRZ_GPIO, "0");
                    } else if (service.getDeviceFamily() == DeviceFamily.Starlight) {
                        Utils.execRootCommand(STARLITE_CARD_CLOSE);
                        Utils.execRootCommand(STARLITE_FINGER_CLOSE);
                        Utils.execRootCommand(STARLITE_MRZ_CLOSE);
                    }
                    break;
                default:
                    Log.w(TAG, "selectPowerMode - unexpected mode" + power_mode.name());
            }
            //Update the mode to update mask.
            setMode(calculatePowerMode(fingerprint_on,cardreader_on,mrz_on), reason);
        }

        // Returns the effective state: the requested on value, or false if the request was
        // refused.
        return on;
    }

    /*
    * Function to calculate power mode from fingeprint reader value, Smart-card reader value, and MRZ reader value.
    * @result Power mode value
     */
    private PowerMode calculatePowerMode(Boolean FingerprintReader, Boolean SmartCardReader, Boolean MrzReader) {
        // Maps each of the eight flag combinations to its mode; all flags false gives ALLOFF.
        PowerMode calculatedPowerMode = PowerMode.ALLOFF;

        if (SmartCardReader && !FingerprintReader &&!MrzReader)
            calculatedPowerMode = PowerMode.CARD_READER;
        else if (!SmartCardReader && FingerprintReader &&!MrzReader)
            calculatedPowerMode = PowerMode.FINGERPRINT;
        else if (SmartCardReader && FingerprintReader &&!MrzReader)
            calculatedPowerMode = PowerMode.CARDREADER_FINGERPRINT;
        else if (!SmartCardReader && !FingerprintReader && MrzReader)
            calculatedPowerMode = PowerMode.MRZ;
        else if (SmartCardReader && !FingerprintReader && MrzReader)
            calculatedPowerMode = PowerMode.MRZ_CARDREADER;
        else if (!SmartCardReader && FingerprintReader && MrzReader)
            calculatedPowerMode = PowerMode.MRZ_FINGERPRINT;
        else if (SmartCardReader && FingerprintReader && MrzReader)
            calculatedPowerMode = PowerMode.MRZ_CARDREADER_FINGERPRINT;
        else if (!SmartCardReader && !FingerprintReader && !MrzReader)
            calculatedPowerMode = PowerMode.ALLOFF;

        return calculatedPowerMode;
    }

    @Override
    protected synchronized PowerMode searchPowerMode() {
        PowerMode currentPowerMode = PowerMode.ALLOFF;
        Log.d(TAG, "searchPowerMode");
        try {
            //Turn on fingerprint, and 3 sec wait.
            updateMode(PowerMode.FINGERPRINT,true,ServiceConstants.SYSTEM_NORMAL,false);
            Log.d(TAG, "Turn ON Fingerprint. Start 3Sec Wait");
            Thread.sleep(3 * 1000);
            // The flag is overwritten with the probe result, so a responding fingerprint reader
            // stays flagged on and is not closed by the following card-reader step.
            fingerprint_on = service.getIbFingerprintController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Fingerprint Status:" +fingerprint_on);

            //Turn on Card Reader, and 3 sec wait.
            updateMode(PowerMode.CARD_READER,true,ServiceConstants.SYSTEM_NORMAL,false);
            Log.d(TAG, "Turn ON Card Reader. Start 3Sec Wait");
            Thread.sleep(3* 1000);
            cardreader_on = service.getCardController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Card Reader Status:" +cardreader_on);

            //Turn on MRZ Reader, and 3 sec wait.
            updateMode(PowerMode.MRZ,true,ServiceConstants.SYSTEM_NORMAL,false);
            Log.d(TAG, "Turn ON MRZ. Start 3Sec Wait");
            Thread.sleep(3* 1000);
            mrz_on = service.getElyctisMrzController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. MRZ Status:" +mrz_on);

            // Example: fingerprint absent, card reader and MRZ responding gives MRZ_CARDREADER.
            currentPowerMode = calculatePowerMode(fingerprint_on,cardreader_on, mrz_on);
            Log.d(TAG, "Current Power Mode:" + currentPowerMode);

            //Set All off mode, as a request to switch off, which a controller still opening cannot refuse
            updateMode(PowerMode.ALLOFF, false, ServiceConstants.SYSTEM_NORMAL, false);

        } catch (Exception ex){
            ex.printStackTrace();
            // The peripherals are not left powered, and an interrupt stays visible to the caller.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Any failure, including a controller getter returning null, lands here and still
            // switches everything off; the result stays ALLOFF unless the mode was already
            // computed before the failure.
            updateMode(PowerMode.ALLOFF, false, ServiceConstants.SYSTEM_NORMAL, false);
        }

        return currentPowerMode;
    }

    @Override
    protected synchronized int getPowerStartupDelay() {
        // Uses the parent's delay unchanged.
        return super.getPowerStartupDelay();
    }

    private void closeFingerprintController(int reason, boolean forceCloseMessage) {
        // Does nothing while the fingerprint flag is on, so callers must update the flag first;
        // this also gives updateMode its close-if-off behaviour.
        if (!fingerprint_on && service.getIbFingerprintController() != null) {
            Log.d(TAG, "closeFingerprintController: Sending fingerprint close");
            service.getIbFingerprintController().close(forceCloseMessage, reason);
        }
    }

    private void closeCardController(int reason, boolean forceCloseMessage) {
        // Same rule as the fingerprint helper: it closes only when the card-reader flag is off and
        // the controller exists.
        if (!cardreader_on && service.getCardController() != null) {
            Log.d(TAG, "closeCardController: Sending Card Reader Close");
            service.getCardController().close(forceCloseMessage, reason);
        }
    }

    private void closeMrzController(int reason, boolean forceCloseMessage) {
        // Same rule for MRZ: it closes only when the MRZ flag is off and the controller exists.
        if (!mrz_on && service.getElyctisMrzController() != null) {
            Log.d(TAG, "closeMrzController: Sending MRZ close");
            service.getElyctisMrzController().close(forceCloseMessage, reason);
        }
    }

}
