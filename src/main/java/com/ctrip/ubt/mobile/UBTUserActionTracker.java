package com.ctrip.ubt.mobile;

import android.view.View;

/**
 * Holds the decor view of the activity on screen, read by the QR debug screenshot.
 */
public class UBTUserActionTracker {
    public static View currentView;
}
