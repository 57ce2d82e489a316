// Stand-in for the Umeng common SDK's UMConfigure: analytics are not sent, so set-up does nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static void preInit(Context context, String appKey, String channel) {
    }
}
