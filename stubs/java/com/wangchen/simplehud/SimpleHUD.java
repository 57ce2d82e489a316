// Stand-in for the SimpleHUD library (com.wangchen.simplehud), a small message box over the screen.
package com.wangchen.simplehud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows one HUD at a time. A loading message stays until dismiss() or the next message; the other
 * messages close by themselves shortly after.
 */
public class SimpleHUD {
    private static final long SHORT_DELAY = 1500;
    private static final long MEDIUM_DELAY = 2500;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private static Dialog dialog;

    public static void showLoadingMessage(Context context, String msg, boolean cancelable) {
        show(context, msg, true, cancelable, 0);
    }

    public static void showSuccessMessage(Context context, String msg) {
        show(context, msg, false, true, SHORT_DELAY);
    }

    public static void showSuccessMediumMessage(Context context, String msg) {
        show(context, msg, false, true, MEDIUM_DELAY);
    }

    public static void showErrorMessage(Context context, String msg) {
        show(context, msg, false, true, SHORT_DELAY);
    }

    public static void showInfoMessage(Context context, String msg) {
        show(context, msg, false, true, SHORT_DELAY);
    }

    public static void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // The HUD's activity is gone and its window (or its looper) with it.
            }
        }
        dialog = null;
    }

    private static void show(Context context, String msg, boolean loading, boolean cancelable, long delay) {
        dismiss();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth((int) (120 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(8 * density);
        box.setBackground(background);

        // Only a loading message gets a picture, a spinner; success, error and info messages show
        // their text alone here, while the SimpleHUD library shows its own icon above each.
        if (loading) {
            box.addView(new ProgressBar(context));
        }
        TextView text = new TextView(context);
        text.setText(msg);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, loading ? padding / 2 : 0, 0, 0);
        box.addView(text);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (delay > 0) {
            handler.postDelayed(dismissRunnable, delay);
        }
    }
}
