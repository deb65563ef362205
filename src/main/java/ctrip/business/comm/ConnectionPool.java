package ctrip.business.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Keep-alive connections, at most maxSize, each either busy with one task or idle.
 */
public class ConnectionPool {

	private final int maxSize;
	private final ArrayList<KeepAliveConnection> connections = new ArrayList<KeepAliveConnection>();

	public ConnectionPool(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * A copy, so the caller may return connections while going through it.
	 */
	public synchronized List<KeepAliveConnection> getAllConnections() {
		return new ArrayList<KeepAliveConnection>(connections);
	}

	/**
	 * An idle connection to the task's server, else a new one while the pool has room (an idle
	 * one to another server makes room); it is handed out busy. Null when none can be had.
	 */
	public KeepAliveConnection getIdleConnectionByTask(Task task) {
		String ip = SocketFactory.getIPForTask(task);
		if (ip == null || ip.length() == 0) {
			return null;
		}
		int port = SocketFactory.getPortForTask(task, true);
		KeepAliveConnection evicted = null;
		KeepAliveConnection conn = null;
		synchronized (this) {
			for (KeepAliveConnection c : connections) {
				if (!c.busy && c.isFor(ip, port)) {
					conn = c;
					break;
				}
			}
			if (conn == null && connections.size() >= maxSize) {
				for (KeepAliveConnection c : connections) {
					if (!c.busy) {
						evicted = c;
						connections.remove(c);
						break;
					}
				}
			}
			if (conn == null && connections.size() < maxSize) {
				conn = new KeepAliveConnection(ip, port);
				connections.add(conn);
			}
			if (conn != null) {
				conn.busy = true;
				conn.markUsed();
			}
		}
		if (evicted != null) {
			evicted.close();
		}
		return conn;
	}

	public void returnConnection(KeepAliveConnection conn, ConnectionStatus status) {
		synchronized (this) {
			if (status == ConnectionStatus.idle && connections.contains(conn)) {
				conn.busy = false;
				return;
			}
			connections.remove(conn);
		}
		conn.close();
	}

	public void closeAllConnection() {
		List<KeepAliveConnection> all;
		synchronized (this) {
			all = new ArrayList<KeepAliveConnection>(connections);
			connections.clear();
		}
		for (KeepAliveConnection conn : all) {
			conn.close();
		}
	}
}
