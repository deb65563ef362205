package com.ctrip.ubt.mobile.queue;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The in-memory queue of messages waiting for the Dispatcher, bounded by "QUEUE_MAX_MSGS".
 */
public class LocalQueue {
    private static final LocalQueue INSTANCE = new LocalQueue();
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

    private LocalQueue() {
    }

    public static LocalQueue getInstance() {
        return INSTANCE;
    }

    public int getQueueMaxMsgs() {
        return DispatcherContext.getInstance().getConfigInt("QUEUE_MAX_MSGS", 1000);
    }

    /**
     * Returns false when the queue is full.
     */
    public boolean offer(Message msg) {
        return queue.size() < getQueueMaxMsgs() && queue.offer(msg);
    }

    /**
     * Moves everything queued into out.
     */
    public void dump(List<Message> out) {
        queue.drainTo(out);
    }
}
