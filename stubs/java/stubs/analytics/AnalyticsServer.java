package stubs.analytics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the analytics config server and collector, which can't be had here. On HTTP it
 * serves the SDK config JSON at /config (collector URL and TCP server on this machine, thresholds,
 * intervals, per-type priorities and TTLs) and takes record packages POSTed to /bf.gif; on TCP it
 * takes packages framed as a 4-byte length and the bytes, answering each with the byte 1. Every
 * package is decoded with the app's analytics.proto and each record printed as a line:
 * type, page, pvid, name, value, extra data, then appid, cid and global vars.
 * It also stands in for the debug server of the scanned debug links: registration (POST
 * /debug/register) and polling (GET /debug/query?vid=) each hand out the next queued debug command
 * (see debugCommand), and a screen hierarchy POSTed to /debug/screenshot is printed with its PNG
 * kept in target/debug-screenshot.png.
 * Run alone it listens on the port of the setting analytics.config.url, TCP on the next port, and
 * queues each line of standard input as a debug command (screenshot, queryOn, queryOff, ...).
 */
public class AnalyticsServer {
    private static final Wire WIRE = new Wire();
    private final HttpServer http;
    private final ServerSocket tcp;
    private final List<String> records = new CopyOnWriteArrayList<String>();
    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
    private final Queue<Map<String, String>> debugCommands = new ConcurrentLinkedQueue<Map<String, String>>();

    private AnalyticsServer(int httpPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        tcp = new ServerSocket(tcpPort, 50, loopback);
        http.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, JSON.toJSONString(config()).getBytes("UTF-8"));
            }
        });
        http.createContext("/bf.gif", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    receive(readAll(exchange.getRequestBody()), "HTTP");
                    respond(exchange, 200, new byte[0]);
                } catch (IOException e) {
                    System.out.println("analytics collector: bad package: " + e);
                    respond(exchange, 400, new byte[0]);
                }
            }
        });
        http.createContext("/debug/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject data = JSON.parseObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                debugRecord("debug register vid=" + data.get("vid") + " appid=" + data.get("appid") + " cid="
                        + data.get("cid") + " env=" + data.get("env") + " uid=" + data.get("uid"));
                respond(exchange, 200, nextCommands(false));
            }
        });
        http.createContext("/debug/query", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                debugRecord("debug query " + exchange.getRequestURI().getQuery());
                respond(exchange, 200, nextCommands(true));
            }
        });
        http.createContext("/debug/screenshot", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject data = JSON.parseObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                JSONObject hierarchy = JSON.parseObject(data.getString("hierarchy"));
                JSONObject window = hierarchy.getJSONArray("windows").getJSONObject(0);
                String snapshot = window.getString("snapshot");
                byte[] png = Base64.getMimeDecoder().decode(snapshot.substring(snapshot.indexOf(',') + 1).trim());
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
                String shot = "none";
                if (image != null) {
                    Path file = Paths.get("target", "debug-screenshot.png");
                    Files.createDirectories(file.getParent());
                    Files.write(file, png);
                    shot = image.getWidth() + "x" + image.getHeight() + " " + file.toAbsolutePath();
                }
                window.put("snapshot", "(png " + shot + ")");
                debugRecord("debug screenshot vid=" + data.get("vid") + " page=" + data.get("page")
                        + " png=" + shot + " hierarchy=" + hierarchy.toJSONString());
                respond(exchange, 200, new byte[0]);
            }
        });
    }

    /**
     * Queues a debug command (screenshot, queryOn, queryOff, debugOn, debugOff) for the next
     * registration or poll; it points the client back at this server.
     */
    public void debugCommand(String cmd) {
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/debug/";
        Map<String, String> command = new LinkedHashMap<String, String>();
        command.put("cmd", cmd);
        command.put("uri", base + "screenshot");
        command.put("query_uri", base + "query?vid=");
        debugCommands.add(command);
    }

    private byte[] nextCommands(boolean emptyIfNone) throws IOException {
        Map<String, String> command = debugCommands.poll();
        if (command == null && emptyIfNone) {
            return new byte[0];
        }
        List<Object> cmds = new ArrayList<Object>();
        if (command != null) {
            cmds.add(command);
            debugRecord("debug command " + command.get("cmd"));
        }
        return JSON.toJSONString(Collections.singletonMap("cmds", cmds)).getBytes("UTF-8");
    }

    private void debugRecord(String line) {
        records.add(line);
        System.out.println("analytics debug: " + line);
    }

    /**
     * Starts on the given ports (0 = any free port).
     */
    public static AnalyticsServer start(int httpPort, int tcpPort) throws IOException {
        final AnalyticsServer server = new AnalyticsServer(httpPort, tcpPort);
        server.http.start();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "AnalyticsServer-tcp");
        accept.setDaemon(true);
        accept.start();
        System.out.println("analytics stand-in: config at " + server.getConfigUrl() + ", TCP on " + server.getTcpPort());
        return server;
    }

    public String getConfigUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/config";
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
        for (Socket socket : connections) {
            socket.close();
        }
    }

    /**
     * Waits up to timeoutMillis for a record line containing text; returns it, or null.
     */
    public String awaitRecord(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String record : records) {
                if (record.contains(text)) {
                    return record;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private Map<String, Object> config() {
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        config.put("DISPATCH_URL", base + "/bf.gif");
        config.put("TCP_SERVER_IPS", "127.0.0.1:" + getTcpPort());
        config.put("SWITCH_TCP_TO_HTTP", 1);
        config.put("ADD_EVENT_DISABLED", 0);
        config.put("EVENT_THRESHOLD_MAXREPEAT", 200);
        config.put("EVENT_THRESHOLD_MAXPERSECOND", 300);
        config.put("DISPATCH_INTERVAL", 500);
        config.put("QUEUE_MAX_MSGS", 1000);
        config.put("DB_MAX_MSGS", 10000);
        config.put("CDN_CHECK_URLS", base + "/config");
        String[] types = {"m_action", "m_metric", "m_monitor", "m_trace", "m_pv", "m_hybrid"};
        int[] priorities = {4, 3, 99, 6, 10, 4};
        for (int i = 0; i < types.length; i++) {
            config.put("PRIOR_" + types[i], priorities[i]);
            config.put("TTL_" + types[i], 7 * 24 * 3600 * 1000L);
        }
        return config;
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                final Socket socket = tcp.accept();
                connections.add(socket);
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readFrames(socket);
                    }
                }, "AnalyticsServer-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    System.out.println("analytics collector: " + e);
                }
            }
        }
    }

    private void readFrames(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (!tcp.isClosed()) {
                int length = in.readInt();
                if (length < 0 || length > 16 * 1024 * 1024) {
                    break;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                receive(body, "TCP");
                out.write(1);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void receive(byte[] body, String via) throws IOException {
        Package pkg = WIRE.parseFrom(body, Package.class);
        for (SubPack sp : pkg.subpack) {
            for (UserAction a : sp.action) {
                record(via, "m_action", a.page, a.pvid, a.action_code, a.target + "/" + a.category, a.extra_data, sp.common);
            }
            for (UserMetric m : sp.metric) {
                record(via, "m_metric", m.page, m.pvid, m.metric_name, m.metric_value, m.tags, sp.common);
            }
            for (Monitor m : sp.monitor) {
                record(via, "m_monitor", m.page, m.pvid, m.metric_name, m.metric_value, m.tags, sp.common);
            }
            for (UserTrace t : sp.trace) {
                record(via, "m_trace", t.page, t.pvid, t.trace_code, "", t.extra_data, sp.common);
            }
            for (PageView pv : sp.pv) {
                record(via, "m_pv", pv.page, pv.pvid, "prev " + pv.prevpage + "#" + pv.prevpvid, pv.duration, pv.extra_data, sp.common);
            }
            for (Hybrid h : sp.hybrid) {
                record(via, "m_hybrid", h.page, h.pvid, h.type, h.data, null, sp.common);
            }
        }
    }

    private void record(String via, String type, String page, Long pvid, String name, Object value,
                        List<MapFieldEntry> extra, Common common) {
        String line = type + " page=" + page + " pvid=" + pvid + " name=" + name + " value=" + value
                + " extra=" + toMap(extra)
                + (common == null ? "" : " appid=" + common.appid + " cid=" + common.cid + " vars=" + toMap(common.custvars))
                + " via=" + via;
        records.add(line);
        System.out.println("analytics collector: " + line);
    }

    private static Map<String, String> toMap(List<MapFieldEntry> entries) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (entries != null) {
            for (MapFieldEntry entry : entries) {
                map.put(entry.key, entry.value);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        int port = new URL(System.getProperty("analytics.config.url", "http://127.0.0.1:18095/config")).getPort();
        AnalyticsServer server = start(port, port + 1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().length() > 0) {
                server.debugCommand(line.trim());
            }
        }
        Thread.currentThread().join();
    }
}
