/*
 * Forwards debug, error and verbose messages, tag and text unchanged, to the matching
 * android.util.Log call; the private constructor leaves only the static methods usable.
 */
package com.welreto.utils;

/**
 * Thin wrapper over android.util.Log, so all the app's logging goes through one place.
 */
public class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }
}
