/*
 * Runs the request entities of one job in order on a pool thread. The optional prepare hook runs
 * first, then each request goes through a blocking Executors.doService. After each response the
 * job stops if its token was cancelled or the request failed. A cancel ends the job without
 * telling the callback. A failure marks the token finished and reports the index that failed. Full
 * success marks the token finished and passes all responses to senderSuccess.
 */
package ctrip.business.base.logical;

import android.util.Log;

import ctrip.business.BusinessRequestEntity;
import ctrip.business.BusinessResponseEntity;
import ctrip.business.ThreadStateEnum;
import ctrip.business.ThreadStateManager;
import ctrip.business.comm.Executors;
import ctrip.foundation.util.StringUtil;

/**
 * One sender job: the requests are sent one after another under the job's token, each expecting
 * the response bean named like its request bean ("...Request" gives "...Response").
 */
public class SenderTask implements Runnable {

    private final String token;
    private final SenderPrepareCall preCall;
    private final SenderCallBack callBack;
    private final BusinessRequestEntity[] requestEntities;
    /**
     * Used only in the log line written on success.
     */
    private int taskType = 1;

    /**
     * isLocation, addInforIndex and useCache are taken for the senders' signature; no job uses
     * them.
     */
    public SenderTask(boolean isLocation, Integer addInforIndex, boolean useCache, String token, SenderPrepareCall preCall,
                      SenderCallBack callBack, BusinessRequestEntity... requestEntities) {
        this.token = token;
        this.preCall = preCall;
        this.callBack = callBack;
        this.requestEntities = requestEntities;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    @Override
    public void run() {
        if (preCall != null) {
            preCall.prepareSend(token, requestEntities);
        }
        BusinessResponseEntity[] responses = new BusinessResponseEntity[requestEntities.length];
        for (int i = 0; i < requestEntities.length; i++) {
            BusinessRequestEntity entity = requestEntities[i];
            // An entity without a token of its own is given the token of the job.
            if (StringUtil.emptyOrNull(entity.getToken())) {
                entity.setToken(token);
            }
            // If no response class is found, responseClass throws IllegalStateException, and that
            // exception leaves run.
            responses[i] = Executors.doService(entity, responseClass(entity));
            // The cancel check comes before the state check, so a cancelled token stops the job
            // even when this response succeeded. The token is then not marked finished.
            if (ThreadStateManager.isThreadStateCancel(token) || "2".equals(responses[i].getResponseState())) {
                Log.d("SenderTask", "cancelled " + token);
                return;
            }
            // Any state other than "0" counts as failure, including the empty default.
            if (!"0".equals(responses[i].getResponseState())) {
                ThreadStateManager.setThreadState(token, ThreadStateEnum.finish);
                callBack.senderFail(token, i, responses[i]);
                return;
            }
        }
        ThreadStateManager.setThreadState(token, ThreadStateEnum.finish);
        Log.d("SenderTask", "finished " + token + " type " + taskType);
        callBack.senderSuccess(token, responses);
    }

    private static Class<?> responseClass(BusinessRequestEntity entity) {
        String requestName = entity.getRequestBean().getClass().getName();
        try {
            // The pattern matches "Request" only at the end, so com.x.FooRequest becomes
            // com.x.FooResponse. A name without that ending stays the same and finds the request
            // class itself.
            return Class.forName(requestName.replaceAll("Request$", "Response"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no response bean for " + requestName, e);
        }
    }
}
