/*
 * Writes debug and error lines under one tag. String.valueOf turns a null message into "null".
 */
package ctrip.foundation.util;

import android.util.Log;

/**
 * Logcat output of the business client.
 */
public class LogUtil {

	private static final String TAG = "ctrip_business";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
