/*
 * Repeats a toggle on the main thread; start() runs it as soon as the looper gets to it, then
 * every 500 ms.
 */
package com.mivorio.dev622020.app1024791;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every half second between start() and stop().
 */
public class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Reposting itself keeps the loop alive until stop() removes the pending post.
            handler.postDelayed(this, 500L);
        }
    };

    public Blinker(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two loops at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
