/*
 * Times a TCP connect to each configured "host:port" and keeps the quickest as the server address.
 * getServerIP pings on the caller's thread the first time, and again whenever no server answered
 * before. refreshIPByPing replaces the cached choice from a daemon thread, and the volatile field
 * lets sending threads see that update.
 */
package com.ctrip.ubt.mobile.util;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the collector's TCP server: of the config's "TCP_SERVER_IPS" ("host:port", comma
 * separated) the one that accepts a connection fastest.
 */
public class ConnectionIPByPing {
    private static final ConnectionIPByPing INSTANCE = new ConnectionIPByPing();
    private volatile String serverIP;

    private ConnectionIPByPing() {
    }

    public static ConnectionIPByPing getInstance() {
        return INSTANCE;
    }

    public List<String> getConfigServerIPList() {
        List<String> ips = new ArrayList<String>();
        for (String ip : DispatcherContext.getInstance().getConfigString("TCP_SERVER_IPS", "").split(",")) {
            if (ip.trim().length() > 0) {
                ips.add(ip.trim());
            }
        }
        return ips;
    }

    /**
     * Pings the servers again off the caller's thread.
     */
    public void refreshIPByPing() {
        Thread ping = new Thread(new Runnable() {
            public void run() {
                // If no server answers, this stores null, and the next getServerIP pings again on
                // its caller's thread.
                serverIP = ping();
            }
        }, "analytics-ping");
        ping.setDaemon(true);
        ping.start();
    }

    public String getServerIP() {
        if (serverIP == null) {
            // Two threads can both see null and ping at once; whichever finishes last is kept.
            serverIP = ping();
        }
        return serverIP;
    }

    private String ping() {
        String best = null;
        long bestTime = Long.MAX_VALUE;
        for (String ip : getConfigServerIPList()) {
            long start = System.nanoTime();
            Socket socket = new Socket();
            try {
                String[] hostPort = ip.split(":");
                // Each server gets a 2 s connect timeout, so three unreachable servers can make
                // one ping take about 6 s. An entry without a port throws and is skipped.
                socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 2000);
                long time = System.nanoTime() - start;
                if (time < bestTime) {
                    bestTime = time;
                    best = ip;
                }
            } catch (Exception e) {
                LogCatUtil.w("UBTMobileAgent-Ping", ip + " unreachable: " + e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }
        return best;
    }
}
