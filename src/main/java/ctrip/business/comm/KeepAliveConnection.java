package ctrip.business.comm;

/**
 * A socket kept open by the ConnectionPool for further requests to the same server.
 */
public class KeepAliveConnection extends AbstractConnection {

	private final String ip;
	private final int port;
	private volatile long lastUseTime = System.currentTimeMillis();
	boolean busy = false;

	KeepAliveConnection(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	boolean isFor(String ip, int port) {
		return this.ip.equals(ip) && this.port == port;
	}

	/**
	 * Connects on first use, then reuses the socket.
	 */
	@Override
	public void doServiceWithTask(Task task) {
		task.setConnection(this);
		task.setIpForLog(ip);
		task.setPortForLog(port);
		if (task.isCanceled()) {
			return;
		}
		if (socket != null || connect(task, ip, port)) {
			exchange(task);
		}
		markUsed();
	}

	void markUsed() {
		lastUseTime = System.currentTimeMillis();
	}

	public long getLastUseTime() {
		return lastUseTime;
	}
}
