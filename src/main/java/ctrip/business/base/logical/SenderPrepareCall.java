package ctrip.business.base.logical;

import ctrip.business.BusinessRequestEntity;

/**
 * Run on the worker thread before a job's requests are sent.
 */
public interface SenderPrepareCall {
    void prepareSend(String token, BusinessRequestEntity[] requestEntities);
}
