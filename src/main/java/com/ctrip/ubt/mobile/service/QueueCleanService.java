/*
 * Starts a single daemon timer that trims the SQLite queue, first deleting expired rows and then
 * capping the row count. Calling start again does nothing, and the interval is read once, at the
 * first start.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Every "CLEAN_INTERVAL" ms deletes the expired stored messages and those past "DB_MAX_MSGS".
 */
public class QueueCleanService {
    private static final QueueCleanService INSTANCE = new QueueCleanService();
    private Timer timer;

    private QueueCleanService() {
    }

    public static QueueCleanService getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        // The default 600000 ms is 10 minutes; the first run also waits one full period.
        long period = DispatcherContext.getInstance().getConfigLong("CLEAN_INTERVAL", 600000L);
        timer = new Timer("analytics-queue-clean", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    QueueStorageService storage = QueueStorageService.getInstance();
                    storage.removeIfTimeout(System.currentTimeMillis());
                    storage.removeExcess(DispatcherContext.getInstance().getConfigInt("DB_MAX_MSGS", 10000));
                } catch (Throwable t) {
                    LogCatUtil.e("UBTMobileAgent-QueueClean", t.getMessage(), t);
                }
            }
        }, period, period);
    }
}
