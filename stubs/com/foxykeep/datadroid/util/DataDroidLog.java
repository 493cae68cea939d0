package com.foxykeep.datadroid.util;

import android.util.Log;

/**
 * Stand-in for DataDroid's DataDroidLog (DataDroid is served by no registry): writes to the
 * Android log.
 */
public final class DataDroidLog {

    private DataDroidLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
