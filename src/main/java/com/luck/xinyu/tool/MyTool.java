/*
 * Reports a named event through MobclickAgent using the xUtils application context; a null context
 * sends nothing, and any Throwable is caught and logged at debug level.
 */
package com.luck.xinyu.tool;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class MyTool {

    /** Sends one statistics event; never throws. */
    public static void xinyuTongji(String event) {
        try {
            Context ctx = x.app();
            if (ctx != null) {
                MobclickAgent.onEvent(ctx, event);
            }
        } catch (Throwable e) {
            LogUtil.d("xinyuTongji " + event + " failed: " + e);
        }
    }
}
