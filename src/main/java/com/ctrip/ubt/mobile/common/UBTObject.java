package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.mobile.UBTMobileAgent;

/**
 * A trace code bound to its priority, as returned by traceWithCode.
 */
public class UBTObject {
    private final String key;
    private final short priority;

    public UBTObject(String key, short priority) {
        this.key = key;
        this.priority = priority;
    }

    /**
     * Sends userData as a trace with this object's code and priority.
     */
    public void trace(Object userData) {
        UBTMobileAgent.getInstance().trace(key, userData, priority);
    }
}
