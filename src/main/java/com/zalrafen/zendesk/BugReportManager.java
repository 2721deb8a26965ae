package com.zalrafen.zendesk;

import android.content.Context;
import android.util.Log;

import com.zalrafen.service.Preferences;
import com.zalrafen.service.TheApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Files bug reports when the user has asked for them (PREF_BUG_REPORT): each ticket is recorded,
 * with the reporter's name and e-mail, in the app's files folder. It never blocks its caller and
 * never throws.
 */
public class BugReportManager {
    private static final String TAG = BugReportManager.class.getName();
    private static final String TICKET_FOLDER = "bug_reports";
    private static BugReportManager instance;

    public static synchronized BugReportManager getInstance() {
        if (instance == null) {
            instance = new BugReportManager();
        }
        return instance;
    }

    private BugReportManager() {
    }

    /**
     * Records a ticket on a worker thread when bug reports are on; does nothing when they are off.
     */
    public void submitTicket(final String subject, final String text) {
        // Every ticket gets its own thread, so tickets are not queued and may be written in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The preference is read when the worker runs, not when submitTicket is
                    // called.
                    if (!Preferences.getBooleanValue(Preferences.Preference.PREF_BUG_REPORT)) {
                        Log.d(TAG, "submitTicket - bug reports are off: " + subject);
                        return;
                    }
                    writeTicket(subject, text);
                } catch (Exception e) {
                    Log.w(TAG, "submitTicket - " + e.getMessage());
                }
            }
        }, "BugReport").start();
    }

    private void writeTicket(String subject, String text) throws IOException {
        Context context = TheApp.getAppContext();
        File folder = new File(context.getFilesDir(), TICKET_FOLDER);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        long time = System.currentTimeMillis();
        // The file name and the Time line carry the same millisecond value.
        File ticket = new File(folder, "ticket_" + time + ".txt");
        try (FileWriter writer = new FileWriter(ticket)) {
            writer.write("Subject: " + subject + "\n");
            // Name and e-mail are read at write time, so a change made after submitTicket still
            // shows up.
            writer.write("Name: " + Preferences.getStringValue(Preferences.Preference.PREF_BUG_REPORT_NAME) + "\n");
            writer.write("E-mail: " + Preferences.getStringValue(Preferences.Preference.PREF_BUG_REPORT_EMAIL) + "\n");
            writer.write("Time: " + time + "\n\n");
            writer.write(text + "\n");
        }
        Log.d(TAG, "submitTicket - filed " + ticket);
    }
}
