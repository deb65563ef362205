package ctrip.business.login.util;

import android.content.Context;
import android.util.Log;

/**
 * Action log of the login SDK, written to the local log.
 */
public class CtripLoginActionLogUtil {

	public static void initApp(Context context) {
		Log.d("login_action", "init " + (context == null ? "without context" : context.getPackageName()));
	}
}
