// Stand-in for the GDT (Tencent) ad SDK's NativeExpressADView: a solid placeholder reading 广告.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.pi.AdData;

public class NativeExpressADView extends FrameLayout {
    private static final int AUTO_HEIGHT_DP = 180;

    private final NativeExpressAD.NativeExpressADListener listener;
    private final int number;

    NativeExpressADView(Context context, ADSize adSize, NativeExpressAD.NativeExpressADListener listener, int number) {
        super(context);
        this.listener = listener;
        this.number = number;
        float density = context.getResources().getDisplayMetrics().density;
        int width = adSize.getWidth() > 0 ? Math.round(adSize.getWidth() * density) : LayoutParams.MATCH_PARENT;
        // AUTO_HEIGHT, or any height that is not positive, gives a fixed 180 dp here, where the
        // real SDK sizes the view to its content.
        int height = Math.round((adSize.getHeight() > 0 ? adSize.getHeight() : AUTO_HEIGHT_DP) * density);
        TextView placeholder = new TextView(context);
        placeholder.setText("广告");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(0xFFDDE3EA);
        addView(placeholder, new LayoutParams(width, height));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeExpressADView.this.listener.onADClicked(NativeExpressADView.this);
            }
        });
    }

    /**
     * This always reports success and never calls onRenderFail, as the real SDK can.
     */
    public void render() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRenderSuccess(NativeExpressADView.this);
            }
        });
    }

    public AdData getBoundData() {
        return new AdData() {
            @Override
            public String getTitle() {
                return "示例广告 " + number;
            }

            @Override
            public String getDesc() {
                return "这是第 " + number + " 条示例广告";
            }

            @Override
            public int getAdPatternType() {
                return AdPatternType.NATIVE_2IMAGE_2TEXT;
            }

            @Override
            public <T> T getProperty(Class<T> type) {
                return null;
            }
        };
    }

    public void destroy() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
