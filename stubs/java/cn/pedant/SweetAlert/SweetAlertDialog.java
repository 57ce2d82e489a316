// Stand-in for SweetAlertDialog (cn.pedant.SweetAlert): an alert dialog with a picture, title, text and two buttons.
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Only the custom-image type can show a picture in this stub; the library's other types draw their
 * own error, success, warning or progress graphics, which this class never does.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
    public static final int CUSTOM_IMAGE_TYPE = 4;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final int alertType;
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView contentView;
    private final Button cancelButton;
    private final Button confirmButton;
    private OnSweetClickListener cancelClickListener;
    private OnSweetClickListener confirmClickListener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(6 * density);
        root.setBackground(background);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(View.GONE);
        int imageSize = (int) (64 * density);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        imageParams.bottomMargin = pad / 2;
        root.addView(imageView, imageParams);

        titleView = new TextView(context);
        titleView.setTextSize(19);
        titleView.setTextColor(0xFF575757);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentView = new TextView(context);
        contentView.setTextSize(14);
        contentView.setTextColor(0xFF797979);
        contentView.setGravity(Gravity.CENTER);
        contentView.setVisibility(View.GONE);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = pad / 2;
        root.addView(contentView, contentParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = pad;
        root.addView(buttons, buttonsParams);

        cancelButton = newButton(context, "取消", 0xFFD0D0D0, density);
        cancelButton.setVisibility(View.GONE);
        buttons.addView(cancelButton);
        confirmButton = newButton(context, "确定", 0xFFAEDEF4, density);
        buttons.addView(confirmButton);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private Button newButton(Context context, String text, int color, float density) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(4 * density);
        button.setBackground(background);
        button.setMinWidth((int) (90 * density));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (8 * density);
        params.rightMargin = (int) (8 * density);
        button.setLayoutParams(params);
        button.setOnClickListener(this);
        return button;
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public SweetAlertDialog setTitleText(String text) {
        showText(titleView, text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        showText(contentView, text);
        return this;
    }

    /** A null or empty text hides the cancel button. */
    public SweetAlertDialog setCancelText(String text) {
        showText(cancelButton, text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        showText(confirmButton, text);
        return this;
    }

    public SweetAlertDialog setCustomImage(int resourceId) {
        if (alertType == CUSTOM_IMAGE_TYPE) {
            imageView.setImageResource(resourceId);
            imageView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /** Shows the picture at url through the app's image loader; a null url shows none. */
    public SweetAlertDialog setCustomImageUrl(String url) {
        if (alertType == CUSTOM_IMAGE_TYPE && url != null && url.length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(url, imageView);
        }
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // A button without a listener just calls dismiss() here, while the library closes with
        // dismissWithAnimation and plays its closing animation first.
        OnSweetClickListener listener = v == cancelButton ? cancelClickListener : confirmClickListener;
        if (listener != null) {
            listener.onClick(this);
        } else {
            dismiss();
        }
    }
}
