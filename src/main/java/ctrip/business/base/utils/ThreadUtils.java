package ctrip.business.base.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Posts the runnable to the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
