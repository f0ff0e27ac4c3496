/*
 * Writes SDK messages to Android's Log under one fixed tag, so every SDK line can be found by
 * filtering on it.
 */
package com.norratro.utils.android;

import android.util.Log;

import com.norratro.vividruntime.ag_35.BuildConfig;

/**
 * SDK log. d and v print only in debug builds; e and D always print.
 */
public final class RuntimeLog {

    public static final String TAG = "GGEE";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg, tr);
        }
    }

    public static void v(String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, msg);
        }
    }

    /**
     * D is the debug-level form that still prints in release builds.
     */
    public static void D(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void e(Throwable tr) {
        // With an empty message, the throwable's stack trace makes up the whole entry.
        Log.e(TAG, "", tr);
    }
}
