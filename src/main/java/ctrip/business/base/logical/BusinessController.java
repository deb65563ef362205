/*
 * getAttribute works out each device attribute on its first request and caches it in a static
 * EnumMap under a lock. The mac comes from DeviceInfoUtil and the uuid from loadUUID.
 */
package ctrip.business.base.logical;

import android.content.Context;
import android.content.SharedPreferences;

import ctrip.business.base.enumclass.CacheKeyEnum;
import ctrip.business.base.utils.DeviceInfoUtil;
import ctrip.business.login.config.CTLoginConfig;

import java.util.EnumMap;
import java.util.UUID;

/**
 * Cache of device attributes. The uuid is made once per installation and kept in the
 * application's preferences; without an application there is none (null).
 */
public class BusinessController {

    /**
     * Shared by all threads; every read and write happens inside the synchronized block of
     * getAttribute.
     */
    private static final EnumMap<CacheKeyEnum, String> attributes = new EnumMap<CacheKeyEnum, String>(CacheKeyEnum.class);

    public static String getAttribute(CacheKeyEnum key) {
        synchronized (attributes) {
            String value = attributes.get(key);
            if (value == null) {
                // Every key other than mac goes to loadUUID.
                value = key == CacheKeyEnum.mac ? DeviceInfoUtil.getMacAddress() : loadUUID();
                // A null uuid is not cached, so a later call tries again once the application is
                // set. An empty mac string is cached.
                if (value != null) {
                    attributes.put(key, value);
                }
            }
            return value;
        }
    }

    private static String loadUUID() {
        Context context = CTLoginConfig.getApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("business_controller", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes in the background, and the new uuid is returned right away.
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
