/*
 * Facade that implements IZCLogin by delegating each call to the single IZCLoginClient, and offers
 * static pass-throughs for login state, user info, header values and logout.
 */
package com.zc.login;

import com.zc.login.model.IZCLoginConfig;

import ctrip.business.login.businessmodel.UserInfoViewModel;

import java.util.Map;

public class IZCLoginManager implements IZCLogin {
    private IZCLoginClient client;

    public static IZCLoginManager manager;

    /**
     * First config wins twice over: this manager is built once, and IZCLoginClient.of also ignores
     * the config if a client already exists.
     */
    public static synchronized IZCLoginManager of(IZCLoginConfig config){
        if(manager == null){
            manager = new IZCLoginManager(config);
        }
        return manager;
    }

    private IZCLoginManager(IZCLoginConfig config){
        client = IZCLoginClient.of(config);
    }

    @Override
    public void login(String phoneNum, String verificationCode, IZCLoginListener listener) {
        client.login(phoneNum, verificationCode, listener);
    }

    @Override
    public void sendVerificationCode(String phoneNum, String channel, IZCLoginListener listener) {
        client.sendVerificationCode(phoneNum,channel,listener);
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
