/*
 * Sets up the logging SDK and holds its process-wide settings. initializeUBT stores the
 * environment and debug flag, then picks the dispatch and config URLs for that environment and
 * hands the context and config URL to DispatcherContext. It then starts config loading and the
 * dispatcher, the queue storage, dump and clean services, and finally the crash handler. The
 * getters return what initializeUBT stored: null before it runs, except the debug flag, which
 * starts as true.
 */
package com.ctrip.ubt.mobile;

import android.content.Context;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.service.CrashHandler;
import com.ctrip.ubt.mobile.service.QueueCleanService;
import com.ctrip.ubt.mobile.service.QueueDumpService;
import com.ctrip.ubt.mobile.service.QueueStorageService;

public class UBTInitiator {
    private Environment environment;
    private String defaultDispatchURL;
    private boolean needDebugLog = true;//default true
    private UBTInitiator() { }
    public static UBTInitiator getInstance() {
        return InstanceEnum.Initiator.instance;
    }

    /**
     * DispatcherContext gets the context and config URL before startLoadConfig runs in the next
     * step.
     */
    public void initializeUBT(Context context, boolean needDebugSetting, Environment environment) {
        this.environment = environment;
        this.needDebugLog = needDebugSetting;
        initDefaultDispatchURL(environment);
        DispatcherContext.getInstance().initContextAndConfigURL(context,getConfigUpdateURL(environment));
        startConfigLoaderAndDispatcher();
        startQueueService(context);
        CrashHandler.getInstance().init(context);
    }

    /**
     * Switching on a null enum throws a NullPointerException here. TEST uses the same URL as FWS,
     * and any other value falls back to the UAT URL.
     */
    private String getConfigUpdateURL(Environment environment){
        String configUpdateURL;
        switch (environment) {
            case PRD:
                configUpdateURL = "http://m.appvendor.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
                break;
            case FWS:
                configUpdateURL = "http://gateway.fws.vendor-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
                break;
            case TEST:
                configUpdateURL = "http://gateway.fws.vendor-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
                break;
            case UAT:
                configUpdateURL = "http://gateway.uat.vendor-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
                break;
            default:
                configUpdateURL = "http://gateway.uat.vendor-internal.example/restapi/soa2/10290/GetConfigData.json?category=ubt-android";
                break;
        }
        return configUpdateURL;
    }

    /**
     * Only PRD uses the production collector; FWS, TEST, UAT and a null environment all get the
     * UAT collector. A null environment gets through this method and then fails in
     * getConfigUpdateURL.
     */
    private void initDefaultDispatchURL(Environment environment){
        if(environment == Environment.PRD){
            defaultDispatchURL = "http://s.collector.example/bf.gif";
        }else{
            defaultDispatchURL = "http://ubt.uat.vendor-internal.example/bf.gif";
        }
    }

    /**
     * The storage service gets the application context, not the context passed to initializeUBT.
     */
    private void startQueueService(Context context){
        QueueStorageService.initDBManage(context.getApplicationContext());
        QueueDumpService.getInstance().start();
        QueueCleanService.getInstance().start();
    }

    private void startConfigLoaderAndDispatcher(){
        DispatcherContext.getInstance().startLoadConfig();
        Dispatcher.getInstance().startDispatcher();

    }

    /**
     * The single constant is built once, when the enum class is initialised, which gives one
     * lazily created instance without explicit locking.
     */
    private enum InstanceEnum {
        Initiator(new UBTInitiator());
        private UBTInitiator instance;
        private InstanceEnum(UBTInitiator _instance) {
            this.instance = _instance;
        }
    }

    public String getDefaultDispatchURL() {
        return defaultDispatchURL;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public boolean getNeedDebugLog() {
        return needDebugLog;
    }

    public void setNeedDebugLog(boolean needDebugLog) {
        this.needDebugLog = needDebugLog;
    }
}
