/*
 * Sets up the app-wide config, keeps the instance for static access and starts the push client
 * with the device's client id.
 */
package com.ctrip.jzhao;

import android.content.Context;

import com.ctrip.jzhao.utils.ClientIdUtil;
import com.zc.base.BaseApplication;
import com.zc.base.config.Config;

import ctrip.android.pushsdk.PushSDK;

public class JZApplication extends BaseApplication {

    /**
     * Set only after the base onCreate returns, so getApp returns null and getContext throws
     * before then.
     */
    private static JZApplication instance;

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static JZApplication getApp() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the config is in place during the base class's onCreate.
        Config.init(this, Config.ClientType.ClientType_JZHAOTONG);
        super.onCreate();
        instance = this;

        PushSDK push = PushSDK.getInstance(this);
        push.setServerConfig("10.2.9.158", 8080);
        push.registerApp(ClientIdUtil.getClientId());
        push.startPush();
    }

}
