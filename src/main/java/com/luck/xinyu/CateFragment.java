/*
 * Shows a channel list fetched as one JSON array and opens a channel's article screen when a row
 * is tapped. onCreateViewLazy wires the list and starts getInfoList, whose callback stores the
 * parsed array in rowsArray. MyListViewAdapter reads that array directly for each row's name and
 * icon. Pull-to-refresh repeats the same fetch and replaces the whole array. A tapped row opens
 * MainActivity with its cid and cname, except a locked row with cid 888, which asks for a share
 * until OneKeyShareCallback records an unlock flag in ACache that the click handler checks.
 */
package com.luck.xinyu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.luck.xinyu.tool.ACache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.shizhefei.fragment.LazyFragment;
import com.wangchen.simplehud.SimpleHUD;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CateFragment extends LazyFragment implements XListView.IXListViewListener {


	//频道
	protected static final String kGetCateUrl = "http://api.example/yulu/andriod20/cate22.php";
	protected static final String kAppName = "频道列表";
	/**
	 * Used as both the title link and the content link of the share sheet in showShare.
	 */
	public static final String kShareFriendsUrl = "http://download.example/xinyu/down.php";

	ArrayList<HashMap<String, String>> mylist;

	int curPage;
	TextView navTitleTextView;
	XListView myListView;
	MyListViewAdapter myListAdapter;
	/**
	 * Parsed response. It is null until the first successful fetch, and that null also decides
	 * whether getInfoList shows the blocking loading HUD.
	 */
	JSONArray rowsArray;


	/**
	 * Position of the last tapped row, read back from the row view's tag.
	 */
	int clickRow;
	boolean justUpdateListView;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayImgOptions ;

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
		setContentView(R.layout.activity_main_nav);


		navTitleTextView = (TextView)findViewById(R.id.categoryTitle);
		Button buttonFunnyRefresh = (Button) findViewById(R.id.buttonFunnyRefresh);
		Button buttonBackTag = (Button) findViewById(R.id.buttonBackTag);
		Button navButtonBookmark = (Button) findViewById(R.id.navButtonBookmark);

		buttonFunnyRefresh.setVisibility(View.GONE);
		buttonBackTag.setVisibility(View.GONE);
		navButtonBookmark.setVisibility(View.GONE);

		myListView = (XListView) findViewById(R.id.lv_news);
		myListAdapter = new MyListViewAdapter();
		// Pull-up loading is off, matching the empty onLoadMore; only pull-to-refresh reaches this
		// fragment's listener.
		myListView.setPullLoadEnable(false);
		myListView.setXListViewListener(this);


		// Starts the first fetch; rowsArray is still null here, so the full-screen loading HUD is
		// shown.
		getInfoList();



        // Row icons are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes
        // per pixel instead of 4 for ARGB_8888. Each view is cleared before loading so a recycled
        // row never shows the previous icon, and icons are drawn with a corner radius of 60.
        displayImgOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.find_loading)
                .showImageForEmptyUri(R.drawable.find_loading)
                .showImageOnFail(R.drawable.find_loading)
				.cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
				.resetViewBeforeLoading(true)
				.displayer(new RoundedBitmapDisplayer(60))
                .build();


		curPage = 1;


		
	}

	@Override
	public void onRefresh() {

		// Resets paging and refetches. Since rowsArray is already set, progress shows only in the
		// list header, which hideNetLoading later closes.
		curPage = 1;
		getInfoList();
		
	}

	@Override
	public void onLoadMore() {

		
	}	






	private void rightBarRefreshView() {

		navTitleTextView.setText("内容载入中...");


		LogUtil.d("doRefreshView");
		curPage = 1;

		getInfoList();
	}


	// 隐藏网络加载中
	private void hideNetLoading() {
		// Called on both success and failure, so the HUD and the list's refresh and load-more
		// indicators never stay open after a request ends.
		SimpleHUD.dismiss();

		navTitleTextView.setText(kAppName);

        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");


	}



	// 获取列表信息
	private void getInfoList() {



		// 发送http请求
		if(rowsArray == null){
			// Only the first load blocks with a HUD; later refreshes keep the existing rows
			// visible.
			SimpleHUD.showLoadingMessage(getActivity(), "内容载入中...", true);		
		}

		RequestParams httpParam = new RequestParams(kGetCateUrl);
		// A 5000 ms connect timeout; a timeout ends in onError like any other network failure.
		httpParam.setConnectTimeout(5000);

	    x.http().get(httpParam,
	            new Callback.CommonCallback<String>() {
	                @Override
	                public void onSuccess(String result) {
						LogUtil.d("web onSuccess");
						hideNetLoading();

						try {
							// Replaces the whole array rather than merging, so a refresh drops
							// rows the server no longer returns. A body that is not a JSON array
							// lands in the catch and keeps the previous rowsArray.
							rowsArray = new JSONArray(result);

							LogUtil.d("rowsArray size:"+rowsArray.length());

							setNewsListView();
						} 

						catch (JSONException  e) {
							Toast.makeText(getActivity(),"服务器维护中,请稍后再试!",Toast.LENGTH_SHORT).show();
						}

	                }
	                @Override
	                public void onError(Throwable ex, boolean isOnCallback) {
						LogUtil.d("web onFailure");	
						hideNetLoading();					
						Toast.makeText(getActivity(),"网络连接失败!",Toast.LENGTH_SHORT).show();
	                }
	                @Override
	                public void onCancelled(CancelledException cex) {
	                }
	                @Override
	                public void onFinished() {
	                }
	            });

		
	}


	// 生成列表内容（ListView样式）
	private void setNewsListView() {

		// getCount reads rowsArray without a null check, so the adapter must never be attached
		// while the array is null.
		if(rowsArray==null)
			return;

		justUpdateListView = true;

		// Setting the adapter again after each fetch makes the list re-read getCount and redraw
		// every row from the new array.
		myListView.setAdapter(myListAdapter);

	}







	/**
	 * Builds the share sheet for the app download link. The silent and platform arguments pass
	 * straight through, and a platform is set only when one is given. The five platforms added as
	 * hidden are left out of the sheet. Only the platform named WechatMoments gets the longer
	 * title, through the customize callback.
	 */
	private void showShare(boolean silent, String platform, boolean captureView) {
		final OnekeyShare oks = new OnekeyShare();
		
		oks.setTitle("美图心语");
		oks.setText("一段美文，一幅插画，愉悦你的眼，温暖你的心！");
		oks.setImageUrl("http://static.example/icons/xinyu.png");
		
		oks.setTitleUrl(kShareFriendsUrl);
		oks.setUrl(kShareFriendsUrl);

		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				  if ("WechatMoments".equals(platform.getName())) {  
					  paramsToShare.setTitle("【美图心语】一段美文，一幅插画，愉悦你的眼，温暖你的心！");//分享时显示的标题  

		           }
			}
		});
		
		oks.addHiddenPlatform(SinaWeibo.NAME);
		oks.addHiddenPlatform(QQ.NAME);
		oks.addHiddenPlatform(Wechat.NAME);
		oks.addHiddenPlatform(ShortMessage.NAME);
		oks.addHiddenPlatform(WechatFavorite.NAME);

		// Share results go to OneKeyShareCallback, where a completed share stores the unlock flag.
		oks.setCallback(new OneKeyShareCallback());
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.show(getActivity());
	}	
	





	/**
	 * Reads rows straight from the fragment's rowsArray. getItem returns null and getItemId
	 * returns 0, so row data must be looked up in rowsArray by position.
	 */
	class MyListViewAdapter extends BaseAdapter{
		private static final String TAG = "MyListViewAdapter";


		 public MyListViewAdapter(){
			 
		 }
		 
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
		 public View getView(int rowid, View convertView, ViewGroup p) {
			View tempView = convertView;
			// Inflates only when the list offers no recycled view; a recycled view gets its text,
			// icon, tag and listener set again below.
			if(tempView==null){
				tempView = getActivity().getLayoutInflater().inflate(R.layout.cate_list_item, null);
			}
			
			
			try {
				JSONObject rowObject = (JSONObject)rowsArray.get(rowid);

				TextView bookName = (TextView) tempView.findViewById(R.id.book_name);


                ImageView bookImg = (ImageView) tempView.findViewById(R.id.book_icon);
				// If the row lacks cname or icon, the JSONException skips the remaining setup and
				// the view is returned as it is.
				bookName.setText(" "+rowObject.getString("cname"));


                // The listener callbacks are empty; a failed or empty load falls back to the
                // drawable set in displayImgOptions.
                imageLoader.displayImage(rowObject.getString("icon"), bookImg, displayImgOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {}

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });


				OnReadButtonClickListener rbclistener = new OnReadButtonClickListener();

				LinearLayout rowButton = (LinearLayout) tempView.findViewById(R.id.book_full_layout);
				// The position goes in the tag so the listener can find the row in rowsArray when
				// it is tapped.
				rowButton.setTag(rowid);
				rowButton.setOnClickListener(rbclistener);




				} catch (JSONException e) {
					e.printStackTrace();
				}				
			return tempView;
		 }


	}	






	/**
	 * Decides between the share-to-unlock dialog and opening the channel.
	 */
	protected class OnReadButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			clickRow  = (Integer) v.getTag();

			JSONObject rowObject;
			try {
				rowObject = (JSONObject)rowsArray.get(clickRow);


				// One flag unlocks every locked row. No entry, or any value other than yes, counts
				// as still locked.
				String unlock_qm = ACache.get(getActivity()).getAsString("unlock_qm_cate");
				Boolean hasUnlockQm = false;
				if (unlock_qm != null && unlock_qm.equals("yes")) {
					hasUnlockQm = true;
				}

				// Example: a row with cid 888 and lock on shows the dialog while the cache holds
				// no yes; after a completed share stores yes, the same tap opens MainActivity. The
				// lock field is read only when cid is 888, so other rows need not carry it.
				if (rowObject.getString("cid").toString().equals("888")
						&& rowObject.getString("lock").toString().equals("on")
						&& !hasUnlockQm) {
					new AlertDialog.Builder(CateFragment.this.getActivity()).setMessage("独乐乐不如众乐乐，分享给好友，可以解锁精品神秘频道哦~").setPositiveButton("分享一下",
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

								// Only opens the share sheet; the unlock happens later, in
								// OneKeyShareCallback.onComplete.
								showShare(true, null, false);

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();

				}else {

					Intent intent = new Intent(getActivity(), MainActivity.class);

					Bundle bundle = new Bundle();
					// MainActivity receives the channel through the cateId and cateName extras.
					bundle.putString("cateId",  rowObject.getString("cid").toString());
					bundle.putString("cateName",  rowObject.getString("cname").toString());

					intent.putExtras(bundle);

					startActivity(intent);
				}

			} catch (JSONException e1) {
			}
			
		}
	}
	
	
	
	
	/**
	 * Any completed share on any platform unlocks the locked channel. On error the stack trace is
	 * only printed, and a cancel does nothing, so the row stays locked.
	 */
	public class OneKeyShareCallback implements PlatformActionListener {

		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Log.d(getClass().getSimpleName(), res.toString());

			// The flag expires after 315360000 seconds, which is 10 × 365 × 24 × 3600. Once it
			// lapses, the lock check in OnReadButtonClickListener applies again.
			SimpleHUD.showSuccessMessage(getActivity(),"恭喜你，解锁成功！");
			// 缓存十年
			ACache.get(getActivity()).put("unlock_qm_cate", "yes", 315360000);

		}

		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
		}

		public void onCancel(Platform platform, int action) {

		}

	}
}
