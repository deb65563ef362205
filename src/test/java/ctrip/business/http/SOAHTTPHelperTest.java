/*
 * Sends SOA requests through SOAHTTPHelper to an in-process HTTP server started on a free loopback
 * port for each test. The server echoes the request method and the query or body it received. It
 * sets ResponseStatus.Ack to the path without its leading slash, so the path chooses the Ack, and
 * "/bad" answers with HTML instead of JSON. send waits for the callback by idling the Robolectric
 * main looper and requires it to run on the main thread. The tests check the params and head sent
 * for POST and GET, and which failures reach onFailed.
 */
package ctrip.business.http;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SOA requests of one's own to a local HTTP server, reached through the request's getUrl().
 */
@RunWith(RobolectricTestRunner.class)
public class SOAHTTPHelperTest {
    /**
     * A new server is created before each test and stopped after it.
     */
    private HttpServer server;

    /** The server's answer: the Ack named by the path, and the params it received. */
    public static class EchoResponse extends BaseHTTPResponse {
        /**
         * These fields are filled from the "method" and "received" keys of the server's JSON.
         */
        public String method;
        public String received;
    }

    public static class CityRequest extends BaseHTTPRequest {
        public String city = "上海";
        public int count = 2;
        /**
         * ParamsIgnore keeps url out of the sent params; the loop over ignored names checks "url"
         * among them.
         */
        @ParamsIgnore
        private String url;

        CityRequest(String url, Method method) {
            this.url = url;
            setMethod(method);
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getPath() {
            return "12345/json/City";
        }
    }

    /** Records the one callback and whether it ran on the main thread. */
    static class Outcome implements SOAHTTPHelper.HttpCallback<EchoResponse> {
        /**
         * The callback writes these fields; onMain records whether Looper.myLooper() was the main
         * looper at the time of the call.
         */
        boolean called;
        boolean onMain;
        EchoResponse response;
        BaseHTTPRequest request;
        Exception error;

        @Override
        public void onSuccess(EchoResponse response) {
            this.response = response;
            done();
        }

        @Override
        public void onFailed(BaseHTTPRequest request, Exception e) {
            this.request = request;
            this.error = e;
            done();
        }

        private void done() {
            called = true;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                JSONObject answer = new JSONObject();
                // "/Success" becomes Ack "Success" and "/Failure" becomes "Failure".
                answer.put("ResponseStatus", new JSONObject().fluentPut("Ack", path.substring(1)));
                answer.put("method", exchange.getRequestMethod());
                // GET params arrive as the query string, and any other method's arrive as the
                // UTF-8 body.
                answer.put("received", "GET".equals(exchange.getRequestMethod())
                        ? exchange.getRequestURI().getQuery()
                        : new String(exchange.getRequestBody().readAllBytes(), "utf-8"));
                byte[] out = (path.equals("/bad") ? "<html>busy</html>" : answer.toJSONString()).getBytes("utf-8");
                // The status is 200 even for "/bad" and "/Failure", so those failures must come
                // from parsing or from the Ack, not from the HTTP status.
                exchange.sendResponseHeaders(200, out.length);
                OutputStream body = exchange.getResponseBody();
                body.write(out);
                body.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Outcome send(BaseHTTPRequest request) throws InterruptedException {
        Outcome outcome = new Outcome();
        SOAHTTPHelper.getInstance().sendRequest(request, EchoResponse.class, outcome);
        // The loop waits up to 10 s, idling the main looper every 10 ms so a callback posted to it
        // gets to run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!outcome.called && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("callback on the main thread", outcome.called && outcome.onMain);
        return outcome;
    }

    @Test
    public void postAndGetReachTheServerAndParseTheAnswer() throws Exception {
        Outcome post = send(new CityRequest(url("/Success"), BaseHTTPRequest.Method.POST));
        assertNull(post.error);
        assertEquals("POST", post.response.method);
        assertEquals("Success", post.response.ResponseStatus.Ack);
        JSONObject params = JSON.parseObject(post.response.received);
        assertEquals("上海", params.getString("city"));
        assertEquals(2, params.getIntValue("count"));
        // The helper adds a head: syscode "32", lang "01", a non-empty cid and an empty auth.
        JSONObject head = params.getJSONObject("head");
        assertEquals("32", head.getString("syscode"));
        assertEquals("01", head.getString("lang"));
        assertFalse(head.getString("cid").isEmpty());
        assertEquals("", head.getString("auth"));
        // The request's own settings must not leak into the params.
        for (String ignored : new String[]{"method", "encoding", "timeout", "https", "url"}) {
            assertFalse(ignored, params.containsKey(ignored));
        }

        Outcome get = send(new CityRequest(url("/Success"), BaseHTTPRequest.Method.GET));
        assertEquals("GET", get.response.method);
        // GET sends the params in the query; getQuery is decoded, so the city appears as written
        // and the head appears as JSON text.
        assertTrue(get.response.received, get.response.received.contains("city=上海"));
        assertTrue(get.response.received, get.response.received.contains("count=2"));
        assertTrue(get.response.received, get.response.received.contains("\"syscode\":\"32\""));
        assertFalse(get.response.received, get.response.received.contains("timeout="));

        // generateUrl puts the path after "/restapi/soa2/".
        assertTrue(SOAHTTPUtil.generateUrl("12345/json/Get", true).endsWith("/restapi/soa2/12345/json/Get"));
    }

    @Test
    public void failuresReachOnFailed() throws Exception {
        CityRequest failing = new CityRequest(url("/Failure"), BaseHTTPRequest.Method.POST);
        // Ack "Failure" gives an SOAACKException, and onFailed receives the very request object
        // that was sent.
        Outcome ack = send(failing);
        assertTrue(ack.error instanceof SOAACKException);
        assertTrue(ack.request == failing);

        Outcome unparsable = send(new CityRequest(url("/bad"), BaseHTTPRequest.Method.GET));
        // The HTML body cannot be parsed, so there is an error and no response.
        assertTrue(unparsable.error != null && unparsable.response == null);

        // The port is freed by closing the socket, so the connection is refused; that error is a
        // ConnectException, which is an IOException.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Outcome refused = send(new CityRequest("http://127.0.0.1:" + port + "/Success", BaseHTTPRequest.Method.POST));
        assertTrue(refused.error instanceof IOException);

        // A null request still reaches onFailed, with a NullPointerException and a null request.
        Outcome none = send(null);
        assertTrue(none.error instanceof NullPointerException);
        assertNull(none.request);
    }
}
