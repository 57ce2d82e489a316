// Stand-in for Umeng analytics' MobclickAgent: page tracking and events do nothing and no online parameters are set.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    /** No online parameter is set, so every key gives "". */
    public static String getConfigParams(Context context, String key) {
        return "";
    }
}
