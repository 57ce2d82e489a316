/*
 * Shows the favourites stored in the local xUtils database as Weibo rows, in a pull-to-refresh
 * XListView, ten rows per page in reverse id order. onCreate keeps the database config and calls
 * getInfoList, which rebuilds rowsArray from the first page and hands it to FavoListViewAdapter
 * through setNewsListView. Pull-to-refresh goes back through getInfoList, and pull-to-load-more
 * goes through getInfoListMore. getInfoListMore appends the next page to the same rowsArray the
 * adapter holds, then notifies it. Video playback is stopped on pause and on refresh, and
 * storage-permission results are handled by request code.
 */
package com.luck.xinyu;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.entities.Weibo;
import com.luck.xinyu.model.FavoListViewAdapter;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.luck.xinyu.view.MainContainerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class FavoActivity extends FragmentActivity implements XListView.IXListViewListener {

    protected static final String kShareUrl = "https://share.example/q.php?id=";
    public static final String kFavoSyncUrl = "http://api.example/xinyu_favo/sync.php";

    ArrayList<HashMap<String, String>> mylist;
    /**
     * Holds the rows of every page loaded so far; the adapter is given this same array, so
     * appended rows reach it without copying.
     */
    public JSONArray rowsArray;


    XListView myListView;
	public FavoListViewAdapter favoListAdapter;
    
    /**
     * False until the adapter has been attached; setNewsListView attaches it once and afterwards
     * only notifies it.
     */
    boolean alreadyLoadListView;
    TextView navTitleTextView;


    int screen_w;
    int clickRow;
    /**
     * Reset to 0 for the first page and incremented on each load-more, but the load-more query
     * offsets by rowsArray.length() instead.
     */
    int pageIndex;
    int runCount;

    /**
     * Page size for both the first-page query and each load-more query.
     */
    int pageSize = 10;

	ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayImgOptions;



    String shareTitle = "";
    String shareUrl = "";
    String sharePicUrl = "";

    String content_type = "";

    boolean imgLoadComplete = true;
    /**
     * Set once in onCreate; every database query opens the database with it, so it must be set
     * before getInfoList runs.
     */
    DbManager.DaoConfig daoConfig;
    
	@Override
	public void onBackPressed() {
		// If the video player consumes the back press, the activity stays open.
		if (JCVideoPlayer.backPress()) {
            return;
        }
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Videos are released whenever the activity leaves the foreground, so playback does not
        // continue behind another screen.
        JCVideoPlayer.releaseAllVideos();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.d("MainActivity onConfigurationChanged");
        super.onConfigurationChanged(newConfig);//必须调用父类方法
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated layout uses it.
		this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(FavoActivity.this, R.color.navColor);
		this.setContentView(R.layout.activity_main_nav);

        // Publishes this activity's support fragment manager through a static Options field, so
        // code outside the activity can reach it.
        Options.global_favo_fragment_mangaer = getSupportFragmentManager();

        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);

        Button emptyRefreshButton = (Button) findViewById(R.id.buttonFunnyRefreshForEmpty);
        Button buttonFunnyRefresh = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button navButtonBookmark = (Button) findViewById(R.id.navButtonBookmark);
        Button buttonBack = (Button) findViewById(R.id.buttonBackTag);

        buttonFunnyRefresh.setVisibility(View.GONE);
        navButtonBookmark.setVisibility(View.GONE);
        emptyRefreshButton.setVisibility(View.VISIBLE);



        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoActivity.this.finish();
            }
        });

        myListView = (XListView) findViewById(R.id.lv_news);
        // Enables the pull-up gesture that triggers onLoadMore.
        myListView.setPullLoadEnable(true);
        myListView.setXListViewListener(this);
        myListView.setVerticalScrollBarEnabled(false);
        myListView.setDividerHeight(0);

        favoListAdapter = new FavoListViewAdapter(FavoActivity.this);
        displayImgOptions = Options.getListOptions();
        alreadyLoadListView = false;


        // Must come before getInfoList, which opens the database with this config.
        daoConfig = Options.getDbOptions();
        getInfoList();

        MyTool.xinyuTongji("open_favo");

    }
    
    /**
     * Reloads the first page without resetting alreadyLoadListView, so the attached adapter is
     * only notified.
     */
    public void chnageTabThisView() {
        LogUtil.d("chnageTabThisView");
        getInfoList();
    }
    @Override
    protected void onResume() {
        LogUtil.d("on Resume");
        super.onResume();
    }

    @Override
    public void onRefresh() {
        /**
         * 释放全部视频
         */
        JCVideoPlayer.releaseAllVideos();
        // Cleared so that setNewsListView attaches the adapter again instead of only notifying it.
        alreadyLoadListView = false;
        getInfoList();

    }

    @Override
    public void onLoadMore() {
        //更多列表
        getInfoListMore();
    }

    private void rightBarRefreshView() {
        LogUtil.d("doRefreshView");
        JCVideoPlayer.releaseAllVideos();
        getInfoList();
        scrollToListviewTop(myListView);
    }

    /**
     * A smooth scroll may not reach the top, for example on a long list, so 100 ms later the list
     * jumps straight to row 0 if it is still lower.
     */
    public void scrollToListviewTop(final AbsListView view) {
		view.smoothScrollToPosition(0);
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
                if (view.getFirstVisiblePosition() > 0) {
                    view.setSelection(0);
                }
			}
		}, 100L);
	}
	
	
	/**
	 * Ends both the refresh and the load-more indicators and restores the title; getInfoList calls
	 * it first, so a refresh always clears the spinner.
	 */
	private void hideNetLoading() {
        navTitleTextView.setText("收藏");
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}
    
    private void getInfoList(){
		hideNetLoading();
    	// A fresh array replaces the old one, so a reload never keeps rows from earlier pages.
    	rowsArray = new JSONArray();
        
		try{
            DbManager db = x.getDb(daoConfig);

            pageIndex = 0;
			// With pageIndex 0 the offset is 10 × 0 = 0, so this reads the first ten rows, highest
			// id first.
			List<Weibo> weiboList = db.selector(Weibo.class).orderBy("id",true).limit(pageSize).offset(pageSize*pageIndex).findAll();
			if(weiboList != null && weiboList.size() != 0) {
				Weibo w;
				for(int i=0;i<weiboList.size();i++){
					w = weiboList.get(i);
					rowsArray.put(w.getJSONObject());
				}
			
                setNewsListView();
                ((TextView) findViewById(R.id.xlistview_footer_hint_textview)).setText("查看更多");
			} else {
                // An empty result still goes to the adapter, so favourites removed since the last
                // load disappear from the list.
                setNewsListView();
                ((TextView) findViewById(R.id.xlistview_footer_hint_textview)).setText("暂无收藏数据");
            }
		}catch(Throwable ex){
			
		}
    }

    private void getInfoListMore() {
        // The indicator is stopped first because every path below returns without touching it
        // again.
        myListView.stopLoadMore();
        // Nothing is shown yet, so there is no page to continue from.
        if(rowsArray.length() == 0) {
            ((TextView) findViewById(R.id.xlistview_footer_hint_textview)).setText("暂无收藏数据");
            return;
        }
        try{
            DbManager db = x.getDb(daoConfig);

            pageIndex++;
            // The next page starts after the rows shown, which cancelled favourites may have made fewer.
            List<Weibo> weiboList = db.selector(Weibo.class).orderBy("id",true).limit(pageSize).offset(rowsArray.length()).findAll();
			if(weiboList != null && weiboList.size() != 0){
				Weibo w;
				for(int i=0;i<weiboList.size();i++){
					w = weiboList.get(i);
					rowsArray.put(w.getJSONObject());
				}

                // Rows are appended to the array the adapter already shows; this assignment keeps
                // both pointing to it.
                favoListAdapter.rowsArray = rowsArray;
                favoListAdapter.notifyDataSetChanged();
			} else {
                // An empty page and a failed query both end with the same toast.
                Toast.makeText(FavoActivity.this, "没有更多收藏了!", Toast.LENGTH_SHORT).show();
            }
        }catch(Throwable ex){
            Toast.makeText(FavoActivity.this, "没有更多收藏了!", Toast.LENGTH_SHORT).show();
        }
    }
    
	private void setNewsListView() {
        // The adapter is given the current rowsArray before it is attached or notified.
        if(rowsArray!=null){
        	favoListAdapter.rowsArray = rowsArray;
            
            if(alreadyLoadListView){
            	favoListAdapter.notifyDataSetChanged();
            }else{
            	myListView.setAdapter(favoListAdapter);
                alreadyLoadListView = true;
            }
        }else{
            System.out.println("no database");
        }
		
	}


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request delivers an empty result array and counts as denied
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Code 100 saves the image whose URL was cached under "share_img_url" before the request.
        // A grant then falls through the later checks, which do not match.
        if (requestCode == 100) {
            if (granted) {
                ACache aCache = ACache.get(this);
                String share_img_url = aCache.getAsString("share_img_url");
                MainContainerView m = new MainContainerView(FavoActivity.this);
                m.saveImgToAlbum(share_img_url);
            } else {
                // Permission Denied
                Toast.makeText(FavoActivity.this, "需要同意存储权限才能保存图片哦~", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Codes 10 and 20 only tell the user whether the calendar or poster feature can now be
        // used.
        if (requestCode == 10) {
            if (granted) {
                Toast.makeText(FavoActivity.this, "现在可以制作[心语日历]了~", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Permission Denied
                Toast.makeText(FavoActivity.this, "需要同意存储权限才能制作[心语日历]哦~", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (requestCode == 20) {
            if (granted) {
                Toast.makeText(FavoActivity.this, "现在可以制作[心语海报]了~", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Permission Denied
                Toast.makeText(FavoActivity.this, "需要同意存储权限才能制作[心语海报]哦~", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

}
