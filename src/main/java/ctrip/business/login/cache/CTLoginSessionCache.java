package ctrip.business.login.cache;

import android.content.Context;
import android.content.SharedPreferences;

import ctrip.business.login.CTLoginManager;
import ctrip.business.login.businessmodel.UserInfoViewModel;
import ctrip.business.login.config.CTLoginConfig;

import java.util.HashMap;

/**
 * The login session: the user, its values (e.g. "USER_ID") and the login state, kept in the
 * application's preferences too, for restore after a restart of the process.
 */
public class CTLoginSessionCache {

	private static CTLoginSessionCache instance;

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	private UserInfoViewModel userInfoModel;

	private CTLoginConfig.LoginStatusEnum loginStatus = CTLoginConfig.LoginStatusEnum.NotLogin;

	private CTLoginManager.CTLoginResultListener loginResultListener;

	private CTLoginSessionCache() {
	}

	/**
	 * The one cache; the context may be null.
	 */
	public static synchronized CTLoginSessionCache getInstance(Context context) {
		if (instance == null) {
			instance = new CTLoginSessionCache();
		}
		return instance;
	}

	public void setLoginResultListener(CTLoginManager.CTLoginResultListener listener) {
		this.loginResultListener = listener;
	}

	private static SharedPreferences preferences() {
		Context application = CTLoginConfig.getApplication();
		return application == null ? null : application.getSharedPreferences("ct_login_session", Context.MODE_PRIVATE);
	}

	/**
	 * A user logged in: kept, and the listener told.
	 */
	public void saveLogin(UserInfoViewModel user, String userID) {
		CTLoginManager.CTLoginResultListener listener;
		synchronized (this) {
			userInfoModel = user;
			values.put("USER_ID", userID);
			loginStatus = CTLoginConfig.LoginStatusEnum.MemberLogin;
			SharedPreferences preferences = preferences();
			if (preferences != null) {
				preferences.edit().putString("ticket", user.authentication).putString("USER_ID", userID).apply();
			}
			listener = loginResultListener;
		}
		if (listener != null) {
			listener.onLoginResultBlock(CTLoginManager.CTLoginResult.ECTLoginResultSuccess, user.authentication,
					CTLoginManager.getInstance().getSourceID());
		}
	}

	/**
	 * Takes back the kept user if this process has none: true when a user is logged in.
	 */
	public synchronized boolean restore() {
		SharedPreferences preferences = preferences();
		if (userInfoModel == null && preferences != null && preferences.contains("ticket")) {
			userInfoModel = new UserInfoViewModel();
			userInfoModel.authentication = preferences.getString("ticket", "");
			values.put("USER_ID", preferences.getString("USER_ID", ""));
			loginStatus = CTLoginConfig.LoginStatusEnum.MemberLogin;
		}
		return userInfoModel != null;
	}

	public synchronized void logOut() {
		userInfoModel = null;
		values.clear();
		loginStatus = CTLoginConfig.LoginStatusEnum.NotLogin;
		SharedPreferences preferences = preferences();
		if (preferences != null) {
			preferences.edit().clear().apply();
		}
	}

	public synchronized CTLoginConfig.LoginStatusEnum getLoginStatus() {
		return loginStatus;
	}

	/**
	 * Null when no one is logged in.
	 */
	public synchronized UserInfoViewModel getUserInfoModel() {
		return userInfoModel;
	}

	public synchronized Object get(String key) {
		return values.get(key);
	}
}
