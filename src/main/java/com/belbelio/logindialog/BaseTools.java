/*
 * Static helpers that read the default display's metrics through the window service and return its
 * width or height in pixels; each call builds a fresh DisplayMetrics and nothing is cached between
 * calls.
 */
package com.belbelio.logindialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class BaseTools {
	
	/**
	 * 获取屏幕尺寸 宽
	 */
	
    public static int getWindowWidth (Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics fills the passed object in place, and the return below reads the field it
        // set.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }
    
    /**
     * 获取屏幕尺寸 高
     */
    public static int getWindowHeigh (Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

}
