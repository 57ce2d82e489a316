/*
 * Feeds a ListView from a JSON array of rows. Each row becomes a MainContainerView, except rows
 * whose "id" is "100000001" or "100000002", which become ad cells. The caller must set rowsArray,
 * p_cateId, nativeAdType and the ad list for that type before the list draws. nativeAdType chooses
 * the branch: an empty cell, a unified ad drawn into a NativePostContainerView, or an express ad
 * placed in a cached inflated layout (expressView1 or expressView2). Ad cells are tagged "native"
 * so they are never cast back for reuse. For TTNativeExpressAd, bindBuData wires dislike and
 * download callbacks, and a dislike tears all those ads down and refreshes the list.
 */
package com.luck.xinyu.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.DislikeDialog;
import com.luck.xinyu.tool.TToast;
import com.luck.xinyu.view.MainContainerView;
import com.luck.xinyu.view.NativePostContainerView;
import com.luck.xinyu.view.NullPostContainerView;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class MainListViewAdapter extends BaseAdapter {
	public  JSONArray rowsArray;        //外部赋值
	public  String p_cateId;            //外部赋值

	/**
	 * Cached inflated layouts for the first and second ad row. They persist across getView calls
	 * so an express ad that is already attached is returned untouched. closeBuViews resets both to
	 * null.
	 */
	public View expressView1;
	public View expressView2;
	/**
	 * Held weakly so the adapter does not keep the Context alive; every view built here goes
	 * through _context.get(), which yields null once the Context is collected.
	 */
	private WeakReference<Context> _context = null;

	/**
	 * Compared without case against "off", "qq_u", "qq_e" and "bu_e"; for an ad row with any other
	 * value, no branch returns and getView ends with null.
	 */
	public String nativeAdType;

	public List<NativeUnifiedADData> nativeQqAds = null;
	/**
	 * Last unified ad picked for a row. It is not cleared when a pick fails, so with only one ad
	 * in nativeQqAds the second ad row reuses whatever this already holds. getADButtonText also
	 * reads it.
	 */
	public NativeUnifiedADData nativeAdInfo = null;
	
	public List<NativeExpressADView> nativeExpressQqAds = null;
	public NativeExpressADView nativeExpressQqAdInfo = null;

	public List<TTNativeExpressAd> nativeExpressBuAds = null;
	public TTNativeExpressAd nativeExpressBuAdInfo = null;
	
	/**
	 * Stores the current download listener for each holder; the listener's isValid compares itself
	 * against this entry, so a later put for the same holder silences the earlier listener.
	 */
	private Map<AdViewHolder, TTAppDownloadListener> mTTAppDownloadListenerMap = new WeakHashMap<>();

	/**
	 * Wraps the frame that hosts the express ad view; a new one is made on every bu_e bind, and
	 * its identity is the key in mTTAppDownloadListenerMap.
	 */
	private static class AdViewHolder {
		FrameLayout videoView;
	}

	public MainListViewAdapter(Context cc) {
		_context =	new WeakReference<Context>(cc);
	}
	
	public int getCount() {
		// Throws if rowsArray has not been set, so it must be assigned before the adapter is
		// attached.
		return rowsArray.length();
	}
	
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Any JSONException from reading the row or its "id" is caught below, and getView then
			// returns null.
			JSONObject rowObject = (JSONObject) rowsArray.get(position);
			String cid = rowObject.getString("id");
			MainContainerView convertViewTmp = null;
			// The first id maps to index 0 and the second to index 1 of whichever ad list
			// nativeAdType selects.
			if( cid.equals("100000001") || cid.equals("100000002") ){
				Log.i("msg:", "native_ad cell");
				if(convertView != null){
					// Marks the recycled view passed in as native, so a later non-ad call that
					// receives it builds a new cell instead of casting it.
					convertView.setTag(R.id.tag_native, "native");
				}
				if(nativeAdType.equalsIgnoreCase("off")){
					LogUtil.d("xinyucell native null cell");
					NullPostContainerView cellView = new NullPostContainerView(_context.get());
					cellView.setTag(R.id.tag_native, "native");
					return cellView;
				}
				else if(nativeAdType.equalsIgnoreCase("qq_u")){
					if(nativeQqAds != null){
						LogUtil.d("NativeUnifiedAD nativeQqAds.size " + nativeQqAds.size());
						// Size checks keep a short list from throwing, e.g. a list of size 1 fills
						// only the first ad row.
						if( cid.equals("100000001") && (nativeQqAds.size()>0)) {
							nativeAdInfo = nativeQqAds.get(0);
						}
						if( cid.equals("100000002") && (nativeQqAds.size()>1)) {
							nativeAdInfo = nativeQqAds.get(1);
						}
					}
					// A null ad at this point means no ad was ever picked, so an empty placeholder
					// cell is returned.
					if(nativeAdInfo != null){
						String title = nativeAdInfo.getTitle();
						String desc = nativeAdInfo.getDesc();
						String icon = nativeAdInfo.getIconUrl();
						String image = nativeAdInfo.getImgUrl();
						long downCount = nativeAdInfo.getDownloadCount();
						String adDownText = getADButtonText();
						float appScore = nativeAdInfo.getAppScore();
						// Halves the score for the star display, e.g. a score of 9.0 gives 4.5
						// stars.
						float appStarCount = appScore/2;
						Log.i("msg:", "native_ad appScore " + appScore + " appStarCount " + appStarCount);
						NativePostContainerView adView = new NativePostContainerView(_context.get());
						adView.adTitle = title;
						adView.adDesc = desc;
						adView.adIcon = icon;
						adView.adImage = image;
						adView.adInfo = nativeAdInfo;
						adView.downCount = downCount;
						adView.appStarCount = appStarCount;
						adView.adDownText = adDownText;
						adView.doAdViews();
						adView.setTag(R.id.tag_native, "native");
						return adView;
					} else {//广告返回失败
						LogUtil.d("xinyucell native null cell");
						NullPostContainerView cellView = new NullPostContainerView(_context.get());
						cellView.setTag(R.id.tag_native, "native");
						return cellView;
					}
				}
				else if(nativeAdType.equalsIgnoreCase("qq_e")){
					LogUtil.d("nativeExpressQqAds start-------------------");
					if(nativeExpressQqAds != null){
						LogUtil.d("nativeExpressQqAds.size " + nativeExpressQqAds.size());
						if( cid.equals("100000001") && (nativeExpressQqAds.size()>0)) {
							nativeExpressQqAdInfo = nativeExpressQqAds.get(0);
						}
						if( cid.equals("100000002") && (nativeExpressQqAds.size()>1)) {
							nativeExpressQqAdInfo = nativeExpressQqAds.get(1);
						}
					}
					LogUtil.d("nativeExpressQqAds nativeExpressAdInfo " + nativeExpressQqAdInfo);
					if(nativeExpressQqAdInfo != null) {
						
						View adViewNative = null;
						// One layout per ad row is inflated once and then returned on every later
						// call, so the row always gets the same View object.
						if( cid.equals("100000001")) {
							if(expressView1 == null){
								LogUtil.d("nativeExpressQqAds expressView1 new");
								expressView1 = LayoutInflater.from(_context.get()).inflate(R.layout.listitem_ad_native_express, parent, false);
								adViewNative = expressView1;
							} else { 
								LogUtil.d("nativeExpressQqAds expressView1 already");
								adViewNative = expressView1;
							}
						}
						
						if( cid.equals("100000002")) {
							if(expressView2 == null){
								LogUtil.d("nativeExpressQqAds expressView2 new");
								expressView2 = LayoutInflater.from(_context.get()).inflate(R.layout.listitem_ad_native_express, parent, false);
								adViewNative = expressView2;
							} else {
								LogUtil.d("nativeExpressQqAds expressView2 already");
								adViewNative = expressView2;
							}
						}
						
						// Any exception while attaching is printed, and the layout is still tagged
						// and returned, possibly without the ad inside.
						try {					
							FrameLayout videoView = adViewNative.findViewById(R.id.iv_listitem_express);					
							if(null != videoView) {
								// When the ad is already the frame's first child, the cached
								// layout is returned at once, without re-adding or re-rendering
								// it.
								if ((videoView.getChildCount() > 0) && (videoView.getChildAt(0) == nativeExpressQqAdInfo)) {
									LogUtil.d("nativeExpressQqAds video 111");
									return adViewNative;
								}
								if (videoView.getChildCount() > 0) {
									LogUtil.d("nativeExpressQqAds video 222");
									videoView.removeAllViews();
								}
								// An Android view may have only one parent, and addView throws if
								// it has one, so the ad is first detached from any earlier
								// container.
								if (nativeExpressQqAdInfo.getParent() != null) {
									LogUtil.d("nativeExpressQqAds video 333");
									ViewGroup adParent = (ViewGroup) nativeExpressQqAdInfo.getParent();
									adParent.removeView(nativeExpressQqAdInfo);
								}
								LogUtil.d("nativeExpressQqAds video 666");
								videoView.addView(nativeExpressQqAdInfo);
								// render is called only after the ad view sits in the frame.
								nativeExpressQqAdInfo.render();
								LogUtil.d("nativeExpressQqAds video 777");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						adViewNative.setTag(R.id.tag_native, "native");
						return adViewNative;
					}else{//广告返回失败
						LogUtil.d("xinyucell native null cell");
						NullPostContainerView cellView = new NullPostContainerView(_context.get());
						cellView.setTag(R.id.tag_native, "native");
						return cellView;
					}

				}
				else if(nativeAdType.equalsIgnoreCase("bu_e")){
					LogUtil.d("nativeExpressBuAds start-------------------");
					if(nativeExpressBuAds != null){
						LogUtil.d("nativeExpressBuAds.size " + nativeExpressBuAds.size());
						if( cid.equals("100000001") && (nativeExpressBuAds.size()>0)) {
							nativeExpressBuAdInfo = nativeExpressBuAds.get(0);
						}
						if( cid.equals("100000002") && (nativeExpressBuAds.size()>1)) {
							nativeExpressBuAdInfo = nativeExpressBuAds.get(1);
						}
					}
					if(nativeExpressBuAdInfo != null) {

						View adViewNative = null;
						// Same per-row layout caching as the qq_e branch, shared through the same
						// expressView1 and expressView2 fields.
						if( cid.equals("100000001")) {
							if(expressView1 == null){
								LogUtil.d("nativeExpressBuAds expressView1 new");
								expressView1 = LayoutInflater.from(_context.get()).inflate(R.layout.listitem_ad_native_express, parent, false);
								adViewNative = expressView1;
							} else {
								LogUtil.d("nativeExpressBuAds expressView1 already");
								adViewNative = expressView1;
							}
						}
						
						if( cid.equals("100000002")) {
							if(expressView2 == null){
								LogUtil.d("nativeExpressBuAds expressView2 new");
								expressView2 = LayoutInflater.from(_context.get()).inflate(R.layout.listitem_ad_native_express, parent, false);
								adViewNative = expressView2;
							} else {
								LogUtil.d("nativeExpressBuAds expressView2 already");
								adViewNative = expressView2;
							}
						}
						
						try {
							AdViewHolder viewHolder = new AdViewHolder();
							viewHolder.videoView = adViewNative.findViewById(R.id.iv_listitem_express);
							if(null != viewHolder.videoView) {
								// Compares the ad's own express view rather than the ad object,
								// because that view is what goes into the frame.
								View expressAdView = nativeExpressBuAdInfo.getExpressAdView();
								if ((viewHolder.videoView.getChildCount() > 0) && (viewHolder.videoView.getChildAt(0) == expressAdView)) {
									LogUtil.d("nativeExpressBuAds nativeExpressBuAdInfo video 111");
									return adViewNative;
								}
								if (viewHolder.videoView.getChildCount() > 0) {
									LogUtil.d("nativeExpressBuAds nativeExpressBuAdInfo video 222");
									viewHolder.videoView.removeAllViews();
								}
								if (expressAdView.getParent() != null) {
									LogUtil.d("nativeExpressBuAds nativeExpressBuAdInfo video 333");
									ViewGroup adParent = (ViewGroup) expressAdView.getParent();
									adParent.removeView(expressAdView);
								}
								// Dislike and download callbacks are bound before the express view
								// is added to the frame.
								bindBuData(adViewNative, viewHolder, nativeExpressBuAdInfo);
								LogUtil.d("nativeExpressBuAds nativeExpressBuAdInfo video 666");
								viewHolder.videoView.addView(expressAdView);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						adViewNative.setTag(R.id.tag_native, "native");
						return adViewNative;
					}else{//广告返回失败
						LogUtil.d("xinyucell native null cell");
						NullPostContainerView cellView = new NullPostContainerView(_context.get());
						cellView.setTag(R.id.tag_native, "native");
						return cellView;
					}

				}
				
			}else{
				// Stays false unless an existing non-native view is recycled; doViews receives it
				// to know whether the cell held an earlier row.
				Boolean reuse = false;
				if(convertView != null){
					String cellTag = (String)convertView.getTag(R.id.tag_native);
					// A view tagged "native" is an ad cell of another class, so a fresh
					// MainContainerView is built instead of casting it.
					if(cellTag != null && cellTag.equals("native")){
						convertViewTmp = new MainContainerView(_context.get());
						LogUtil.d("xinyucell new con cell");
					}else{
						convertViewTmp = (MainContainerView) convertView;
						reuse = true;
						LogUtil.d("xinyucell old con cell");
					}
				}else{
					convertViewTmp = new MainContainerView(_context.get());
					LogUtil.d("xinyucell new con cell2");
				}
				convertViewTmp.rowInfo = rowObject;
				convertViewTmp.p_cateId = p_cateId;
				convertViewTmp.doViews(reuse);
				return convertViewTmp;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds the action label from nativeAdInfo. No ad, a non-app ad or an unlisted status gives
	 * the fixed browse label; each listed app status gives its own label. Status 4 shows the
	 * download progress, e.g. progress 35 gives "35%".
	 */
	private String getADButtonText() {
		if (nativeAdInfo == null) { 
			return "浏览";
		}
		if (!nativeAdInfo.isAppAd()) {
			return "浏览";
		}
		int status = nativeAdInfo.getAppStatus();
		switch (status) {
		case 0:
			return "下载";
		case 1:
			return "启动";
		case 2:
			return "更新";
		case 4:
			return nativeAdInfo.getProgress() + "%";
		case 8:
			return "安装";
		case 16:
			return "下载失败，重新下载";
		}
		return "浏览";
	}
	

	/**
	 * Always applies the default dislike style, and attaches a download listener only when the
	 * ad's interaction type equals TTAdConstant.INTERACTION_TYPE_DOWNLOAD.
	 */
	private void bindBuData(View expressView, final AdViewHolder adViewHolder, final TTNativeExpressAd ad) {


		//dislike设置
		bindBuDislike(ad, false);
		// 4 = 下载类广告
		if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
			bindBuDownloadListener(adViewHolder, ad);
		}
		
	}
	
	/*
	 * 设置广告的不喜欢
	 */
	private void bindBuDislike(TTNativeExpressAd ad, boolean customStyle) {
		// The custom branch returns early when the ad has no filter words, so no dialog is
		// attached. The default branch casts the Context to Activity, so the adapter must have
		// been built with an Activity.
		if (customStyle) {
			//使用自定义样式
			List<FilterWord> words = ad.getFilterWords();
			PersonalizationPrompt personalizationPrompt = ad.getPersonalizationPrompt();
			if (words == null || words.isEmpty()) {
				return;
			}
			final DislikeDialog dislikeDialog = new DislikeDialog(_context.get(), words, personalizationPrompt);
			dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
				@Override
				public void onItemClick(FilterWord filterWord) {
					//用户选择不喜欢原因后，移除广告展示
					TToast.show(_context.get(), "111点击 " + filterWord.getName());
					// Choosing a reason removes every express ad through closeBuViews, not just
					// the one tapped.
					closeBuViews();
				}
			});
			ad.setDislikeDialog(dislikeDialog);
		} else {
			//使用默认模板中默认dislike弹出样式
			ad.setDislikeCallback((Activity) _context.get(), new TTAdDislike.DislikeInteractionCallback() {
				@Override
				public void onSelected(int position, String value) {
					//用户选择不喜欢原因后，移除广告展示
					TToast.show(_context.get(), "点击111 " + value);
					closeBuViews();
				}

				@Override
				public void onCancel() {
					// Cancelling only shows a toast; the ads stay in place.
					TToast.show(_context.get(), "点击取消 ");
				}

				@Override
				public void onRefuse() {
				}
			});
		}

	}

	/**
	 * Destroys each held TTNativeExpressAd, empties the list and drops both cached layouts, then
	 * notifyDataSetChanged redraws. Ad rows then take the empty-cell branch, because the list is
	 * empty and nativeExpressBuAdInfo is null.
	 */
	private void closeBuViews(){
		if (nativeExpressBuAds != null && nativeExpressBuAds.size() > 0) {
			for (TTNativeExpressAd nExpressBuAd : nativeExpressBuAds) {
				LogUtil.d("nativeExpressBuAds destroy");
				nExpressBuAd.destroy();
			}
		}
		nativeExpressBuAds.clear();
		nativeExpressBuAdInfo = null;
		expressView1 = null;
		expressView2 = null;
		notifyDataSetChanged();
	}

	private void bindBuDownloadListener(final AdViewHolder adViewHolder, TTNativeExpressAd ad) {
		TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
			// Makes the active-download toast appear only on the first progress callback this
			// listener receives.
			private boolean mHasShowDownloadActive = false;

			@Override
			public void onIdle() {
				if (!isValid()) {
					return;
				}
				TToast.show(_context.get(), "点击广告开始下载");
			}

			@Override
			public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
				if (!isValid()) {
					return;
				}
				if (!mHasShowDownloadActive) {
					mHasShowDownloadActive = true;
					TToast.show(_context.get(), appName + " 下载中，点击暂停", Toast.LENGTH_LONG);
				}
			}

			@Override
			public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
				if (!isValid()) {
					return;
				}
				TToast.show(_context.get(), appName + " 下载暂停", Toast.LENGTH_LONG);
			}

			@Override
			public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
				if (!isValid()) {
					return;
				}
				TToast.show(_context.get(), appName + " 下载失败，重新下载", Toast.LENGTH_LONG);
			}

			@Override
			public void onInstalled(String fileName, String appName) {
				if (!isValid()) {
					return;
				}
				TToast.show(_context.get(), appName + " 安装完成，点击打开", Toast.LENGTH_LONG);
			}

			@Override
			public void onDownloadFinished(long totalBytes, String fileName, String appName) {
				if (!isValid()) {
					return;
				}
				TToast.show(_context.get(), appName + " 下载成功，点击安装", Toast.LENGTH_LONG);
			}

			// 判断监听是否还有效
			private boolean isValid() {
				// True only while this listener is still the one stored for its holder, so
				// listeners that were replaced or never stored show nothing.
				return mTTAppDownloadListenerMap.get(adViewHolder) == this;
			}
		};
		ad.setDownloadListener(downloadListener);
		// Stored after setDownloadListener; any callback that arrives before this put fails
		// isValid and returns early.
		mTTAppDownloadListenerMap.put(adViewHolder, downloadListener);
	}

	
}
