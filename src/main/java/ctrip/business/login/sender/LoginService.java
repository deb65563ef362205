package ctrip.business.login.sender;

import ctrip.business.base.logical.Sender;
import ctrip.business.login.cache.CTLoginSessionCache;
import ctrip.business.login.config.CTLoginConfig;

/**
 * Sender of the login services.
 */
public class LoginService extends Sender {

	private static final LoginService instance = new LoginService();

	private LoginService() {
	}

	public static LoginService getInstance() {
		return instance;
	}

	/**
	 * The session lives in CTLoginSessionCache for the life of the process: true when it holds a
	 * logged-in user.
	 */
	public boolean restoreLoginStatus() {
		return CTLoginSessionCache.getInstance(CTLoginConfig.getApplication()).getLoginStatus()
				== CTLoginConfig.LoginStatusEnum.MemberLogin;
	}
}
