package com.ctrip.ubt.mobile.util;

/**
 * HTTP calls of the QR debug mode; the requests are written with the debug job, until then none
 * is sent and the answer is empty.
 */
public class HttpDownUtil {

    public interface HttpPostFinishedListener {
        void onPostFinished(String host, int responseCode, String content);
    }

    public static String sendPost(String url, String body, HttpPostFinishedListener listener) {
        return "";
    }

    public static String sendRequest(String url, HttpPostFinishedListener listener) {
        return "";
    }
}
