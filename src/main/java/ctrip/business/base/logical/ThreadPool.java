package ctrip.business.base.logical;

import ctrip.business.ThreadStateEnum;
import ctrip.business.ThreadStateManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs sender jobs off the caller's thread, since their requests block on sockets.
 */
public class ThreadPool {

    private static final ThreadPool instance = new ThreadPool();

    private final ExecutorService blockExecutor = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        return instance;
    }

    /**
     * The token is marked active here, before the job is queued, so a cancel right after the
     * send is not lost.
     *
     * @param isBlock the job does blocking I/O (every sender job does)
     */
    public void executeSenderTask(String token, SenderTask task, boolean isBlock) {
        ThreadStateManager.setThreadState(token, ThreadStateEnum.activite);
        blockExecutor.execute(task);
    }
}
