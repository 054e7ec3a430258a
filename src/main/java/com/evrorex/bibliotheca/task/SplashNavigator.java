package com.evrorex.bibliotheca.task;

import com.evrorex.bibliotheca.SplashActivity;

/**
 * Keeps the splash on screen for its delay, then opens the next screen on the UI thread.
 * openNextScreen checks isFinishing, so when the splash has already moved on this does nothing.
 */
public class SplashNavigator extends Thread {

    private static final long SPLASH_DELAY = 3000;

    private SplashActivity activity;
    private boolean delayed;

    /**
     * Without the delay the next screen opens at once.
     */
    public SplashNavigator(SplashActivity activity, boolean delayed) {
        this.activity = activity;
        this.delayed = delayed;
    }

    @Override
    public void run() {
        if (delayed) {
            try {
                Thread.sleep(SPLASH_DELAY);
            } catch (InterruptedException e) {
                return;
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openNextScreen();
            }
        });
    }
}
