/*
 * Collects request fields into a map through chained calls; build() returns that same internal map
 * rather than a copy, so fields added after build() still appear in it.
 */
package com.zc.login.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求参数的封装，使用Builder模式添加参数
 */

public class IZCBaseParams {
    protected String head;
    protected Map params = new HashMap();

    public IZCBaseParams(){

    }

    public static IZCBaseParams of(){
        return new IZCBaseParams();
    }

    public  String getHead() {
        return head;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public IZCBaseParams addParams(String key, String val){
        params.put(key,val);
        return this;
    }

    public IZCBaseParams addBodyHead(String head){
        this.head = head;
        // The head is stored twice: the field tells build() whether one was given, and the map
        // entry is what gets sent.
        params.put("head",head);
        return this;
    }

    /**
     * 如果未调用addBodyHead()方法，调用initBodyHead()。
     */
    public Map build(){
        if(head==null){
            initBodyHead();
        }
        return params;
    }

    // 暂不添加默认head
    private void initBodyHead(){

    }
}
