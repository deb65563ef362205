/*
 * Retrofit declaration of the form-encoded POST to json/sendMsg that requests a verification code
 * and returns the reply as an untyped Map.
 */
package com.zc.login.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IZCLoginService {
    @FormUrlEncoded
    @POST("json/sendMsg")
    Call<Map> sendVerificationCode(@FieldMap Map<String, String> params);
}
