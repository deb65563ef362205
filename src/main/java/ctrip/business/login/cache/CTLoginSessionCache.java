package ctrip.business.login.cache;

import android.content.Context;

import ctrip.business.login.CTLoginManager;
import ctrip.business.login.businessmodel.UserInfoViewModel;
import ctrip.business.login.config.CTLoginConfig;

import java.util.HashMap;

/**
 * The login session of this process: the user, its values (e.g. "USER_ID") and the login state.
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

	public synchronized void logOut() {
		userInfoModel = null;
		values.clear();
		loginStatus = CTLoginConfig.LoginStatusEnum.NotLogin;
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
