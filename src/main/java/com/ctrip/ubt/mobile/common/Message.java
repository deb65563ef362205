package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.protobuf.Package.SubPack;

/**
 * A queued or stored record: its type (m_action, m_metric, ...), data code, priority (99 =
 * real-time), offer and expiry time, and the protobuf SubPack that carries it.
 */
public class Message {
    private final String type;
    private final String code;
    private final short priority;
    private final long offerTime;
    private long expireTime;
    private SubPack subPack;

    public Message(String type, String code, short priority, long offerTime, SubPack subPack) {
        this.type = type;
        this.code = code;
        this.priority = priority;
        this.offerTime = offerTime;
        this.subPack = subPack;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public short getPriority() {
        return priority;
    }

    public long getOfferTime() {
        return offerTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public SubPack getSubPack() {
        return subPack;
    }

    public void setSubPack(SubPack subPack) {
        this.subPack = subPack;
    }
}
