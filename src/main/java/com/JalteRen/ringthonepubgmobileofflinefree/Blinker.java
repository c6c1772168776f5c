/*
 * Drives a repeating callback: start() posts loop once, and each run of loop calls tick and then
 * reposts itself, so ticks go on until stop() removes the pending post.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms from start() until stop(). Both may be called
 * again at any time; stop() leaves whatever the last tick showed.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Reposting after the tick keeps a single pending post, so ticks stay 500 ms apart.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            // The flag stops a second start() from posting a second loop, which would double the
            // tick rate.
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
