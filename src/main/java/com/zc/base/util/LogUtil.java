/*
 * Thin wrappers over android.util.Log that replace a null message with an empty string. When no
 * tag is passed, they derive one from the calling frame, formatted as class:method. The LOG
 * constant gates every call and is set to true, so all levels log.
 */
package com.zc.base.util;

import android.util.Log;

public class LogUtil {

    /**
     * Because this is a compile-time constant, setting it to false lets the compiler drop every
     * logging branch.
     */
    private static final boolean LOG = true;

    public static void i(String msg) {
        if(LOG)
            Log.i(getTag(), getStringWithSafely(msg));
    }

    public static void i(String tag, String msg) {
        if(LOG)
            Log.i(tag, getStringWithSafely(msg));
    }

    public static void d(String msg) {
        if(LOG)
            Log.d(getTag(), getStringWithSafely(msg));
    }

    public static void d(String tag, String msg) {
        if(LOG)
            Log.d(tag, getStringWithSafely(msg));
    }

    public static void w(String msg) {
        if(LOG)
            Log.w(getTag(), getStringWithSafely(msg));
    }

    public static void w(String tag, String msg) {
        if(LOG)
            Log.w(tag, getStringWithSafely(msg));
    }

    public static void v(String msg) {
        if(LOG)
            Log.v(getTag(), getStringWithSafely(msg));
    }

    public static void v(String tag, String msg) {
        if(LOG)
            Log.v(tag, getStringWithSafely(msg));
    }

    public static void e(String msg) {
        if(LOG)
            Log.e(getTag(), getStringWithSafely(msg));
    }

    public static void e(String tag, String msg) {
        if(LOG)
            Log.e(tag, getStringWithSafely(msg));
    }

    public static String getStringWithSafely(String message) {
        // Maps null to an empty string; other values pass through unchanged.
        return message == null ? "" : message;
    }

    /**
     * 例：com.example.MainActivity:onCreate
     * @return
     */
    public static String getTag() {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        String tag = "未获取到调用者";
        // 只有当栈深度不小于5时才能获取到真正的调用者
        // 0:getStackTrace
        // 1:getTag
        // 2:i
        // 3:LogUtil 的日志方法
        // 4:调用日志方法的函数
        if(stacks.length >= 5) {
            // Frame 4 is read as the caller and formatted as the fully qualified class name, a
            // colon and the method name. Only the one-argument methods call getTag, so the frame
            // index assumes that call path.
            StackTraceElement stack = stacks[4];
            StringBuffer sb = new StringBuffer();
            sb.append(stack.getClassName()).append(":").append(stack.getMethodName());
            tag = sb.toString();
        }
        return tag;
    }
}
