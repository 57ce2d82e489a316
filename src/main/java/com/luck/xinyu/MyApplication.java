/*
 * Runs once at process start, before any activity, to initialise xUtils, pre-initialise the
 * analytics SDK with the channel "qq", and start two ad SDKs.
 */
package com.luck.xinyu;

import com.luck.xinyu.tool.TTAdManagerHolder;
import com.mob.MobApplication;
import com.qq.e.comm.managers.GDTADManager;
import com.umeng.commonsdk.UMConfigure;

import org.xutils.x;

public class MyApplication extends MobApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);

        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY","qq");

        GDTADManager.getInstance().initWith(this, "YOUR_GDT_APP_ID");

        TTAdManagerHolder.init(this);

    }
}
