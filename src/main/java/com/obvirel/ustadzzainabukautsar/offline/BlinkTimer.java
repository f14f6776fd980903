/*
 * Repeats a tick on the main thread every 500 ms: start() posts a runnable that reposts itself
 * after each tick, and stop() removes it.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second between start() and stop(). */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first means a second start() restarts the timing instead of running two loops.
        stop();
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
