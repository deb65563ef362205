/*
 * Static string checks used by the dialog helpers, plus decoding a Base64 string into a Bitmap.
 */
package com.zc.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

public class StringUtil {

	/***
	 * 判断连续的字符串是否有一个是null或者""
	 */
	public static  boolean emptyOrNull(String... arrStr) {
		// Returns true as soon as any argument is null or empty; with no arguments the loop never
		// runs and the result is false.
		for (String str : arrStr) {
			if (TextUtils.isEmpty(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断字符串是否不为空
	 * @param string
	 * @return
     */
	public static boolean strIsNotEmpty(Object string) {
		// Checks the toString form, so any object whose string is empty counts as empty.
		return null != string && !TextUtils.isEmpty(string.toString());
	}

	/**
	 * 判断字符串是否为空
	 * @param string
	 * @return
	 */
	public static boolean strIsEmpty(Object string) {
		return null == string ? true : TextUtils.isEmpty(string.toString());
	}

	/**
	 * 字符长度,为空时候返回0
	 * @param str
	 * @return
     */
	public static int strLength(String str) {
		return strIsNotEmpty(str) ? str.length() : 0;
	}

	public static Bitmap base64Bitmap(String iconBase64) {
		byte[] bitmapArray = Base64.decode(iconBase64);
		return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
	}
}
