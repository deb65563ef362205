package com.ctrip.ubt.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the records dropped by the rate limits and by bad arguments; each count goes out as the
 * metric "fx.ubt.mobile.dataloss" with the tags of its reason.
 */
public class MsgLoseMetric {
    public static final AtomicLong Repeat_Num = new AtomicLong(0);
    public static final AtomicLong MaxPerSec_Num = new AtomicLong(0);
    public static final AtomicLong ERRORArg_Num = new AtomicLong(0);

    public static final Map<String, String> RepeatMetricTag = new HashMap<String, String>();
    public static final Map<String, String> MaxPerSecMetricTag = new HashMap<String, String>();
    public static final Map<String, String> ErrorArgMetricTag = new HashMap<String, String>();

    public static void initTag(String appId, String sdkVersion) {
        fillTag(RepeatMetricTag, appId, sdkVersion, "maxrepeat");
        fillTag(MaxPerSecMetricTag, appId, sdkVersion, "maxpersecond");
        fillTag(ErrorArgMetricTag, appId, sdkVersion, "errorarg");
    }

    private static void fillTag(Map<String, String> tag, String appId, String sdkVersion, String reason) {
        tag.put("appid", appId);
        tag.put("sdkver", sdkVersion);
        tag.put("reason", reason);
    }
}
