package stubs.news;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the news API, which can't be had here. Serves
 * GET api/q/?path=channel|news-list-for-channel&channel_id=ID&cstart=A&cend=B with
 * {"status":"success","result":[...]}: items A (included) to B (excluded) of channel ID in
 * stubs/data/news.json. Another path or an unknown channel gets 404, a bad number 400.
 * Run alone it listens on port 8081 (or the one given); a caller then uses
 * RetrofitClient.of("http://127.0.0.1:8081/").
 */
public class NewsServer {
    private final HttpServer server;
    private final JsonObject channels;

    private NewsServer(int port) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream("stubs/data/news.json"), "UTF-8");
        try {
            channels = new JsonParser().parse(in).getAsJsonObject();
        } finally {
            in.close();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/q/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public static NewsServer start(int port) throws IOException {
        NewsServer news = new NewsServer(port);
        news.server.start();
        System.out.println("news server listening on " + news.server.getAddress());
        return news;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonArray items = channels.getAsJsonArray(String.valueOf(query.get("channel_id")));
        int code = 200;
        JsonObject body = new JsonObject();
        if (!"channel|news-list-for-channel".equals(query.get("path")) || items == null) {
            code = 404;
            body.addProperty("status", "failed");
        } else {
            try {
                int start = Math.min(Integer.parseInt(query.get("cstart")), items.size());
                int end = Math.min(Integer.parseInt(query.get("cend")), items.size());
                JsonArray page = new JsonArray();
                for (int i = Math.max(start, 0); i < end; i++) {
                    page.add(items.get(i));
                }
                body.addProperty("status", "success");
                body.add("result", page);
            } catch (NumberFormatException e) {
                code = 400;
                body.addProperty("status", "failed");
            }
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }
}
