package com.zalrafen.service;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.zalrafen.zendesk.BugReportManager;

/**
 * Target : Provide application context reference for use anywhere in the app
 */
public class TheApp extends Application {
    private static TheApp instance;
    private static Context context;

    public static TheApp getInstance() {
        return instance;
    }

    public TheApp() {
        instance = this;
    }

    // Override the onCreate method to set a new uncaught exception handler.  This allows us to
    // provide a standard exception handler that will create a bug report for any uncaught exception
    // in the Activity threads.
    @Override
    public void onCreate() {
        super.onCreate();
        // The context is set in onCreate. getAppContext returns null before that point.
        TheApp.context = getApplicationContext();
        // Replaces the default handler for every thread in the process. Any uncaught exception
        // shows a toast, files a bug report, and then exits.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    e.printStackTrace();
                    // The toast is shown on a new thread with its own Looper. The crashing thread
                    // may not be able to run a message loop.
                    Thread toastThread = new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            Toast.makeText(getApplicationContext(), "Unfortunately, Credence Service has stopped.  Please re-start your app!", Toast.LENGTH_LONG).show();
                            Looper.loop();
                        }
                    };
                    toastThread.start();

                    try {
                        // The 4 s wait lets the long toast show before the process is torn down.
                        Thread.sleep(4000); // let the toast finish
                    } catch (InterruptedException exception) {
                    }

                    BugReportManager.getInstance().submitTicket("Service Crash", "Uncaught exception in CredenceService");
                    try {
                        // The 10 s wait gives submitTicket time before exit. If the sleep is
                        // interrupted, System.exit is skipped.
                        Thread.sleep(10000);
                        System.exit(1);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static Context getAppContext() {
        return TheApp.context;
    }
}
