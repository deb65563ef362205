/*
 * For each non-empty entry of CDN_CHECK_URLS, makes a blocking GET on the caller's thread, one URL
 * after another, and reports the elapsed wall-clock milliseconds as a metric tagged with the url
 * and status.
 */
package com.ctrip.ubt.mobile.metric;

import android.content.Context;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.HttpDownUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches each URL of the config's "CDN_CHECK_URLS" (comma separated) and sends the time taken
 * and the status as "fx.ubt.mobile.cdn" (status -1 when the fetch failed).
 */
public class CDNCheck {
    private static final CDNCheck INSTANCE = new CDNCheck();

    private CDNCheck() {
    }

    public static CDNCheck getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        for (String url : DispatcherContext.getInstance().getConfigString("CDN_CHECK_URLS", "").split(",")) {
            url = url.trim();
            if (url.length() == 0) {
                continue;
            }
            long start = System.currentTimeMillis();
            // A one-element array so the anonymous listener can set it; HttpDownUtil calls the
            // listener before sendRequest returns, so the value is settled by the time it is read
            // below, and stays -1 if no answer came.
            final int[] status = {-1};
            HttpDownUtil.sendRequest(url, new HttpDownUtil.HttpPostFinishedListener() {
                @Override
                public void onPostFinished(String host, int responseCode, String content) {
                    status[0] = responseCode;
                }
            });
            Map<String, String> tags = new HashMap<String, String>();
            tags.put("url", url);
            tags.put("status", String.valueOf(status[0]));
            UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.cdn", System.currentTimeMillis() - start, tags);
        }
    }
}
