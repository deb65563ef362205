/*
 * Builds a string map of static device and app facts plus the current network type; getNetType
 * also serves on its own, and getMacAddressAboveSDK23 reads the Wi-Fi hardware address from the
 * network interfaces. The methods are static and keep no state.
 */
package com.ctrip.ubt.mobile.metric;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Device and app facts sent as the "agent" entries of every record.
 */
public class SystemInfoMetric {

    public static Map<String, String> getSystemInfo(Context context) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("os", "Android");
        info.put("osver", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("pkg", context.getPackageName());
        try {
            // An unknown package name gives an empty appver instead of failing the whole map.
            info.put("appver", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            info.put("appver", "");
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width by height in pixels, e.g. "1080x2340".
        info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        info.put("access", getNetType(context));
        return info;
    }

    /**
     * "WIFI", the mobile network's subtype (e.g. "LTE") or type, or "NONE" when offline.
     */
    public static String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Example: a cellular link with subtype "LTE" returns "LTE"; a cellular link with an empty
        // subtype name returns its type name instead.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || TextUtils.isEmpty(info.getSubtypeName())) {
            return info.getTypeName();
        }
        return info.getSubtypeName();
    }

    /**
     * The wlan0 hardware address read from the network interfaces, since WifiInfo hides it from
     * API 23 on; "02:00:00:00:00:00" when there is none.
     */
    public static String getMacAddressAboveSDK23() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if ("wlan0".equalsIgnoreCase(nif.getName()) && mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two upper-case hex digits and a colon; the substring
                        // below drops the trailing colon, so six bytes give 17 characters.
                        sb.append(String.format("%02X:", b));
                    }
                    return sb.substring(0, sb.length() - 1);
                }
            }
        } catch (Exception e) {
            // no readable interface
        }
        return "02:00:00:00:00:00";
    }
}
