/*
 * Hosts a ten-tab scrolling category pager whose views are built lazily by onCreateViewLazy; a
 * preview layout stands in before that. IndicatorViewPager ties the tab strip to the ViewPager,
 * and the adapter creates an ArticleFragment for the "article" category and a MainFragment for
 * every other category id. A page-change listener keeps curSelectItemNum up to date. The refresh,
 * bookmark and title-tap handlers read it to pick which fragment type to cast the current page to
 * before forwarding the action. The title TextView is shared with every page fragment.
 */
package com.luck.xinyu;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.luck.xinyu.tool.DisplayUtil;
import com.luck.xinyu.tool.MyTool;
import com.shizhefei.fragment.LazyFragment;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

public class MainScrollFragment extends LazyFragment {
    ViewPager viewPager;
    XinyuAdapter pageAdaperAdapter;
    private IndicatorViewPager indicatorViewPager;
    TextView navTitleTextView;
    /**
     * Index of the selected page, written only by the page-change listener; it holds the int
     * default 0 until the first change.
     */
    int curSelectItemNum;

    @Override
    protected View getPreviewLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_preview, container, false);
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        setContentView(R.layout.activity_main_scroll);

        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        Button leftButton = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button rightButton = (Button) findViewById(R.id.navButtonBookmark);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                leftBarRefreshView();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rightBarBookmarkView();
            }
        });


        OnButtonClickListener listener = new OnButtonClickListener();

        // The click listener checks for this exact tag object, so the tag and the check must use
        // the same literal.
        navTitleTextView.setTag("go_top");
        navTitleTextView.setOnClickListener(listener);

        viewPager = (ViewPager) findViewById(R.id.moretab_viewPager);
        ScrollIndicatorView indicatorView = (ScrollIndicatorView) findViewById(R.id.moretab_indicator);
        indicatorView.setBackgroundColor(Color.parseColor("#ffffff"));
        indicatorView.setOnTransitionListener(
                new OnTransitionTextListener().setColor(Color.parseColor("#EE4E54"), Color.parseColor("#262626")).setSize(13, 13));
        indicatorView.setScrollBar(new ColorBar(getActivity(), Color.parseColor("#EE4E54"), 6));

        // A limit of 11 exceeds the 10 tabs, so every page stays attached once created and is not
        // destroyed when the user scrolls away from it.
        viewPager.setOffscreenPageLimit(11);
        indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);
        pageAdaperAdapter = new XinyuAdapter();
        indicatorViewPager.setAdapter(pageAdaperAdapter);


        indicatorViewPager.setOnIndicatorPageChangeListener(new IndicatorViewPager.OnIndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int preItem, int currentItem) {
                curSelectItemNum = currentItem;
            }
        });

    }


    //刷新当前view
    private void leftBarRefreshView() {
        // Index 1 is the only "article" entry in cateIdArr, so that page is an ArticleFragment and
        // every other page is a MainFragment; reordering the arrays breaks these casts.
        if (curSelectItemNum == 1) {
            ((ArticleFragment) pageAdaperAdapter.getCurrentFragment()).leftBarRefreshView();
        } else {
            ((MainFragment) pageAdaperAdapter.getCurrentFragment()).leftBarRefreshView();
        }
        MyTool.xinyuTongji("refresh_home");
    }

    private void rightBarBookmarkView() {
        if (curSelectItemNum == 1) {
            ((ArticleFragment) pageAdaperAdapter.getCurrentFragment()).rightBarBookmarkView();
        } else {
            ((MainFragment) pageAdaperAdapter.getCurrentFragment()).rightBarBookmarkView();
        }
    }


    class OnButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Compares by reference, which matches because the tag set in onCreateViewLazy is
                // the same string literal.
                if (v.getTag() == "go_top") {
                    if (curSelectItemNum == 1) {
                        ((ArticleFragment) pageAdaperAdapter.getCurrentFragment()).scrollToListviewTop();
                    } else {
                        ((MainFragment) pageAdaperAdapter.getCurrentFragment()).scrollToListviewTop();
                    }
                }
            } catch (Exception e) {
                // Any failure while forwarding the tap, such as a failed cast, is printed instead
                // of crashing the click.
                e.printStackTrace();
            }
        }
    }


    public class XinyuAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
        /**
         * Parallel to cateIdArr: the entry at each index is the tab title for the category id at
         * the same index; getCount uses this array's length.
         */
        private String[] titleArr = {"推荐", "美文", "签名", "励志", "治愈", "爱情", "友情", "伤感", "个性", "英文"};
        private String[] cateIdArr = {"all", "article", "888", "888_1", "888_2", "888_3", "888_4", "888_5", "888_6", "902"};

        public XinyuAdapter() {
            super(getFragmentManager());
            inflater = LayoutInflater.from(getApplicationContext());
        }


        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // Reuses a recycled tab view when one is given; the tab_top layout's root must be a
            // TextView for the cast below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_top, container, false);
            }
            TextView textView = (TextView) convertView;
            textView.setText(titleArr[position]);

            // Widens the tab to 1.3 times the drawn text width plus 8dp; for example, text bounds
            // ending at 42 px give 54.6, which truncates to 54, and then 8dp in pixels is added.
            int w = (int) (getTextWidth(textView) * 1.3f) + DisplayUtil.dipToPix(getApplicationContext(), 8);
            textView.setWidth(w);
            return convertView;
        }

        @Override
        public Fragment getFragmentForPage(int position) {
            MainFragment mainFragment;

            String cateId = cateIdArr[position];
            if (cateId.equalsIgnoreCase("article")) {
                ArticleFragment articleFragment = new ArticleFragment();
                // Each page receives the shared title view so it can act on the same header.
                articleFragment.navTitleTextView = navTitleTextView;
                return articleFragment;
            }
            mainFragment = new MainFragment();
            mainFragment.navTitleTextView = navTitleTextView;

            mainFragment.p_cateId = cateId;
            // Every MainFragment gets the same fixed category name, whatever its cateId.
            mainFragment.p_cateName = "美图心语";

            return mainFragment;
        }

        @Override
        public int getCount() {
            return titleArr.length;
        }

        private int getTextWidth(TextView textView) {
            if (textView == null) {
                return 0;
            }
            Rect bounds = new Rect();
            String text = textView.getText().toString();
            Paint paint = textView.getPaint();
            paint.getTextBounds(text, 0, text.length(), bounds);

            // left plus width equals the right edge of the drawn text, so any left offset of the
            // glyphs is included in the measured width.
            int width = bounds.left + bounds.width();
            return width;
        }

    }
}
