/*
 * Three static methods, d, e and i, each pass the tag and message unchanged to the same-named
 * android.util.Log call.
 */
package com.mivivio.helpers;

import android.util.Log;

/**
 * The app's logging, written through android.util.Log.
 */
public class MyLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
