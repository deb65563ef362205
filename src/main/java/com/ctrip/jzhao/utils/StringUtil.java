/*
 * Null-and-empty checks for strings, and for any object judged by its toString text.
 */
package com.ctrip.jzhao.utils;

import android.text.TextUtils;

public class StringUtil {

    /**
     * 判断字符串是否为 null 或空串
     *
     * @param arrStr
     * @return
     */
    public static boolean emptyOrNull(String... arrStr) {
        // Becomes true as soon as one argument is null or empty; with no arguments the loop never
        // runs and the result is false.
        boolean res = false;
        for (String str : arrStr) {
            if (TextUtils.isEmpty(str)) {
                res = true;
                break;
            }
        }
        return res;
    }


    /**
     * 判断是否不为空
     *
     * @param info
     * @return
     */
    public static boolean strIsNotEmpty(Object info) {
        return info != null && !TextUtils.isEmpty(info.toString());
    }

    /**
     * 判断是否空
     *
     * @param info
     * @return
     */
    public static boolean strIsEmpty(Object info) {
        // Null counts as empty, and any other object is judged by its toString text, so this
        // always returns the opposite of strIsNotEmpty.
        if (info != null)
            return TextUtils.isEmpty(info.toString());
        else
            return true;
    }
}
