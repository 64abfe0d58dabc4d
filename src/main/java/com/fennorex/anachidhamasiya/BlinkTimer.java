/*
 * Repeats a task on the main looper every 500 ms: each run reposts itself, start posts the first
 * run one period later, and stop removes any pending run.
 */
package com.fennorex.anachidhamasiya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start until stop.
 */
final class BlinkTimer {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Guards start so a second call does not post a second chain of ticks.
     */
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
