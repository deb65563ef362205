package ctrip.business.base.logical;

import ctrip.business.BusinessResponseEntity;

/**
 * Told, on the sender's worker thread, how a sent job ended; a cancelled job tells nothing.
 */
public interface SenderCallBack {

    /**
     * Every request of the job answered with state "0"; one response per request entity.
     */
    void senderSuccess(String token, BusinessResponseEntity[] responseEntities);

    /**
     * The request at index failed (state "1"); the requests after it were not sent.
     */
    void senderFail(String token, int index, BusinessResponseEntity responseEntity);
}
