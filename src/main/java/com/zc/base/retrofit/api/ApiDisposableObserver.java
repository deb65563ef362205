package com.zc.base.retrofit.api;

import io.reactivex.observers.DisposableObserver;

/**
 * Observer of one API request: onSuccess with the body or onFailure with a readable message, then
 * onFinish exactly once.
 */
public abstract class ApiDisposableObserver<T> extends DisposableObserver<T> {

    public abstract void onSuccess(T model);

    public abstract void onFailure(String msg);

    public abstract void onFinish();

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(ApiCallBack.messageOf(e));
        onFinish();
    }

    @Override
    public void onComplete() {
        onFinish();
    }
}
