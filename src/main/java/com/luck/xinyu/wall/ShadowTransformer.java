package com.luck.xinyu.wall;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

/**
 * Lifts the card the pager is moving away from and lowers the one coming in, between the base
 * elevation and base × MAX_ELEVATION_FACTOR. Reaching a card through getCardViewAt is also what
 * loads its picture, and a selected page passes its position on to the adapter.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private ViewPager mViewPager;
    private CardAdapter mAdapter;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        mViewPager = viewPager;
        mAdapter = adapter;
        // The pager reports a scroll at (current page, offset 0) when it first lays out its pages
        // and when the adapter's data change, so the first card (even a lone one) is reached then.
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void transformPage(View page, float position) {
        // Elevation is handled in onPageScrolled, where page positions are known.
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int count = mAdapter.getCount();
        if (position < 0 || position >= count) {
            return;
        }
        float baseElevation = mAdapter.getBaseElevation();
        float extraElevation = baseElevation * (CardAdapter.MAX_ELEVATION_FACTOR - 1);

        // position is the page on the left; as positionOffset grows the page on its right comes in.
        setCardElevation(position, baseElevation + extraElevation * (1 - positionOffset));
        if (position + 1 < count) {
            setCardElevation(position + 1, baseElevation + extraElevation * positionOffset);
        }
        // After a jump the card on the left may still be raised; a settled page lowers it.
        if (positionOffset == 0 && position > 0) {
            setCardElevation(position - 1, baseElevation);
        }
    }

    private void setCardElevation(int position, float elevation) {
        CardView cardView = mAdapter.getCardViewAt(position);
        if (cardView != null) {
            cardView.setCardElevation(elevation);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mAdapter.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
