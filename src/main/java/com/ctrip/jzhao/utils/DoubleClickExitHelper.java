/*
 * Turns two Back presses within EXIT_WINDOW ms into finishing the activity. The hosting activity
 * has to pass its onKeyDown calls here. The first press sets a flag, and a task delayed on the
 * main looper clears it again.
 */
package com.ctrip.jzhao.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * 再按一次退出: the first Back shows a toast, a second Back within two seconds finishes the Activity.
 */
public class DoubleClickExitHelper {
    private static final long EXIT_WINDOW = 2000;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isOnKeyBacking;
    private final Runnable onBackTimeRunnable = new Runnable() {
        @Override
        public void run() {
            isOnKeyBacking = false;
        }
    };

    public DoubleClickExitHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Back returns true so the activity skips its default handling; other keys return false.
     * Example: presses at 0 ms and 1500 ms finish the activity, but at 2500 ms the flag has
     * already been cleared, so the toast shows again.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (isOnKeyBacking) {
            mHandler.removeCallbacks(onBackTimeRunnable);
            mActivity.finish();
        } else {
            isOnKeyBacking = true;
            Toast.makeText(mActivity, "再按一次退出", Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(onBackTimeRunnable, EXIT_WINDOW);
        }
        return true;
    }
}
