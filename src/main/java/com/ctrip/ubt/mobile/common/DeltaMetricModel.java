package com.ctrip.ubt.mobile.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Last value of each delta metric, kept in memory.
 */
public class DeltaMetricModel {
    private static final Map<String, Double> lastValues = new HashMap<String, Double>();

    /**
     * Keeps value as the metric's last value and returns value minus the one before (minus 0
     * when there was none).
     */
    public static synchronized double initOrUpdateDeltaMetric(String name, double value) {
        Double previous = lastValues.put(name, value);
        return previous == null ? value : value - previous;
    }
}
