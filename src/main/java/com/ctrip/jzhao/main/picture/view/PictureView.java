/*
 * View contract for the picture screen: BaseView plus callbacks for a loaded result or an error
 * message.
 */
package com.ctrip.jzhao.main.picture.view;

import com.ctrip.jzhao.base.mvp.view.BaseView;
import com.ctrip.jzhao.main.picture.model.PictureResult;

public interface PictureView extends BaseView {
    void onSuccess(PictureResult result);
    void onError(String msg);
}
