package com.ctrip.ubt.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP calls of the SDK (config, CDN check, QR debug mode): a JSON POST or a GET. The listener hears the host,
 * the status (-1 when no answer came) and the body on the calling thread before the call returns;
 * the call returns the body of a 2xx answer, else "".
 */
public class HttpDownUtil {
    private static final String tag = "UBTMobileAgent-HttpDownUtil";

    public interface HttpPostFinishedListener {
        void onPostFinished(String host, int responseCode, String content);
    }

    public static String sendPost(String url, String body, HttpPostFinishedListener listener) {
        return send("POST", url, body, listener);
    }

    public static String sendRequest(String url, HttpPostFinishedListener listener) {
        return send("GET", url, null, listener);
    }

    private static String send(String method, String url, String body, HttpPostFinishedListener listener) {
        String host = url;
        int code = -1;
        String content = "";
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            host = u.getHost();
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(method);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
                content = buf.toString("UTF-8");
            }
        } catch (IOException e) {
            LogCatUtil.w(tag, method + " " + url + ": " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        listener.onPostFinished(host, code, content);
        return code >= 200 && code < 300 ? content : "";
    }
}
