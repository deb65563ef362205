package com.ctrip.ubt.mobile;

import com.ctrip.ubt.mobile.common.FillSequenceSid;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.queue.LocalQueue;
import com.ctrip.ubt.mobile.service.QueueStorageService;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entry of the queued path: messages go to the in-memory LocalQueue, which the Dispatcher sends;
 * when that queue is full, or a real-time send failed, they go to the storage.
 */
public class Producer {
    private static final Producer INSTANCE = new Producer();

    private Producer() {
    }

    public static Producer getInstance() {
        return INSTANCE;
    }

    public void add(Message msg) {
        if (!LocalQueue.getInstance().offer(msg)) {
            addToDB(msg, Collections.singletonList(msg.getSubPack()));
        }
    }

    /**
     * Stores each SubPack as a message of its own with the type, priority and expiry of msg.
     */
    public void addToDB(Message msg, List<SubPack> subPacks) {
        List<Message> msgs = new ArrayList<Message>(subPacks.size());
        for (SubPack subPack : subPacks) {
            Message stored = new Message(msg.getType(), msg.getCode(), msg.getPriority(), msg.getOfferTime(), subPack);
            stored.setExpireTime(msg.getExpireTime());
            msgs.add(stored);
        }
        QueueStorageService.getInstance().save(FillSequenceSid.fillSeqAndSid(msgs));
    }
}
