package ctrip.business.fastlogin;

import android.util.Log;

import ctrip.business.BusinessResponseEntity;
import ctrip.business.CtripBusinessBean;
import ctrip.business.base.logical.SenderCallBack;
import ctrip.business.base.utils.ThreadUtils;
import ctrip.business.login.businessmodel.UserInfoViewModel;
import ctrip.business.login.cache.CTLoginSessionCache;
import ctrip.business.login.config.CTLoginConfig;
import ctrip.business.login.sender.LoginService;

/**
 * Login with a mobile number and the verification code sent to it. The check is a business request
 * sent through LoginService; the user it accepts is kept in CTLoginSessionCache.
 */
public class CTFastLoginManager {

	public interface FastLoginCallBack {
		/**
		 * Called on the main thread; response is null when the request itself failed.
		 */
		void loginFinish(boolean isSuccess, CTLoginValidateResponse response);
	}

	/**
	 * The login check: the number and the code sent to it.
	 */
	public static class CTLoginValidateRequest extends CtripBusinessBean {

		public static final String SERVICE_CODE = "95000020";

		public String mobile = "";

		public String verifyCode = "";

		@Override
		public String getRealServiceCode() {
			return SERVICE_CODE;
		}
	}

	/**
	 * returnCode 0: logged in, with the ticket and the user's id; 202: wrong code; 303: too many
	 * tries.
	 */
	public static class CTLoginValidateResponse extends CtripBusinessBean {

		public int returnCode;

		public String message = "";

		public String ticket = "";

		public String userID = "";

		@Override
		public String getRealServiceCode() {
			return CTLoginValidateRequest.SERVICE_CODE;
		}
	}

	public static void sendFastLogin(String mobile, String verifyCode, final FastLoginCallBack callBack) {
		LoginService.getInstance().sendFastLogin(mobile, verifyCode, new SenderCallBack() {
			@Override
			public void senderSuccess(String token, BusinessResponseEntity[] responseEntities) {
				CTLoginValidateResponse response = (CTLoginValidateResponse) responseEntities[0].getResponseBean();
				if (response.returnCode == 0) {
					UserInfoViewModel user = new UserInfoViewModel();
					user.authentication = response.ticket;
					CTLoginSessionCache.getInstance(CTLoginConfig.getApplication()).saveLogin(user, response.userID);
				}
				finish(response.returnCode == 0, response);
			}

			@Override
			public void senderFail(String token, int index, BusinessResponseEntity responseEntity) {
				Log.d("CTFastLoginManager", "login failed: " + responseEntity.getErrorCode() + " " + responseEntity.getErrorInfo());
				finish(false, null);
			}

			private void finish(final boolean isSuccess, final CTLoginValidateResponse response) {
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.loginFinish(isSuccess, response);
					}
				});
			}
		});
	}
}
