/*
 * Loops on its thread, taking one SubPack at a time from RealTimeSendQueueProtobuf and sending it
 * through SendDataState; an interrupt while waiting ends the loop.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.Producer;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.queue.RealTimeSendQueueProtobuf;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.Collections;

/**
 * Sends the real-time m_monitor records over TCP as they come; a failed one is stored for the
 * Dispatcher.
 */
public class RealTimeSendService implements Runnable {

    @Override
    public void run() {
        while (true) {
            SubPack subPack;
            try {
                subPack = RealTimeSendQueueProtobuf.getInstance().take();
            } catch (InterruptedException e) {
                return;
            }
            if (!new SendDataState().realTimeSendSubPackData(subPack)) {
                long now = System.currentTimeMillis();
                // A failed send is wrapped as type m_monitor, code "1", priority 99, stamped with
                // the type's TTL, and stored so the Dispatcher can send it later.
                Message msg = new Message("m_monitor", "1", (short) 99, now, subPack);
                msg.setExpireTime(now + DispatcherContext.getInstance().getTTLByType("m_monitor"));
                Producer.getInstance().addToDB(msg, Collections.singletonList(subPack));
            }
        }
    }
}
