/*
 * Pages wallpaper cards in a ViewPager, with one CardFragment per element of the JSON array given
 * to updateData. The hosting WallActivity keeps a list of positions whose image is already bound.
 * getCardViewAt adds to that list and CardFragment.onDestroyView removes from it, so a page is
 * bound once per fragment view. Selecting a page copies that row's timeStr into the activity's
 * title.
 */
package com.luck.xinyu.wall;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class CardFragmentPagerAdapter extends FragmentStatePagerAdapter implements CardAdapter {

    private Context _context = null;
    private List<CardFragment> mFragments;
    private float mBaseElevation;
    public JSONArray wallArr;

    public CardFragmentPagerAdapter(FragmentManager fm, float baseElevation, Context context) {
        super(fm);
        this._context = context;
        mFragments = new ArrayList<>();
        mBaseElevation = baseElevation;

    }

    public void updateData(JSONArray arr){
        this.wallArr = arr;
        // Replacing all fragments and then notifying makes getCount equal the new array length; an
        // empty array leaves no pages.
        if(this.mFragments != null)this.mFragments.clear();
        for (int i = 0; i < wallArr.length(); i++) {

            CardFragment cardFragment = new CardFragment();
            cardFragment._context  = this._context;
            addCardFragment(cardFragment);
        }

        this.notifyDataSetChanged();
    }
    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        LogUtil.d("getCardViewAt " + position);

        WallActivity wallActivity = (WallActivity) this._context;

        // Load the card image only the first time this position is shown
        if (!wallActivity.alreadyLoadImgPsitionArr.contains(position)){
            // The position is marked before parsing. After a JSONException here, later calls take
            // the getCardView path and return the unbound card.
            wallActivity.alreadyLoadImgPsitionArr.add(position);
            try {
                JSONObject rowInfo = (JSONObject)wallArr.get(position);
                return  mFragments.get(position).getNewCardView(rowInfo.getString("pic"), rowInfo.getString("id"), position);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return mFragments.get(position).getCardView();
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        LogUtil.d("getItem " + position);
        return mFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        // super may hand back a fragment restored from saved state rather than the one getItem
        // returned. Storing it keeps getCardViewAt working on the instance that is actually
        // attached. The set needs a position below the list size.
        Object fragment = super.instantiateItem(container, position);
        mFragments.set(position, (CardFragment) fragment);

        return fragment;
    }

    public void addCardFragment(CardFragment fragment) {

        mFragments.add(fragment);
    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.d("onPageSelected");
        try {
            // A position past the array makes get throw, and the catch then leaves the title
            // unchanged.
            JSONObject rowInfo = (JSONObject)wallArr.get(position);
            WallActivity wallActivity = (WallActivity) this._context;
            wallActivity.setNavTitle(rowInfo.getString("timeStr"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
