/*
 * Shows one category's feed in a pull-to-refresh XListView and mixes native ads into it.
 * getInfoList fetches the first page, which may start at a bookmarked row, as a JSON object. Its
 * rows fill the shared rowsArray, and its nativeAd field picks one of three ad loaders.
 * getInfoListMore appends further pages, keyed on the last row's id and cTime plus a page counter.
 * Each loader destroys its previous batch, clears the adapter's ad fields and requests two ads,
 * handing the results to MainListViewAdapter through its public fields. p_cateId must be set
 * before the view is created, and navTitleTextView before any load finishes.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.luck.xinyu.model.MainListViewAdapter;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.luck.xinyu.tool.TTAdManagerHolder;
import com.luck.xinyu.tool.TToast;
import com.luck.xinyu.tool.UIUtils;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;
import com.shizhefei.fragment.LazyFragment;
import com.wangchen.simplehud.SimpleHUD;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * LazyFragment defers building the view to onCreateViewLazy. The fragment is also the list's
 * listener for both refresh and load-more.
 */
public class MainFragment extends LazyFragment implements XListView.IXListViewListener{
    private static final String TAG = "qq express";
    /**
     * Channel name read from manifest meta-data in onCreateViewLazy and sent as pt on every
     * request. It stays null if that lookup fails.
     */
    String channel;
    public TextView navTitleTextView;
    protected static final String kAppName = "美图心语";
    /**
     * Category id set by the caller. It forms the cid query value, is passed to the adapter and
     * the bookmark screen, and picks the analytics event on creation.
     */
    public String p_cateId;
    public String p_cateName;
    /**
     * Row id the first page starts from, taken from the bookmark screen's result. 0 means no
     * bookmarkId parameter, and onRefresh resets it to 0.
     */
    int bookmark_id = 0;
    XListView myListView;
    /**
     * Number of the last page requested. It goes up by one per load-more request and back down
     * when that request returns nodata or fails.
     */
    int curPage;
    /**
     * All rows loaded so far, null until the first page succeeds. Each first-page response
     * replaces it, load-more grows it in place, and the adapter holds the same reference.
     */
    JSONArray rowsArray;
    MainListViewAdapter mainListAdapter;
    /**
     * Both request bases share one endpoint. The first page adds cid and pt (and bookmarkId);
     * later pages add lastId, lastTime and p as well.
     */
    protected static final String kGetXinyuUrl = "http://api.xinyu-app.example/yulu/andriod30/index30.php?cid=";
    protected static final String kGetXinyuLastUrl = "http://api.xinyu-app.example/yulu/andriod30/index30.php?cid=";
    /**
     * Ad mode from the server's nativeAd field. qq_u, qq_e and bu_e each select one loader; any
     * other value loads no ads.
     */
    protected String nativeAdType;
    /**
     * Server is_v flag. off selects the unified ad's plain position id and anything else the V
     * one, but it is read only when gdtNativeUnifiedAD is first built.
     */
    protected String nativeAdIsV;
    /**
     * Ads currently shown, one list per SDK; each loader destroys and clears its list before
     * asking for more. The two qq lists are replaced by the SDK's list on load, while
     * buExpressNativeAds grows by one ad per successful render.
     */
    protected List<NativeUnifiedADData> gdtUnifiedNativeAds = new ArrayList<NativeUnifiedADData>();
    protected List<NativeExpressADView> gdtExpressNativeAds = new ArrayList<NativeExpressADView>();
    /**
     * Loader objects are built on first use and reused for every later request.
     */
    protected NativeUnifiedAD gdtNativeUnifiedAD;
    protected NativeExpressAD gdtNativeExpressAD;
    private List<TTNativeExpressAd> buExpressNativeAds = new ArrayList<>();
    private TTAdNative mTTAdNative;

    @Override
    protected View getPreviewLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_preview, container, false);
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
    }

    @Override
    protected void onResumeLazy() {
        LogUtil.d("onResumeLazy NativeUnifiedAD");
        // Only unified ads are resumed, and only while that is the active mode; express views are
        // not touched here.
        if(nativeAdType != null && nativeAdType.equalsIgnoreCase("qq_u")) {
            if(gdtUnifiedNativeAds != null && gdtUnifiedNativeAds.size() > 0) {
                for (NativeUnifiedADData ad : gdtUnifiedNativeAds) {
                    LogUtil.d("NativeUnifiedAD resume");
                    ad.resume();
                }
            }
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // Reads the channel from manifest meta-data. Any failure, such as a missing metaData
            // bundle, is only printed and leaves channel null.
            ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
            LogUtil.d("umeng channel " + channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设置表格
        myListView = (XListView) findViewById(R.id.lv_news);
        // On first creation rowsArray is still null. nativeAdType off keeps the adapter from
        // placing ads until the first response names a mode.
        mainListAdapter = new MainListViewAdapter(getActivity());

        mainListAdapter.rowsArray = rowsArray;
        mainListAdapter.p_cateId = p_cateId;
        mainListAdapter.nativeAdType = "off";
        // Enables pull-up loading and routes both gestures to onRefresh and onLoadMore.
        myListView.setPullLoadEnable(true);
        myListView.setXListViewListener(this);
        myListView.setVerticalScrollBarEnabled(false);
        myListView.setDividerHeight(0);

        // The request is asynchronous, so curPage is already 1 by the time its callback runs.
        getInfoList();
        curPage = 1;

        // Logs one analytics event per known category id; other ids log nothing. equals is called
        // on p_cateId here, so it must already be set.
        if (p_cateId.equals("all")) {
            MyTool.xinyuTongji("open_home");
        }
        if (p_cateId.equals("888")) {
            MyTool.xinyuTongji("open_qianming");
        }
        if (p_cateId.equals("888_1")) {
            MyTool.xinyuTongji("open_lizhi");
        }
        if (p_cateId.equals("888_2")) {
            MyTool.xinyuTongji("open_zhiyu");
        }
        if (p_cateId.equals("888_3")) {
            MyTool.xinyuTongji("open_aiqing");
        }
        if (p_cateId.equals("888_4")) {
            MyTool.xinyuTongji("open_youqing");
        }
        if (p_cateId.equals("888_5")) {
            MyTool.xinyuTongji("open_shanggan");
        }
        if (p_cateId.equals("888_6")) {
            MyTool.xinyuTongji("open_jingdian");
        }
        if (p_cateId.equals("902")) {
            MyTool.xinyuTongji("open_yingwen");
        }
        if (p_cateId.equals("1001")) {
            MyTool.xinyuTongji("open_video");
        }
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // Drops the bookmark start and resets the page counter, so the list reloads from the
        // category's first page.
        navTitleTextView.setText("内容载入中...");
        JCVideoPlayer.releaseAllVideos(); //停止视频
        curPage = 1;
        bookmark_id = 0;
        getInfoList();
    }

    //上拉加载更多
    @Override
    public void onLoadMore() {
        // Requests the page after the last loaded row.
        getInfoListMore();
    }

    //打开收藏夹
    public void rightBarBookmarkView() {
        // Opens the bookmark list for this category. Request code 1 is what onActivityResult
        // matches on return.
        Intent intent = new Intent(getActivity(), BookmarkActivity.class);//跳转的目的地
        Bundle bundle = new Bundle();
        bundle.putString("cateId", p_cateId);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On an OK result the chosen goto_tb_id becomes bookmark_id and the first page reloads
        // from that row. The id stays in force for later reloads until onRefresh clears it.
        if(requestCode == 1 && resultCode==Activity.RESULT_OK){
            String goto_tb_id =data.getStringExtra("goto_tb_id");// 从intent中取出值
            LogUtil.d("goto_tb_id " + goto_tb_id);
            // parseInt expects a decimal id, e.g. "1234" gives 1234 and adds &bookmarkId=1234 to
            // the next first-page URL.
            bookmark_id = Integer.parseInt(goto_tb_id);
            navTitleTextView.setText("内容载入中...");
            JCVideoPlayer.releaseAllVideos(); //停止视频
            curPage = 1;
            getInfoList();
        }
    }

    //刷新
    public void leftBarRefreshView() {
        onRefresh();
    }

    /**
     * Runs on every first-page response, success or failure. It restores the title to p_cateName
     * and stops both the refresh and the load-more indicators.
     */
    public void hideNetLoading() {
        //隐藏系统加载等待圈和顶部更新中标题
        SimpleHUD.dismiss();
        navTitleTextView.setText(p_cateName);

        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");
    }

    //滚动到最顶部，仿促使UITableView的回到头部
    public void scrollToListviewTop() {
        // A smooth scroll may stop short on a long list. So after 100 ms the list jumps straight
        // to position 0 if the first visible row is still past it.
        myListView.smoothScrollToPosition(0); //慢慢的滚动
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (myListView.getFirstVisiblePosition() > 0) {
                    myListView.setSelection(0);
                }
            }
        }, 100);
    }

    //从网络上请求信息
    public void getInfoList() {
        //设置UserAgent
        String kAppUA = Options.getAppUserAgent();
        // For example, cid 888_1 with channel c gives ...?cid=888_1&pt=c, followed by
        // &bookmarkId=N when a bookmark is set.
        String getUrl = kGetXinyuUrl + p_cateId + "&pt=" + channel;
        if (bookmark_id > 0) {
            getUrl = getUrl + "&bookmarkId=" + bookmark_id;
        }
        LogUtil.d("getUrl " + getUrl);
        //加载中旋转等待圈
        if (rowsArray == null) {
            // The blocking HUD shows only before any data has loaded; later reloads show progress
            // through the title text and the list header instead.
            SimpleHUD.showLoadingMessage(getActivity(), "内容载入中...", true);
        }
        RequestParams rp = new RequestParams(getUrl);
        rp.setHeader("User-Agent", kAppUA);
        // Five-second connect timeout; a failed request goes to onError.
        rp.setConnectTimeout(5000);

        x.http().get(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String jsonString) {
                // Indicators are stopped first, so they end even when parsing then fails.
                hideNetLoading();
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // getString and getJSONArray throw when a key is missing. So a response
                    // lacking nativeAd, is_v or rows ends in the maintenance toast, and the list
                    // keeps its old rows.
                    nativeAdType = jsonObject.getString("nativeAd");
                    nativeAdIsV = jsonObject.getString("is_v");
                    mainListAdapter.nativeAdType = nativeAdType;
                    LogUtil.d("nativeAdType " + nativeAdType);
                    rowsArray = jsonObject.getJSONArray("rows");
                    LogUtil.d("rowsArray size:" + rowsArray.length());

                    mainListAdapter.rowsArray = rowsArray;
                    // Setting the adapter again, rather than notifying it, rebinds the list from
                    // its first row after each reload.
                    myListView.setAdapter(mainListAdapter);

                    // At most one of these modes matches, so only one ad loader runs per page.
                    if("qq_u".equals(nativeAdType)) {
                        loadQqUnifiedNativeAd();
                    }

                    if("qq_e".equals(nativeAdType)) {
                        loadQqExpressNativeAd();
                    }

                    if("bu_e".equals(nativeAdType)) {
                        loadBuExpressNativeAd();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                hideNetLoading();
                Toast.makeText(getActivity(), "网络连接失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //加载下一页
    public void getInfoListMore() {
        // 首次加载尚未成功时没有可续载的数据
        if (rowsArray == null) {
            // Stops the footer spinner so the list can accept another load gesture later.
            myListView.stopLoadMore();
            return;
        }
        //获取ID
        String lastId = "";
        String lastTime = "";
        // An empty rows array gives index -1, which get rejects with a JSONException. That
        // exception is caught here and the request is still sent.
        int lastIndex = rowsArray.length() - 1;
        try {
            JSONObject rowItem = (JSONObject) rowsArray.get(lastIndex);
            lastId = rowItem.getString("id");
            lastTime = rowItem.getString("cTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Incremented before the request so the URL carries the new page. For example, after the
        // first page curPage becomes 2 and the query contains &p=2. A nodata answer and onError
        // both step it back, so the same page is asked for again.
        curPage++;
        String getUrl = kGetXinyuLastUrl + p_cateId + "&lastId=" + lastId + "&lastTime=" + lastTime + "&p=" + curPage + "&pt=" + channel;

        LogUtil.d("getUrl:" + getUrl);

        //设置UserAgent
        String kAppUA = Options.getAppUserAgent();
        RequestParams rp = new RequestParams(getUrl);
        rp.setHeader("User-Agent", kAppUA);
        //设置网络不好等待
        rp.setConnectTimeout(5000);
        x.http().get(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String jsonString) {
                LogUtil.d("web loadmore onSuccess");
                myListView.stopLoadMore();

                // Past the last page the server answers with a plain nodata string instead of a
                // JSON array.
                if (jsonString.equalsIgnoreCase("nodata")) {
                    curPage--;
                    Toast.makeText(getActivity(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                } else {
                    JSONArray array;
                    try {
                        array = new JSONArray(jsonString);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Appends into the same array the adapter holds, so
                            // notifyDataSetChanged shows the new rows without moving the scroll
                            // position.
                            rowsArray.put(object);
                        }

                        mainListAdapter.rowsArray = rowsArray;
                        mainListAdapter.notifyDataSetChanged();
                        // Ads are fetched again after every appended page, replacing those already
                        // shown.
                        if("qq_u".equals(nativeAdType)) {
                            loadQqUnifiedNativeAd();
                        }

                        if("qq_e".equals(nativeAdType)) {
                            loadQqExpressNativeAd();
                        }

                        if("bu_e".equals(nativeAdType)) {
                            loadBuExpressNativeAd();
                        }

                    } catch (JSONException e) {
                        // Text that is neither nodata nor a JSON array ends here; curPage is not
                        // stepped back in this case.
                        Toast.makeText(getActivity(), "最后一页了!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                curPage--;
                myListView.stopLoadMore();
                Toast.makeText(getActivity(), "网络连接失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 请求广告条数量
     */
    private static final int AD_COUNT = 2;
    //加载广点通自渲染广告
    protected void loadQqUnifiedNativeAd() {
        // Destroys the previous batch and clears the adapter's unified-ad fields before loading,
        // so the list shows no unified ads while the new request runs.
        LogUtil.d("loadQqUnifiedNativeAd");
        if (gdtUnifiedNativeAds != null && gdtUnifiedNativeAds.size() > 0) {
            for(NativeUnifiedADData ad : gdtUnifiedNativeAds){
                LogUtil.d("NativeUnifiedAD destroy");
                ad.destroy();
            }
        }

        gdtUnifiedNativeAds.clear();
        mainListAdapter.nativeQqAds = null;
        mainListAdapter.nativeAdInfo = null;


        // Built once, so the position id is fixed by nativeAdIsV at first use. The same listener
        // then serves every later loadData call.
        if (gdtNativeUnifiedAD == null) {
            String  posId = "GDT_UNIFIED_POS_ID";
            if(nativeAdIsV.equalsIgnoreCase("off")) {
                posId = "GDT_UNIFIED_POS_ID";
            } else {
                posId = "GDT_UNIFIED_V_POS_ID";
            }
            gdtNativeUnifiedAD = new NativeUnifiedAD(getActivity(), posId, new NativeADUnifiedListener(){
                @Override
                public void onNoAD(AdError adError) {
                    LogUtil.d("loadQqUnifiedNativeAd onNoAd error code: " + adError.getErrorCode() + ", error msg: " + adError.getErrorMsg());
                }


                @Override
                public void onADLoaded(List<NativeUnifiedADData> adList) {
                    LogUtil.d("loadQqUnifiedNativeAd onADLoaded");
                    if (adList != null && adList.size() > 0) {
                        //展示广告
                        gdtUnifiedNativeAds = adList;
                        mainListAdapter.nativeQqAds = gdtUnifiedNativeAds;

                    } else {
                        Log.i("AD_DEMO", "NOADReturn");
                    }


                }
            });
            // Video ads play automatically inside a container rendered by the SDK.
            gdtNativeUnifiedAD.setVideoPlayPolicy(VideoOption.VideoPlayPolicy.AUTO);//视频自动播放
            gdtNativeUnifiedAD.setVideoADContainerRender(VideoOption.VideoADContainerRender.SDK);
        }

        gdtNativeUnifiedAD.loadData(AD_COUNT);
    }

    //加载广点通模板广告
    protected void loadQqExpressNativeAd() {
        // Follows the same sequence as the unified loader, but for template views. It destroys old
        // views and clears the adapter's express fields and its cached expressView1 and
        // expressView2. Then it requests AD_COUNT views.
        LogUtil.d("loadQqExpressNativeAd");
        if (gdtExpressNativeAds != null && gdtExpressNativeAds.size() > 0) {
            LogUtil.d("NativeExpressADView gdtExpressNativeAds " + gdtExpressNativeAds);
            for (NativeExpressADView ad : gdtExpressNativeAds) {
                LogUtil.d("NativeExpressADView destroy");
                ad.destroy();
            }
        }

        gdtExpressNativeAds.clear();
        mainListAdapter.nativeExpressQqAds = null;
        mainListAdapter.nativeExpressQqAdInfo = null;
        mainListAdapter.expressView1 = null;
        mainListAdapter.expressView2 = null;

        try {
            if (gdtNativeExpressAD == null) {
                // Views span the full width, and the template sets their height.
                ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
                String posId = "GDT_EXPRESS_POS_ID";
                gdtNativeExpressAD = new NativeExpressAD(getActivity(), adSize, posId, new NativeExpressAD.NativeExpressADListener() {
                    @Override
                    public void onNoAD(AdError adError) {
                        Log.i(TAG, String.format("loadQqExpressNativeAd onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));

                    }

                    @Override
                    public void onADLoaded(List<NativeExpressADView> adList) {
                        Log.i(TAG, "loadQqExpressNativeAd onADLoaded: " + adList.size());

                        // The adapter receives the views as soon as they load; render results are
                        // only logged.
                        gdtExpressNativeAds = adList;
                        mainListAdapter.nativeExpressQqAds = gdtExpressNativeAds;

                    }

                    @Override
                    public void onRenderFail(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onRenderFail: " + adView.toString());
                    }

                    @Override
                    public void onRenderSuccess(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onRenderSuccess: " + adView.toString() + ", adInfo: " + getAdInfo(adView));
                    }

                    @Override
                    public void onADExposure(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onADExposure: " + adView.toString());
                    }

                    @Override
                    public void onADClicked(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onADClicked: " + adView.toString());
                    }

                    @Override
                    public void onADClosed(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onADClosed: " + adView.toString());
                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onADLeftApplication: " + adView.toString());
                    }

                    @Override
                    public void onADOpenOverlay(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onADOpenOverlay: " + adView.toString());
                    }

                    @Override
                    public void onADCloseOverlay(NativeExpressADView adView) {
                        Log.i(TAG, "loadQqExpressNativeAd onADCloseOverlay");
                    }
                });
                // Videos autoplay muted, and only on Wi-Fi.
                gdtNativeExpressAD.setVideoOption(new VideoOption.Builder()
                        .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                        .setAutoPlayMuted(true).build());
                gdtNativeExpressAD.setVideoPlayPolicy(VideoOption.VideoPlayPolicy.AUTO); //本次拉回的视频广告，在用户看来是否为自动播放的。
            }

            gdtNativeExpressAD.loadAD(AD_COUNT);

        } catch (NumberFormatException e) {
            // A NumberFormatException while building or loading is only logged, and no express ads
            // appear.
            LogUtil.d("qq express ad size invalid");
        }

    }

    //拼接模板广告的标题、描述和类型信息，用于日志
    private String getAdInfo(NativeExpressADView nativeExpressADView) {
        // Builds log text like title:…,desc:…,patternType:…, adding the video state for
        // NATIVE_VIDEO ads. It returns null when the view has no bound data.
        AdData adData = nativeExpressADView.getBoundData();
        if (adData != null) {
            StringBuilder infoBuilder = new StringBuilder();
            infoBuilder.append("title:");
            infoBuilder.append(adData.getTitle());
            infoBuilder.append(",");
            infoBuilder.append("desc:");
            infoBuilder.append(adData.getDesc());
            infoBuilder.append(",");
            infoBuilder.append("patternType:");
            infoBuilder.append(adData.getAdPatternType());
            if (adData.getAdPatternType() == AdPatternType.NATIVE_VIDEO) { // 视频广告
                infoBuilder.append(", video info: ");
                infoBuilder.append(getVideoInfo(adData.getProperty(AdData.VideoPlayer.class)));
            }
            return infoBuilder.toString();
        }
        return null;
    }

    //拼接视频广告的播放状态、时长和进度信息
    private String getVideoInfo(AdData.VideoPlayer videoPlayer) {
        // Returns null when the ad carries no VideoPlayer property.
        if (videoPlayer != null) {
            return "state:" + videoPlayer.getVideoState() + ",duration:" + videoPlayer.getDuration() + ",position:" + videoPlayer.getCurrentPosition();
        }
        return null;

    }

    //加载穿山甲模板广告
    protected void loadBuExpressNativeAd() {
        // Clears previously rendered ads and the adapter's shared expressView1 and expressView2
        // slots. It then requests AD_COUNT template ads through a TTAdNative made once per
        // fragment.
        LogUtil.d("loadBuExpressNativeAd");

        if (buExpressNativeAds != null && buExpressNativeAds.size() > 0) {
            for (TTNativeExpressAd ad : buExpressNativeAds) {
                LogUtil.d("nativeExpressBuAds destroy");
                ad.destroy();
            }
        }

        buExpressNativeAds.clear();
        mainListAdapter.nativeExpressBuAds = null;
        mainListAdapter.nativeExpressBuAdInfo = null;
        mainListAdapter.expressView1 = null;
        mainListAdapter.expressView2 = null;

        if (mTTAdNative == null) {
            mTTAdNative = TTAdManagerHolder.get().createAdNative(getActivity());
        }
        // Width is the screen width in dp, cut to a whole number, minus 16; e.g. 392.7 dp becomes
        // 392 and then 376. Height is passed as 0.
        float width = ((int) UIUtils.getScreenWidthDp(getActivity())) - 16;
        LogUtil.d("nativeExpressBuAds expressViewWidth " + width);
        String buAdId = "BU_EXPRESS_CODE_ID";
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(buAdId)
                .setExpressViewAcceptedSize(width, 0)  //期望模板广告view的size,单位dp
                .setAdCount(AD_COUNT) //请求广告数量
                .build();
        //异步请求模板广告
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // Load errors are only shown as a toast; the adapter stays without ads.
                TToast.show(getActivity(), message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result shows a toast and leaves the adapter without ads.
                if (ads == null || ads.isEmpty()) {
                    TToast.show(getActivity(), "on FeedAdLoaded: ad is null!");
                    return;
                }

                //绑定广告
                bindBuAdListener(ads);
            }
        });
    }


    //当穿山甲模板广告绑定监听回调后
    private void bindBuAdListener(List<TTNativeExpressAd> ads) {
        // Each ad gets its listener before render is called, so no render callback is missed.
        for (TTNativeExpressAd adTmp : ads) {
            adTmp.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    TToast.show(getActivity(), "广告被点击");
                }

                @Override
                public void onAdShow(View view, int type) {
                    TToast.show(getActivity(), "广告展示");
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    TToast.show(getActivity() , msg + " code:" + code);
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    //返回view的宽高 单位 dp
                    TToast.show(getActivity() , "渲染成功");
                    // Only successfully rendered ads reach the list and the adapter, one per
                    // callback. So the adapter can hold one ad before the second has finished, and
                    // an ad whose render fails is never shown.
                    buExpressNativeAds.add(adTmp);
                    mainListAdapter.nativeExpressBuAds = buExpressNativeAds;
                }
            });
            adTmp.render();
        }
    }

}
