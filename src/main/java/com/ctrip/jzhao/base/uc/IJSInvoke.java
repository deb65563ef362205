package com.ctrip.jzhao.base.uc;

/**
 * The page's call into the app, added to the web view as window.native.
 */
public interface IJSInvoke {
    void JsCallNative(String method, String params, int cbId);
}
