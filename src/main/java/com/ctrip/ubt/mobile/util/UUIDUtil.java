package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDUtil {

    /**
     * The visitor id of this install: made and saved once by the main process, read by the others
     * ("" until the main process saved it).
     */
    public static String generateAndSaveUUID(Context appCtx, boolean mainProcess) {
        SharedPreferences store = appCtx.getSharedPreferences("analytics_vid", Context.MODE_MULTI_PROCESS);
        String vid = store.getString("vid", "");
        if (vid.length() == 0 && mainProcess) {
            vid = UUID.randomUUID().toString();
            store.edit().putString("vid", vid).commit();
        }
        return vid;
    }
}
