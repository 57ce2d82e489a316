/*
 * Shows a pull-to-refresh list of articles fetched as a JSON array, and opens a tapped article in
 * WebviewActivity. A full load runs on create, on pull-down and from the title bar's refresh
 * button; it replaces rowsArray and re-attaches the adapter. A load-more request names the id of
 * the last row held, appends the returned rows to the same array and then notifies the adapter.
 * The adapter, the click listener and both requests share rowsArray. The adapter is attached only
 * after a first response has parsed, so getCount never runs while the array is null.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.wangchen.simplehud.SimpleHUD;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends Activity implements XListView.IXListViewListener {

	XListView myListView;
	MyListViewAdapter myListAdapter;
	ArrayList<HashMap<String, String>> mylist;
	/**
	 * Holds the rows in display order. It is null until the first full load parses; after that it
	 * is either replaced by a new array or appended to, never set back to null.
	 */
	JSONArray rowsArray;
	protected static final String kAppName = "美文美段";
	protected static final String kGetArticleUrl = "http://feed.example/yulu/andriod10/article.php";
	/**
	 * Prefix for load-more requests: the "id" of the last row held is appended, so each request
	 * names the last row the list already has.
	 */
	protected static final String kGetArticleMoreUrl = "http://feed.example/yulu/andriod10/article.php?id=";
	int runCount = 0;
	/**
	 * Raised before each load-more request and lowered again when that request fails or the server
	 * answers "nodata"; full loads reset it to 1.
	 */
	int curPage = 0;
	int clickRow = 0;
	TextView navTitleTextView;
	boolean justUpdateListView = false;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayImgOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
		Button refreshBtn = (Button) findViewById(R.id.buttonFunnyRefresh);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightBarRefreshView();
			}
		});
		myListView = (XListView) findViewById(R.id.lv_news);
		myListAdapter = new MyListViewAdapter();
		// Enables pull-up paging, which is what makes XListView call onLoadMore at the bottom of
		// the list.
		myListView.setPullLoadEnable(true);
		myListView.setXListViewListener(this);
		// The callbacks of this first request use navTitleTextView and myListView, so both are
		// assigned above before it starts.
		getInfoList();

		// umeng online config
		String ad_switcher = MobclickAgent.getConfigParams(this, "ad_switcher");
		LogUtils.d("ad_switcher:" + ad_switcher);

		// Shared by every row's image load: one placeholder for loading, empty URI and failure,
		// memory and disc caching, RGB_565 to use half the memory of ARGB_8888, and corners
		// rounded with radius 60.
		displayImgOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.find_loading)
				.showImageForEmptyUri(R.drawable.find_loading)
				.showImageOnFail(R.drawable.find_loading).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.resetViewBeforeLoading(true)
				.displayer(new RoundedBitmapDisplayer(60)).build();
		curPage = 1;
	}

	@Override
	public void onRefresh() {
		curPage = 1;
		getInfoList();
	}

	@Override
	public void onLoadMore() {
		getInfoListMore();
	}

	/**
	 * The title shows loading text until hideNetLoading puts the app name back, which happens on
	 * both success and failure.
	 */
	private void rightBarRefreshView() {
		navTitleTextView.setText("内容载入中...");
		LogUtils.d("doRefreshView");
		curPage = 1;
		getInfoList();
	}

	/**
	 * Stops both the pull header and the load-more footer so that neither indicator keeps
	 * spinning, whichever one started the request.
	 */
	private void hideNetLoading() {
		SimpleHUD.dismiss();
		navTitleTextView.setText(kAppName);
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}

	private void getInfoList() {
		String userAgent = Options.getAppUserAgent();
		HttpUtils http = new HttpUtils(userAgent);
		// A cached GET response for this URL is reused for 10 * 1000 = 10,000 ms, so a refresh
		// within ten seconds can return the same rows.
		http.configCurrentHttpCacheExpiry(10 * 1000);
		http.send(HttpRequest.HttpMethod.GET, kGetArticleUrl,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The blocking HUD appears only while nothing has loaded yet; later
						// refreshes rely on the list's own pull header.
						if (rowsArray == null) {
							SimpleHUD.showLoadingMessage(ArticleActivity.this,
									"内容载入中...", true);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.d("web onFailure");
						hideNetLoading();
						Toast.makeText(ArticleActivity.this, "网络连接失败!",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.d("web onSuccess");
						hideNetLoading();
						try {
							// A full load replaces the whole array and drops rows added by
							// load-more. A body that is not a JSON array leaves the previous rows
							// in place and shows the maintenance toast.
							rowsArray = new JSONArray(responseInfo.result);
							LogUtils.d("rowsArray size:" + rowsArray.length());
							setNewsListView();
						} catch (JSONException e) {
							Toast.makeText(ArticleActivity.this, "服务器维护中,请稍后再试!",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	/**
	 * Pages onward from the last row held. With 20 rows, lastId is 19 and that row's "id" ends the
	 * request URL; if that row has no "id", the URL ends with the bare prefix.
	 */
	private void getInfoListMore() {
		// 首次加载尚未成功时没有可续载的数据
		if (rowsArray == null) {
			myListView.stopLoadMore();
			return;
		}
		int lastId = rowsArray.length() - 1;
		String moreLastId = "";
		try {
			moreLastId = ((JSONObject) rowsArray.get(lastId)).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Raised before the request; both the failure branch and the "nodata" branch undo it.
		curPage++;
		String getLastUrl = kGetArticleMoreUrl + moreLastId;
		LogUtils.d("getLastUrl:" + getLastUrl);
		String userAgent = Options.getAppUserAgent();
		HttpUtils http = new HttpUtils(userAgent);
		http.send(HttpRequest.HttpMethod.GET, getLastUrl, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.d("web onFailure");
				curPage--;
				myListView.stopLoadMore();
				Toast.makeText(ArticleActivity.this, "网络连接失败!",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.d("web loadmore onSuccess");
				// Stopped on every success so the footer can be pulled again.
				myListView.stopLoadMore();
				// A literal "nodata" body, in any letter case, marks the end of the list and
				// leaves rowsArray untouched.
				if (responseInfo.result.equalsIgnoreCase("nodata")) {
					curPage--;
					Toast.makeText(ArticleActivity.this, "已经是最后一页了",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONArray jsonResult = new JSONArray(
								responseInfo.result);
						for (int i = 0; i < jsonResult.length(); i++) {
							JSONObject oj;
							oj = jsonResult.getJSONObject(i);
							// Appends in place to the array the adapter reads, so
							// notifyDataSetChanged below is enough and no new adapter is needed.
							rowsArray.put(oj);
						}
						justUpdateListView = true;
						myListAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						// A body that is neither "nodata" nor an array of objects also counts as
						// the last page; rows appended before a failing element stay in the list.
						Toast.makeText(ArticleActivity.this, "最后一页了!",
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}

	// 填充数据
	private void setNewsListView() {
		if (rowsArray != null) {
			justUpdateListView = true;
			// Runs after every full load, so the list redraws from the newly assigned array.
			myListView.setAdapter(myListAdapter);
		} else {
			System.out.println("no database");
		}
	}

	// 数据适配器
	class MyListViewAdapter extends BaseAdapter {

		private static final String TAG = "MyListViewAdapter";

		@Override
		public int getCount() {
			// No null check is needed here because the adapter is attached only after rowsArray is
			// assigned.
			return rowsArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from rowsArray by position in getView and in the click listener, not
			// through getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// Reuses recycled row views; the text and image are set again below, and the
			// resetViewBeforeLoading option clears the old picture.
			if (convertView == null) {
				view = getLayoutInflater()
						.inflate(R.layout.article_list_item, null);
			} else {
				view = convertView;
			}
			try {
				JSONObject rowInfo = (JSONObject) rowsArray.get(position);
				TextView bookName = (TextView) view
						.findViewById(R.id.book_name);
				TextView bookTime = (TextView) view
						.findViewById(R.id.book_time);
				ImageView bookImageView = (ImageView) view
						.findViewById(R.id.book_icon);
				// A missing "title", "cTime" or "pic" key throws here, and binding stops for this
				// row; fields not yet set keep whatever the recycled view showed.
				bookName.setText(" " + rowInfo.getString("title"));
				bookTime.setText(" " + rowInfo.getString("cTime"));
				// All four listener methods are empty, so the displayed result depends only on
				// displayImgOptions.
				imageLoader.displayImage(rowInfo.getString("pic"),
						bookImageView, displayImgOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});

				OnReadButtonClickListener readListener = new OnReadButtonClickListener();
				LinearLayout readLayout = (LinearLayout) view
						.findViewById(R.id.book_full_layout);
				// Stores the row position as the layout's tag so that one listener class can look
				// up the row; a new listener is created on each bind.
				readLayout.setTag(position);
				readLayout.setOnClickListener(readListener);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	protected class OnReadButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// getView stored an int position, which is autoboxed to Integer, so this cast matches
			// the tag.
			clickRow = (Integer) v.getTag();
			Log.d("xxx", "clickRow " + clickRow);
			JSONObject rowInfo;
			try {
				rowInfo = (JSONObject) rowsArray.get(clickRow);
				Intent intent = new Intent(ArticleActivity.this,
						WebviewActivity.class);
				Bundle bundle = new Bundle();
				// WebviewActivity receives "id", "title" and "pic" as string extras; a row missing
				// any of them throws before startActivity, and the tap does nothing.
				bundle.putString("id", rowInfo.getString("id"));
				bundle.putString("title", rowInfo.getString("title"));
				bundle.putString("pic", rowInfo.getString("pic"));
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (JSONException e) {
			}
		}
	}
}
