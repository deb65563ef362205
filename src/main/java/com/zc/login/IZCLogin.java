/*
 * Contract for phone-number login: request a verification code, then log in with it, with each
 * result reported asynchronously to a listener.
 */
package com.zc.login;

public interface IZCLogin {
    public void sendVerificationCode(String phoneNum, String channel, IZCLoginListener listener);

    public void login(String phoneNum, String verificationCode, IZCLoginListener listener);

    public interface IZCLoginListener{
        public void onSuccess();

        public void onError(String msg);
    }
}
