package ctrip.business.comm;

import android.util.Log;

import java.util.Map;

/**
 * Log and monitor sink of the socket layer: everything goes to the local log.
 */
public class CommLogUtil {

	private static final String TAG = "comm_log";

	/**
	 * True when the config source is set to the product environment.
	 */
	public static boolean isProductEnv() {
		CommConfig.ICommConfigSource source = CommConfig.getInstance().getCommConfigSource();
		return source != null && source.getCurrentEnvType() == CommConfig.EnvTypeEnum.ENV_TYPE_PRODUCT;
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logTrace(String key, Map<String, String> info) {
		Log.d(TAG, key + " " + info);
	}

	public static void logTrace(String key, String info) {
		Log.d(TAG, key + " " + info);
	}

	public static void logMonitor(String key, double value, Map<String, String> info) {
		Log.d(TAG, key + " " + value + " " + info);
	}

	public static void writeCommLog(Task task) {
		Log.d(TAG, "task " + task.getBusinessCode() + " serial " + task.getSerialNumberString() + " " + task.getIpForLog() + ":"
				+ task.getPortString() + " fail " + task.getFailTypeCode() + " start " + task.getStartTime() + " end " + task.getEndTime());
	}
}
