/*
 * Starts the login screen rather than calling the login API directly. of() stores the first config
 * in a static field, and doLogin stores the listener statically and launches IZCLoginActivity; the
 * Intent carries no extras, so these statics are the only handoff to that activity. The remaining
 * static methods pass through to IZCLoginClient.
 */
package com.zc.login;

import android.app.Activity;
import android.content.Intent;

import com.zc.login.model.IZCLoginConfig;
import com.zc.login.model.IZCLoginUIListener;
import com.zc.login.ui.IZCLoginActivity;

import ctrip.business.login.businessmodel.UserInfoViewModel;

import java.util.Map;

public class IZCLoginManagerUI {

    public static IZCLoginConfig config;

    public static IZCLoginUIListener listener;

    private static IZCLoginManagerUI manager;

    public static synchronized IZCLoginManagerUI of(IZCLoginConfig config){
        if(manager == null){
            manager = new IZCLoginManagerUI(config);
        }
        return manager;
    }

    private IZCLoginManagerUI(IZCLoginConfig config){
        IZCLoginManagerUI.config = config;
    }


    public void doLogin(Activity activity, IZCLoginUIListener listener){
        // Each call replaces the listener set by the previous one.
        IZCLoginManagerUI.listener = listener;
        Intent intent = new Intent(activity, IZCLoginActivity.class);
        activity.startActivity(intent);
    }

    public static boolean hadLogin() {
        return IZCLoginClient.hadLogin();
    }

    public static UserInfoViewModel getUserInfoViewModel() {
        return IZCLoginClient.getUserInfoViewModel();
    }

    public static Map getHeadParams() {
        return IZCLoginClient.getHeadParams();
    }

    public static void logout() {
        IZCLoginClient.logout();
    }
}
