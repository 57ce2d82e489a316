/*
 * Contract for a card pager adapter: page count, base elevation, card views and page selection.
 */
package com.luck.xinyu.wall;

import android.support.v7.widget.CardView;

public interface CardAdapter {

    public final static int MAX_ELEVATION_FACTOR = 8;

    int getCount();

    float getBaseElevation();

    CardView getCardViewAt(int position);

    void onPageSelected(int position);
}
