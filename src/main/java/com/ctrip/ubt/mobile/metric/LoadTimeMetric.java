package com.ctrip.ubt.mobile.metric;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the time from process start to SDK init (API 24 and later) as "fx.ubt.mobile.launch", tagged with whether
 * this is the first launch and how long the app was idle since the previous session's last record.
 */
public class LoadTimeMetric {
    private static final LoadTimeMetric INSTANCE = new LoadTimeMetric();

    private LoadTimeMetric() {
    }

    public static LoadTimeMetric getInstance() {
        return INSTANCE;
    }

    public void init(Context context, long lastActionTime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return; // the process start time is known from API 24 on
        }
        long launchTime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("first", lastActionTime > 0 ? "0" : "1");
        if (lastActionTime > 0) {
            tags.put("idle", String.valueOf(System.currentTimeMillis() - lastActionTime));
        }
        UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.launch", launchTime, tags);
    }
}
