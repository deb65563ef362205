/*
 * Wraps android.util.Log so that info and error messages are written only when the application
 * reports debug mode. Calls without a tag use the shared tag. A null message, or a throwable
 * without a message in the throwable-only forms, is dropped instead of logged.
 */
package com.ctrip.jzhao.utils;

import com.ctrip.jzhao.JZApplication;

public class SYLog {
	static String TAG = "IZC";

	/**
	 * True when the app is not in debug mode; every logging method checks it first and logs
	 * nothing when it holds.
	 */
	public static boolean isBuilder() {
		return !JZApplication.getApp().isDebug();
	}
	 public static void info(String infor) {
		    if(!isBuilder() && infor!=null)
		    android.util.Log.i(TAG, infor);
		    }

		    public static void info(String tag, String infor) {
		    if(!isBuilder() && infor!=null)
		    android.util.Log.i(tag, infor);
		    }

		    public static void info(Throwable ex) {
		    // The exception's message is used as the log text, so an exception whose message is
		    // null is not logged at all.
		    if(!isBuilder() && ex!=null&&ex.getMessage()!=null)
		    android.util.Log.i(TAG, ex.getMessage(), ex);
		    }

		    public static void info(String infor, Throwable ex) {
		    if(!isBuilder() && infor!=null)
		    android.util.Log.i(TAG, infor, ex);
		    }

		    public static void info(String tag, String infor, Throwable ex) {
		    if(!isBuilder() && infor!=null)
		    android.util.Log.i(tag, infor, ex);
		    }

		    public static void error(String errors) {
		    	if(!isBuilder() && errors!=null)
		    android.util.Log.e(TAG, errors);
		    }

		    public static void error(Throwable ex) {
		    	if(!isBuilder() && ex!=null&&ex.getMessage()!=null)
		    android.util.Log.e(TAG, ex.getMessage(), ex);
		    }

		    public static void error(String errors, Throwable ex) {
		    	if(!isBuilder() && errors!=null)
		    android.util.Log.e(TAG, errors, ex);
		    }
}
