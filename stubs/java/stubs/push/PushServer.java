package stubs.push;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server, which can't be had here. Clients connect and send
 * "REGISTER package clientId"; each message goes to every registered client as a line
 * "MSG title body ext", each field URL-encoded. Run alone it reads messages from standard input,
 * one a line: title|body|ext (ext a JSON text such as {"url":"https://..."}).
 */
public class PushServer {
    private final ServerSocket serverSocket;
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    private final List<Writer> clients = new CopyOnWriteArrayList<Writer>();
    private final List<String> clientIds = new CopyOnWriteArrayList<String>();

    private PushServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static PushServer start(int port) throws IOException {
        final PushServer server = new PushServer(port);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "PushServer");
        accept.setDaemon(true);
        accept.start();
        System.out.println("push server listening on " + server.serverSocket.getLocalSocketAddress());
        return server;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line = in.readLine();
                if (line != null && line.startsWith("REGISTER ")) {
                    String[] parts = line.split(" ");
                    sockets.add(socket);
                    clients.add(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    clientIds.add(parts[parts.length - 1]);
                    System.out.println("push server: registered " + line.substring("REGISTER ".length()));
                } else {
                    socket.close();
                }
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("push server: " + e);
                }
            }
        }
    }

    /**
     * Waits up to timeoutMillis for a registration; returns the last client id registered, or null.
     */
    public String awaitClient(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (clientIds.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return clientIds.isEmpty() ? null : clientIds.get(clientIds.size() - 1);
    }

    /**
     * Sends a message to every registered client; returns how many got it.
     */
    public int send(String title, String body, String ext) {
        int sent = 0;
        for (Writer client : clients) {
            try {
                client.write("MSG " + URLEncoder.encode(title, "UTF-8") + " " + URLEncoder.encode(body, "UTF-8")
                        + " " + URLEncoder.encode(ext, "UTF-8") + "\n");
                client.flush();
                sent++;
            } catch (IOException e) {
                clients.remove(client);
            }
        }
        System.out.println("push server: sent \"" + title + "\" to " + sent + " client(s)");
        return sent;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        String setting = System.getProperty("pushsdk.server", "127.0.0.1:18080");
        PushServer server = start(Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.split("\\|", 3);
            if (parts.length == 3) {
                server.send(parts[0], parts[1], parts[2]);
            } else {
                System.out.println("push server: type title|body|ext");
            }
        }
        server.stop();
    }
}
