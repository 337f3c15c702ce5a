/*
 * Logs elapsed wall time to logcat for up to three independent timers, each kept in static arrays
 * indexed by its TimerType ordinal.
 */
package com.beardedhen.formhatcher.logging;

import android.util.Log;

public class PerfTimer {

    public enum TimerType {
        STANDARD,
        TIMER_1,
        TIMER_2,
    }

    /**
     * A zero start time marks a timer that has not started; nothing in this class clears these
     * values, so a timer keeps its start for the life of the process.
     */
    public static long[] startNanos = new long[TimerType.values().length];
    public static long[] lastNanos = new long[TimerType.values().length];

    public static void logTime(String message) {
        logTimerEvent(TimerType.STANDARD, message);
    }

    // First call starts the timer; later calls log total and interval since the previous call
    public static void logTimerEvent(TimerType timer, String message) {
        int index = timer.ordinal();
        long time = System.nanoTime();

        if (startNanos[index] == 0) {
            startNanos[index] = time;
            lastNanos[index] = startNanos[index];
            Log.d(LogTags.TAG, "Start logging: " + message);
        } else {
            long elapsed = time - startNanos[index];
            long last = time - lastNanos[index];
            Log.d(LogTags.TAG,
                    message + ": total/interval - "
                            + formatElapsed(elapsed) + "/" + formatElapsed(last));
            lastNanos[index] = time;
        }
    }

    private static String formatElapsed(long elapsed) {
        // Above 100 ms whole milliseconds are shown, below it two decimals: 250,000,000 ns gives
        // 250ms, and 1,234,567 ns gives 1.23ms.
        return elapsed > 100000000 ? String.format("%dms", elapsed / 1000000) :
                String.format("%.2fms", elapsed / 1000000.0);
    }


}
