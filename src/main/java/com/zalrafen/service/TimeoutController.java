package com.zalrafen.service;

import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TimeoutController {
    private ScheduledExecutorService executor;

    private ScheduledFuture<?> future;

    protected TimeoutController() {
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
        // The thread ends while no timeout is pending, so a dropped controller leaves none behind.
        pool.setKeepAliveTime(1, TimeUnit.SECONDS);
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
    }

    /**
     * Restarts the 30-second timeout, cancelling any earlier one so that only one is pending at a
     * time. When it expires, onConnectionTimeout runs on the single executor thread.
     */
    protected synchronized void waitForConnection() {
        // If there is a timer set, disable it.
        disableTimer();

        // Set the new disable timer.
        future = executor.schedule(run_disable, 30000, TimeUnit.MILLISECONDS);
    }

    protected synchronized void disableTimer() {
        if (future != null) {
            Log.d(getClass().getSimpleName(), "disableTimer");
            // cancel(false) does not interrupt a timeout that is already running.
            future.cancel(false);
            future = null;
        }
    }

    private Runnable run_disable = new Runnable() {
        @Override
        public void run() {
            Log.d(getClass().getSimpleName(), "run_disable");

            onConnectionTimeout();
        }
    };

    public abstract void onConnectionTimeout();
}
