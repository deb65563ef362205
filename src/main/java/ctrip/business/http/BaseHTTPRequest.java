/*
 * Base class for SOA HTTP requests. Subclasses declare their request fields, and getParams
 * collects them by reflection into the parameter map that is sent. Fields marked ParamsIgnore hold
 * transport settings and are left out of that map. SOAHTTPHelper reads getPath or getUrl, the
 * method, the timeout, the https flag and the encoding to build, send and decode each call.
 */
package ctrip.business.http;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseHTTPRequest {

    /**
     * Each ParamsIgnore field is a transport setting, so getParams never sends it as a request
     * parameter.
     */
    @ParamsIgnore
    private Method method=Method.POST;
    @ParamsIgnore
    private String encoding="utf-8";
    @ParamsIgnore
    private int timeout=10000;
    @ParamsIgnore
    private boolean https = false;

    /**
     * This field has no ParamsIgnore mark, so getParams sends it under the key "head" along with
     * the subclass fields.
     */
    private JSONObject head= CtripHTTPClient.buildRequestHeadForFastjson(null);

    /**
     * 获取到请求的参数，得到的Map的key就参数的字段名，value就是参数的值
     * @return 获取到该请求的参数，必定不会为null
     */
    public Map<String,Object> getParams(){
        Map<String,Object> params=new HashMap<>();

        Class clazz=getClass();
        // The loop climbs from the runtime class up to, but not including, Object. If a subclass
        // and a superclass declare fields with the same name, the superclass value is put later
        // and replaces the subclass value in the map.
        while(clazz!=Object.class){
            Field[] fileds=clazz.getDeclaredFields();
            for (Field field : fileds) {
                if(field.isAnnotationPresent(ParamsIgnore.class))
                    continue;
                // The fields are private, so access must be enabled before reading them; a field
                // that still can't be read is printed and left out.
                field.setAccessible(true);
                try {
                    params.put(field.getName(),field.get(this));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            clazz=clazz.getSuperclass();
        }
        return params;
    }

    /**
     * 不为空时，该URL会覆盖SOAHTTPHelper根据path生成的URL。
     * @return 该请求的URL地址
     */
    public String getUrl(){
        // An empty string means SOAHTTPHelper builds the URL from the environment prefix and
        // getPath; a subclass overrides this to give a full URL.
        return "";
    }
    public abstract String getPath();

    protected void setMethod(Method method) {
        this.method = method;
    }

    protected void setHead(JSONObject head) {
        this.head = head;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public JSONObject getHead() {
        return head;
    }

    public String getEncoding() {
        return encoding;
    }

    protected void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    /**
     * 请求方式类型的枚举类
     */
    public enum Method{
        /**
         * get请求类型
         */
        GET,
        /**
         * post请求类型
         */
        POST,
        /**
         * 暂不支持
         */
        MULTIPART_POST,

    }
}
