/*
 * Converts pixels to dip with the system density, rounded: 30 px at density 2.0 gives 15.
 */
package com.ctrip.ubt.mobile.util;

import android.content.res.Resources;

public class PxDipUtil {

    public static int formatPxToDip(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
