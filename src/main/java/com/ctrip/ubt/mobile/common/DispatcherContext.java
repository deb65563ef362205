/*
 * Singleton holding the application Context, the config URL and a SharedPreferences store named
 * "analytics_context", in which downloaded config and SDK state are all kept as strings.
 * initContextAndConfigURL has to come first: until then every getter returns its default and every
 * update is dropped. The typed getters parse the stored string and fall back to the default when
 * it is missing or not a number.
 */
package com.ctrip.ubt.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.util.ConnectionIPByPing;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's context: the app Context, and config and state (sid, pvid, thresholds, per-type
 * priority "PRIOR_<type>" and TTL "TTL_<type>", ...) in one store that all processes read afresh.
 * The config JSON is loaded from the config URL, or from the setting "analytics.config.url" when
 * it is given.
 */
public class DispatcherContext {
    private static final String TAG = "UBTMobileAgent-DispatcherContext";
    private static final DispatcherContext INSTANCE = new DispatcherContext();
    /**
     * Fallback priorities used by getPriorByType(type).
     */
    private static final Map<String, Short> DEFAULT_PRIORITY = new HashMap<String, Short>();

    static {
        DEFAULT_PRIORITY.put("m_action", (short) 4);
        DEFAULT_PRIORITY.put("m_metric", (short) 3);
        DEFAULT_PRIORITY.put("m_monitor", (short) 99);
        DEFAULT_PRIORITY.put("m_trace", (short) 6);
        DEFAULT_PRIORITY.put("m_pv", (short) 10);
        DEFAULT_PRIORITY.put("m_hybrid", (short) 4);
    }

    /**
     * volatile because it is set on the init thread and read by the dispatcher and config threads.
     */
    private volatile Context context;
    private volatile String configUrl;

    private DispatcherContext() {
    }

    public static DispatcherContext getInstance() {
        return INSTANCE;
    }

    public void initContextAndConfigURL(Context context, String configUrl) {
        // A JVM system property with this name overrides the URL that was passed in.
        this.configUrl = System.getProperty("analytics.config.url", configUrl);
        // Only the application context is kept, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public boolean contextInitHasComplete() {
        return context != null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Loads the config in the background (three tries) and stores its entries.
     */
    public void startLoadConfig() {
        Thread loader = new Thread(new Runnable() {
            public void run() {
                // Up to three attempts, 2 s apart. A success returns at once; after the third
                // failure the thread ends and the stored config stays as it was.
                for (int i = 0; i < 3; i++) {
                    try {
                        JSONObject config = JSON.parseObject(get(configUrl));
                        Map<String, String> values = new HashMap<String, String>();
                        for (Map.Entry<String, Object> entry : config.entrySet()) {
                            // Every value is stored in its string form, for example 5000 becomes
                            // "5000", which getConfigLong parses back.
                            values.put(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                        updateConfig(values);
                        // Runs only once the new config has been stored.
                        ConnectionIPByPing.getInstance().refreshIPByPing();
                        LogCatUtil.i(TAG, "config loaded: " + values.size() + " entries");
                        return;
                    } catch (Exception e) {
                        LogCatUtil.w(TAG, "config load failed: " + e);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "analytics-config");
        loader.setDaemon(true);
        loader.start();
    }

    private static String get(String url) throws IOException {
        // A one-element array lets the listener write the status. -1 remains when the listener
        // never reports, and that also fails the check below.
        final int[] status = {-1};
        String body = HttpDownUtil.sendRequest(url, new HttpDownUtil.HttpPostFinishedListener() {
            @Override
            public void onPostFinished(String host, int responseCode, String content) {
                status[0] = responseCode;
            }
        });
        // Any status other than 200 becomes an IOException, so the loader counts it as a failed
        // attempt.
        if (status[0] != 200) {
            throw new IOException("HTTP " + status[0]);
        }
        return body;
    }

    private SharedPreferences store() {
        // MODE_MULTI_PROCESS makes each getSharedPreferences call reload the file when another
        // process has changed it.
        return context.getSharedPreferences("analytics_context", Context.MODE_MULTI_PROCESS);
    }

    public String getConfigString(String key, String def) {
        // Before init, every read returns def.
        return context == null ? def : store().getString(key, def);
    }

    public long getConfigLong(String key, long def) {
        try {
            // Example: a stored "abc" throws NumberFormatException and def is returned; a missing
            // key returns def as a string, which then parses back to def.
            return Long.parseLong(getConfigString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int getConfigInt(String key, int def) {
        // Narrows the long to int, so a stored value outside int range wraps, for example
        // 4294967297 becomes 1.
        return (int) getConfigLong(key, def);
    }

    public void updateConfig(String key, String value) {
        if (context != null) {
            // commit writes synchronously on the calling thread.
            store().edit().putString(key, value).commit();
        }
    }

    public void updateConfig(Map<String, String> values) {
        if (context != null) {
            SharedPreferences.Editor editor = store().edit();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            // All entries of the map are written in a single commit.
            editor.commit();
        }
    }

    /**
     * True when the server switched event recording off.
     */
    public boolean addEventDisabled() {
        return getConfigInt("ADD_EVENT_DISABLED", 0) == 1;
    }

    /**
     * True when real-time records other than m_monitor go by HTTP (config "SWITCH_TCP_TO_HTTP",
     * or no TCP server configured).
     */
    public boolean switchTcpToHttp() {
        // The default of 1 means HTTP unless config sets another value; an empty TCP_SERVER_IPS
        // forces HTTP either way.
        return getConfigInt("SWITCH_TCP_TO_HTTP", 1) == 1 || getConfigString("TCP_SERVER_IPS", "").length() == 0;
    }

    public short getPriorByType(String type, short def) {
        // Example: config PRIOR_m_pv = "12" gives 12; without that key, def is returned.
        return (short) getConfigInt("PRIOR_" + type, def);
    }

    public short getPriorByType(String type) {
        Short def = DEFAULT_PRIORITY.get(type);
        // Types that are not in DEFAULT_PRIORITY get 3.
        return getPriorByType(type, def != null ? def : (short) 3);
    }

    /**
     * Time to live of a record type in ms (default a week).
     */
    public long getTTLByType(String type) {
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms.
        return getConfigLong("TTL_" + type, 7 * 24 * 3600 * 1000L);
    }

    /**
     * Draws the random number 0..99 of this install once and keeps it.
     */
    public int genUBTRandom() {
        int random = getConfigInt("UBT_RANDOM", -1);
        // -1 marks that no number has been drawn yet. Once a number is stored, later calls return
        // it, also after restarts, because it sits in the store.
        if (random < 0) {
            random = new java.util.Random().nextInt(100);
            updateConfig("UBT_RANDOM", String.valueOf(random));
        }
        return random;
    }
}
