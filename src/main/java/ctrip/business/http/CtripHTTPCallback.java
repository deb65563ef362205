package ctrip.business.http;

import com.squareup.okhttp.Callback;

/**
 * CtripHTTPClient异步请求的回调
 */
public interface CtripHTTPCallback extends Callback {

}
