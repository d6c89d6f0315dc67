package com.priderex.caesar.sdk.util.common;

import android.util.Log;

/**
 * The SDK's log lines, over android.util.Log under one tag unless the caller names one.
 */
public class PriderexLogger {
    private static final String TAG = "PriderexSdk";
    /**
     * 0 means no call yet, so the first timeConsumeStat reports 0ms.
     */
    private static long lastStatTime = 0;

    public static void neccesary(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void eCreatenew(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the milliseconds since the previous call, so a series of calls times each step.
     */
    public static synchronized void timeConsumeStat(String step) {
        long now = System.currentTimeMillis();
        // One timer for all threads, so interleaved callers measure the gaps between each other's
        // steps.
        Log.d(TAG, step + " cost " + (lastStatTime == 0 ? 0 : now - lastStatTime) + "ms");
        lastStatTime = now;
    }
}
