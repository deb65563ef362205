/*
 * Implements phone login in two steps: sendVerificationCode posts tel, channel and app name
 * through a Retrofit service and checks resultCode in the Map reply, while login hands number and
 * code to the CTFastLoginManager SDK. Both steps show a loading dialog, then a toast, and end by
 * calling the listener's onSuccess or onError. The single instance is built from the first config
 * passed to of(), which also fixes the Retrofit base URL and the CTLoginManager environment. The
 * static helpers read login state, user info and header values straight from CTLoginManager, so
 * they need no instance.
 */
package com.zc.login;

import android.widget.Toast;

import com.zc.base.config.Config;
import com.zc.base.retrofit.RetrofitClient;
import com.zc.base.retrofit.api.ApiCallBack;
import com.zc.base.util.BaseBusinessUtil;
import com.zc.base.util.LogUtil;
import com.zc.login.api.IZCLoginService;
import com.zc.login.model.IZCBaseParams;
import com.zc.login.model.IZCLoginConfig;

import ctrip.business.fastlogin.CTFastLoginManager;
import ctrip.business.login.CTLoginManager;
import ctrip.business.login.businessmodel.UserInfoViewModel;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * 登录接口封装
 */

public class IZCLoginClient implements IZCLogin {
    /**
     * The config is kept for its activity, read by every tip helper, and its client type, read on
     * each code request.
     */
    private IZCLoginConfig config;
    private RetrofitClient retrofitClient;
    private IZCLoginService loginService;

    public static IZCLoginClient client;
    /**
     * Only the first call builds the client; later calls return it and ignore their config, so
     * base URL and environment cannot change afterwards.
     */
    public static synchronized IZCLoginClient of(IZCLoginConfig config){
        if(client == null){
            client = new IZCLoginClient(config);
        }
        return client;
    }

    private IZCLoginClient(IZCLoginConfig config){
        this.config = config;
        // The service posts to the config's base URL, which setLoginEnvironment may have
        // overwritten.
        retrofitClient = RetrofitClient.of(config.getBaseUrl());
        loginService = retrofitClient.getService(IZCLoginService.class);
        // The login SDK is started here, on the environment the config chose.
        CTLoginManager.getInstance().init(Config.getContext(), "");
        // When no environment was chosen, setEnvironment is not called at all.
        if (config.getLoginEnvironment() != null) {
            CTLoginManager.getInstance().setEnvironment(config.getLoginEnvironment().getEnvironment());
        }
    }


    @Override
    public void login(String phoneNum, String verificationCode, IZCLoginListener listener) {
        // Login goes to the SDK's fast login, not through the Retrofit service.
        sendFastLogin(phoneNum, verificationCode, listener);
    }

    @Override
    public void sendVerificationCode(String phoneNum, String channel, final IZCLoginListener listener){
        // The dialog opened here is closed in onFinish of the callback below.
        showLoading("加载中...");
        IZCBaseParams params = IZCBaseParams.of();
        params.addParams("tel", phoneNum);
        params.addParams("channel", channel);
        // The client type must be set in the config, or this line throws NullPointerException
        // before any request is sent.
        params.addParams("app", config.getClientType().getLoginAppName());
        Call<Map> call = loginService.sendVerificationCode(params.build());
        call.enqueue(new ApiCallBack<Map>() {
            @Override
            public void onSuccess(Map model) {
                LogUtil.d(model.toString());
                // The cast expects resultCode as a Double; 0 counts as sent, and any other code
                // shows resultMessage and passes it to onError. Example: resultCode 0.0 shows
                // 验证码已发送 and calls onSuccess.
                if(((Double)model.get("resultCode"))==0){
                    showMessage("验证码已发送");
                    // The listener is called without a null check, so callers must pass one.
                    listener.onSuccess();
                }else {
                    String msg = (String) model.get("resultMessage");
                    showMessage(msg);
                    listener.onError(msg);
                }
            }
            @Override
            public void onFailure(String msg) {
                LogUtil.d(msg);
                showMessage(msg);
                listener.onError(msg);
            }
            @Override public void onFinish() {
                dismissDialog();
                LogUtil.d("finish");
            }
        });
    }

    public static void logout() {
        CTLoginManager.getInstance().logOut();
    }

    /**
     * Logged in means the SDK currently holds a user info model.
     */
    public static boolean hadLogin() {
        return CTLoginManager.getInstance().getUserInfoModel()!=null;
    }

    /**
     * 获取登录的用户信息
     *
     * 具体字段可以查看CTLoginManager.UserInfoViewModel的属性有哪些
     */
    public static UserInfoViewModel getUserInfoViewModel() {
        return CTLoginManager.getInstance().getUserInfoModel();
    }

    /**
     * 给请求接口添加公用的hearder参数
     */
    public static Map getHeadParams() {
        // Header values for other requests; when no user is logged in, auth falls back to an empty
        // value instead of null, and ctok is always empty.
        Map params = new HashMap();
        if (CTLoginManager.getInstance() != null) {
            params.put("syscode", CTLoginManager.getInstance().getSystemCode());
            params.put("lang", CTLoginManager.getInstance().getLanguage());
            params.put("auth", CTLoginManager.getInstance().getUserInfoModel() == null ? ""
                    : CTLoginManager.getInstance().getUserInfoModel().authentication);
            params.put("cid", CTLoginManager.getInstance().getClientID());
            params.put("ctok", "");
            params.put("cver", CTLoginManager.getInstance().getVersion());
        }
        return params;
    }

    /**
     * 发送快速登录请求
     */
    private void sendFastLogin(final String mobileNum, final String verifyCode, final IZCLoginListener listener){
        showLoading("正在登录...");
        CTFastLoginManager.sendFastLogin(mobileNum, verifyCode,
                new CTFastLoginManager.FastLoginCallBack() {
                    @Override
                    public void loginFinish(boolean isSuccess, CTFastLoginManager.CTLoginValidateResponse response) {
                        // The dialog is closed first, whatever the outcome.
                        dismissDialog();
                        if (isSuccess) {
                            showMessage("登录成功");
                            listener.onSuccess();
                        } else {
                            // The message starts as the generic failure text and only returnCode
                            // 202 or 303 replaces it; for example 303 gives the phone number
                            // followed by 验证次数超过限制, while a null response or any other code keeps
                            // 登录失败.
                            String message = "登录失败";
                            if (response != null) {
                                switch (response.returnCode) {
                                    case 202://验证码错误
                                        message = "验证码错误";
                                        break;
                                    case 303://验证次数超过限制
                                        message = mobileNum + "验证次数超过限制";
                                        break;
                                    default:
                                        break;
                                }
                            }
                            showMessage(message);
                            listener.onError(message);
                        }
                    }
                });
    }

    /**
     * Each tip helper does nothing when no activity was set or it has been collected, so toasts
     * and dialogs are optional.
     */
    private void showMessage(String msg){
        if(config.getActivity()!=null){
            Toast.makeText(config.getActivity(), msg,Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoading(String msg){
        if(config.getActivity()!=null){
            BaseBusinessUtil.showLoadingDialog(config.getActivity(), msg);
        }
    }

    private void dismissDialog(){
        if(config.getActivity()!=null){
            BaseBusinessUtil.dismissDialog(config.getActivity());
        }
    }

}
