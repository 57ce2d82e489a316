/*
 * Shows the diary screen as a standalone activity: a title bar with a back button, and a swipeable
 * pager whose tab strip is built by a nested adapter. onCreate styles the indicator, links it to
 * the ViewPager through an IndicatorViewPager, and then installs the adapter. The adapter supplies
 * a tab label and a new fragment for each position; the calendar page sits at position 1 and the
 * diary list at position 0.
 */
package com.luck.xinyu.diary;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

public class DiaryScrollActivity extends AppCompatActivity {

    public static final String INTENT_INT_INDEX = "intent_int_index";
    public static final String INTENT_STRING_TABNAME = "intent_String_tabname";

    private IndicatorViewPager indicatorViewPager;
    private LayoutInflater inflate;

    MyAdapter myAdapter;
    TextView navTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout is built with it.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
        setContentView(R.layout.fragment_tabmain);

        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText("心情日记");

        Button bookmarkButton = (Button) findViewById(R.id.navButtonBookmark);
        bookmarkButton.setVisibility(View.INVISIBLE);

        Button navButton = (Button) findViewById(R.id.buttonFunnyRefresh);
        // The shared layout's refresh button is reused as a back arrow here, so its size is reset
        // to fit the drawable.
        navButton.setBackgroundResource(R.drawable.diary_back);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) navButton.getLayoutParams();
        // applyDimension turns dp into pixels for the current screen. At density 2.0, 22 dp gives
        // 44 px wide and 15 dp gives 30 px high, and the int cast truncates any fraction.
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,22,getResources().getDisplayMetrics());
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,getResources().getDisplayMetrics());
        navButton.setLayoutParams(layoutParams);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ViewPager viewPager = (ViewPager) findViewById(R.id.fragment_tabmain_viewPager);
        ScrollIndicatorView indicatorView = (ScrollIndicatorView) findViewById(R.id.fragment_tabmain_indicator);
        indicatorView.setBackgroundColor(Color.parseColor("#ffffff"));
        // The first colour and size apply to the selected tab, and the second pair to the others,
        // so the selected tab changes only in colour.
        indicatorView.setOnTransitionListener(new OnTransitionTextListener().setColor(Color.parseColor("#EE4E54"), Color.parseColor("#262626")).setSize(13, 13));
        indicatorView.setScrollBar(new ColorBar(this, Color.parseColor("#EE4E54"), 6));

        // Two pages on each side of the current one stay alive, so with this adapter's page count
        // both pages are kept once created.
        viewPager.setOffscreenPageLimit(2);
        indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);

        // The adapter's getViewForTab reads this field, so it must be assigned before setAdapter
        // below builds the tabs.
        inflate = LayoutInflater.from(getApplicationContext());
        myAdapter = new MyAdapter(getSupportFragmentManager());//调用获取fm
        indicatorViewPager.setAdapter(myAdapter);
    }



    /**
     * Maps each pager position to a tab label and a page fragment, using the activity's fragment
     * manager.
     */
    private class MyAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // Recycled tab views are reused as they are, and only a missing one is inflated. The
            // cast below needs tab_top's root to be a TextView.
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
            // A new fragment instance is returned on every call, so the pager's fragment manager
            // is what keeps pages from being recreated.
            if (position == 1){
                return new DiaryCalFragment();
            }else if (position == 2){
                return new WorldListFragment();
            }
            return new DiaryListFragment();
        }

        @Override
        public int getCount() {
            // The pager requests only positions 0 and 1.
            return 2;
        }
    }
}
