package com.ctrip.jzhao.base.activity;

import android.support.v7.app.AppCompatActivity;

import com.ctrip.jzhao.utils.BaseBusinessUtil;

/**
 * Common base of the app's activities.
 */
public class IZCBaseActivity extends AppCompatActivity {

    /**
     * A loading dialog still open when the screen goes is closed, and BaseBusinessUtil lets the
     * screen go.
     */
    @Override
    protected void onDestroy() {
        BaseBusinessUtil.dissmissDialog(this);
        super.onDestroy();
    }
}
