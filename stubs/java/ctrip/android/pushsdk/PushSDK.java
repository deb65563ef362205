package ctrip.android.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Stand-in for the push client SDK, which can't be had here: it keeps a connection to the push
 * stand-in server (stubs.push.PushServer), registers the app's client id there, and hands each
 * message to the app as the broadcast ACTION_MESSAGE with the extras PARAM_PUSH_MSG_TITLE,
 * PARAM_PUSH_MSG_BODY and PARAM_PUSH_MSG_EXT. The setting "pushsdk.server" (host:port) takes the
 * place of the address the app configures.
 */
public class PushSDK {
    public static final String ACTION_MESSAGE = "ctrip.android.pushsdk.action.MESSAGE";
    private static final String TAG = "PushSDK";
    private static final int CONNECT_TRIES = 20;
    private static final long RETRY_DELAY = 3000;
    private static PushSDK instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String host;
    private int port;
    private String clientId;

    private PushSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushSDK getInstance(Context context) {
        if (instance == null) {
            instance = new PushSDK(context);
        }
        return instance;
    }

    public void setServerConfig(String host, int port) {
        String setting = System.getProperty("pushsdk.server");
        if (setting != null && setting.contains(":")) {
            host = setting.substring(0, setting.lastIndexOf(':'));
            port = Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1));
        }
        this.host = host;
        this.port = port;
    }

    public void registerApp(String clientId) {
        this.clientId = clientId;
    }

    public void startPush() {
        // the server of this start: a later start (a new app in the same process) must not move it
        final String host = this.host;
        final int port = this.port;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < CONNECT_TRIES; i++) {
                    try {
                        receive(host, port);
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "push server " + host + ":" + port + ": " + e);
                    }
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Registers, then reads "MSG title body ext" lines (each field URL-encoded) until the server
     * closes the connection.
     */
    private void receive(String host, int port) throws Exception {
        Socket socket = new Socket(host, port);
        try {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write("REGISTER " + context.getPackageName() + " " + clientId + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(" ", -1);
                if (parts.length == 4 && "MSG".equals(parts[0])) {
                    final Intent intent = new Intent(ACTION_MESSAGE);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("PARAM_PUSH_MSG_TITLE", URLDecoder.decode(parts[1], "UTF-8"));
                    intent.putExtra("PARAM_PUSH_MSG_BODY", URLDecoder.decode(parts[2], "UTF-8"));
                    intent.putExtra("PARAM_PUSH_MSG_EXT", URLDecoder.decode(parts[3], "UTF-8"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            context.sendBroadcast(intent);
                        }
                    });
                }
            }
        } finally {
            socket.close();
        }
    }
}
