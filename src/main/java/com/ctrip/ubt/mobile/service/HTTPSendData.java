/*
 * Serializes one Package and POSTs it as protobuf in a single blocking call, reporting success
 * only on status 200.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Package;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a Package to the collector: the config's "DISPATCH_URL", else the default of the
 * environment.
 */
public class HTTPSendData {

    /**
     * Returns true when the collector answered 200.
     */
    public boolean realTimeSendUBTData(Package pkg) {
        // The URL is read on each call, so a config change applies to the next send.
        String url = DispatcherContext.getInstance().getConfigString("DISPATCH_URL",
                UBTInitiator.getInstance().getDefaultDispatchURL());
        HttpURLConnection conn = null;
        try {
            byte[] body = pkg.toByteArray();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            // Fixed-length streaming sends a Content-Length and keeps the connection from
            // buffering the body a second time.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Any other status, 204 included, counts as a failure.
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            // Every I/O failure, including the 5 s connect and 10 s read timeouts, is logged with
            // the URL and yields false.
            LogCatUtil.w("UBTMobileAgent-HTTPSendData", url + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
