/*
 * Builds the same diary tab pager as the activity version, but as a lazily created fragment with
 * the back and bookmark buttons hidden. The view is built in onCreateViewLazy, so the adapter and
 * pager exist only after the library first triggers it. Until then myAdapter is null, and
 * setUserVisibleHint skips forwarding. The pages are children of this fragment, so they are
 * managed by its child fragment manager. The remaining lifecycle overrides only call through and
 * log.
 */
package com.luck.xinyu.diary;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.luck.xinyu.R;
import com.shizhefei.fragment.LazyFragment;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import org.xutils.common.util.LogUtil;

public class DiaryScrollFragment extends LazyFragment {

    public static final String INTENT_INT_INDEX = "intent_int_index";
    public static final String INTENT_STRING_TABNAME = "intent_String_tabname";

    private IndicatorViewPager indicatorViewPager;
    private LayoutInflater inflate;

    MyAdapter myAdapter;
    TextView navTitleTextView;

    /**
     * When this fragment becomes visible, the hint is passed on to the page currently shown.
     * Without that, the child page would not learn that its parent came back into view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.d("DiaryScrollFragment setUserVisibleHint");
        if (isVisibleToUser) {
            LogUtil.d("DiaryScrollFragment onResume");
            // This is null until onCreateViewLazy has run, and the current page can also be null
            // before the pager has made one.
            if (myAdapter != null){
                Fragment fragment = myAdapter.getCurrentFragment();
                if (fragment != null){
                    fragment.setUserVisibleHint(true);
                }
            }
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_tabmain);

        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText("心情日记");

        Button backButton = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button bookmarkButton = (Button) findViewById(R.id.navButtonBookmark);
        // GONE rather than INVISIBLE removes both buttons from the title bar's layout entirely.
        bookmarkButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.fragment_tabmain_viewPager);
        ScrollIndicatorView indicatorView = (ScrollIndicatorView) findViewById(R.id.fragment_tabmain_indicator);
        indicatorView.setBackgroundColor(Color.parseColor("#ffffff"));
        // The first colour and size are for the selected tab and the second pair for the others.
        indicatorView.setOnTransitionListener(new OnTransitionTextListener().setColor(Color.parseColor("#EE4E54"), Color.parseColor("#262626")).setSize(13, 13));
        indicatorView.setScrollBar(new ColorBar(getActivity(), Color.parseColor("#EE4E54"), 6));

        // With only two pages, both stay alive after their first creation.
        viewPager.setOffscreenPageLimit(2);
        indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);

        // Must be set before setAdapter, because the adapter's getViewForTab inflates tab views
        // through this field.
        inflate = LayoutInflater.from(getApplicationContext());
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment rather than owned by the activity.
        myAdapter = new MyAdapter(getChildFragmentManager());//调用获取fm
        indicatorViewPager.setAdapter(myAdapter);
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.d("cccc", "Fragment所在的Activity onResume, onResumeLazy " + this);
    }

    @Override
    protected void onFragmentStartLazy() {
        super.onFragmentStartLazy();
        Log.d("cccc", "Fragment 显示 " + this);
    }

    @Override
    protected void onFragmentStopLazy() {
        super.onFragmentStopLazy();
        Log.d("cccc", "Fragment 掩藏 " + this);
    }

    @Override
    protected void onPauseLazy() {
        super.onPauseLazy();
        Log.d("cccc", "Fragment所在的Activity onPause, onPauseLazy " + this);
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
        Log.d("cccc", "Fragment View将被销毁 " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("cccc", "Fragment 所在的Activity onDestroy " + this);
    }

    /**
     * Gives tab labels and page fragments for each pager position; getCount limits the pager to
     * positions 0 and 1.
     */
    private class MyAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // A recycled tab view is reused, and only a missing one is inflated; tab_top's root
            // must be a TextView for the cast below.
            if (convertView == null) {
                convertView = inflate.inflate(R.layout.tab_top, container, false);
            }
            TextView textView = (TextView) convertView;
            String titleString = (position == 2) ? "世界" :(position == 1) ? "日历":"我的" ;
            textView.setText(titleString);//设置tab上的内容
            return textView;
        }

        @Override
        public Fragment getFragmentForPage(int position) {
            // Each call builds a new fragment; position 1 gives the calendar page and position 0
            // the diary list.
            if (position == 1){
                return new DiaryCalFragment();
            }else if (position == 2){
                return new WorldListFragment();
            }
            return new DiaryListFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
