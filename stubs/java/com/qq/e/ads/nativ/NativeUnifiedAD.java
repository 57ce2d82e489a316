// Stand-in for the GDT (Tencent) ad SDK's NativeUnifiedAD: a load delivers the requested number of plain ads.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.listener = listener;
    }

    public void setVideoPlayPolicy(int policy) {
    }

    public void setVideoADContainerRender(int render) {
    }

    /**
     * This always yields count ads and never calls onNoAD, unlike the real SDK.
     */
    public void loadData(int count) {
        final List<NativeUnifiedADData> ads = new ArrayList<NativeUnifiedADData>();
        for (int i = 1; i <= count; i++) {
            ads.add(new NativeUnifiedADData(i));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onADLoaded(ads);
            }
        });
    }
}
