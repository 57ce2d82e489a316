// Stand-in for ShareSDK's OnekeyShare: a plain panel of platforms and custom logos; a share always succeeds.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

    /** Platform name to the label shown in the panel, in panel order. */
    private static final Map<String, String> PLATFORMS = new LinkedHashMap<String, String>();

    static {
        PLATFORMS.put("SinaWeibo", "新浪微博");
        PLATFORMS.put("Wechat", "微信好友");
        PLATFORMS.put("WechatMoments", "微信朋友圈");
        PLATFORMS.put("WechatFavorite", "微信收藏");
        PLATFORMS.put("QQ", "QQ");
        PLATFORMS.put("QZone", "QQ空间");
        PLATFORMS.put("ShortMessage", "短信");
    }

    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String imagePath;
    private Bitmap imageData;
    private String url;
    private boolean silent;
    private String platform;
    private final Set<String> hidden = new HashSet<String>();
    private final List<CustomerLogo> logos = new ArrayList<CustomerLogo>();
    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageData(Bitmap imageData) {
        this.imageData = imageData;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setTheme(OnekeyShareTheme theme) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setShareFromQQAuthSupport(boolean support) {
    }

    public void setDialogMode() {
    }

    public void addHiddenPlatform(String name) {
        hidden.add(name);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizeCallback) {
        this.customizeCallback = customizeCallback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        logos.add(new CustomerLogo(logo, label, listener));
    }

    public void show(Context context) {
        final Context appContext = context.getApplicationContext();
        if (platform != null) {
            final String name = platform;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    share(appContext, name);
                }
            });
            return;
        }

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(scroll).create();

        for (Map.Entry<String, String> entry : PLATFORMS.entrySet()) {
            if (hidden.contains(entry.getKey())) {
                continue;
            }
            final String name = entry.getKey();
            TextView item = entry(context, entry.getValue(), null);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    share(appContext, name);
                }
            });
            list.addView(item);
        }
        for (final CustomerLogo logo : logos) {
            TextView item = entry(context, logo.label, logo.logo);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    logo.listener.onClick(v);
                }
            });
            list.addView(item);
        }
        dialog.show();
    }

    private static TextView entry(Context context, String label, Bitmap logo) {
        TextView item = new TextView(context);
        item.setText(label);
        item.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setCompoundDrawablePadding(pad);
        if (logo != null) {
            item.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), logo), null, null, null);
        }
        return item;
    }

    /** Runs the customize callback, then reports the share as done. */
    private void share(Context context, String name) {
        Platform plat = ShareSDK.getPlatform(context, name);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setImagePath(imagePath);
        if (customizeCallback != null) {
            customizeCallback.onShare(plat, params);
        }
        Log.d("OnekeyShare", "share to " + name + ": " + params + " titleUrl=" + titleUrl + " url=" + url
                + " imageUrl=" + imageUrl + " imageData=" + (imageData != null) + " silent=" + silent);
        if (callback != null) {
            callback.onComplete(plat, Platform.ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    private static class CustomerLogo {
        final Bitmap logo;
        final String label;
        final View.OnClickListener listener;

        CustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
            this.logo = logo;
            this.label = label;
            this.listener = listener;
        }
    }
}
