package com.ctrip.ubt.mobile;

/**
 * Deployment environment: picks the config URL and the default collector URL (see UBTInitiator).
 */
public enum Environment {
    PRD, FWS, TEST, UAT
}
