package com.zalrafen.service;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalrimex.ServiceConstants;

/**
 * Class used to control device power based on simultaneous device usage
 *  preferences.
 */
public class TridentGpioController extends PowerController {

    private static String TAG = TridentGpioController.class.getName();
    // Hidden system app to enable power supplies
    private static final String TRIDENT_1_USBPWRCTL_ON = "/system/xbin/USBpwrctl -p ALL -s on";
    // Hidden system app to disable power supplies
    private static final String TRIDENT_1_USBPWRCTL_OFF = "/system/xbin/USBpwrctl -p ALL -s off";

    // Sysfs file to write 'low' or 'high' to enable or disable power gates.
    private static final String TRIDENT_2_GPIO_FINGERPRINT_DIRECTION = "/sys/class/gpio/gpio247/direction";
    // Sysfs file to write 'low' or 'high' to enable or disable power gates.
    private static final String TRIDENT_2_GPIO_IRIS_DIRECTION = "/sys/class/gpio/gpio248/direction";
    // Sysfs file to write 'low' or 'high' to enable or disable power gates.
    private static final String TRIDENT_2N_GPIO_FINGERPRINT_DIRECTION = "/sys/class/gpio/gpio503/direction";
    // Sysfs file to write 'low' or 'high' to enable or disable power gates.
    private static final String TRIDENT_2N_GPIO_IRIS_DIRECTION = "/sys/class/gpio/gpio504/direction";

    /**
     * Chosen in the constructor, so every new instance overwrites these shared values.
     */
    private static String trident2FingerprintGpio;
    private static String trident2IrisGpio;

    // Record whether two devices should be operated simultaneously
    private int simultaneous_devices = 1;

    // Variable to store if Fingerprint will be on
    private boolean fingerprint_on = false;

    // Variable to store if Iris will be on
    private boolean iris_on = false;

    /**
     * The preference is read once here, and the listener then keeps simultaneous_devices current.
     */
    TridentGpioController(CredenceService service) {
        super(service);
        Log.d(TAG, "TridentGpioController constructor");

        getSimultaneousDevicesFromPreferences();

        PreferenceManager
                .getDefaultSharedPreferences(TheApp.getAppContext())
                .registerOnSharedPreferenceChangeListener(preference_changed_listener);
        // A Trident 2 on Android M or later is the 2N unit, whose power gates sit on other GPIOs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && service.isTrident_2) {
            trident2FingerprintGpio=TRIDENT_2N_GPIO_FINGERPRINT_DIRECTION;
            trident2IrisGpio= TRIDENT_2N_GPIO_IRIS_DIRECTION;
        } else {
            trident2FingerprintGpio=TRIDENT_2_GPIO_FINGERPRINT_DIRECTION;
            trident2IrisGpio= TRIDENT_2_GPIO_IRIS_DIRECTION;
        }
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
        Log.d(TAG, "TridentGpioController onDestroy");
        Log.d(TAG, " Set ALLOFF Mode");
        // Power is cut and both flags are cleared before each reader's own onDestroy runs.
        setAllOffMode(reason, forceSendCloseMessage);

        Log.d(TAG, "onDestroy: Calling each controller's onDestroy");
        if (service.getIbFingerprintController() != null)
            service.getIbFingerprintController().onDestroy();
        if (service.getIrisController() != null)
            service.getIrisController().onDestroy();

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
                opening = service.getIbFingerprintController().isOpening();
                break;

            case IRIS:
                opening = service.getIrisController().isOpening();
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
        Log.d(TAG, "TridentGpioController::needsEnabling " + new_power_mode.name());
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

        Log.d(TAG, "TridentGpioController updateMode");

        // if going on and Iris or Fingerprint are currently opening then we don't
        //  touch the power. Once they are open then we make a channel for the next.
        if (on && (isControllerOpening(PowerMode.IRIS) || isControllerOpening(PowerMode.FINGERPRINT))) {
            // When either reader is still opening, power is left alone and false is returned, so
            // the caller sees that its request was not applied. The flags and the stored mode keep
            // their old values.
            on = false;
        }
        // change power state
        else {
            switch (new_power_mode) {
                case FINGERPRINT:
                    // The flag must be set before the close calls, because
                    // closeFingerprintController only closes when fingerprint_on is false. Turning
                    // off therefore closes the controller, and turning on leaves it alone.
                    fingerprint_on = on;
                    // With one simultaneous device, turning fingerprint on turns iris off.
                    if (on && simultaneous_devices == 1)
                        iris_on = false;

                    // Send a message to Fingerprint controller to force close, if it is open and
                    //  current power mode supports only one active channel.
                    closeFingerprintController(reason, forceCloseMessage);
                    // The iris controller is closed only if iris_on is false. The caller's
                    // forceCloseMessage applies only to the fingerprint side here.
                    closeIrisController(reason, false);

                    // Trident 1 switches every supply at once ("-p ALL"), so this also switches
                    // iris power. Other units gate the fingerprint reader on its own GPIO.
                    if (service.isTrident_1)
                        Utils.execRootCommand(fingerprint_on ?
                                TRIDENT_1_USBPWRCTL_ON : TRIDENT_1_USBPWRCTL_OFF);
                    else
                        Utils.writeToSysfile(trident2FingerprintGpio,
                                fingerprint_on ? "high" : "low");
                    break;

                case IRIS:
                    iris_on = on;
                    if (on && simultaneous_devices == 1)
                        fingerprint_on = false;

                    // Send a message to Iris controller to force close, if it is open and
                    //  current power mode supports only one active channel.
                    closeFingerprintController(reason, false);
                    closeIrisController(reason, forceCloseMessage);

                    if (service.isTrident_1)
                        Utils.execRootCommand(iris_on ? TRIDENT_1_USBPWRCTL_ON
                                : TRIDENT_1_USBPWRCTL_OFF);
                    else {
                        // Short delay before switching the iris power gate
                        try {
                            // Half-second pause before switching the iris gate. An interrupt is
                            // ignored and the write still happens.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {}
                        Utils.writeToSysfile(trident2IrisGpio, iris_on ? "high" : "low");
                    }
                    break;
                case ALLOFF:

                    // Both flags are cleared first so that both close helpers below actually send
                    // their close.
                    iris_on = false;
                    fingerprint_on = false;

                    closeFingerprintController(reason, forceCloseMessage);
                    closeIrisController(reason, forceCloseMessage);

                    if (service.isTrident_1) {
                        Utils.execRootCommand(TRIDENT_1_USBPWRCTL_OFF);
                    } else {
                        Utils.writeToSysfile(trident2FingerprintGpio,"low");
                        Utils.writeToSysfile(trident2IrisGpio,"low");
                    }
                    break;

                default:
                    Log.w(TAG, "selectPowerMode - " + "unexpected mode" + new_power_mode.name());
            }

            // Update power mode
            setMode(calculatePowerMode(fingerprint_on, iris_on), reason);
        }
        // Returns the on value as it was applied. It is false when the request was refused because
        // a reader was opening.
        return on;
    }

    private PowerMode calculatePowerMode(
            Boolean FingerprintReader, Boolean IrisReader){

        // Every combination of the two flags is covered, for example fingerprint on and iris off
        // gives FINGERPRINT. The parameters are boxed, so a null would throw on unboxing.
        PowerMode calculatedPowerMode = PowerMode.ALLOFF;

        if (FingerprintReader && IrisReader)
            calculatedPowerMode = PowerMode.FINGERPRINT_IRIS;
        else if (FingerprintReader && !IrisReader)
            calculatedPowerMode = PowerMode.FINGERPRINT;
        else if (!FingerprintReader && IrisReader)
            calculatedPowerMode = PowerMode.IRIS;
        else if (!FingerprintReader && !IrisReader)
            calculatedPowerMode = PowerMode.ALLOFF;

        return calculatedPowerMode;
    }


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
            // The flag is replaced with what the controller detected, so the computed mode
            // reflects connected hardware rather than the request. The local copy keeps it when
            // one simultaneous device lets the iris request below clear the flag.
            boolean fingerprint_found = fingerprint_on =
                    service.getIbFingerprintController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Fingerprint Status:" + fingerprint_on);


            // Turn ON Iris
            updateMode(PowerMode.IRIS, true, ServiceConstants.SYSTEM_NORMAL, false);
            Log.d(TAG, "Turn ON Iris. Start 3Sec Wait");
            Thread.sleep(3000);
            // On Trident 1 the iris request powers all supplies, so the fingerprint reader is
            // powered again during this wait.
            iris_on = service.getIrisController().isPeripheralAvailable();
            Log.d(TAG, "Finish 3Sec wait. Iris Status:" + iris_on);

            // Computed before the final power-off. That call clears both flags, but this local
            // value keeps the detected result.
            currentPowerMode = calculatePowerMode(fingerprint_found, iris_on);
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
        // Closes only when the reader is flagged off, so a reader that was just turned on stays
        // open.
        if (!fingerprint_on &&
                null != service.getIbFingerprintController()) {
            Log.d(TAG, "closeFingerprintController: Sending fingerprint close");
            // When fingerprint controller is closed externally, it should clear
            //  any queued messages for opening that haven't been processed so one may
            //  for an Iris open wouldn't get erroneously executed due to a
            //  queued fingerprint open message
            service.getIbFingerprintController().close(forceCloseMessage, reason);
        }
    }

    private void closeIrisController(int reason, boolean forceCloseMessage) {
        if (!iris_on &&
                null != service.getIrisController()) {
            Log.d(TAG, "closeIrisController: Attempting Iris close");
            // When fingerprint controller is closed externally, it should clear
            //  any queued messages for opening that haven't been processed so one may
            //  for an Iris open wouldn't get erroneously executed due to a
            //  queued fingerprint open message
            service.getIrisController().close(forceCloseMessage, reason);
        }
    }
}
