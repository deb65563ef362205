package com.ctrip.ubt.mobile.service;

import android.content.Context;
import android.util.Log;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * On an uncaught exception records the crash as the trace "fx.ubt.mobile.crash", keeps what is
 * unsent through appTerminated, then hands the crash on to the handler installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler previous;
    private boolean installed;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (!installed) {
            installed = true;
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Map<String, String> crash = new HashMap<String, String>();
            crash.put("thread", thread.getName());
            crash.put("stack", Log.getStackTraceString(ex));
            UBTMobileAgent.getInstance().trace("fx.ubt.mobile.crash", crash);
            UBTMobileAgent.getInstance().appTerminated();
        } catch (Throwable t) {
            // the crash is handed on whatever happens here
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
