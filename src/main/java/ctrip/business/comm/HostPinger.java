package ctrip.business.comm;

import java.net.InetAddress;

/**
 * Measures on a thread of its own how long a host takes to answer a reachability probe.
 */
public class HostPinger {

	public interface HostPingFinishedListener {
		/**
		 * @param interval round trip in ms; 0 or less when the host did not answer
		 */
		void onHostPingFinished(String host, float interval);
	}

	private static final int PING_TIME_OUT = 3000;

	private final HostPingFinishedListener listener;

	public HostPinger(HostPingFinishedListener listener) {
		this.listener = listener;
	}

	public void pingHost(final String host) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				float interval = -1;
				try {
					InetAddress address = InetAddress.getByName(host);
					long start = System.nanoTime();
					if (address.isReachable(PING_TIME_OUT)) {
						interval = Math.max((System.nanoTime() - start) / 1000000f, 0.001f);
					}
				} catch (Exception e) {
					CommLogUtil.e("host_pinger", "ping " + host + " 失败：" + e);
				}
				listener.onHostPingFinished(host, interval);
			}
		}).start();
	}
}
