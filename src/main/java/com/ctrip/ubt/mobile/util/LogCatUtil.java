/*
 * Sends tagged messages to android.util.Log only while UBTInitiator reports debug logging on. The
 * flag is read again on every call, so a change takes effect at once.
 */
package com.ctrip.ubt.mobile.util;

import android.util.Log;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.metric.ErrorCollection;

/**
 * android.util.Log while debug logging is on; errors are always counted for ErrorCollection.
 */
public class LogCatUtil {

    private static boolean enabled() {
        return UBTInitiator.getInstance().getNeedDebugLog();
    }

    public static void d(String tag, String msg) {
        if (enabled()) {
            // String.valueOf turns a null msg into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enabled()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled()) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    /**
     * The error is recorded before the debug check, so it is recorded even with logging off; the
     * two-argument overload passes a null Throwable to both.
     */
    public static void e(String tag, String msg, Throwable t) {
        ErrorCollection.getInstance().add(tag, t);
        if (enabled()) {
            Log.e(tag, String.valueOf(msg), t);
        }
    }
}
