package com.belbelio.logindialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.luck.xinyu.R;

/**
 * A login panel that sits at the bottom of its parent, hidden at first. show() slides it up,
 * dismiss() slides it down, and the status listener hears of each change.
 */
public class LoginView extends FrameLayout {

    private static final long kAnimDuration = 250;

    private View mPanel;
    private boolean mShow = false;
    private ObjectAnimator mAnimator;
    private onStatusListener mStatusListener;

    public interface onStatusListener {
        void onShow();

        void onDismiss();
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built at once, so the login rows can be found as soon as the layout is inflated.
        LayoutInflater.from(context).inflate(R.layout.login_view_panel, this, true);
        mPanel = findViewById(R.id.loginPanel);
    }

    public void setOnStatusListener(onStatusListener listener) {
        mStatusListener = listener;
    }

    public boolean isShow() {
        return mShow;
    }

    public void show() {
        if (mShow) {
            return;
        }
        mShow = true;
        mPanel.setVisibility(View.VISIBLE);
        startSlide(panelHeight(), 0f);
        if (mStatusListener != null) {
            mStatusListener.onShow();
        }
    }

    public void dismiss() {
        if (!mShow) {
            return;
        }
        mShow = false;
        startSlide(mPanel.getTranslationY(), panelHeight());
        if (mStatusListener != null) {
            mStatusListener.onDismiss();
        }
    }

    private void startSlide(float fromY, float toY) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ObjectAnimator.ofFloat(mPanel, "translationY", fromY, toY);
        mAnimator.setDuration(kAnimDuration);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A slide cancelled by a later show() must not hide the panel.
                if (!mShow) {
                    mPanel.setVisibility(View.GONE);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * The panel's height, measured against the window width while it has not been laid out yet.
     */
    private float panelHeight() {
        int height = mPanel.getHeight();
        if (height == 0) {
            int widthSpec = MeasureSpec.makeMeasureSpec(BaseTools.getWindowWidth(getContext()), MeasureSpec.EXACTLY);
            mPanel.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = mPanel.getMeasuredHeight();
        }
        return height;
    }
}
