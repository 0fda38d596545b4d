/*
 * Calls the task on the main looper every half second: the first run comes one interval after
 * start, each run reposts the same tick, and stop removes the pending one.
 */
package com.norvovex.kumpulanlaguultraman;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(); the screens use it to
 * blink the current time while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the task runs on the UI thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after task.run puts 500 ms between the end of one run and the start of the
            // next.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking, or restarts it when already running, so repeated calls do not stack.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
