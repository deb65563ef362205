package ctrip.foundation.util;

/**
 * Null-safe string helpers of the business client.
 */
public class StringUtil {

	/**
	 * True for null or "".
	 */
	public static boolean emptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(String str) {
		return emptyOrNull(str);
	}

	/**
	 * Null-safe compare: two nulls are equal.
	 */
	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
