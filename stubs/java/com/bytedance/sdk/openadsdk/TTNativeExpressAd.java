// Stand-in for the Pangle (ByteDance) ad SDK's TTNativeExpressAd: a solid placeholder reading 广告, with a close button for dislike.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TTNativeExpressAd {
    private final FrameLayout expressView;
    private final float widthDp;
    private final float heightDp;
    private final List<FilterWord> filterWords = new ArrayList<FilterWord>();
    private ExpressAdInteractionListener interactionListener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private TTDislikeDialogAbstract dislikeDialog;

    /** Sizes in dp; a height of 0 means automatic, which gives a 16:9 ad. */
    TTNativeExpressAd(Context context, float widthDp, float heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp > 0 ? heightDp : Math.round(widthDp * 9 / 16);
        filterWords.add(new FilterWord("不感兴趣"));
        filterWords.add(new FilterWord("看过了"));
        filterWords.add(new FilterWord("内容质量差"));

        float density = context.getResources().getDisplayMetrics().density;
        expressView = new FrameLayout(context);
        expressView.setLayoutParams(new ViewGroup.LayoutParams(Math.round(this.widthDp * density),
                Math.round(this.heightDp * density)));
        TextView placeholder = new TextView(context);
        placeholder.setText("广告");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(0xFFE8E0D0);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactionListener != null) {
                    interactionListener.onAdClicked(expressView, getInteractionType());
                }
            }
        });
        expressView.addView(placeholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("×");
        close.setPadding(16, 0, 16, 0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDislike();
            }
        });
        expressView.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /** The app's own dialog if it set one, otherwise the first reason goes straight to its callback. */
    private void showDislike() {
        if (dislikeDialog != null) {
            dislikeDialog.show();
        } else if (dislikeCallback != null) {
            dislikeCallback.onSelected(0, filterWords.get(0).getName());
        }
    }

    public View getExpressAdView() {
        return expressView;
    }

    public void render() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (interactionListener != null) {
                    interactionListener.onRenderSuccess(expressView, widthDp, heightDp);
                }
            }
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public void setDislikeDialog(TTDislikeDialogAbstract dialog) {
        this.dislikeDialog = dialog;
    }

    public List<FilterWord> getFilterWords() {
        return filterWords;
    }

    public PersonalizationPrompt getPersonalizationPrompt() {
        return null;
    }

    /** The stand-in ads open a page, so they never download and the listener is never called. */
    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_BROWSER;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /** A stand-in ad is a single slide, so there is nothing to rotate. */
    public void setSlideIntervalTime(int intervalMs) {
    }

    public void destroy() {
        ViewGroup parent = (ViewGroup) expressView.getParent();
        if (parent != null) {
            parent.removeView(expressView);
        }
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
