/*
 * Holds one process-wide Retrofit setup. The first call to of builds a plain OkHttpClient and a
 * Retrofit instance with Gson conversion, RxJava2 call adapters and main-thread callbacks, and
 * every later call returns that same object. Callers then get typed API proxies through
 * getService, or reach the underlying Retrofit and OkHttp objects directly.
 */
package com.zc.base.retrofit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static RetrofitClient mClient;
    private OkHttpClient mHttpClient;
    private Retrofit mRetrofit;
    private String baseUrl;

    /**
     * Synchronized so that two threads cannot both see null and build two clients. Once the
     * instance exists, the baseUrl passed by later calls is ignored.
     */
    public synchronized static RetrofitClient of(String baseUrl) {
        if(mClient ==null) {
            mClient = new RetrofitClient(baseUrl);
        }
        return mClient;
    }

    private RetrofitClient(String baseUrl) {
        this.baseUrl = baseUrl;
        init();
    }

    private void init() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        mHttpClient = builder.build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(mHttpClient)
                .callbackExecutor(new Executor() {
                    // Callbacks on the main thread, as Retrofit does on Android, on any host.
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
    }

    /**
     * 创建请求方法
     * @param tClass
     * @param <T>
     * @return
     */
    public  <T> T getService(Class<T> tClass) {
        // Retrofit.create builds a dynamic proxy for the interface, so tClass must be an
        // interface.
        return mRetrofit.create(tClass);
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }

    public OkHttpClient getHttpClient() {
        return mHttpClient;
    }
}
