/*
 * Drains LocalQueue into a list, fills sequence and session ids into the messages through
 * FillSequenceSid, and saves them with QueueStorageService. start runs dump on a daemon timer and
 * refuses to create a second timer; dump can also be called directly.
 * QueueStorageService.initDBManage must have run before a dump that finds messages.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.FillSequenceSid;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.queue.LocalQueue;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every "DUMP_INTERVAL" ms moves what LocalQueue holds into the storage, so a killed process
 * loses little.
 */
public class QueueDumpService {
    private static final QueueDumpService INSTANCE = new QueueDumpService();
    private Timer timer;

    private QueueDumpService() {
    }

    public static QueueDumpService getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        // 60000 ms by default and read once; the first dump comes one period after start.
        long period = DispatcherContext.getInstance().getConfigLong("DUMP_INTERVAL", 60000L);
        timer = new Timer("analytics-queue-dump", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    dump();
                } catch (Throwable t) {
                    LogCatUtil.e("UBTMobileAgent-QueueDump", t.getMessage(), t);
                }
            }
        }, period, period);
    }

    /**
     * Moves what LocalQueue holds into the storage now.
     */
    public void dump() {
        List<Message> msgs = new ArrayList<Message>();
        LocalQueue.getInstance().dump(msgs);
        if (!msgs.isEmpty()) {
            QueueStorageService.getInstance().save(FillSequenceSid.fillSeqAndSid(msgs));
        }
    }
}
