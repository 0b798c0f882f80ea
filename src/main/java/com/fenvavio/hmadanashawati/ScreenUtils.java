/*
 * Static, stateless helpers that read screen facts from a context's resources; the private
 * constructor keeps the class from being instantiated.
 */
package com.fenvavio.hmadanashawati;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return  True for a screen of the large size class or bigger.
     */
    static boolean isTablet(Context context) {
        // The mask keeps only the size-class bits of screenLayout, so the long-screen and
        // layout-direction bits can't affect the comparison.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return  The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
