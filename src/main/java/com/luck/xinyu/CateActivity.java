/*
 * Lists channels fetched as one JSON array and opens a tapped channel's list in MainActivity,
 * passing its cid and cname. The channel with cid "888" and lock "on" stays behind a share dialog
 * until a cached unlock flag reads "yes". A completed share through the one-key share panel writes
 * that flag. The rows, the adapter and the click listener share rowsArray, which each full load
 * replaces; full loads run on create, on pull-down and from the refresh button. Paging is
 * disabled, so there is no load-more path.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.luck.xinyu.tool.ACache;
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

public class CateActivity extends Activity implements XListView.IXListViewListener {

	XListView myListView;
	MyListViewAdapter myListAdapter;
	ArrayList<HashMap<String, String>> mylist;
	/**
	 * Null until the first full load parses; each later success replaces it as a whole, and rows
	 * are never appended.
	 */
	JSONArray rowsArray;
	protected static final String kAppName = "频道列表";
	protected static final String kGetCateUrl = "http://api.example/yulu/andriod10/cate19.php";
	/**
	 * The download page, used as both the title link and the content link of the share.
	 */
	public static final String kShareFriendsUrl = "http://download.example/xinyu/down.php";
	int runCount = 0;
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
		// Pull-up paging is off, which is why onLoadMore is empty: the whole channel list arrives
		// in one response.
		myListView.setPullLoadEnable(false);
		myListView.setXListViewListener(this);
		// The callbacks of this request use navTitleTextView and myListView, so both are assigned
		// above before it starts.
		getInfoList();

		// umeng online config
		String ad_switcher = MobclickAgent.getConfigParams(this, "ad_switcher");
		LogUtils.d("ad_switcher:" + ad_switcher);

		// Shared by every row's icon: one placeholder for all states, memory and disc caching,
		// RGB_565 bitmaps and corners rounded with radius 60.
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

	/**
	 * Stays empty because paging is disabled in onCreate.
	 */
	@Override
	public void onLoadMore() {
	}

	/**
	 * The title shows loading text until hideNetLoading restores kAppName after either outcome.
	 */
	private void rightBarRefreshView() {
		navTitleTextView.setText("内容载入中...");
		LogUtils.d("doRefreshView");
		curPage = 1;
		getInfoList();
	}

	private void hideNetLoading() {
		SimpleHUD.dismiss();
		navTitleTextView.setText(kAppName);
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}

	private void getInfoList() {
		// Unlike the article requests, this one sets no custom user agent.
		HttpUtils http = new HttpUtils();
		// Reuses a cached response for 10,000 ms, so a refresh within ten seconds can return the
		// same channels.
		http.configCurrentHttpCacheExpiry(10 * 1000);
		http.send(HttpRequest.HttpMethod.GET, kGetCateUrl, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				// The blocking HUD appears only before the first list has loaded; later refreshes
				// use the pull header.
				if (rowsArray == null) {
					SimpleHUD.showLoadingMessage(CateActivity.this, "内容载入中...",
							true);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.d("web onFailure");
				hideNetLoading();
				Toast.makeText(CateActivity.this, "网络连接失败!",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.d("web onSuccess");
				hideNetLoading();
				try {
					// Replaces the whole array on success; a body that is not a JSON array keeps
					// the previous channels and shows the maintenance toast.
					rowsArray = new JSONArray(responseInfo.result);
					LogUtils.d("rowsArray size:" + rowsArray.length());
					setNewsListView();
				} catch (JSONException e) {
					Toast.makeText(CateActivity.this, "服务器维护中,请稍后再试!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	// 填充数据
	private void setNewsListView() {
		if (rowsArray != null) {
			justUpdateListView = true;
			// Re-attaches the adapter after every full load so the list redraws from the new
			// array.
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
			// No null check is needed because the adapter is attached only after rowsArray is
			// assigned.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				// Reuses recycled row views; the name and icon are set again below for the new
				// position.
				view = getLayoutInflater().inflate(R.layout.cate_list_item,
						null);
			} else {
				view = convertView;
			}
			try {
				JSONObject rowInfo = (JSONObject) rowsArray.get(position);
				TextView bookName = (TextView) view
						.findViewById(R.id.book_name);
				ImageView bookImageView = (ImageView) view
						.findViewById(R.id.book_icon);
				// Reads "cname" and "icon"; a missing key throws and ends binding for this row, so
				// the recycled view keeps its old values.
				bookName.setText(" " + rowInfo.getString("cname"));

				imageLoader.displayImage(rowInfo.getString("icon"),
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
				// Stores the position as the tag so the click listener can find the tapped channel
				// in rowsArray.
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
			clickRow = (Integer) v.getTag();
			JSONObject rowInfo;
			try {
				rowInfo = (JSONObject) rowsArray.get(clickRow);

				// Read on every tap, so an unlock written by the share callback takes effect on
				// the next tap; the null check makes a missing flag count as locked.
				String unlockStatus = ACache.get(CateActivity.this).getAsString(
						"unlock_qm_cate");
				Boolean isUnLock = (unlockStatus != null && unlockStatus
						.equals("yes"));
				// The dialog appears only when all three conditions hold: cid is exactly "888",
				// lock is exactly "on" and the flag is not "yes". For example, cid 888 with lock
				// "off" opens directly.
				if (rowInfo.getString("cid").toString().equals("888")
						&& rowInfo.getString("lock").toString().equals("on")
						&& !isUnLock) {
					new AlertDialog.Builder(CateActivity.this)
							.setMessage("独乐乐不如众乐乐，分享给好友，可以解锁精品神秘频道哦~")
							.setPositiveButton("分享一下",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											// Opens the share panel silently with no preset
											// platform; the dialog does not open the channel
											// itself, so the user taps the row again after
											// unlocking.
											showShare(true, null, false);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										// Cancel only closes the dialog, and the channel stays
										// locked.
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).show();
				} else {
					Intent intent = new Intent(CateActivity.this,
							MainActivity.class);
					Bundle bundle = new Bundle();
					// MainActivity receives the channel as "cateId" and "cateName" string extras.
					bundle.putString("cateId", rowInfo.getString("cid")
							.toString());
					bundle.putString("cateName", rowInfo.getString("cname")
							.toString());
					intent.putExtras(bundle);
					startActivity(intent);
				}

			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Builds the share panel with a fixed title, text, image and download link. When platform is
	 * null, as it is from the unlock dialog, no platform is preset and the user chooses one in the
	 * panel.
	 */
	private void showShare(boolean silent, String platform, boolean captureView) {
		final String shareTitle = "美图心语";
		final String shareText = "一段美文，一幅插画，愉悦你的眼，温暖你的心！";
		String sharePicUrl = "http://static.example/icons/xinyu.png";
		String shareUrl = kShareFriendsUrl;

		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(shareTitle);

		oks.setImageUrl(sharePicUrl);
		oks.setTitleUrl(shareUrl);
		oks.setText(shareText);
		oks.setUrl(shareUrl);
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		// 自定义主题
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// 编辑页面显示为Dialog模式
		oks.setDialogMode();

		// 定制分享平台的分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// Only WechatMoments receives this longer bracketed title; every other platform
				// keeps shareTitle.
				if ("WechatMoments".equals(platform.getName())) {
					paramsToShare
							.setTitle("【美图心语】一段美文，一幅插画，愉悦你的眼，温暖你的心！");
				}
			}
		});

		// These five platforms are hidden from the panel, so the user chooses among the platforms
		// that remain.
		oks.addHiddenPlatform(SinaWeibo.NAME);
		oks.addHiddenPlatform(QQ.NAME);
		oks.addHiddenPlatform(Wechat.NAME);
		oks.addHiddenPlatform(ShortMessage.NAME);
		oks.addHiddenPlatform(WechatFavorite.NAME);
		// The unlock depends on this callback, because only its onComplete writes the flag.
		oks.setCallback(new OneKeyShareCallback());
		oks.show(CateActivity.this);
	}

	/**
	 * Only onComplete changes state; error and cancel leave the special channel locked, so the
	 * dialog appears again on the next tap.
	 */
	public class OneKeyShareCallback implements PlatformActionListener {

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			Log.d(this.getClass().getSimpleName(), res.toString());
			// Any completed share unlocks the channel, whichever platform was used. The flag lasts
			// 60*60*24*365*10 = 315,360,000 seconds, which is below the int maximum of
			// 2,147,483,647, so the product does not overflow; leap days are not counted.
			SimpleHUD.showSuccessMessage(CateActivity.this, "恭喜你，解锁成功！");
			// ten years, in seconds
			ACache.get(CateActivity.this).put("unlock_qm_cate", "yes",
					60 * 60 * 24 * 365 * 10);
		}

		@Override
		public void onError(Platform plat, int action, Throwable t) {
			// The error is only printed, and the unlock flag is not written.
			t.printStackTrace();
		}

		@Override
		public void onCancel(Platform plat, int action) {
		}
	}
}
