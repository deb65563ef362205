package ctrip.business.comm;

/**
 * A socket for one request, closed afterwards.
 */
public class ShortConnection extends AbstractConnection {

	@Override
	public void doServiceWithTask(Task task) {
		task.setConnection(this);
		if (task.isCanceled()) {
			return;
		}
		String ip = SocketFactory.getIPForTask(task);
		if (ip == null || ip.length() == 0) {
			task.setFailType(TaskFailEnum.GET_IP_FAIL);
			return;
		}
		// A retry asks for the other port (in product the long connection port).
		int port = SocketFactory.getPortForTask(task, task.isNeedRetryPort());
		task.setIpForLog(ip);
		task.setPortForLog(port);
		if (connect(task, ip, port)) {
			exchange(task);
		}
		close();
	}
}
