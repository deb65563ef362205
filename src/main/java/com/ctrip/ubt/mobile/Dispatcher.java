/*
 * Runs one daemon thread that sleeps DISPATCH_INTERVAL (from config, 5000 ms by default), then
 * sends the in-memory queue and after that up to STORED_BATCH stored messages. startDispatcher and
 * stop share the monitor. The thread loops only while it is still the thread held in worker, so
 * stop ends it by clearing the field and interrupting it.
 */
package com.ctrip.ubt.mobile;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.FillSequenceSid;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.queue.LocalQueue;
import com.ctrip.ubt.mobile.service.HTTPSendData;
import com.ctrip.ubt.mobile.service.QueueDumpService;
import com.ctrip.ubt.mobile.service.QueueStorageService;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The background sender: every "DISPATCH_INTERVAL" ms it packs what LocalQueue holds into one
 * Package and posts it to the collector, then does the same with a batch of stored messages.
 * What can't be sent is stored for a later round.
 */
public class Dispatcher {
    private static final String TAG = "UBTMobileAgent-Dispatcher";
    private static final int STORED_BATCH = 200;
    private static final Dispatcher INSTANCE = new Dispatcher();

    /**
     * volatile because the worker thread reads it on every loop while stop writes it from another
     * thread.
     */
    private volatile Thread worker;

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void startDispatcher() {
        // Calling start again while a worker exists does nothing.
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            public void run() {
                // Comparing against the current thread makes an old thread that outlives stop and
                // a restart exit, instead of running beside the new one.
                while (worker == Thread.currentThread()) {
                    try {
                        // The interval is read on every loop, so a changed config applies from the
                        // next round.
                        Thread.sleep(DispatcherContext.getInstance().getConfigLong("DISPATCH_INTERVAL", 5000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        dispatch();
                    } catch (Throwable t) {
                        LogCatUtil.e(TAG, t.getMessage(), t);
                    }
                }
            }
        }, "analytics-dispatcher");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Stops sending and stores what is still queued, so it goes out after the next start.
     */
    public void stop() {
        Thread stopped;
        synchronized (this) {
            stopped = worker;
            worker = null;
        }
        if (stopped != null) {
            stopped.interrupt();
            try {
                // Waits at most 5 s for a round in progress to finish before the queue is dumped.
                stopped.join(5000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag.
                Thread.currentThread().interrupt();
            }
        }
        QueueDumpService.getInstance().dump();
    }

    private void dispatch() {
        List<Message> msgs = new ArrayList<Message>();
        LocalQueue.getInstance().dump(msgs);
        if (!msgs.isEmpty()) {
            msgs = FillSequenceSid.fillSeqAndSid(msgs);
            // On failure, including having no network, the messages (now numbered) go to storage,
            // and stored messages are not tried this round.
            if (!send(msgs)) {
                QueueStorageService.getInstance().save(msgs);
                return;
            }
        }
        // Stored rows are deleted by their keys only after a successful send; a failed send leaves
        // them for the next round.
        Map<Long, Message> stored = QueueStorageService.getInstance().load(STORED_BATCH);
        if (!stored.isEmpty() && send(stored.values())) {
            QueueStorageService.getInstance().delete(stored.keySet());
        }
    }

    private boolean send(Collection<Message> msgs) {
        if (!NetworkUtil.isNetworkConnected(DispatcherContext.getInstance().getContext())) {
            return false;
        }
        List<SubPack> subPacks = new ArrayList<SubPack>(msgs.size());
        for (Message msg : msgs) {
            subPacks.add(msg.getSubPack());
        }
        boolean sent = new HTTPSendData().realTimeSendUBTData(new Package.Builder().subpack(subPacks).build());
        LogCatUtil.d(TAG, "sent " + msgs.size() + " messages: " + sent);
        return sent;
    }
}
