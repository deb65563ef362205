/*
 * Frames one SubPack as a Package and writes it on a static socket shared by all instances,
 * guarded by the class lock so that frames from different threads never interleave. The server
 * address comes from ConnectionIPByPing on first use or after a failure. Any error closes the
 * socket, and the loop makes one more try on a fresh connection before reporting false.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.util.ConnectionIPByPing;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

/**
 * Sends records over the one TCP connection to the collector that all real-time sends share:
 * each Package as a 4-byte length and its bytes, answered by the byte 1. A broken connection is
 * opened again once.
 */
public class SendDataState {
    private static Socket socket;

    public boolean realTimeSendSubPackData(SubPack subPack) {
        // Serialized before taking the lock, so only the socket I/O is done one thread at a time.
        byte[] body = new Package.Builder().subpack(Collections.singletonList(subPack)).build().toByteArray();
        synchronized (SendDataState.class) {
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    if (socket == null) {
                        // A null server address, or one without ":port", throws here and counts as
                        // a failed attempt.
                        String[] address = ConnectionIPByPing.getInstance().getServerIP().split(":");
                        Socket opened = new Socket();
                        opened.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
                        opened.setSoTimeout(10000);
                        socket = opened;
                    }
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                    // read blocks up to the 10 s socket timeout; end of stream (-1) or any byte
                    // other than 1 counts as a failure.
                    if (socket.getInputStream().read() == 1) {
                        return true;
                    }
                    throw new IOException("no answer");
                } catch (Exception e) {
                    LogCatUtil.w("UBTMobileAgent-SendDataState", "TCP send failed: " + e);
                    close();
                }
            }
        }
        return false;
    }

    private static void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already broken
        }
        socket = null;
    }
}
