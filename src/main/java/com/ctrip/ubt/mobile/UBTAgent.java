package com.ctrip.ubt.mobile;

import android.content.Context;

import com.ctrip.ubt.mobile.common.UBTObject;

import java.util.Map;

/**
 * UBT日志sdk客户端主接口，包括Android端的native接口，以及H5端的jsbridge接口
 *
 */
public interface UBTAgent {
    /**
     * SDK初始化 *注意*，这里需要尽可能早的初始化，以保证各种生命周期和事件不会丢失
     *
     * @param context
     * @param appId            appid是一个抽象概念，代表一个应用，一个appid可能包括同一款产品的多个版本
     * @param appVersion       版本样式如以下： 1)新包式如：6.15 2)应急包式如：6.15(8888) 3)热修包式如： 6.15_HF1001 4)测试版：6.15B0
     * @param needDebugInfo    是否需要调试信息
     * @param environmentLabel 部署环境标示，目前支持:PRD、TEST、UAT、FWS。
     */
    public void init(Context context, String appId, String appVersion, boolean needDebugInfo, Environment environmentLabel);

    /**
     * 初始化discrete指标
     *
     * @param key   配置key
     * @param value 默认配置值
     */
    public void initDeltaMetric(String key, double value);


    public void onResume();

    public void onStart();

    public void onPause();

    public void onDestory();

    public void onCreate();

    /**
     * 在activity的onResume中调optionalAttribute属性 比如排期列表页，需要将搜索的出发地、目的地及出发时间目的时间类别生成一个map，作为optionalAttribute传入
     *
     * @return 返回pageView id
     */
    public int startPageView(String pageId, Map<String, Object> optionalAttribute);

    /**
     * 当前页面变化，但对应的activity没有变化，比如从国际机票搜索列表页到国内机票搜索列表页，如果有optionalAttribute属性，使用本调用来处理。
     */
    public int startPageView(String pageId);

    /**
     * 开始一个Hybrid页面
     * @param hybridPageId Hybrid页面id
     */
    public String startHybridPage(String hybridPageId);

    /**
     * 在app终结的时候，调用通知日志sdk
     */
    public void appTerminated();

    /**
     * 设置全局环境变量，以便SDK追加到上报数据中。
     *
     * @param keyValues 可传入null
     */
    public void setGlobalVars(Map<String, Object> keyValues);
    
    /**
     * 本方法依赖于{@link #trace(String, Object)}方法调用，如果本方法返回null，trace方法将不会有任何效果
     * @param action 本参数不能为空
     */
    public UBTObject traceWithCode(String action);

    /**
     * 发送日志
     * @param key   日志唯一键 必须填入，且不能包含以下特殊字符：空格、制表符、英文分号 ; 、英文冒号 : 、英文竖线 | 及其他上报分隔符
     * @param valueOrCode 日志正文， 当value不为空时，可传入null，日志正文被处理成字符串{"":null}
     */
    public void trace(String key, Object valueOrCode);


    /**
     * 发送日志
     * @param key   日志唯一键 必须填入，且不能包含以下特殊字符：空格、制表符、英文分号 ; 、英文冒号 : 、英文竖线 | 及其他上报分隔符
     * @param valueOrCode 日志正文， 当value不为空时，可传入null，日志正文被处理成字符串{"":null}
     * @param sampleRate 本次发送请求采样率，1次请求放入队列的概率，取值为1-100之间，其他值不会放入队列
     */
    public void trace(String key, Object valueOrCode, short sampleRate);

    public void sendEvent(String eventType, String eventGroup, String eventID, Map<String, Object> keyValues);


    /**
     * 业务指标监控
     * @param key   指标唯一键 必须填入，且不能包含以下特殊字符：空格、制表符、冒号 : 、分号 ; 、竖线 | 及其他上报分隔符
     * @param value 指标值
     * @param otherTags 其他数据对象，key-value键值对，value统一为String对象类型
     */
    public void trackMonitor(String key, Number value, Map<String, String> otherTags);

    /**
     * 发送指标
     * @param key   指标唯一键 必须填入，且不能包含以下特殊字符：空格、制表符、冒号 : 、分号 ; 、竖线 | 及其他上报分隔符
     * @param value 指标值
     * @param otherTags 其他数据对象，key-value键值对，value统一为String对象类型
     */
    public void sendMetric(String key, Number value, Map<String, String> otherTags);

    /**
     * 发送指标
     * @param key   指标唯一键 必须填入，且不能包含以下特殊字符：空格、制表符、冒号 : 、分号 ; 、竖线 |  及其他上报分隔符
     * @param value 指标值
     * @param otherTags 其他数据对象，key-value键值对，value统一为String对象类型
     * @param sampleRate 本次发送请求采样率，1次请求放入队列的概率，取值为1-100之间，其他值不会放入队列
     */
    public void sendMetric(String key, Number value, Map<String, String> otherTags, short sampleRate);

    /**
     * 业务指标监控
     * discrete指标不同于monitor指标，并不是累加数据，而是样本统计数据
     *
     * @param key   discrete唯一键 必须填入，且不能包含以下特殊字符：空格、制表符、冒号 : 、分号 ; 、竖线 | 及其他上报分隔符
     * @param value 指标值
     */
    public void sendDeltaMetric(String key, double value, Map<String, String> otherTags);

    /**
     * 获取当前活动页面信息
     *
     * @return
     */
    public Map<String, String> getCurrentPage();

    /**
     * 追加当前页面的PV属性
     */
    public void appendCurrentPVAttributes(Map<String, Object> appendPVAttributes);

    /**
     * rn页面JSONStringify之后的map 上报上去
     * @param reactMap
     */
    public void wrapReactJSException(Map reactMap);

    /**
     *	JS log 打入的地方
     */
    public boolean trackJSLog(String code, Map data);
}
