package com.ctrip.jzhao.base.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's activities.
 */
public class IZCBaseActivity extends AppCompatActivity {
}
