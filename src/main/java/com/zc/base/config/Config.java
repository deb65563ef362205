/*
 * Keeps the application context and the client type in static fields set by init. getContext
 * returns null until init has run.
 */
package com.zc.base.config;

import android.content.Context;

/**
 * Which client app is running, and its context; set once at start-up.
 */
public class Config {
    private static Context context;
    private static ClientType clientType;

    /**
     * Each client type pairs an app name with the lowercase name used for login.
     */
    public enum ClientType {
        ClientType_JZHAOTONG("JZHAOTONG", "jzhaotong");

        private final String appName;
        private final String loginAppName;

        ClientType(String appName, String loginAppName) {
            this.appName = appName;
            this.loginAppName = loginAppName;
        }

        public String getAppName() {
            return appName;
        }

        public String getLoginAppName() {
            return loginAppName;
        }
    }

    /**
     * A second call replaces both values.
     */
    public static void init(Context context, ClientType clientType) {
        Config.context = context;
        Config.clientType = clientType;
    }

    public static Context getContext() {
        return context;
    }
}
