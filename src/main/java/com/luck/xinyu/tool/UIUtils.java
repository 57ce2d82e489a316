package com.luck.xinyu.tool;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes for ad requests, which are given in dp.
 */
public class UIUtils {

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels / dm.density;
    }
}
