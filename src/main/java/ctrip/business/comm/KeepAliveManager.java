/*
 * Lazily created singleton that owns the keep-alive ConnectionPool, a one-thread scheduler that
 * evicts connections idle too long, and a static set of in-flight tasks that can be canceled by
 * token. Executors adds each task before sending and removes it afterwards.
 */
package ctrip.business.comm;

import android.annotation.SuppressLint;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 长连接管理器
 */
public class KeepAliveManager{
    
    private static final String keepalive_manager_log_tag = "keepalive_manager";
    
    /**
     * 单件实例
     */
    private static volatile KeepAliveManager instance = null;

    /**
     * Static and shared by all callers; guarded by the instance lock in addTask, removeTask and
     * cancelTaskByToken.
     */
    private static HashSet<Task> taskSet = new HashSet<Task>(20);

    /**
     * 连接池
     */
    private ConnectionPool connectionPool = null;

    /**
     *  线程池
     */
    private ScheduledExecutorService execService = null;

    private KeepAliveManager() {
    	connectionPool = new ConnectionPool(2);
    	//定时扫描的 线程池
    	execService = java.util.concurrent.Executors.newScheduledThreadPool(1);
    	// The first scan runs one second after creation, then NetworkConfig.scanTimeInterval
    	// seconds after each scan finishes. Exceptions are caught so that later scans still run.
    	execService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                	doScanConnectionPool();
                    CommLogUtil.e(keepalive_manager_log_tag,"心跳扫描扫描连接池完成");
                } catch (Exception e) {
                	CommLogUtil.e(keepalive_manager_log_tag,"心跳扫描扫描连接池出现异常");
                }
            }
        }, 1, NetworkConfig.scanTimeInterval, TimeUnit.SECONDS);
    }

    public static KeepAliveManager getInstance() {
        // Double-checked creation; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (KeepAliveManager.class) {
                if (instance == null) {
                    instance = new KeepAliveManager();
                }
            }
        }
        return instance;
    }

    /**
     * 执行扫描连接池的操作
     * @throws InterruptedException
     */
    @SuppressLint("UseValueOf")
	public void doScanConnectionPool() throws InterruptedException {
    	long unusedKeepAliveTime = NetworkConfig.unusedKeepAliveTime;
    	List<KeepAliveConnection> allConnections = connectionPool.getAllConnections();
        for (KeepAliveConnection conn : allConnections) {
            // Idle time in milliseconds since last use; connections idle longer than
            // NetworkConfig.unusedKeepAliveTime are removed from the pool.
            long timeInterval = System.currentTimeMillis() - conn.getLastUseTime();
            if (timeInterval > unusedKeepAliveTime) {
                connectionPool.returnConnection(conn,ConnectionStatus.remove);
            }
        }
    }

    public void closeAll() {
        getInstance().getConnectionPool().closeAllConnection();
    }

    public synchronized void addTask(Task task) {
        if (task != null)
            taskSet.add(task);
    }

    public synchronized void removeTask(Task task) {
        if (task != null && taskSet.contains(task))
            taskSet.remove(task);
    }

    public void cancelTaskByToken(String token) {
        // Matches are copied under the lock and canceled outside it, so the set is not modified
        // while it is iterated. removeTask takes the lock again for each task.
        HashSet<Task> cancelTaskSet = new HashSet<Task>(20);
        synchronized (this) {
            for (Task tempTask : taskSet) {
            	if (token.equals(tempTask.getToken())) {
                    cancelTaskSet.add(tempTask);
                }
            }
        }
        for (Task task : cancelTaskSet) {
            task.cancel();
            removeTask(task);
        }
    }

    public ConnectionPool getConnectionPool() {
		return connectionPool;
	}
    
}
