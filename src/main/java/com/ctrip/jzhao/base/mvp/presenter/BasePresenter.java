/*
 * Gives presenters a slot for their view and one container for their RxJava subscriptions. mView
 * stays null until attachView is called, so any observer that uses it needs attachView to have run
 * first.
 */
package com.ctrip.jzhao.base.mvp.presenter;

import com.ctrip.jzhao.base.mvp.view.BaseView;
import com.ctrip.jzhao.constant.Constants;
import com.zc.base.retrofit.RetrofitClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds the view and the requests of a presenter; requests run on io and answer on the main thread.
 */
public class BasePresenter<V extends BaseView> {
    protected V mView;
    protected RetrofitClient mRetrofitClient = RetrofitClient.of(Constants.URL);
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public void attachView(V view) {
        mView = view;
    }

    protected <T> void addSubscription(Observable<T> observable, DisposableObserver<T> observer) {
        // subscribeWith returns the observer itself, which is a Disposable, so the container ends
        // up holding every request the presenter started.
        mCompositeDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer));
    }
}
