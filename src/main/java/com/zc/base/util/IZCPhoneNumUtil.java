package com.zc.base.util;

import android.text.TextUtils;

/**
 * Phone number checking for input validation messages.
 */
public class IZCPhoneNumUtil {

	public enum PhoneNum_Result {
		RESULT_INCORRECT("手机号不正确"),
		RESULT_INCORRECT_LENGTH("请输入11位的手机号"),
		RESULT_CORRECT("手机号正确");

		private String message;
		PhoneNum_Result(String message) {
			this.message = message;
		}

		public String getMessage() {
			return this.message;
		}
	}
	/**
	 * 判断手机号是否有效
	 * @param phoneNum
	 * @return
	 */
	public static PhoneNum_Result checkPhoneNum(String phoneNum) {
		// Only emptiness and a length of exactly 11 are checked. RESULT_INCORRECT is never
		// returned here.
		return (!TextUtils.isEmpty(phoneNum) && phoneNum.length() == 11) ? PhoneNum_Result.RESULT_CORRECT : PhoneNum_Result.RESULT_INCORRECT_LENGTH;
	}
}
