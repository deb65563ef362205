/*
 * Turns Retrofit's two callback paths into the onSuccess, onFailure and onFinish hooks. Error
 * responses and thrown errors both become one message string for onFailure.
 */
package com.zc.base.retrofit.api;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Callback of one API call: onSuccess with the body or onFailure with a readable message, then
 * onFinish.
 */
public abstract class ApiCallBack<T> implements Callback<T> {

    public abstract void onSuccess(T model);

    public abstract void onFailure(String msg);

    public abstract void onFinish();

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A successful status with a null body, such as 204, also goes to onFailure, as "HTTP 204
        // No Content".
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
        } else {
            onFailure("HTTP " + response.code() + " " + response.message());
        }
        onFinish();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(messageOf(t));
        onFinish();
    }

    /**
     * Package-private so that ApiDisposableObserver builds the same text. An HttpException gives
     * its code and reason, and an IOException gets the network-error prefix. Any other error uses
     * its message, or toString when the message is null.
     */
    static String messageOf(Throwable e) {
        if (e instanceof HttpException) {
            HttpException http = (HttpException) e;
            return "HTTP " + http.code() + " " + http.message();
        }
        if (e instanceof IOException) {
            return "网络异常: " + e.getMessage();
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
