package com.zalrafen.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalrimex.ServiceConstants;

import mistral.lib.SysfsHelper;

public class TwizzlerGpioController extends PowerController {

    private static String TAG = TwizzlerGpioController.class.getName();

    // Record whether two devices should be operated simultaneously
    private int simultaneous_devices = 1;

    // Variable to store if Fingerprint will be on
    private boolean fingerprint_on = false;

    // Variable to store if Card Reader will be on
    private boolean cardreader_on = false;

    // Facade around usb device power control functionality
    private SysfsHelper usbEnabler = null;

    /**
     * @param service
     */
    protected TwizzlerGpioController(CredenceService service) {
        super(service);
        Log.d(TAG, "TwizzlerGpioController constructor");

        getSimultaneousDevicesFromPreferences();

        PreferenceManager
                .getDefaultSharedPreferences(TheApp.getAppContext())
                .registerOnSharedPreferenceChangeListener(preference_changed_listener);
    }

    /**
     * Use preferences value to set simultaneous_devices
     */
    private void getSimultaneousDevicesFromPreferences() {
        // Any value other than "One" or "1" means two devices. The comparison is made on the
        // returned string, so a null value would throw.
        if (Preferences.getStringValue(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES).equals("One") ||
                Preferences.getStringValue(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES).equals("1"))
            simultaneous_devices = 1;
        else
            simultaneous_devices = 2;

        Log.d(TAG, "getSimultaneousDevicesFromPreferences: " + simultaneous_devices);
    }

    @Override
    public void onDestroy(boolean forceSendCloseMessage, int reason) {
        Log.d(TAG, "TwizzlerGpioController onDestroy");
        Log.d(TAG, " Set ALLOFF Mode");
        // Power is cut and both flags are cleared before each reader's own onDestroy runs.
        setAllOffMode(reason, forceSendCloseMessage);

        Log.d(TAG, "onDestroy: Calling each controller's onDestroy");
        if (service.getCardController() != null)
            service.getCardController().onDestroy();
        if (service.getUruFingerprintController() != null)
            service.getUruFingerprintController().onDestroy();

    }

    @Override
    public synchronized boolean isControllerOpening(PowerMode power_mode) {
        Log.d(TAG, "isControllerOpening");
        Log.d(TAG, "isControllerOpening - " + power_mode.name());

        boolean opening = false;

        switch (power_mode) {
            case FINGERPRINT:
                // Expects the fingerprint controller to exist. Unlike the close helpers, this
                // method does not check for null.
                opening = service.getUruFingerprintController().isOpening();
                break;

            case CARD_READER:
                opening = service.getCardController().isOpening();
                break;

            default:
                Log.w(TAG, "isControllerOpening - " + "unexpected mode" + power_mode.name());
        }
        return opening;
    }

    /**
     * Used to determine if another mode needs to be enabled,
     *  while also considering whether the device can operate two
     *  peripheral devices simultaneously.
     *
     * @param new_power_mode
     * @return
     */
    @Override
    public synchronized boolean needsEnabling(PowerMode new_power_mode) {
        Log.d(TAG, "TwizzlerGpioController::needsEnabling " + new_power_mode.name());
        return super.needsEnabling(new_power_mode);

    }

    /**
     *
     * @param new_power_mode
     * @param on
     * @param reason
     * @param forceCloseMessage
     * @return
     */
    @Override
    public synchronized boolean updateMode(PowerMode new_power_mode, boolean on, int reason, boolean forceCloseMessage) {

        Log.d(TAG, "TwizzlerGpioController updateMode");

        // The helper is created on the first updateMode call and then reused for every later call.
        if(usbEnabler == null) {
            Log.d(TAG, "setPower: usbenabler was null.");
            usbEnabler = new SysfsHelper();
        }

        // if going on and Card Reader or Fingerprint are currently opening then we don't
        //  touch the power. Once they are open then we make a channel for the next.
        if (on && (isControllerOpening(PowerMode.CARD_READER) || isControllerOpening(PowerMode.FINGERPRINT))) {
            // When either reader is still opening, the request is refused: the flags, the helper
            // and the stored mode are left unchanged, and false is returned.
            on = false;
        }
        // change power state
        else {
            switch (new_power_mode) {
                case FINGERPRINT:
                    // The flag must be set before the close calls, because
                    // closeFingerprintController only closes when fingerprint_on is false.
                    fingerprint_on = on;

                    // Send a message to Fingerprint controller to force close, if it is open and
                    //  current power mode supports only one active channel.
                    closeFingerprintController(reason, forceCloseMessage);
                    // The card controller is closed only if cardreader_on is already false. The
                    // caller's forceCloseMessage applies only to the fingerprint side.
                    closeCardController(reason, false);

                    // Each reader has its own switch, so this does not change card reader power.
                    usbEnabler.setFingerPrintSensorEnabled(fingerprint_on);
                    break;

                case CARD_READER:
                    cardreader_on = on;

                    // Send a message to Card Reader controller to force close, if it is open and
                    //  current power mode supports only one active channel.
                    closeFingerprintController(reason, false);
                    closeCardController(reason, forceCloseMessage);

                    usbEnabler.setSmartCardReaderEnabled(cardreader_on);
                    break;

                case ALLOFF:

                    // Both flags are cleared first so that both close helpers below actually send
                    // their close.
                    cardreader_on = false;
                    fingerprint_on = false;

                    closeFingerprintController(reason, forceCloseMessage);
                    closeCardController(reason, forceCloseMessage);

                    usbEnabler.setFingerPrintSensorEnabled(false);
                    usbEnabler.setSmartCardReaderEnabled(false);
                    break;

                default:
                    Log.w(TAG, "selectPowerMode - " + "unexpected mode" + power_mode.name());
            }

            // Update power mode
            setMode(calculatePowerMode(fingerprint_on, cardreader_on), reason);
        }
        // Returns the on value as applied. It is false when refused because a reader was opening.
        return on;
    }

    private PowerMode calculatePowerMode(
            Boolean FingerprintReader, Boolean SmartCardReader){

        // All four combinations are covered, for example card on and fingerprint off gives
        // CARD_READER. The parameters are boxed, so a null would throw on unboxing.
        PowerMode calculatedPowerMode = PowerMode.ALLOFF;

        if (FingerprintReader && SmartCardReader)
            calculatedPowerMode = PowerMode.CARDREADER_FINGERPRINT;
        else if (FingerprintReader && !SmartCardReader)
            calculatedPowerMode = PowerMode.FINGERPRINT;
        else if (!FingerprintReader && SmartCardReader)
            calculatedPowerMode = PowerMode.CARD_READER;
        else if (!FingerprintReader && !SmartCardReader)
            calculatedPowerMode = PowerMode.ALLOFF;

        return calculatedPowerMode;
    }


    /**
     * Turn ON each device in turn to detect which are connected. Finally turn OFF All
     *  so state of Power Mode closes controllers.
     *
     * @return  Power mode of connected devices
     */
    @Override
    protected synchronized PowerMode searchPowerMode() {

        // Stays ALLOFF if anything throws before the result is computed, including an interrupt
        // during a wait.
        PowerMode currentPowerMode = PowerMode.ALLOFF;
        Log.d(TAG, "searchPowerMode");

        try {
            // Turn ON Fingerprint
            updateMode(PowerMode.FINGERPRINT, true, ServiceConstants.SYSTEM_NORMAL, false);
            Log.d(TAG, "Turn ON Fingerprint. Start 3Sec Wait");
            Thread.sleep(3000);
            // The flag is replaced with the detected availability, so the computed mode reflects
            // connected hardware.
            fingerprint_on = service.getUruFingerprintController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Fingerprint Status:" + fingerprint_on);


            // Turn ON Card Reader
            updateMode(PowerMode.CARD_READER, true, ServiceConstants.SYSTEM_NORMAL, false);
            Log.d(TAG, "Turn ON Card Reader. Start 3Sec Wait");
            Thread.sleep(3000);
            // The fingerprint reader keeps its power during this wait, because the card request
            // only switches the card reader.
            cardreader_on = service.getCardController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Card Reader Status:" + cardreader_on);

            // Computed before the final power-off. That call clears both flags, but this local
            // value keeps the detected result.
            currentPowerMode = calculatePowerMode(fingerprint_on, cardreader_on);
            Log.d(TAG, "Current Power Mode:" + currentPowerMode);

            // Turn OFF All, as a request to switch off, which a reader still opening cannot refuse
            updateMode(PowerMode.ALLOFF, false,
                    ServiceConstants.SYSTEM_NORMAL, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The readers are not left powered, and an interrupt stays visible to the caller.
            if (ex instanceof InterruptedException)
                Thread.currentThread().interrupt();
            updateMode(PowerMode.ALLOFF, false, ServiceConstants.SYSTEM_NORMAL, false);
        }

        return currentPowerMode;
    }

    /**
     * * Returns the time in ms required to wake the unit, for the purpose of
     * delaying initialization of controller. Note, it is assumed this is called
     * when the controller is known to be asleep.
     *
     * @return
     */
    @Override
    protected synchronized int getPowerStartupDelay() {
        return super.getPowerStartupDelay();
    }

    /**
     * Listener for preference changes.
     * Note, listener is defined as member variable to avoid it being garbage
     * @see SharedPreferences#registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener)
     * "Strong reference to given listener must be kept otherwise it is
     * garbage collected"
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preference_changed_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        /**
         * Reflect simultaneous devices preference changes
         *
         * @param prefs
         * @param key
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // Only the simultaneous-devices key triggers a re-read. All other preference keys are
            // ignored.
            if (key.equals(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES.name())) {
                getSimultaneousDevicesFromPreferences();

            }
        }
    };

    /**
     * Send a message to Fingerprint controller to force close, if it is
     * open and current power mode allows only one open channel.
     */
    private void closeFingerprintController(int reason, boolean forceCloseMessage) {
        if (!fingerprint_on &&
                null != service.getUruFingerprintController()) {
            Log.d(TAG, "closeFingerprintController: Sending fingerprint close");
            // When fingerprint controller is closed externally, it should clear
            //  any queued messages for opening that haven't been processed so one may
            //  for an Iris open wouldn't get erroneously executed due to a
            //  queued fingerprint open message
            service.getUruFingerprintController().close(forceCloseMessage, reason);
        }
    }

    private void closeCardController(int reason, boolean forceCloseMessage) {
        // Closes only when the card reader is flagged off, so a reader that was just turned on
        // stays open.
        if (!cardreader_on && null != service.getCardController()) {
            Log.d(TAG, "closeCardController: Sending Card Reader close");
            // When fingerprint controller is closed externally, it should clear
            //  any queued messages for opening that haven't been processed so one may
            //  for an Iris open wouldn't get erroneously executed due to a
            //  queued fingerprint open message
            service.getCardController().close(forceCloseMessage, reason);
        }
    }
}
