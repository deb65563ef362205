/*
 * Rebuilds each message's SubPack so that every metric, monitor, trace and hybrid record without a
 * sequence gets one from WriteSequence, along with a session id if it has none. Records that
 * already have a sequence are kept unchanged, so running a message through here twice does not
 * renumber it.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the records of queued messages that have none yet a sequence number and the session id.
 */
public class FillSequenceSid {

    public static List<Message> fillSeqAndSid(List<Message> msgs) {
        for (Message msg : msgs) {
            SubPack subPack = msg.getSubPack();
            // Messages without a SubPack are left as they are.
            if (subPack == null) {
                continue;
            }
            // Builder(subPack) copies the other fields, and the four record lists are replaced by
            // their filled copies. Each message is changed in place, and the same list is
            // returned.
            msg.setSubPack(new SubPack.Builder(subPack)
                    .metric(fillMetrics(subPack.metric))
                    .monitor(fillMonitors(subPack.monitor))
                    .trace(fillTraces(subPack.trace))
                    .hybrid(fillHybrids(subPack.hybrid))
                    .build());
        }
        return msgs;
    }

    private static Long sid(Long sid) {
        // An existing sid is kept; only a missing one draws a new number.
        return sid != null ? sid : WriteSequence.createSidSequenceNum();
    }

    private static List<UserMetric> fillMetrics(List<UserMetric> metrics) {
        List<UserMetric> filled = new ArrayList<UserMetric>(metrics.size());
        for (UserMetric m : metrics) {
            // A record that already has a sequence is reused as it is, even when its sid is null.
            filled.add(m.sequence != null ? m : new UserMetric.Builder(m)
                    .sequence(WriteSequence.createMsgSequenceNum()).sid(sid(m.sid)).build());
        }
        return filled;
    }

    private static List<Monitor> fillMonitors(List<Monitor> monitors) {
        List<Monitor> filled = new ArrayList<Monitor>(monitors.size());
        for (Monitor m : monitors) {
            // Monitors draw from their own counter, and so do hybrids; metrics and traces share
            // createMsgSequenceNum.
            filled.add(m.sequence != null ? m : new Monitor.Builder(m)
                    .sequence(WriteSequence.createMonitorSequenceNum()).sid(sid(m.sid)).build());
        }
        return filled;
    }

    private static List<UserTrace> fillTraces(List<UserTrace> traces) {
        List<UserTrace> filled = new ArrayList<UserTrace>(traces.size());
        for (UserTrace t : traces) {
            filled.add(t.sequence != null ? t : new UserTrace.Builder(t)
                    .sequence(WriteSequence.createMsgSequenceNum()).sid(sid(t.sid)).build());
        }
        return filled;
    }

    private static List<Hybrid> fillHybrids(List<Hybrid> hybrids) {
        List<Hybrid> filled = new ArrayList<Hybrid>(hybrids.size());
        for (Hybrid h : hybrids) {
            filled.add(h.sequence != null ? h : new Hybrid.Builder(h)
                    .sequence(WriteSequence.createHybridSequenceNum()).sid(sid(h.sid)).build());
        }
        return filled;
    }
}
