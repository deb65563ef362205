package ctrip.business.login.sender;

import ctrip.business.BusinessRequestEntity;
import ctrip.business.base.logical.Sender;
import ctrip.business.base.logical.SenderCallBack;
import ctrip.business.fastlogin.CTFastLoginManager;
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
	 * Brings back the session CTLoginSessionCache keeps, also after a restart of the process: true
	 * when a user is logged in.
	 */
	public boolean restoreLoginStatus() {
		return CTLoginSessionCache.getInstance(CTLoginConfig.getApplication()).restore();
	}

	/**
	 * Sends the fast login check; the callback gets the CTLoginValidateResponse, on the worker
	 * thread.
	 */
	public void sendFastLogin(String mobile, String verifyCode, SenderCallBack callBack) {
		CTFastLoginManager.CTLoginValidateRequest request = new CTFastLoginManager.CTLoginValidateRequest();
		request.mobile = mobile;
		request.verifyCode = verifyCode;
		BusinessRequestEntity entity = BusinessRequestEntity.getInstance();
		entity.setRequestBean(request);
		senderService(checkValueAndGetSenderResul(null, "sendFastLogin"), callBack, entity);
	}
}
