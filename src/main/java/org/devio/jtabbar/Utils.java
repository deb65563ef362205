/*
 * Converts dp to pixels at screen density, rounded; for example, 10dp at density 1.5 gives 15.
 */
package org.devio.jtabbar;

import android.content.Context;

public class Utils {

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
