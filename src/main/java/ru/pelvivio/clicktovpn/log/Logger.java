/*
 * Thin wrapper over android.util.Log that lets callers gate debug and warning output on a flag of
 * their own or on the app's debug mode from AppPreferences. Errors and debugWithThrowable always
 * write.
 */
package ru.pelvivio.clicktovpn.log;

import android.util.Log;

import ru.pelvivio.clicktovpn.AppPreferences;

/**
 * Writes through android.util.Log. The "If" forms write only when their flag is set; without one,
 * the flag is the app's debug mode.
 */
public final class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debugIf(String tag, String message) {
        // The debug setting is read on every call, so a change takes effect at once.
        debugIf(tag, message, AppPreferences.isDebugMode());
    }

    public static void debugIf(String tag, String message, boolean flag) {
        if (flag) Log.d(tag, message);
    }

    public static void warnIf(String tag, String message) {
        warnIf(tag, message, AppPreferences.isDebugMode());
    }

    public static void warnIf(String tag, String message, boolean flag) {
        if (flag) Log.w(tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void debugWithThrowable(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }
}
