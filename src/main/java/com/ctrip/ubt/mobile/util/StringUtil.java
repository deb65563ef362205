/*
 * Turns a null string into the empty string and returns any other string unchanged.
 */
package com.ctrip.ubt.mobile.util;

public class StringUtil {

    public static String formatNullString(String s) {
        return s == null ? "" : s;
    }
}
