package com.ctrip.jzhao.utils;

import android.content.Context;

import java.util.UUID;

public class AppUtil {

    /**
     * A new unique id for this install.
     */
    public static String getUUID(Context context) {
        return UUID.randomUUID().toString();
    }
}
