/*
 * Keeps one Runnable on a main-looper Handler, and that Runnable reposts itself. start and stop
 * only add or remove it, so tick runs on the main thread whichever thread calls them.
 */
package com.miritix.sfisoncwane;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start() and stop(). */
public class TitleBlinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first stops repeated start calls from running two chains. The first tick comes
        // one interval later, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
