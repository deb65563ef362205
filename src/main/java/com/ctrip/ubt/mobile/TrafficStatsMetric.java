/*
 * remarkInitialTraffic notes the received and sent byte counters of the app's uid. sendMetric
 * later reads them again and queues the difference as one m_metric record through Producer. Both
 * methods share uid and the initial counters, so sendMetric needs remarkInitialTraffic to have run
 * first; before that the initial values are UNSUPPORTED and nothing is queued.
 */
package com.ctrip.ubt.mobile;

import android.content.Context;
import android.net.TrafficStats;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.UserMetric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Network bytes the app used in this run: the counters are noted at init and the difference is
 * queued as a metric when the app terminates.
 */
public class TrafficStatsMetric {
    private static int uid;
    private static long initialRx = TrafficStats.UNSUPPORTED;
    private static long initialTx = TrafficStats.UNSUPPORTED;

    public static void remarkInitialTraffic(Context appCtx, String appId) {
        uid = appCtx.getApplicationInfo().uid;
        initialRx = TrafficStats.getUidRxBytes(uid);
        initialTx = TrafficStats.getUidTxBytes(uid);
    }

    public static void sendMetric(String appId, int sid, String clientCode, int pvid, String page,
                                  String vid, Map<String, String> meta) {
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        // TrafficStats.UNSUPPORTED is -1, so any negative value means a counter is unavailable and
        // no metric is queued.
        if (initialRx < 0 || initialTx < 0 || rx < 0 || tx < 0) {
            return; // the device keeps no per-app counters
        }
        // Example: 1,000,000 bytes received at init and 1,250,000 now gives rx 250,000; with tx
        // 40,000, the metric value is 290,000.
        rx -= initialRx;
        tx -= initialTx;
        List<MapFieldEntry> tags = new ArrayList<MapFieldEntry>();
        tags.add(new MapFieldEntry("rx", String.valueOf(rx)));
        tags.add(new MapFieldEntry("tx", String.valueOf(tx)));
        long ts = System.currentTimeMillis();
        UserMetric metric = new UserMetric.Builder().ts(ts).sid((long) sid).pvid((long) pvid).page(page)
                .metric_name("fx.ubt.mobile.traffic").metric_value((double) (rx + tx)).realtime(0)
                .tags(tags).build();

        List<MapFieldEntry> agent = new ArrayList<MapFieldEntry>();
        // Locks meta itself, so writers that lock the same map cannot change it while it is being
        // copied.
        synchronized (meta) {
            for (Map.Entry<String, String> entry : meta.entrySet()) {
                agent.add(new MapFieldEntry(entry.getKey(), entry.getValue()));
            }
        }
        Common common = new Common.Builder().appid(appId).vid(vid).cid(clientCode).agent(agent).build();
        SubPack subPack = new SubPack.Builder().common(common).metric(Collections.singletonList(metric)).build();

        DispatcherContext dispatcherContext = DispatcherContext.getInstance();
        // Priority comes from the config key PRIOR_m_metric, or 3 when it is unset. Expiry is ts
        // plus TTL_m_metric, a week by default.
        Message msg = new Message("m_metric", "3", dispatcherContext.getPriorByType("m_metric", (short) 3), ts, subPack);
        msg.setExpireTime(ts + dispatcherContext.getTTLByType("m_metric"));
        // The message goes to LocalQueue, or to storage when that queue is full.
        Producer.getInstance().add(msg);
    }
}
