package ctrip.business.login.config;

import android.content.Context;
import android.content.SharedPreferences;

import ctrip.foundation.util.StringUtil;

import java.util.Random;

/**
 * Static configuration of the login SDK: channel, server ports, the DEV server and the client ID
 * (kept in the application's preferences).
 */
public class CTLoginConfig {

	public enum LoginStatusEnum {
		NotLogin, MemberLogin
	}

	public static String SOURCEID = "8892";

	public static int longConnectPort = 443;

	public static int shortHotPort = 80;

	/**
	 * DEV business server, from the settings business.server.host and business.server.port.
	 */
	public static String MAIN_IP_DEV = System.getProperty("business.server.host", "");

	public static int MAIN_PORT_DEV = Integer.getInteger("business.server.port", 0);

	private static Context application;

	private static String clientID;

	public static void setApplication(Context context) {
		application = context;
	}

	public static Context getApplication() {
		return application;
	}

	private static SharedPreferences preferences() {
		return application == null ? null : application.getSharedPreferences("ct_login_config", Context.MODE_PRIVATE);
	}

	/**
	 * The saved client ID; the first call without one saves one made on the device.
	 */
	public static synchronized String getClientID() {
		if (StringUtil.emptyOrNull(clientID) && preferences() != null) {
			clientID = preferences().getString("client_id", "");
		}
		if (StringUtil.emptyOrNull(clientID)) {
			saveClientID(creatClientIDFromClient());
		}
		return clientID;
	}

	public static synchronized void saveClientID(String newClientID) {
		clientID = newClientID;
		if (preferences() != null) {
			preferences().edit().putString("client_id", newClientID).apply();
		}
	}

	/**
	 * An old-format ID made on the device: the time in ms and three random digits.
	 */
	public static String creatClientIDFromClient() {
		return System.currentTimeMillis() + String.valueOf(100 + new Random().nextInt(900));
	}

	/**
	 * New-format IDs are the server's: 20 digits, not all zero.
	 */
	public static boolean isNewVersionClientID(String id) {
		return id != null && id.matches("\\d{20}") && !id.matches("0+");
	}
}
