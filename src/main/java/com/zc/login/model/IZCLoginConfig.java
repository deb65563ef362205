/*
 * Holds the settings the login client is built from: service base URL, client type, login SDK
 * environment and an optional activity for tips. It is filled through Builder, whose methods write
 * straight into one config instance; create() returns that same instance, so the Builder and its
 * result share state.
 */
package com.zc.login.model;

import android.app.Activity;

import com.zc.base.config.Config;
import com.zc.login.config.IZCLoginConstants;

import java.lang.ref.WeakReference;

public class IZCLoginConfig {

    private String baseUrl;
    private Config.ClientType clientType;
    private WeakReference<Activity> activity;
    private IZCLoginConstants.LoginEnvironment loginEnvironment;

    private IZCLoginConfig(){
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Config.ClientType getClientType() {
        return clientType;
    }

    public void setClientType(Config.ClientType clientType) {
        this.clientType = clientType;
    }

    public IZCLoginConstants.LoginEnvironment getLoginEnvironment() {
        return loginEnvironment;
    }

    /**
     * Overwrites baseUrl with the environment's URL, so call order decides: setBaseUrl(x) then
     * setLoginEnvironment(PRO) keeps PRO's URL, while the reverse order keeps x. A null
     * environment throws NullPointerException here.
     */
    public void setLoginEnvironment(IZCLoginConstants.LoginEnvironment environment) {
        setBaseUrl(environment.getBaseUrl());
        this.loginEnvironment = environment;
    }

    public Activity getActivity() {
        // Returns null when enableTips was never called or the activity has been garbage
        // collected; callers then skip toasts and dialogs.
        return activity == null ? null : activity.get();
    }

    /**
     * This activity is used for toasts and loading dialogs. Leaving it null turns both off. It is
     * held weakly, so a config kept by the login client does not keep a finished activity.
     */
    public void enableTips(Activity activity){
        this.activity = new WeakReference<Activity>(activity);
    }

    public static class Builder{
        private IZCLoginConfig config;

        public Builder(){
            config = new IZCLoginConfig();
        }

        public Builder setBaseUrl(String baseUrl){
            config.setBaseUrl(baseUrl);
            return this;
        }

        public Builder setClientType(Config.ClientType clientType){
            config.setClientType(clientType);
            return this;
        }

        public Builder setLoginEnvironment(IZCLoginConstants.LoginEnvironment env){
            config.setLoginEnvironment(env);
            return this;
        }

        public Builder enableTips(Activity activity){
            config.enableTips(activity);
            return this;
        }

        public IZCLoginConfig create(){
            return config;
        }
    }
}
