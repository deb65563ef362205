package ctrip.business.comm;

import ctrip.business.BusinessRequestEntity;

/**
 * Constants and policies of the socket layer.
 */
public class NetworkConfig {

	/**
	 * Seconds between two scans of the keep-alive pool.
	 */
	public static long scanTimeInterval = 30;

	/**
	 * Milliseconds a pooled connection may stay unused before the scan removes it.
	 */
	public static long unusedKeepAliveTime = 60 * 1000;

	private static final int CONNECT_TIME_OUT = 10 * 1000;

	/**
	 * "UTF-8" or "GBK", as the request entity asks.
	 */
	public static String getCharsetByRequestEntity(BusinessRequestEntity requestEntity) {
		return requestEntity.getEncodingCharset();
	}

	/**
	 * No service has its trace ID logged unless its request entity asks for it.
	 */
	public static boolean isNeedLogTraceID(String businessCode) {
		return false;
	}

	/**
	 * Connect timeout in milliseconds.
	 */
	public static int getConnectTimeOut() {
		return CONNECT_TIME_OUT;
	}
}
