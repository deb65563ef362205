package com.ctrip.ubt.mobile.metric;

import android.content.Context;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
            int status = -1;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                status = conn.getResponseCode();
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[4096];
                while (in.read(buf) > 0) {
                    // read the whole resource
                }
            } catch (IOException e) {
                LogCatUtil.w("UBTMobileAgent-CDNCheck", url + ": " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Map<String, String> tags = new HashMap<String, String>();
            tags.put("url", url);
            tags.put("status", String.valueOf(status));
            UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.cdn", System.currentTimeMillis() - start, tags);
        }
    }
}
