package ctrip.foundation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ctrip.business.login.config.CTLoginConfig;

/**
 * Network state of the device, read through the application that the login SDK was given.
 */
public class NetworkStateUtil {

	private static NetworkInfo getActiveNetworkInfo() {
		Context context = CTLoginConfig.getApplication();
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return manager == null ? null : manager.getActiveNetworkInfo();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * False only when the device is known to have no connected network. Without an application
	 * the state is unknown and the request is let through.
	 */
	public static boolean checkNetworkState() {
		if (CTLoginConfig.getApplication() == null) {
			return true;
		}
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Network type for logs, e.g. "WIFI", "MOBILE(LTE)", "NONE" or "UNKNOWN".
	 */
	public static String getNetworkTypeInfo() {
		if (CTLoginConfig.getApplication() == null) {
			return "UNKNOWN";
		}
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		String subType = info.getSubtypeName();
		return StringUtil.emptyOrNull(subType) ? info.getTypeName() : info.getTypeName() + "(" + subType + ")";
	}
}
