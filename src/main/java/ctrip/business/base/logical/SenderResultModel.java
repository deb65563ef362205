package ctrip.business.base.logical;

/**
 * What a Sender hands its caller: the token of the job (cancel it with
 * ThreadStateManager.setThreadState(token, cancel)), its task type (1 main, 3 child) and whether
 * it may be sent.
 */
public class SenderResultModel {

    private String token = "";
    private int taskType = 1;
    private boolean canSender = false;
    private boolean location = false;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public boolean isCanSender() {
        return canSender;
    }

    public void setCanSender(boolean canSender) {
        this.canSender = canSender;
    }

    public boolean isLocation() {
        return location;
    }
}
