package com.mivorio.rhomairama.car;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set. The caller starts it by posting task
 * and setting running, and stops it by removing task and clearing running.
 */
final class BlinkTimer {

    boolean running;
    final Handler handler = new Handler();
    long intervalMillis = 500;
    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
