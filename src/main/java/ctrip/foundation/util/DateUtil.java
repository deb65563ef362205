/*
 * Gives the current time as text, using a new SimpleDateFormat on each call because that class is
 * not thread-safe.
 */
package ctrip.foundation.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Current local time, e.g. "2017-05-01 12:30:45.123".
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}
}
