/*
 * Declares two Retrofit forms of the same GET request to api/q/, each sending path, channel id,
 * fields and a cstart/cend range as query parameters. pictureResult returns a Call that the caller
 * executes or enqueues, and pictureResultRx returns an RxJava Observable.
 */
package com.ctrip.jzhao.main.picture.model;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PictureService {
    /**
     * @param path        news-list-for-channel
     * @param channel_id  u241 ...
     * @param fields
     * @param cstart 开始条数
     * @param cend  结束条数
     */
    @GET("api/q/")
    Call<PictureResult> pictureResult(@Query("path") String path,
                                            @Query("channel_id") String channel_id,
                                            @Query("fields") String fields,
                                            @Query("cstart") int cstart,
                                            @Query("cend") int cend);

    /**
     * Same request and parameters as pictureResult, but the response comes as an Observable, so
     * callers subscribe with RxJava instead of running a Call.
     */
    @GET("api/q/")
    Observable<PictureResult> pictureResultRx(@Query("path") String path,
                                              @Query("channel_id") String channel_id,
                                              @Query("fields") String fields,
                                              @Query("cstart") int cstart,
                                              @Query("cend") int cend);

}
