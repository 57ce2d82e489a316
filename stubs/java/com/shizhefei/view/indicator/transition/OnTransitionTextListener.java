// Stand-in for the ViewPagerIndicator library's (com.shizhefei) OnTransitionTextListener.
package com.shizhefei.view.indicator.transition;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shizhefei.view.indicator.Indicator;

/**
 * Gives the text of the selected tab and of the other tabs their own colour and size (in sp).
 */
public class OnTransitionTextListener implements Indicator.OnTransitionListener {
    private int selectColor;
    private int unSelectColor;
    private float selectSize;
    private float unSelectSize;
    private boolean hasColor;
    private boolean hasSize;

    public OnTransitionTextListener setColor(int selectColor, int unSelectColor) {
        this.selectColor = selectColor;
        this.unSelectColor = unSelectColor;
        hasColor = true;
        return this;
    }

    public OnTransitionTextListener setSize(float selectSize, float unSelectSize) {
        this.selectSize = selectSize;
        this.unSelectSize = unSelectSize;
        hasSize = true;
        return this;
    }

    @Override
    public void onTransition(View tabView, boolean selected) {
        // Colour and size switch at once between the two states here, whereas the library's
        // OnTransitionTextListener blends them by how far the page is dragged toward the tab.
        TextView textView = findTextView(tabView);
        if (textView == null) {
            return;
        }
        if (hasColor) {
            textView.setTextColor(selected ? selectColor : unSelectColor);
        }
        if (hasSize) {
            textView.setTextSize(selected ? selectSize : unSelectSize);
        }
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView textView = findTextView(group.getChildAt(i));
                if (textView != null) {
                    return textView;
                }
            }
        }
        return null;
    }
}
