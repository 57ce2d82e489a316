// Stand-in for MobSDK's com.mob.MobApplication: an Application that keeps itself for SDK calls made without a Context.
package com.mob;

import android.app.Application;
import android.content.Context;

public class MobApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    /** The running application, or null before onCreate. */
    public static Context getContext() {
        return context;
    }
}
