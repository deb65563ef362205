/*
 * Sends SOA requests asynchronously through OkHttp and builds their common head from the login
 * manager's settings. asyncPost sends the parameter map as one JSON body, and asyncGet sends it as
 * an encoded query string. Both pass the request to enqueue, which applies the caller's timeout to
 * a cloned client and returns at once.
 */
package ctrip.business.http;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import ctrip.business.base.utils.JsonUtils;
import ctrip.business.comm.CommConfig;
import ctrip.business.login.CTLoginManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 基于OkHttp的HTTP客户端，SOA请求经由它异步发送
 */
public class CtripHTTPClient {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Each call makes a separate instance with its own OkHttpClient, so changes made through
     * getOkHttpClient stay with that instance.
     */
    public static CtripHTTPClient getNewClient() {
        return new CtripHTTPClient();
    }

    /**
     * SOA请求的head：客户端ID、系统号、语言、版本、渠道号，登录票据作为auth
     * @param extension 不为空时，其内容一并放入head
     */
    public static JSONObject buildRequestHeadForFastjson(JSONObject extension) {
        CommConfig.ICommConfigSource source = CTLoginManager.getInstance();
        JSONObject head = new JSONObject();
        head.put("cid", source.getClientID());
        head.put("syscode", source.getSystemCode());
        head.put("lang", source.getLanguage());
        head.put("cver", source.getVersion());
        head.put("sid", source.getSourceID());
        head.put("auth", source.getLoginTikcet());
        if (extension != null) {
            // The extension is added after the fixed keys, so an extension key such as auth
            // replaces the default value.
            head.putAll(extension);
        }
        return head;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * 参数以JSON作为请求体POST
     */
    public void asyncPost(String url, Map<String, Object> params, CtripHTTPCallback callback, int timeout) {
        RequestBody body = RequestBody.create(JSON_TYPE, JsonUtils.toJson(params));
        enqueue(new Request.Builder().url(url).post(body).build(), callback, timeout);
    }

    /**
     * 参数作为查询串GET；非字符串的值以JSON文本发送，空值不发送
     */
    public void asyncGet(String url, Map<String, Object> params, CtripHTTPCallback callback, int timeout) {
        // HttpUrl.parse returns null for a URL that is not absolute http or https, and newBuilder
        // then throws NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            if (value != null) {
                // Encoded here in full: OkHttp 2 leaves JSON's braces raw, which strict servers refuse.
                urlBuilder.addEncodedQueryParameter(Uri.encode(param.getKey()),
                        Uri.encode(value instanceof String ? (String) value : JsonUtils.toJson(value)));
            }
        }
        enqueue(new Request.Builder().url(urlBuilder.build()).get().build(), callback, timeout);
    }

    private void enqueue(Request request, CtripHTTPCallback callback, int timeout) {
        // The timeout is per request, so it goes on a copy that keeps the shared client's SSL settings.
        OkHttpClient client = okHttpClient.clone();
        // The same millisecond value bounds connect, read and write separately. In OkHttp, zero
        // means no timeout.
        client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
        // enqueue returns immediately, and OkHttp calls the callback later on one of its own
        // threads.
        client.newCall(request).enqueue(callback);
    }
}
