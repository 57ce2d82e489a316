// Stand-in for the GDT (Tencent) ad SDK's NativeUnifiedADData: one plain image ad with fixed sample values.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.constants.AdPatternType;

import java.util.List;

public class NativeUnifiedADData {
    private final int number;
    private NativeADEventListener eventListener;

    NativeUnifiedADData(int number) {
        this.number = number;
    }

    public String getTitle() {
        return "示例应用 " + number;
    }

    public String getDesc() {
        return "这是第 " + number + " 条示例广告，点击了解详情";
    }

    public String getIconUrl() {
        return "http://img.example/pic/120x120/ad_icon_" + number + ".png";
    }

    public String getImgUrl() {
        return "http://img.example/pic/1280x720/ad_image_" + number + ".jpg";
    }

    public int getAdPatternType() {
        return AdPatternType.NATIVE_2IMAGE_2TEXT;
    }

    public boolean isAppAd() {
        return true;
    }

    /** 0: not installed yet (the button offers a download). */
    public int getAppStatus() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }

    public long getDownloadCount() {
        return 12000L * number;
    }

    /** Out of 10. */
    public int getAppScore() {
        return 9;
    }

    /** Taps on the clickable views are reported to the event listener. */
    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams,
                             List<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventListener != null) {
                        eventListener.onADClicked();
                    }
                }
            });
        }
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.eventListener = listener;
    }

    /** The stand-in ads are image ads, so there is no video to bind. */
    public void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener) {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
