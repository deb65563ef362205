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
		// Empty or not 11 long is a length error; 11 characters that are not all digits are
		// incorrect.
		return (!TextUtils.isEmpty(phoneNum) && phoneNum.length() == 11) ? (TextUtils.isDigitsOnly(phoneNum) ? PhoneNum_Result.RESULT_CORRECT : PhoneNum_Result.RESULT_INCORRECT) : PhoneNum_Result.RESULT_INCORRECT_LENGTH;
	}
}
