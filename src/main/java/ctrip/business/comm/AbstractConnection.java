package ctrip.business.comm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One socket to a business server, speaking the ProcoltolHandle framing: the task's request goes
 * out as built, the answer comes back as its length and then that many bytes.
 */
public abstract class AbstractConnection {

	/**
	 * Set while open; close() may run on another thread (Task.cancel).
	 */
	protected volatile Socket socket;

	private int requestCount = 0;

	public abstract void doServiceWithTask(Task task);

	public int getRequestCount() {
		return requestCount;
	}

	public void close() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				CommLogUtil.e("connection", "关闭连接失败：" + e);
			}
		}
	}

	/**
	 * Opens the socket; a failure is recorded on the task as CONNECTION_FAIL.
	 */
	protected boolean connect(Task task, String ip, int port) {
		long start = System.currentTimeMillis();
		try {
			socket = SocketFactory.createSocket(ip, port);
			return true;
		} catch (IOException e) {
			task.setFailType(TaskFailEnum.CONNECTION_FAIL);
			task.setException(e);
			return false;
		} finally {
			task.setConnectionTime(task.getConnectionTime() + System.currentTimeMillis() - start);
		}
	}

	/**
	 * Sends the task's request and reads the answer into the task. The read times out after the
	 * request entity's read timeout; a cancel closes the socket and ends the read.
	 */
	protected void exchange(Task task) {
		if (task.isCanceled()) {
			return;
		}
		Socket s = socket;
		if (s == null) {
			task.setFailType(TaskFailEnum.GET_CONNECTION_FAIL);
			return;
		}
		requestCount++;
		task.setRequestCount(task.getRequestCount() + 1);
		DataInputStream in;
		try {
			s.setSoTimeout((int) task.getRequestEntity().getReadTimeoutInterval());
			OutputStream out = s.getOutputStream();
			out.write(task.getRequestData());
			out.flush();
			in = new DataInputStream(s.getInputStream());
		} catch (IOException e) {
			task.setFailType(TaskFailEnum.SEND_DATA_FAIL);
			task.setException(e);
			return;
		}
		int length;
		try {
			length = in.readInt();
			if (length < 0) {
				throw new IOException("bad response length " + length);
			}
			task.setResponseLength(length);
		} catch (IOException e) {
			task.setFailType(TaskFailEnum.RECEIVE_LENGTH_FAIL);
			task.setException(e);
			return;
		}
		try {
			byte[] data = new byte[length];
			in.readFully(data);
			task.setResponseData(data);
		} catch (IOException e) {
			task.setFailType(TaskFailEnum.RECEIVE_BODY_FAIL);
			task.setException(e);
		}
	}
}
