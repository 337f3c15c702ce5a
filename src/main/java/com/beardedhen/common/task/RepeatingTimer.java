/*
 * Runs a Runnable on the Handler's thread after a delay, and can run it again after every
 * interval. tickRunnable runs the task and then re-posts itself while repeating is set. stop
 * removes the pending tick, and restart stops the timer before posting a fresh tick.
 */
package com.beardedhen.common.task;

import android.content.Context;
import android.os.Handler;

public class RepeatingTimer {

    private long interval;
    private boolean repeating;

    private Handler handler;
    private Runnable task;
    private Runnable tickRunnable;

    public RepeatingTimer(Runnable task, long interval, boolean repeating) {
        this(null, task, interval, repeating);
    }

    /**
     *
     * @param task the task to run
     * @param interval the time between invocations
     * @param repeating whether the timer should set itself repeatedly
     */
    public RepeatingTimer(Context context, Runnable task, long interval, boolean repeating) {
        this.interval = interval;
        this.repeating = repeating;
        // new Handler() binds to the calling thread's Looper, so the timer must be constructed on
        // a thread that has one, and the task runs on that thread.
        this.handler = new Handler();

        this.task = task;
        tickRunnable = new Runnable() {

            @Override
            public void run() {
                if (RepeatingTimer.this.task != null) {
                    RepeatingTimer.this.task.run();
                }
                // The next tick is posted only after the task returns, so the real period is the
                // interval plus the task's run time.
                if (RepeatingTimer.this.repeating) {
                    handler.postDelayed(tickRunnable, RepeatingTimer.this.interval);
                }
            }
        };
    }

    public void start() {
        restart();
    }

    public void restart() {
        // Removing any pending tick first keeps a second start from leaving two tick chains
        // running.
        stop();
        if (task != null) {
            handler.postDelayed(tickRunnable, interval);
        }
    }

    public void stop() {
        handler.removeCallbacks(tickRunnable);
    }
}
