package com.ctrip.jzhao.base.ui;

import com.ctrip.jzhao.base.activity.IZCBaseActivity;

/**
 * Base of the app's native screens; its support FragmentManager holds their fragments.
 */
public class BaseActivity extends IZCBaseActivity {
}
