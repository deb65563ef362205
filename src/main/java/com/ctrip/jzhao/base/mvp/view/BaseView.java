/*
 * Contract for views that can show and hide a loading indicator.
 */
package com.ctrip.jzhao.base.mvp.view;

public interface BaseView {
    void showLoading();
    void hideLoading();


}
