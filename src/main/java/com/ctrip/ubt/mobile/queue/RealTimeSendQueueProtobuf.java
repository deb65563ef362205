/*
 * An unbounded blocking queue shared by the code that produces real-time records and the
 * RealTimeSendService thread: put does not block, and take waits until a record arrives.
 */
package com.ctrip.ubt.mobile.queue;

import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Real-time m_monitor records waiting for RealTimeSendService.
 */
public class RealTimeSendQueueProtobuf {
    private static final RealTimeSendQueueProtobuf INSTANCE = new RealTimeSendQueueProtobuf();
    private final LinkedBlockingQueue<SubPack> queue = new LinkedBlockingQueue<SubPack>();

    private RealTimeSendQueueProtobuf() {
    }

    public static RealTimeSendQueueProtobuf getInstance() {
        return INSTANCE;
    }

    public void put(SubPack subPack) {
        // No capacity is set, so offer fails only at Integer.MAX_VALUE entries; its result is
        // ignored.
        queue.offer(subPack);
    }

    public SubPack take() throws InterruptedException {
        return queue.take();
    }
}
