package com.ctrip.ubt.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

/**
 * Holds the decor view of the activity on screen, read by the QR debug screenshot; registered for
 * the activities' lifecycle by UBTMobileAgent.init, it takes the decor view of each resumed activity.
 */
public class UBTUserActionTracker implements Application.ActivityLifecycleCallbacks {
    public static View currentView;

    @Override
    public void onActivityResumed(Activity activity) {
        currentView = activity.getWindow().getDecorView();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
