/*
 * Fetches one page of a picture channel and reports it to a PictureView. The constructor attaches
 * the view and builds the service from the base presenter's Retrofit client, so both must exist
 * before loadData runs. loadData shows loading, hands the Rx request to the base presenter's
 * subscriptions, and routes the result or error text to the view, hiding loading in onFinish.
 */
package com.ctrip.jzhao.main.picture.presenter;

import com.ctrip.jzhao.base.mvp.presenter.BasePresenter;
import com.ctrip.jzhao.main.picture.model.PictureResult;
import com.ctrip.jzhao.main.picture.model.PictureService;
import com.ctrip.jzhao.main.picture.view.PictureView;
import com.zc.base.retrofit.api.ApiDisposableObserver;
import com.zc.base.util.LogUtil;

public class PicturePresenter extends BasePresenter<PictureView> {

    private PictureService ps;

    public PicturePresenter(PictureView photoView) {
        attachView(photoView);
        ps = mRetrofitClient.getService(PictureService.class);
    }

    public void loadData() {
        mView.showLoading();
        // The range is fixed at items 0 to 10 of channel u241, so each call reloads the same first
        // page.
        addSubscription(ps.pictureResultRx("channel|news-list-for-channel","u241", "up", 0, 10),
                new ApiDisposableObserver<PictureResult>() {
                    @Override
                    public void onSuccess(PictureResult model) {
                        mView.onSuccess(model);
                    }

                    @Override
                    public void onFailure(String msg) {
                        mView.onError(msg);
                    }

                    @Override
                    public void onFinish() {
                        LogUtil.d("onFinish");
                        mView.hideLoading();
                    }
                });
    }

}
