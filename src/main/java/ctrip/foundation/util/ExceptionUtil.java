package ctrip.foundation.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	/**
	 * Stack trace of the throwable as text, "" for null.
	 */
	public static String getExceptionDetailInfor(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
