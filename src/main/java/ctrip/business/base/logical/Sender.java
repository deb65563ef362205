/*
 * Base class for request senders: a subclass builds a SenderResultModel holding a token and a task
 * type, runs an optional check on it, then passes it to a send method. Each send method packs the
 * token, the useCache flag, optional prepare and result callbacks and the request entities into a
 * SenderTask. It then submits that task to the shared ThreadPool under the token. A task is
 * submitted only when the model's canSender flag is true, and checkValue is the step here that
 * sets it.
 */
package ctrip.business.base.logical;

import ctrip.business.BusinessRequestEntity;

public abstract class Sender {

    /**
     * Copied into every SenderTask the send methods build; it stays false until setUseCache is
     * called.
     */
    protected boolean useCache = false;

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * 创建子任务SenderResult
     */
    protected SenderResultModel createChildSenderResult(String mainToken, int index) {
        SenderResultModel resultModel = new SenderResultModel();
        // The child token is the parent token plus the index, so parent "abc" with index 2 gives
        // "abc_2"; task type 3 is used for these child results.
        String token = mainToken + "_" + index;
        resultModel.setToken(token);
        resultModel.setTaskType(3);
        return resultModel;
    }

    protected SenderResultModel createSenderResult(String methodName) {
        // Uses task type 1 by default.
        return createSenderResult(methodName,1);
    }

    public static SenderResultModel createSenderResult(String methodName,int taskType) {
        SenderResultModel resultModel = new SenderResultModel();
        // The token is the method name plus the current time in milliseconds, so two calls for the
        // same method within one millisecond get the same token.
        String token = methodName + "_" + System.currentTimeMillis();
        resultModel.setToken(token);
        resultModel.setTaskType(taskType);
        return resultModel;
    }

    /**
     * 验证输入结果
     * 校验结果不影响是否发送，始终允许发送
     */
    protected void checkValue(SenderResultModel resultModel, CheckValueInterface check) {
        StringBuilder errorInfo = new StringBuilder();
        if (check != null) {
            // Both the check's boolean result and any text it writes into errorInfo are discarded.
            check.checkValue(resultModel.getToken(), errorInfo);
        }
        resultModel.setCanSender(true);
    }

    /**
     * 验证输入结果并根据结果返回执行结果
     *
     * @param taskType   任务类型
     */
    protected SenderResultModel checkValueAndGetSenderResul(CheckValueInterface check, String methodName, int taskType) {

        SenderResultModel resultModel = createSenderResult(methodName, taskType);
        checkValue(resultModel, check);
        return resultModel;
    }

    protected SenderResultModel checkValueAndGetSenderResul(CheckValueInterface check, String methodName) {
        return checkValueAndGetSenderResul(check, methodName, 1);
    }

    /**
     * 发送通讯
     */
    protected void senderServiceWithAddInforIndex(Integer addInforIndex, SenderResultModel resultModel, SenderCallBack callBack,
                                                  BusinessRequestEntity... requestEntity) {
        // Sends with no prepare callback.
        senderServiceWithPrepareAndAddInforIndex(addInforIndex, resultModel, null, callBack, requestEntity);
    }

    /**
     * 发送通讯
     */
    protected void senderService(SenderResultModel resultModel, SenderCallBack callBack,
                                 BusinessRequestEntity... requestEntity) {
        // Sends with no prepare callback and no addInforIndex.
        senderServiceWithPrepare(resultModel, null, callBack, requestEntity);
    }

    /**
     * 发送通讯请求
     */
    protected void senderServiceWithPrepareAndAddInforIndex(Integer addInforIndex, SenderResultModel resultModel, SenderPrepareCall preCall, SenderCallBack callBack,
                                                            BusinessRequestEntity... requestEntity) {
        // If the model does not allow sending, nothing is built or submitted, and no callback
        // runs.
        if (resultModel.isCanSender()) {
            SenderTask sanderTask = new SenderTask(resultModel.isLocation(), addInforIndex,useCache, resultModel.getToken(), preCall, callBack, requestEntity);
            sanderTask.setTaskType(resultModel.getTaskType());
            boolean isBlock = true;
            // The token is the key for this submission, and the task is always submitted in
            // blocking mode.
            ThreadPool.getInstance().executeSenderTask(resultModel.getToken(), sanderTask, isBlock);
        }
    }

    /**
     * 发送通讯请求
     */
    protected void senderServiceWithPrepare(SenderResultModel resultModel, SenderPrepareCall preCall,
                                            SenderCallBack callBack, BusinessRequestEntity... requestEntity) {
        if (resultModel.isCanSender()) {
            // This is the same as the addInforIndex variant, except that the index is passed as
            // null.
            SenderTask sanderTask = new SenderTask(resultModel.isLocation(), null, useCache, resultModel.getToken(), preCall, callBack, requestEntity);
            sanderTask.setTaskType(resultModel.getTaskType());
            boolean isBlock = true;
            ThreadPool.getInstance().executeSenderTask(resultModel.getToken(), sanderTask, isBlock);
        }
    }

    /**
     * 校验
     */
    public interface CheckValueInterface {
        boolean checkValue(String token, StringBuilder errorMessage);
    }

}
