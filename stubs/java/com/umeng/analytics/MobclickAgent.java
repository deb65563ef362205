package com.umeng.analytics;

import android.util.Log;

/**
 * Stand-in for the outside page-view analytics SDK, which can't be had here: it only logs the page
 * that was started.
 */
public class MobclickAgent {

    public static void onPageStart(String pageName) {
        Log.i("MobclickAgent", "onPageStart " + pageName);
    }
}
