// Stand-in for ShareSDK's ShareSDK entry class: hands out one Platform per name.
package cn.sharesdk.framework;

import android.content.Context;

import com.mob.MobApplication;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
    private static Context appContext;

    public static void initSDK(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Platform getPlatform(Context context, String name) {
        initSDK(context);
        return getPlatform(name);
    }

    public static synchronized Platform getPlatform(String name) {
        Context context = MobApplication.getContext() != null ? MobApplication.getContext() : appContext;
        Platform platform = platforms.get(name);
        if (platform == null || platform.context != context) {
            platform = new Platform(context, name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
