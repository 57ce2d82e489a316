/*
 * Lists the saved bookmarks of one category as a pull-to-refresh list and lets the user delete an
 * entry or return one to the calling screen. Bookmarks are read from the xUtils database ten rows
 * at a time, in descending id order. Each row is converted to JSON and appended to rowsArray. The
 * adapter reads rowsArray on every call, so replacing or extending that array and then notifying
 * the adapter is all it takes to redraw. A refresh reloads the first page, and "load more" uses
 * the current row count as the offset.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.entities.Bookmark;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.x;

public class BookmarkActivity extends Activity implements
		XListView.IXListViewListener {

	TextView navTitleTextView;
	
	/**
	 * Rows per database page; both the first load and each "load more" request ask for at most
	 * this many.
	 */
	int pageSize = 10;

	XListView myListView;
	ArrayList<HashMap<String, String>> mylist;

	/**
	 * False until the adapter has been attached once; setNewsListView uses it to choose between
	 * setAdapter and notifyDataSetChanged.
	 */
	boolean alreadyLoadListView;

	/**
	 * Backing data for the adapter, one JSON object per bookmark in display order; getView,
	 * delWeibo and the jump listener all index it by list position.
	 */
	JSONArray rowsArray;

	MyListViewAdapter myListAdapter;
	
	int pageIndex;
	
	/**
	 * Category filter matched by equality against the cate_id column; with no extras it is the
	 * literal "all", so only rows stored with that value match.
	 */
	String curCateId;
	
	DbManager.DaoConfig daoConfig;






	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(android.R.style.Theme_Light_NoTitleBar);  
		StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
		setContentView(R.layout.activity_main_nav);
		
		navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
		Button buttonFunnyRefresh = (Button) findViewById(R.id.buttonFunnyRefresh);
		Button buttonBookmark = (Button) findViewById(R.id.navButtonBookmark);
		Button buttonBackTag = (Button) findViewById(R.id.buttonBackTag);
		Button buttonFunnyRefreshForEmpty = (Button) findViewById(R.id.buttonFunnyRefreshForEmpty);
		
		buttonFunnyRefresh.setVisibility(View.GONE);
		buttonBookmark.setVisibility(View.GONE);
		buttonFunnyRefreshForEmpty.setVisibility(View.VISIBLE);
		buttonBackTag.setVisibility(View.VISIBLE);

		buttonBackTag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		myListView = (XListView) findViewById(R.id.lv_news);
		myListAdapter = new MyListViewAdapter();
		// Load-more is always enabled; getInfoListMore itself decides whether more rows exist.
		myListView.setPullLoadEnable(true);
		myListView.setXListViewListener(this);

		this.alreadyLoadListView = false;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle !=null ) {
			curCateId = bundle.getString("cateId");
		}else {
			curCateId = "all";
		}
		daoConfig = Options.getDbOptions();
		
		// Database options must be set before this first load, because getInfoList opens the
		// database with daoConfig.
		getInfoList();
		MyTool.xinyuTongji("open_bookmark");
		
	}

	
	@Override
	protected void onResume() {
		LogUtil.d("on Resume");
		super.onResume();
	}
	

	@Override
	public void onRefresh() {
		JCVideoPlayer.releaseAllVideos();
		// Clearing the flag makes setNewsListView attach the adapter again instead of only
		// notifying it.
		this.alreadyLoadListView = false;
		getInfoList();
	}

	@Override
	public void onLoadMore() {
		getInfoListMore();
	}

	/**
	 * Smooth-scrolls toward row 0, then after 100 ms jumps straight to row 0 if the smooth scroll
	 * has not reached the top.
	 */
	public void scrollToListviewTop(final AbsListView view ) {
        view.smoothScrollToPosition(0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getFirstVisiblePosition() > 0) {
                    view.setSelection(0);
                }
            }
        }, 100);
	}

	/**
	 * Runs at the start of every full load; it resets the title and stops both the refresh and the
	 * load-more indicators so neither keeps spinning after the synchronous query.
	 */
	private void hideNetLoading() {
		navTitleTextView.setText("书签");
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}

	private void getInfoList() {
		this.hideNetLoading();

		// A fresh array replaces the old one before the query, so if the query throws, the list
		// shows no rows rather than stale ones.
		this.rowsArray = new JSONArray();

		try {
			DbManager db = x.getDb(daoConfig);
			this.pageIndex = 0;
			// Offset is 10 * 0 = 0 here, so this always reads the first page.
			List<Bookmark> bookmarks = db.selector(Bookmark.class).where("cate_id", "=", curCateId).orderBy("id",true).limit(this.pageSize).offset(this.pageSize * this.pageIndex).findAll();
			// Both branches refresh the list; only the footer hint differs, telling the user
			// whether more can be loaded or that no bookmarks exist.
			if (bookmarks != null && bookmarks.size() != 0) {
				for (int i = 0; i < bookmarks.size(); i++) {
					Bookmark bookmark = bookmarks.get(i);
					JSONObject jsonObject = bookmark.getJSONObject();
					rowsArray.put(jsonObject);
				}
				setNewsListView();
				((TextView) findViewById(R.id.xlistview_footer_hint_textview))
				.setText("查看更多");
				
			} else {
				setNewsListView();
				((TextView) findViewById(R.id.xlistview_footer_hint_textview))
						.setText("暂无书签数据");

			}
		} catch (Throwable e) {

		}
	}
	
	private void getInfoListMore() {
		// Stopped first so the footer indicator ends on every return path, including the early one
		// below.
		myListView.stopLoadMore();

		// With nothing loaded there is nothing to page after, so no query is made.
		if (rowsArray.length() == 0) {
			((TextView) findViewById(R.id.xlistview_footer_hint_textview))
					.setText("暂无书签数据");
			return;
		}

		try {
			DbManager db = x.getDb(daoConfig);
			// The page index is advanced before the query and stays advanced when the page comes
			// back empty. The next page starts after the rows shown, which deletions may have made fewer.
			this.pageIndex++;
			// Example: 10 rows were shown and one was deleted, so rowsArray has 9 entries and the
			// table has one row fewer; offset 9 resumes exactly after the last visible row.
			List<Bookmark> bookmarks = db.selector(Bookmark.class).where("cate_id", "=", curCateId).orderBy("id",true).limit(this.pageSize).offset(rowsArray.length()).findAll();
			if (bookmarks.size() == 0) {
				Toast.makeText(BookmarkActivity.this, "没有更多书签了!", Toast.LENGTH_SHORT).show();
				return;
			}
			//有 更多数据

			for(int i =0;i<bookmarks.size();i++){
				Bookmark bookmark = bookmarks.get(i);
				JSONObject jsonObject = bookmark.getJSONObject();
				rowsArray.put(jsonObject);
			}
			
			// The adapter is already attached by getInfoList, so a notify is enough here.
			myListAdapter.notifyDataSetChanged();
			
		} catch (Throwable e) {
			Toast.makeText(BookmarkActivity.this, "没有更多书签了!",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void setNewsListView() {
		if (this.rowsArray != null) {
			if (this.alreadyLoadListView) {
				this.myListAdapter.notifyDataSetChanged();
			} else {
				this.myListView.setAdapter(this.myListAdapter);
				this.alreadyLoadListView = true;
			}
		} else {
			System.out.println("no database");
		}

	}


	
	/**
	 * Removes the row at clickRow from the database and from the list. The delete matches on
	 * news_id alone, so every stored bookmark with that news_id goes, whatever its category. The
	 * array is then rebuilt without that index; for example, rows [A, B, C] with clickRow 1 become
	 * [A, C].
	 */
	private void delWeibo() {
		DbManager db = x
				.getDb(daoConfig);

		JSONObject jsonObject;
		try {
			jsonObject = (JSONObject) this.rowsArray.get(this.clickRow);
			String newsId = jsonObject.getString("news_id");
			db.delete(Bookmark.class,
					WhereBuilder.b("news_id", "=", newsId));
			JSONArray tmpRowsArray = new JSONArray();
			if(this.rowsArray!=null){
				for(int i=0;i<this.rowsArray.length();i++){
					if (i!=this.clickRow) {
						tmpRowsArray.put(this.rowsArray.get(i));
					}
				}
			}
			this.rowsArray = tmpRowsArray;
			this.myListAdapter.notifyDataSetChanged();
		} catch (JSONException e) {

		} catch (Throwable e) {

		}

	}



	/**
	 * Reads the row position from the view tag that getView set, then deletes that row.
	 */
	protected class OnDelButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			clickRow = (Integer) v.getTag();
			    delWeibo();
			
		}
	}
	
	/**
	 * Returns the row's tb_id to the caller under "goto_tb_id" with RESULT_OK and closes this
	 * screen.
	 */
	protected class OnJumpButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			clickRow = (Integer) v.getTag();
			try {
				JSONObject row = (JSONObject)rowsArray.get(clickRow);
				String newsTbId = row.getString("tb_id");
				Intent intent = new Intent();
				intent.putExtra("goto_tb_id", newsTbId);
				setResult(RESULT_OK,intent);
				finish();  
			} catch (JSONException e) {
				
			}
		}
	}

	/**
	 * Position of the last tapped row, shared between the click listeners and delWeibo.
	 */
	int clickRow;

	class MyListViewAdapter extends BaseAdapter {
		private static final String TAG = "MyListViewAdapter";

		@Override
		public int getCount() {
			return rowsArray.length();

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Views are recycled, so the tags and listeners below are set again on every bind to
			// keep each tag equal to the row's current position.
			LayoutInflater inflater = getLayoutInflater();
			if(convertView==null){
				convertView = inflater.inflate(R.layout.view_bookmark_container,
					    null);
			}

			try {
				JSONObject row = (JSONObject) rowsArray.get(position);

				// 标题
				TextView post_title = (TextView) convertView
						.findViewById(R.id.postTitle);
				TextView postDate = (TextView) convertView
						.findViewById(R.id.postDate);
				final float scale = getResources().getDisplayMetrics().density;
				// Converts dp to pixels with rounding; at density 2.0, 5 dp gives (int) 10.5 = 10
				// px and 15 dp gives 30 px.
				post_title.setPadding((int) (5 * scale + 0.5f), (int) (15 * scale + 0.5f),(int) (5 * scale + 0.5f), (int) (15 * scale + 0.5f));

				post_title.setText(row.getString("title"));
				postDate.setText(row.getString("timeStr"));
				
				// Read on each bind, so a font-size change applies as soon as rows are redrawn; a
				// missing or unrecognised value keeps the default of 17, while "size0" gives 15
				// and "size4" gives 23.
				String title_font_siezi = ACache.get(BookmarkActivity.this).getAsString("title_font_size");
                int textSize = 17;
                if (title_font_siezi!=null) {
                    if (title_font_siezi.equals("size0")) {
                        textSize = 15;
                    }
                    if (title_font_siezi.equals("size1")) {
                        textSize = 16;
                    }
                    if (title_font_siezi.equals("size2")) {
                        textSize =17;
                    }
                    if (title_font_siezi.equals("size3")) {
                        textSize = 20;
                    }
                    if (title_font_siezi.equals("size4")) {
                        textSize = 23;
                    }
                }
                post_title.setTextSize(textSize);   

				// 删除按钮
				OnDelButtonClickListener listener = new OnDelButtonClickListener();
				LinearLayout buttonImgDelPic = (LinearLayout) convertView
						.findViewById(R.id.buttonDelContainer);
				buttonImgDelPic.setTag(position);
				buttonImgDelPic.setOnClickListener(listener);
				
				// 查看全文按钮
				OnJumpButtonClickListener jumpListener = new OnJumpButtonClickListener();
				LinearLayout buttonJump = (LinearLayout) convertView
						.findViewById(R.id.buttonJumpContainer);
				buttonJump.setTag(position);
				buttonJump.setOnClickListener(jumpListener);
			} catch (JSONException e) {

				e.printStackTrace();
			}
			
			return convertView;
		}
	}

}
