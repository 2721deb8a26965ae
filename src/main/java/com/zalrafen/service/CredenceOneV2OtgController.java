/*
 * Switches which USB peripherals (card reader, fingerprint sensor, MRZ reader) are powered by
 * playing DTMF tones through a SoundPool. It then checks the result by reading the kernel OTG mode
 * file and probing the USB bus for known vendor/product IDs. updateMode turns a request into three
 * desired on-flags, limited by the simultaneous-device setting, and closes the controllers whose
 * flag ended false. sendTones then maps the flags to one tone and one PowerMode, repeats the tone
 * until the devices enumerate, and restarts a scheduled heartbeat. The heartbeat alternates the
 * mode tone with '#' and replays the tones when an expected device is missing. The flags,
 * power_mode and modeTone are shared between caller threads and the single scheduler thread, and
 * onDestroy must be the last call because it shuts the scheduler down and releases the pool.
 */
package com.zalrafen.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class is the controller for power and host mode on Credence One (v2)
 * devices. It switches the attached peripherals (card reader, fingerprint
 * sensor and MRZ reader) by playing DTMF tones, checks the kernel OTG state
 * and the enumerated USB devices, and keeps the selected mode alive with a
 * periodic heartbeat tone.
 */
public class CredenceOneV2OtgController extends PowerController {
    /* Load correct TAG */
    private static String TAG =
        CredenceOneV2OtgController.class.getName();

    /**
     * Static and set true at the start of onDestroy, so that a sendTones reached during or after
     * teardown does not schedule a new heartbeat on a scheduler that is being shut down; each
     * constructor resets it to false.
     */
    private static boolean is_distroy_ongoing = false ;
    /**
     * Static, so each constructor overwrites it; it limits the device count in
     * getSimultaneousDevicesFromPreferences and picks the partner device for the card reader when
     * two devices may run together.
     */
    private static Boolean isCredenceOneMRZ = false ;

    /**
     * True when the constructor was told no card reader is available; such a device is held to one
     * simultaneous device.
     */
    private static Boolean isCredenceOneBasic = false ;

    /**
     * Passed to SoundPool as the maximum number of streams that may play at once.
     */
    private static final int MAX_STREAMS = 24;
    private JavaSoundPool currentPool;
    /**
     * Twelve sound IDs from SoundPool.load: indexes 0 to 9 hold the digit tones, 10 holds '*' and
     * 11 holds '#'.
     */
    private int[] currentSounds;
    /**
     * Maps a one-character DTMF code to its loaded sound ID; sendTones, the heartbeat and
     * retryHostMode all look codes up here and unbox the result, so a code missing from the map
     * throws there.
     */
    private HashMap<String, Integer> dtmf_map;
    private AudioManager audio_manager;
    /**
     * Only 1, 2 or 3 are ever stored, chosen from the preference and then capped by the hardware
     * flags.
     */
    private int simultaneous_devices = 1; // (default to one device connection)
    /**
     * These four flags hold the wanted device state, not the observed one; the isCorrectMode
     * checks and needsOtgPeripheralRetry compare them with what the USB bus actually reports.
     */
    private boolean cardreader_on = false;
    private boolean fingerprint_on = false;
    private boolean mrz_on = false;
    private boolean msp_on = false;
    /**
     * A single thread, so heartbeat ticks run one at a time and never overlap each other.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Null whenever no heartbeat is scheduled; startHeartbeat treats a cancelled or finished
     * handle like null.
     */
    private ScheduledFuture< ? > hbHandle = null;
    // Held here because the preferences keep their listeners only weakly
    private SharedPreferences.OnSharedPreferenceChangeListener preference_changed_listener;

    /**
     * Vendor and product IDs passed to Utils.checkUsbDevice; the card reader counts as present if
     * either of its two ID pairs is found.
     */
    private static final int mFpVid = 0x147E;
    private static final int mEktpVendorID = 0x1db2;
    private static final int mEktpProductID = 0x080e;
    private static final int mCardReaderVendorID = 0x0dc3;
    private static final int mCardReaderProductID = 0x1004;
    private static final int mFpPid = 0x2016;
    /**
     * The code last chosen by sendTones; the heartbeat replays it and retryHostMode resends it
     * after the peripheral tone.
     */
    private String modeTone = "0";
    /**
     * Toggled on each healthy heartbeat tick, so ticks alternate between the mode tone and the '#'
     * tone.
     */
    private boolean modeHeartbeat = false;
    private static final int mMsp430VendorID = 0;
    private static final int mMsp430ProductID = 0;
    private static final int mMrzVendorID = 0x0db5;
    private static final int mMrzProductID = 0x013e;

    // Kernel OTG state file
    private static final String KERNEL_OTG_STATE =
        "/sys/devices/platform/musb-ux500.0/musb-hdrc/mode";
    /**
     * Compared for exact equality with the first line of the kernel OTG file.
     */
    private static final String STATE_HOST = "a_host";

    private static final String STATE_SUSPEND = "a_suspend";

    // DTMF codes for the OTG modes
    private static final String RESET_DTMF = "*";
    private static final String MSP430_UPDATE_DTMF = "8";
    private static final String PERIPHERAL_DTMF = "0";
    private static final String CARDREADER_DTMF = "1";
    private static final String FINGERPRINT_DTMF = "2";
    private static final String CARDREADER_FINGERPRINT_DTMF = "3";
    private static final String MRZ_DTMF = "4";
    private static final String MRZ_CARDREADER_DTMF = "5";
    private static final String MRZ_FINGERPRINT_DTMF = "6";
    private static final String MRZ_CARDREADER_FINGERPRINT_DTMF = "7";
    private static final String HEARTBEAT_DTMF = "#";

    /**
     * The first heartbeat tick runs 1000 ms after scheduling, then one tick every 5000 ms.
     */
    private static long HEARTBEAT_POLL_TIME = 5000;
    private static long HEARTBEAT_INITIAL_DELAY = 1000;
    private static long HEARTBEAT_PAUSE_TIME = 20000;

    /**
     * Returned by getPowerStartupDelay, cast to int (750).
     */
    private static final long MSP_OTG_IN_DWELL = 750;
    /**
     * sendTones plays the mode tone at most this many times, waiting MODE_TONE_DELAY after each,
     * so a mode that never verifies blocks the caller for about 3 × 1000 ms = 3 s.
     */
    private static final int MODE_TONE_RETRIES = 3;
    // delay between repeated mode tones
    private static final int MODE_TONE_DELAY = 1000;
    // enable tone based heartbeat
    private static final boolean use_heartbeat = true;

    /**
     * The tone map has to exist before any tone can be played, and the static hardware flags have
     * to be set before the preference is read, which fixes the order of the steps below.
     */
    CredenceOneV2OtgController(final CredenceService service,
                               Boolean mrzAvailable, Boolean crAvailable) {
        super(service);
        // Set before getSimultaneousDevicesFromPreferences runs, because that method caps the
        // device count with these values.
        isCredenceOneMRZ = mrzAvailable;
        isCredenceOneBasic = !crAvailable;

        Log.d(TAG, "constructor");

        initializeCommandMap();
        getSimultaneousDevicesFromPreferences();
        // Re-read the setting whenever it changes
        preference_changed_listener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                      String key) {
                    if (key.equals(Preferences.Preference.PREF_SIMULTANEOUS_DEVICES
                            .name())) {
                        Log.d(TAG,
                            "OnSharedPreferenceChangeListener: PREF_SIMULTANEOUS_DEVICES");
                        getSimultaneousDevicesFromPreferences();
                    }
                }
            };

        // Registered on the default preferences of the application context; the field above keeps
        // the listener reachable for as long as this controller is.
        PreferenceManager
            .getDefaultSharedPreferences(TheApp.getAppContext())
            .registerOnSharedPreferenceChangeListener(preference_changed_listener);
        // Cleared so that a controller built after an earlier onDestroy can start heartbeats
        // again.
        is_distroy_ongoing =false;

        // Created last; startHeartbeat is only reached later through sendTones.
        scheduler = Executors.newScheduledThreadPool(1);

    }

    private void initializeCommandMap() {
        Log.d(TAG, "initializeCommandMap");

        // Kept for JavaSoundPool.play, which raises the music stream to maximum volume before
        // every tone, so it must be assigned before the pool is used.
        audio_manager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        dtmf_map = new HashMap<String, Integer>();
        // SoundPool.load returns a sound ID at once while the sample loads in the background, so a
        // tone played before loading ends may not sound.
        currentSounds = new int[12];
        currentPool = new JavaSoundPool(MAX_STREAMS);
        Context c = TheApp.getAppContext();

        currentSounds[0] = currentPool.load(c, R.raw.dtmf_0);
        currentSounds[1] = currentPool.load(c, R.raw.dtmf_1);
        currentSounds[2] = currentPool.load(c, R.raw.dtmf_2);
        currentSounds[3] = currentPool.load(c, R.raw.dtmf_3);
        currentSounds[4] = currentPool.load(c, R.raw.dtmf_4);
        currentSounds[5] = currentPool.load(c, R.raw.dtmf_5);
        currentSounds[6] = currentPool.load(c, R.raw.dtmf_6);
        currentSounds[7] = currentPool.load(c, R.raw.dtmf_7);
        currentSounds[8] = currentPool.load(c, R.raw.dtmf_8);
        currentSounds[9] = currentPool.load(c, R.raw.dtmf_9);
        currentSounds[10] = currentPool.load(c, R.raw.dtmf_star);
        currentSounds[11] = currentPool.load(c, R.raw.dtmf_pound);

        // Each code string maps to the sound ID loaded above for the same tone; index 10 is '*'
        // and index 11 is '#'.
        dtmf_map.put("0", currentSounds[0]);
        dtmf_map.put("1", currentSounds[1]);
        dtmf_map.put("2", currentSounds[2]);
        dtmf_map.put("3", currentSounds[3]);
        dtmf_map.put("4", currentSounds[4]);
        dtmf_map.put("5", currentSounds[5]);
        dtmf_map.put("6", currentSounds[6]);
        dtmf_map.put("7", currentSounds[7]);
        dtmf_map.put("8", currentSounds[8]);
        dtmf_map.put("9", currentSounds[9]);
        dtmf_map.put("*", currentSounds[10]);
        dtmf_map.put("#", currentSounds[11]);

    }

    private void getSimultaneousDevicesFromPreferences() {

        // The preference value "One" or "1" selects one device; any other value first selects
        // three, which the checks below may then lower.
        if (Preferences.getStringValue(
            Preferences.Preference.PREF_SIMULTANEOUS_DEVICES).equals("One")
            || Preferences.getStringValue(
            Preferences.Preference.PREF_SIMULTANEOUS_DEVICES)
            .equals(
                "1")) {
            simultaneous_devices = 1;

        } else {
            simultaneous_devices = 3;
        }

        // Without a card reader at most one device runs, whatever the preference says.
        if (isCredenceOneBasic) {
            if (simultaneous_devices > 1) {
                simultaneous_devices = 1;
            }

        }

        // With a card reader but no MRZ reader at most two devices exist, so the preference value
        // "Three" on such hardware gives 3, then 2.
        if (!isCredenceOneBasic && !isCredenceOneMRZ) {
            if (simultaneous_devices == 3) {
                simultaneous_devices = 2;
            }
        }

        Log.d(TAG,
            "getSimultaneousDevicesFromPreferences: "
                + simultaneous_devices);

    }

    /**
     * Starts the heartbeat thread.
     */
    private void startHeartbeat() {

        // Schedules a new task only when no live handle exists, so calling this twice does not
        // start two heartbeats.
        if (hbHandle != null && !hbHandle.isCancelled() && !hbHandle.isDone()) {
            Log.d(TAG,
                "CredenceOneV2OtgController: startHeartbeat: heartbeatThread already exists");
        } else {
            try {
                // Reset so the first tick after a (re)start plays the mode tone rather than '#'.
                modeHeartbeat = false;

                // With scheduleAtFixedRate, a tick that throws would stop all later ticks, which
                // is why the runnable catches every exception itself.
                hbHandle =
                    scheduler.scheduleAtFixedRate(heartbeatThread,
                        HEARTBEAT_INITIAL_DELAY, HEARTBEAT_POLL_TIME,
                        TimeUnit.MILLISECONDS);
                Log.d(TAG,
                    "CredenceOneV2OtgController: scheduled heartbeatThread");
            } catch (Exception e) {
                // Scheduling fails once the scheduler has been shut down by onDestroy; the
                // exception is only logged.
                Log.d(TAG,
                    "CredenceOneV2OtgController: exception when trying to start heartbeatThread: "
                        + e);
            }
        }
    }

    /**
     * Stops the heartbeat thread.
     */
    private void stopHeartbeat() {
        // cancel(true) also interrupts a tick that is running, which can cut short the one-second
        // wait inside retryHostMode.
        if (hbHandle != null) {
            hbHandle.cancel(true);
            hbHandle = null;

            Log.d(TAG,
                "CredenceOneV2OtgController: stopHeartbeat: stopped heartbeat");
        } else {
            Log.d(TAG,
                "CredenceOneV2OtgController: stopHeartbeat: stopHeartbeat no thread to stop");
        }


    }

    @Override
    public void onDestroy(final boolean forceSendCloseMessage,int reason) {
        // Set before the all-off switch so that any sendTones it triggers skips the heartbeat
        // restart.
        is_distroy_ongoing = true ;
        Log.d(TAG, "CredenceOneV2OtgController onDestroy");
        Log.d(TAG, " Stop Heart Beat");

        // Stopped first so no heartbeat tone plays alongside the all-off tones.
        stopHeartbeat();

        Log.d(TAG, " Set ALLOFF Mode");
        // Runs while the sound pool still exists, since the pool is released just after.
        setAllOffMode(reason,forceSendCloseMessage);
        // No heartbeat is started again after this point, so the thread is released.
        scheduler.shutdown();

        // Release mediaplayer associated with beeper
        if (Beeper.getInstance() != null) {
            // The beeper is a separate singleton with its own media player, released here
            // alongside this controller.
            Log.i(TAG, "Releasing mediaplayer associated with beeper");
            Beeper.getInstance().releaseBeeper();
        }

        // Nulled after release so the release is not repeated.
        if (currentPool != null) {
            currentPool.release();
            currentPool = null;
        }

        // Call onDestroy() of each controller
        Log.d(TAG, "onDestroy: Calling each controller's onDestroy");
        // Each peripheral controller may be absent, so each one is checked before its onDestroy is
        // called.
        if (service.getCardController() != null) {
            service.getCardController().onDestroy();
        }
        if (service.getGrabFingerprintController() != null) {
            service.getGrabFingerprintController().onDestroy();
        }

        if (service.getaccessMRZController() != null) {
            service.getaccessMRZController().onDestroy();
        }


    }

    @Override
    public synchronized boolean isControllerOpening(PowerMode power_mode) {
        Log.d(TAG, "isControllerOpening");
        Log.d(TAG, "isControllerOpening - " + power_mode.name());
        // Stays false for a missing controller and for any mode other than the three single
        // devices.
        boolean opening = false;

        switch (power_mode) {
            case FINGERPRINT:
                if (service.getGrabFingerprintController() != null) {
                    opening =
                        service.getGrabFingerprintController().isOpening();
                }
                break;

            case CARD_READER:
                if (service.getCardController() != null) {
                    opening = service.getCardController().isOpening();
                }
                break;

            case MRZ:
                if (service.getaccessMRZController() != null) {
                    opening =
                        service.getaccessMRZController().isOpening();
                }
                break;

            default:
                Log.w(TAG,
                    "isControllerOpening - unexpected mode" + power_mode.name());
        }

        return opening;
    }

    @Override
    public synchronized boolean needsEnabling(PowerMode new_power_mode) {
        Log.d(TAG, "CredenceOneV2OtgController::needsEnabling: "
            + "Current State=" + power_mode + ". " + "New State="
            + new_power_mode.name());


        boolean needsChangeInMode = false;


        // A mismatch between the flags and the hardware forces a change even when the requested
        // mode equals the current one. isCorrectMode() is false for ALLOFF, INITIALIZED, CAMERA
        // and IRIS, so from those modes this method always returns true; for example, ALLOFF
        // requested while in ALLOFF still returns true.
        if (!isCorrectMode()) {

            Log.d(TAG,
                "CredenceOneV2OtgController::needsEnabling:isCorrectMode: returned false. force enabling");
            needsChangeInMode = true;
            return needsChangeInMode;
        }

        // Reached only when the hardware matches the flags; the decision then depends only on the
        // registered mode.
        switch (new_power_mode) {
            case ALLOFF:
                needsChangeInMode = (power_mode != PowerMode.ALLOFF);
                break;
            // A single-device request is already met by any combined mode that includes it: for
            // example, FINGERPRINT requested while in MRZ_FINGERPRINT returns false.
            case FINGERPRINT:
                needsChangeInMode = (power_mode != PowerMode.FINGERPRINT)
                    && (power_mode != PowerMode.CARDREADER_FINGERPRINT)
                    && (power_mode != PowerMode.MRZ_FINGERPRINT)
                    && (power_mode != PowerMode.MRZ_CARDREADER_FINGERPRINT);
                break;
            case CARD_READER:
                needsChangeInMode = (power_mode != PowerMode.CARD_READER)
                    && (power_mode != PowerMode.CARDREADER_FINGERPRINT)
                    && (power_mode != PowerMode.MRZ_CARDREADER)
                    && (power_mode != PowerMode.MRZ_CARDREADER_FINGERPRINT);
                break;
            case MRZ:
                needsChangeInMode = (power_mode != PowerMode.MRZ)
                    && (power_mode != PowerMode.MRZ_CARDREADER)
                    && (power_mode != PowerMode.MRZ_FINGERPRINT)
                    && (power_mode != PowerMode.MRZ_CARDREADER_FINGERPRINT);
                break;
            case INITIALIZED:
                needsChangeInMode = (power_mode != PowerMode.INITIALIZED);
                break;
            case CAMERA:
                needsChangeInMode = (power_mode != PowerMode.CAMERA);
                break;
            case IRIS:
                needsChangeInMode = (power_mode != PowerMode.IRIS);
                break;
            // Combined modes, by contrast, need an exact match with the current mode.
            case MRZ_CARDREADER:
                needsChangeInMode =
                    (power_mode != PowerMode.MRZ_CARDREADER);
                break;
            case MRZ_CARDREADER_FINGERPRINT:
                needsChangeInMode =
                    (power_mode != PowerMode.MRZ_CARDREADER_FINGERPRINT);
                break;
            case MRZ_FINGERPRINT:
                needsChangeInMode =
                    (power_mode != PowerMode.MRZ_FINGERPRINT);
                break;
            case CARDREADER_FINGERPRINT:
                needsChangeInMode =
                    (power_mode != PowerMode.CARDREADER_FINGERPRINT);
                break;
            case MSP430:
                needsChangeInMode = (power_mode != PowerMode.MSP430);

                break;
            // An enum value not listed above gives false, so no change is made.
            default:
                // Must never reach this point
                Log.d(TAG,
                    "CredenceOneV2OtgController::needsEnabling: INVALID INPUT");
                needsChangeInMode = false;
        }

        Log.d(TAG,
            "CredenceOneV2OtgController::needsEnabling decision="
                + needsChangeInMode);


        return needsChangeInMode;
    }

    @Override
    public synchronized boolean updateMode(PowerMode new_power_mode,
                                           boolean on, int reason,
                                           boolean forceCloseMessage) {
        Log.d(TAG, "CredenceOneV2OtgController updateMode");

        // A suspended OTG state is only logged; the update continues.
        if (isSuspendMode()) {
            Log.e(TAG,
                "CredenceOneV2OtgController::updateMode:Suspend Mode Detected");
        }

        // Switching a device on is refused, returning false with no tones and no flag change,
        // while any of the three controllers is still opening; switching off always proceeds.
        boolean is_sucess = false;

        // Make sure we are not in a "Mode Changing" state of any other mode
        if (!on || (!isControllerOpening(
            PowerMode.CARD_READER) && !isControllerOpening(
            PowerMode.MRZ) && !isControllerOpening(
            PowerMode.FINGERPRINT))) {

            switch (new_power_mode) {
                case FINGERPRINT:

                    // Nothing to do when the device is already wanted on and the bus matches the
                    // flags, so no tones are sent and no controller is closed.
                    if (fingerprint_on && on && isCorrectMode()) {

                        Log.d(TAG,
                            "FINGERPRINT::In Correct mode not sending tones...");
                        return true;
                    }
                    // The requested device's flag follows the request; the partner flags below
                    // change only when it is turned on.
                    fingerprint_on = on;

                    if (fingerprint_on) {
                        // The device count decides the partners. With 1, the others go off; with
                        // 2, the card reader joins and MRZ goes off; with 3, both join only if
                        // both were off. Example: with 3 and all off, FINGERPRINT on sets all
                        // three flags, so sendTones plays code 7.
                        if (simultaneous_devices == 1) {
                            cardreader_on = mrz_on = false;
                        } else if (simultaneous_devices == 2) {

                            if (on) {
                                cardreader_on = true;
                            }
                            mrz_on = false;
                        } else if (simultaneous_devices == 3) {
                            if (on && !cardreader_on && !mrz_on) {
                                cardreader_on = true;
                                mrz_on = true;
                            }

                        }
                    }

                    // Each close helper acts only on a controller whose flag ended false, and only
                    // the requested device gets the caller's forceCloseMessage; the partners are
                    // closed without it.
                    closeFingerprintController(reason, forceCloseMessage);
                    closeCardController(reason, false);
                    closeMrzController(reason, false);
                    break;
                case CARD_READER:
                    if (cardreader_on && on && isCorrectMode()) {
                        Log.d(TAG,
                            "CARD_READER::In Correct mode not sending tones...");
                        return true;
                    }
                    cardreader_on = on;

                    if (cardreader_on) {
                        if (simultaneous_devices == 1) {
                            fingerprint_on = mrz_on = false;
                        } else if (simultaneous_devices == 2) {
                            // For two devices the partner depends on the hardware: MRZ hardware
                            // pairs the card reader with the MRZ reader, otherwise with the
                            // fingerprint sensor.
                            if (isCredenceOneMRZ) {
                                fingerprint_on = false;
                                if (on) {
                                    mrz_on = true;
                                }
                            } else {

                                if (on) {
                                    fingerprint_on = true;
                                }
                                mrz_on = false;
                            }
                        } else if (simultaneous_devices == 3) {
                            // With three devices, partners are added only when neither was on, so
                            // a combination set earlier is kept.
                            if (on && !fingerprint_on && !mrz_on) {
                                fingerprint_on = true;
                                mrz_on = true;
                            }

                        }
                    }

                    closeFingerprintController(reason, false);
                    closeCardController(reason, forceCloseMessage);
                    closeMrzController(reason, false);

                    break;
                case MRZ:
                    if (mrz_on && on && isCorrectMode()) {
                        Log.d(TAG,
                            "MRZ::In Correct mode not sending tones...");
                        return true;
                    }
                    mrz_on = on;

                    if (mrz_on) {
                        if (simultaneous_devices == 1) {
                            fingerprint_on = cardreader_on = false;
                        } else if (simultaneous_devices == 2) {
                            fingerprint_on = false;
                            if (on) {
                                cardreader_on = true;
                            }
                        } else if (simultaneous_devices == 3) {
                            if (on && !fingerprint_on && !cardreader_on) {
                                fingerprint_on = true;
                                cardreader_on = true;
                            }
                        }
                    }
                    closeFingerprintController(reason, false);
                    closeCardController(reason, false);
                    closeMrzController(reason, forceCloseMessage);
                    break;

                case ALLOFF:

                    // All three flags are cleared, so every present controller is closed with the
                    // caller's forceCloseMessage.
                    mrz_on = cardreader_on = fingerprint_on = false;
                    closeFingerprintController(reason, forceCloseMessage);
                    closeCardController(reason, forceCloseMessage);
                    closeMrzController(reason, forceCloseMessage);
                    break;
                case MSP430:
                    // msp_on is cleared together with the device flags, so sendTones falls through
                    // to its last branch, sending code 0 and registering ALLOFF.
                    msp_on = cardreader_on = fingerprint_on = mrz_on = false;
                    closeFingerprintController(reason, false);
                    closeCardController(reason, false);
                    closeMrzController(reason, false);
                    break;

                default:
                    // An unlisted mode leaves the flags unchanged, yet tones are still sent for
                    // them below.
                    Log.w(TAG,
                        "selectPowerMode - unexpected mode"
                            + power_mode.name());

            }
            // Reached for every accepted request, so the caller blocks for the tone loop in
            // sendTones while this synchronized method holds the lock.
            sendTones(reason);
            is_sucess = true;

        }

        return is_sucess;
    }

    private void closeCardController(int reason, boolean forceCloseMessage) {
        // A controller is closed only when its flag is false; a device that stays on keeps its
        // open controller.
        if (!cardreader_on && service.getCardController() != null) {
            Log.d(TAG,
                "closeCardController: Sending card reader close");
            service.getCardController().close(forceCloseMessage, reason);
        }
    }

    private void closeFingerprintController(int reason, boolean forceCloseMessage) {
        if (!fingerprint_on && service.getGrabFingerprintController() != null) {
            Log.d(TAG,
                "closeFingerprintController: Sending fingerprint close");
            service.getGrabFingerprintController().close(forceCloseMessage, reason);
        }
    }

    private void closeMrzController(int reason, boolean forceCloseMessage) {
        if (!mrz_on && service.getaccessMRZController() != null) {
            Log.d(TAG, "closeMrzController: Sending MRZ close");
            service.getaccessMRZController().close(forceCloseMessage, reason);
        }
    }

    private void sendTones(int reason) {
        Log.d(TAG, "CredenceOneV2OtgController sendTones");
        // Code 0 is the default when no branch below matches.
        String code = PERIPHERAL_DTMF;
        boolean needHeartbeat = true;

        // Each flag combination selects one code and one PowerMode. The mode is registered before
        // any tone plays, because the check inside the tone loop reads power_mode.
        if (msp_on) {
            code = MSP430_UPDATE_DTMF;
            setMode(PowerMode.MSP430, reason);

        } else if (cardreader_on && !fingerprint_on && !mrz_on) {
            code = CARDREADER_DTMF;
            setMode(PowerMode.CARD_READER, reason);
        } else if (fingerprint_on && !cardreader_on && !mrz_on) {
            code = FINGERPRINT_DTMF;
            setMode(PowerMode.FINGERPRINT, reason);
        } else if (cardreader_on && fingerprint_on && !mrz_on) {
            code = CARDREADER_FINGERPRINT_DTMF;
            setMode(PowerMode.CARDREADER_FINGERPRINT, reason);
        } else if (mrz_on && !cardreader_on && !fingerprint_on) {
            code = MRZ_DTMF;
            setMode(PowerMode.MRZ, reason);
        } else if (mrz_on && cardreader_on && !fingerprint_on) {
            code = MRZ_CARDREADER_DTMF;
            setMode(PowerMode.MRZ_CARDREADER, reason);
        } else if (mrz_on && !cardreader_on && fingerprint_on) {
            code = MRZ_FINGERPRINT_DTMF;
            setMode(PowerMode.MRZ_FINGERPRINT, reason);
        } else if (mrz_on && cardreader_on && fingerprint_on) {
            code = MRZ_CARDREADER_FINGERPRINT_DTMF;
            setMode(PowerMode.MRZ_CARDREADER_FINGERPRINT, reason);
        } else if (!mrz_on && !cardreader_on && !fingerprint_on && !msp_on) {
            code = PERIPHERAL_DTMF;
            setMode(PowerMode.ALLOFF, reason);
        }

        // The running heartbeat is stopped so its tones cannot interleave with the mode tones, and
        // modeTone records the code it will replay.
        if (use_heartbeat) {
            /* stop any running heartbeat */
            stopHeartbeat();
            modeTone = code;

        }

        // Every code chosen above comes from the constants loaded into dtmf_map, so this lookup
        // finds a sound ID.
        Integer mp = dtmf_map.get(code);

        Log.d(TAG,
            "selectPowerMode - code: " + decodeOtgCode(code)
                + " soundpool fd " + mp.intValue());

        // Repeat the mode tone until the devices show up, or the retries run out
        for (int i = 0; i < MODE_TONE_RETRIES; i++) {
            // Each attempt plays the tone, waits one second, then checks the bus. If the devices
            // appear after the second tone, two tones play in about 2 s. For ALLOFF and MSP430 the
            // check always returns false, so all three tones play.
            currentPool.play(mp);
            try {
                // An interrupt is logged and the loop goes on to the bus check and the next
                // attempt.
                Thread.sleep(MODE_TONE_DELAY);
            } catch (Exception e) {
                Log.d(TAG, "Delay interrupted");
            }
            if (isCorrectMode(power_mode, fingerprint_on, cardreader_on, mrz_on)) {
                break;
            }
        }

        // Re-enable Heartbeat Thread
        if (use_heartbeat) {
            // The restart resets modeHeartbeat, so the first tick, after HEARTBEAT_INITIAL_DELAY,
            // replays the new mode tone.
            if (needHeartbeat && !is_distroy_ongoing) {
                startHeartbeat();
            }
        }

    }

    // we don't know the mode, so let's check what constitutes as correct
    private boolean isCorrectMode() {
        // This variant compares all four presences, MSP430 included, with the flags in both
        // directions, so an extra device counts as a mismatch as much as a missing one.
        boolean is_correct_mode = false;
        boolean hostMode = false;

        // check against updated member variable states
        boolean fpPresent = false, crPresent = false, mrzPresent = false, msp430Present = false;

        // Outside host mode the device cases stay false.
        hostMode = isKernelInPowerState();

        switch (power_mode) {

            case FINGERPRINT:
            case CARD_READER:
            case MRZ:
            case CARDREADER_FINGERPRINT:
            case MRZ_CARDREADER:
            case MRZ_CARDREADER_FINGERPRINT:
            case MRZ_FINGERPRINT:
            case MSP430:

                if (hostMode) {

                    // check the USB driver bus itself
                    fpPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mFpVid, mFpPid);
                    crPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mCardReaderVendorID, mCardReaderProductID)
                            || Utils.checkUsbDevice(TheApp.getAppContext(),
                            mEktpVendorID, mEktpProductID);
                    mrzPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mMrzVendorID, mMrzProductID);
                    msp430Present =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mMsp430VendorID, mMsp430ProductID);

                    // Example: flags want only the fingerprint sensor, but the card reader is also
                    // enumerated, so crPresent != cardreader_on and the result is false.
                    if ((fpPresent == fingerprint_on)
                        && (crPresent == cardreader_on) && (mrzPresent == mrz_on)
                        && (msp430Present == msp_on)) {

                        is_correct_mode = true;
                    }

                    else {

                        is_correct_mode = false;
                    }
                }
                break;
            case CAMERA:
            case INITIALIZED:
            case IRIS:
            case ALLOFF:

            default:
                is_correct_mode = false;
        }

        // Built on every call, but logged only when the decision is false.
        String decisionLogic =
            String
                .format(
                    " Registered Power Mode:%s\n "
                        + " Power mode:%s\n Expected FP State:%s\n "
                        + " Actual FP State:%s\n "
                        + " Expected Card Reader State:%s\n "
                        + " Actual Card Reader State:%s\n "
                        + "Expected MRZ  State:%s\n "
                        + " Actual MRZ State:%s\n",
                    power_mode, hostMode, fingerprint_on, fpPresent,
                    cardreader_on, crPresent, mrz_on, mrzPresent);

        Log.d(TAG, "isCorrectMode Decision = " + is_correct_mode);
        if (!is_correct_mode)
            Log.d(TAG, decisionLogic);

        return is_correct_mode;
    }

    // we know the mode, but did we send the tone correctly and did the MSP
    // also change over?
    private boolean isCorrectMode(PowerMode power_mode, boolean fp,
                                  boolean cr, boolean mrz) {
        // Unlike the no-argument variant, this one ignores the MSP430 device. A single wanted
        // device passes when it is present, even if others are too, while a combination also needs
        // the unwanted device absent. All three flags false matches no branch and gives false.
        Log.d(TAG, "isCorrectMode");
        boolean is_correct_mode = false;

        if (isKernelInPowerState()) {
            switch (power_mode) {
                case FINGERPRINT:
                case CARD_READER:
                case MRZ:
                case CARDREADER_FINGERPRINT:
                case MRZ_CARDREADER:
                case MRZ_CARDREADER_FINGERPRINT:
                case MRZ_FINGERPRINT:

                    // check the USB driver bus itself
                    boolean fpPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mFpVid, mFpPid);
                    boolean crPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mCardReaderVendorID, mCardReaderProductID)
                            || Utils.checkUsbDevice(TheApp.getAppContext(),
                            mEktpVendorID, mEktpProductID);
                    boolean mrzPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mMrzVendorID, mMrzProductID);

                    Log.d(TAG, "isCorrectMode::fpPresent - "
                        + fpPresent + " crPresent - "
                        + crPresent + " mrzPresent - "
                        + mrzPresent);
                    // Example: fingerprint and card reader wanted; present are fingerprint and
                    // card reader with no MRZ, so the result is true; if the MRZ reader also shows
                    // up, it is false.
                    if (fp && cr && !mrz) {
                        if (fpPresent && crPresent && !mrzPresent) {
                            is_correct_mode = true;
                        }
                    } else if (fp && !cr && !mrz && (fpPresent == true)) {
                        is_correct_mode = true;
                    } else if (cr && !fp && !mrz && (crPresent == true)) {
                        is_correct_mode = true;
                    } else if (mrz && !fp && !cr && (mrzPresent == true)) {
                        is_correct_mode = true;
                    } else if (mrz && cr && !fp) {
                        if (mrzPresent && crPresent && !fpPresent) {
                            is_correct_mode = true;
                        }
                    } else if (mrz && fp && !cr) {
                        if (mrzPresent && fpPresent && !crPresent) {
                            is_correct_mode = true;
                        }
                    } else if (mrz && cr && fp) {
                        if (mrzPresent && crPresent && fpPresent) {
                            is_correct_mode = true;
                        }
                    }
                    break;
                case CAMERA:
                case INITIALIZED:
                case IRIS:
                case ALLOFF:

                default:
                    is_correct_mode = false;

            }
        }
        Log.d(TAG, "isCorrectMode=" + is_correct_mode);
        return is_correct_mode;
    }

    // read current kernel USB state
    private String readKernelUsbState() {

        // Stays empty when the file cannot be opened or read, which the callers then treat as
        // neither host nor suspend.
        String strline = "";
        FileReader fr;
        BufferedReader br;
        try {
            fr = new FileReader(KERNEL_OTG_STATE);
            br = new BufferedReader(fr);
            // Only the first line of the OTG file is used as the state.
            strline = br.readLine();

            br.close();
            fr.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "readMode - FileNotFoundException");
        } catch (IOException e) {
            Log.d(TAG, "readMode - IOException");

        }

        Log.d(TAG, "Kernel State = " + strline);
        return strline;

    }

    @Override
    protected synchronized boolean isKernelInPowerState() {
        Log.d(TAG, "isKernelInPowerState");
        String curr_mode =
            "";
        boolean is_host = false;

        // Read kernel mode state
        curr_mode = readKernelUsbState();
        // Only an exact "a_host" line counts as host mode; suspend, an empty string or any other
        // state gives false.
        is_host = curr_mode.equals(STATE_HOST);

        Log.d(TAG, "isHostMode - " + is_host);

        return is_host;
    }

    // check whether the kernel USB state is suspended
    private boolean isSuspendMode() {
        // Uses the same single-line read as isKernelInPowerState.
        boolean is_suspend = readKernelUsbState().equals(STATE_SUSPEND);
        Log.d(TAG, "isSuspendMode - " + is_suspend);
        return is_suspend;
    }

    @Override
    protected synchronized int getPowerStartupDelay() {
        // Derived from MSP_OTG_IN_DWELL: 750 ms.
        return (int) MSP_OTG_IN_DWELL;
    }

    // heartbeat runnable -non-UI thread
    // check the state of USB drivers and kick off the heartbeat tone, keeping
    // the OTG state synchronized.
    private Runnable heartbeatThread = new Runnable() {
        // Runs on the scheduler thread every HEARTBEAT_POLL_TIME. A tick either resends the tones
        // when an expected device is missing, or plays the next alternating tone. Example with
        // modeTone "3": healthy ticks play 3, #, 3, # and so on. A retry tick leaves modeHeartbeat
        // unchanged.
        public void run() {
            Integer mp;
            // Every exception is caught here, because under scheduleAtFixedRate an escaping
            // exception would cancel all later ticks.
            try {
                // we must first check the "hardware" state and compare this
                // with our member state.
                if (needsOtgPeripheralRetry()) {
                    Log.e(TAG, "heartbeatThread: State Error. Retrying");
                    retryHostMode(modeTone);
                } else {
                    // all is well, alternate between the heartbeat and the mode tone
                    if (use_heartbeat) {
                        // Overwritten in both branches below.
                        String code = PERIPHERAL_DTMF;

                        // Flips on each healthy tick.
                        if (modeHeartbeat) {
                            code = HEARTBEAT_DTMF;
                            modeHeartbeat = false;
                        } else {
                            code = modeTone;
                            modeHeartbeat = true;
                        }
                        mp = dtmf_map.get(code);
                        Log.d(TAG, "heartbeatThread: Correct State, playing  code: "
                            + decodeOtgCode(code)
                            + " soundpool fd "
                            + mp.intValue());
                        currentPool.play(mp);
                    }
                }
            } catch (Exception e) {
                // a runtime exception occurred, just absorb and continue
                Log.d(TAG, "heartbeatThread: exception = " + e);
            }

        }
    };

    /**
     * A non-static inner class because play uses the outer audio_manager; it wraps one SoundPool
     * bound to the music stream.
     */
    public class JavaSoundPool {

        SoundPool pool;

        public JavaSoundPool(int maxStreams) {

            // Passes 0 as the sample-rate quality in the older SoundPool constructor.
            pool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }

        public int play(int soundId) {
            // Forces the music stream to its maximum index before every tone, then reads that
            // index back as the left and right volume.
            audio_manager.setStreamVolume(
                AudioManager.STREAM_MUSIC, // Stream type
                audio_manager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC), // Index
                0); // Flags
            int volume =
                audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Priority 0, no loop, normal playback rate 1; SoundPool returns a stream ID, or 0
            // when playback fails.
            return (pool.play(soundId, volume, volume, 0, 0, 1));
        }

        public int load(Context context, int resId) {
            // Loads at priority 1 and returns the sound ID stored in currentSounds.
            return (pool.load(context, resId, 1));
        }

        public void release() {
            // The pool reference is dropped after release, so this wrapper plays nothing
            // afterwards.
            pool.release();
            pool = null;
        }
    }

    /**
     * Resends the tones on the heartbeat thread: first the peripheral code 0, then after one
     * second the mode code. An interrupt during the wait, for example from cancel(true) in
     * stopHeartbeat, lands in the catch and skips the mode tone.
     */
    private void retryHostMode(String mode) {
        try {
            Integer mp = dtmf_map.get(PERIPHERAL_DTMF);

            Log.d(TAG,
                "retryHostMode - PERIPHERAL_DTMF "
                    + " soundpool fd " + mp.intValue());
            currentPool.play(mp);
            // Spaces the two tones by MODE_TONE_DELAY, the same gap sendTones uses between
            // attempts.
            Thread.sleep(MODE_TONE_DELAY);

            Integer mp1 = dtmf_map.get(mode);
            Log.d(TAG,
                "retryHostMode - MODE_DTMF:" + decodeOtgCode(mode) + " soundpool fd " + mp1.intValue());
            currentPool.play(mp1);

        } catch (Exception e) {
            Log.e(TAG, "retryHostMode: Exception Occurred.");
            e.printStackTrace();
        }
    }

    /**
     * Gives a readable name for logs only; a code not listed, such as the "8" of
     * MSP430_UPDATE_DTMF, logs as "(unknown code)".
     */
    private String decodeOtgCode(String code) {

        return code.equals(PERIPHERAL_DTMF) ?
            "PERIPHERAL_DTMF" : code.equals(CARDREADER_DTMF) ?
            "CARDREADER_DTMF" : code.equals(FINGERPRINT_DTMF) ?
            "FINGERPRINT_DTMF" : code.equals(CARDREADER_FINGERPRINT_DTMF) ?
            "CARDREADER_FINGERPRINT_DTMF" : code.equals(RESET_DTMF) ?
            "RESET_DTMF" : code.equals(HEARTBEAT_DTMF) ?
            "HEARTBEAT_DTMF" : code.equals(MRZ_DTMF) ? "MRZ_DTMF"
            : code.equals(MRZ_CARDREADER_DTMF) ? "MRZ_CARDREADER_DTMF"
            : code.equals(MRZ_CARDREADER_FINGERPRINT_DTMF)
            ? "MRZ_CARDREADER_FINGERPRINT_DTMF"
            : code.equals(MRZ_FINGERPRINT_DTMF)
            ? "MRZ_FINGERPRINT_DTMF" : "(unknown code)";

    }

    /**
     * Checks in one direction only: a retry is needed when host mode is missing while a device
     * mode is registered, or when a wanted device is not enumerated. Extra devices never trigger a
     * retry, and ALLOFF, INITIALIZED, CAMERA, IRIS and MSP430 never retry.
     */
    private synchronized boolean needsOtgPeripheralRetry() {
        boolean needRETRY = false;

        boolean hostMode = false;

        boolean fpPresent = false, crPresent = false, mrzPresent = false;

        // Read every tick, because the kernel can leave host mode without this controller
        // noticing.
        hostMode = isKernelInPowerState();

        switch (power_mode) {
            case FINGERPRINT:
            case CARD_READER:
            case MRZ:
            case CARDREADER_FINGERPRINT:
            case MRZ_CARDREADER:
            case MRZ_CARDREADER_FINGERPRINT:
            case MRZ_FINGERPRINT:
                if (hostMode) {
                    // as long as we are in host mode, we want to check
                    // the state of each device

                    // check the USB driver bus itself

                    fpPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mFpVid, mFpPid);

                    crPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mCardReaderVendorID, mCardReaderProductID)
                            || Utils.checkUsbDevice(TheApp.getAppContext(),
                            mEktpVendorID, mEktpProductID);

                    mrzPresent =
                        Utils.checkUsbDevice(TheApp.getAppContext(),
                            mMrzVendorID, mMrzProductID);

                    // Example: registered CARDREADER_FINGERPRINT in host mode, fingerprint present
                    // and card reader absent, so cardreader_on && !crPresent holds and a retry
                    // follows.
                    if ((fingerprint_on && !fpPresent)
                        || (cardreader_on && !crPresent)
                        || (mrz_on && !mrzPresent)) {
                        needRETRY = true;
                    }

                } else {
                    // not in host mode although a device mode is set
                    needRETRY = true;
                }

                break;
            case CAMERA:
            case INITIALIZED:

            case IRIS:
            case ALLOFF:
                break;
            default:
                needRETRY = false;
        }

        // Logged only when a retry is needed, so healthy ticks add just the one decision line
        // below.
        String decisionLogic =
            String.format(" Registered Mode:%s\n  OTG mode:%s\n "
                    + "Expected FP State:%s\n  Actual FP State:%s\n "
                    + " Expected Card Reader State:%s\n "
                    + " Actual Card Reader State:%s\n "
                    + "Expected MRZ  State:%s\n  Actual MRZ State:%s\n",
                power_mode, hostMode, fingerprint_on, fpPresent,
                cardreader_on, crPresent, mrz_on, mrzPresent);
        if (needRETRY)
            Log.d(TAG, decisionLogic);

        Log.d(TAG, "Host-PeripheralRetry Decision = "
            + needRETRY);
        return needRETRY;
    }
}
