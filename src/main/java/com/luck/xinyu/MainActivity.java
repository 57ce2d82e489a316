package com.luck.xinyu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.leon.statusbar.utils.StatusBarUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

/**
 * Shows one channel's quotes: a MainFragment for the "cateId" extra, titled by "cateName", under a
 * nav bar with back, refresh and bookmarks. Tapping the title scrolls the list to the top. The back
 * key first closes a full-screen video; leaving the screen stops what plays.
 */
public class MainActivity extends FragmentActivity {

    private static final String kFragmentTag = "main_channel";
    MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(MainActivity.this, R.color.navColor);
        this.setContentView(R.layout.activity_main_channel);

        String cateId = getIntent().getStringExtra("cateId");
        String cateName = getIntent().getStringExtra("cateName");

        TextView navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText(cateName);

        // A restored activity gets its fragment back from the manager; its fields are set again
        // here, before its view is created.
        FragmentManager fm = getSupportFragmentManager();
        mainFragment = (MainFragment) fm.findFragmentByTag(kFragmentTag);
        boolean isNew = mainFragment == null;
        if (isNew) {
            mainFragment = new MainFragment();
        }
        mainFragment.navTitleTextView = navTitleTextView;
        mainFragment.p_cateId = cateId;
        mainFragment.p_cateName = cateName;
        if (isNew) {
            fm.beginTransaction().add(R.id.mainChannelContainer, mainFragment, kFragmentTag).commit();
        }

        Button buttonBack = (Button) findViewById(R.id.buttonBackTag);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
            }
        });

        Button buttonRefresh = (Button) findViewById(R.id.buttonFunnyRefresh);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.leftBarRefreshView();
            }
        });

        Button buttonBookmark = (Button) findViewById(R.id.navButtonBookmark);
        buttonBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.rightBarBookmarkView();
            }
        });

        navTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.scrollToListviewTop();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JCVideoPlayer.releaseAllVideos();
    }
}
