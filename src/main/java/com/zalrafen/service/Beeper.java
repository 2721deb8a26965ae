package com.zalrafen.service;

import android.media.MediaActionSound;
import android.util.Log;

/**
 * Plays the camera's shutter click, when the user has left PREF_SHUTTER_CLICK on.
 */
public class Beeper {
    private static final String TAG = Beeper.class.getName();
    /**
     * Created lazily, under the class lock.
     */
    private static Beeper instance;

    private MediaActionSound sound;

    public static synchronized Beeper getInstance() {
        if (instance == null) {
            instance = new Beeper();
        }
        return instance;
    }

    private Beeper() {
        sound = new MediaActionSound();
        // Only the first player is preloaded; one rebuilt in click() is not.
        sound.load(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Plays a short click; silent when PREF_SHUTTER_CLICK is off.
     */
    public synchronized void click() {
        // The preference is read on every click, so a change applies to the next click.
        if (!Preferences.getBooleanValue(Preferences.Preference.PREF_SHUTTER_CLICK)) {
            Log.d(TAG, "click - shutter click is off");
            return;
        }
        // After releaseBeeper a new player is built on demand.
        if (sound == null) {
            sound = new MediaActionSound();
        }
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Frees the player; a later click loads it again.
     */
    public synchronized void releaseBeeper() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
