/*
 * Shows the current user's replies as a paged list fetched as JSON from a web service, keyed by
 * the user uuid cached in ACache. onCreate sets up the nav bar and the XListView, then getInfoList
 * loads the first page into rowsArray. Pull-to-refresh runs getInfoList again, and pull-up runs
 * getInfoListMore, which appends the rows that follow the last row's id. The adapter reads
 * rowsArray directly and uses alreadyLoadListView to choose between one placeholder view and real
 * reply rows. Tapping a row fetches the topic named by its type_id and opens TopicDetailActivity
 * with that topic's fields.
 */
package com.luck.xinyu.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.Options;
import com.luck.xinyu.topic.TopicDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * XListView calls back onRefresh and onLoadMore through IXListViewListener, which is registered in
 * onCreate.
 */
public class ReplyActivity extends Activity implements XListView.IXListViewListener{
    /**
     * The uid value is appended straight onto this URL; getInfoListMore also adds "&lastId=" to
     * page forward.
     */
    public static final String kUserCommListUrl = "http://api.service.example/yulu/andriod20/notice/user_reply_list.php?uid=";
    /**
     * goTopicPage appends a row's type_id here as the topic id.
     */
    public static final String kTopicInfoUrl = "http://api.service.example/yulu/andriod20/topic/topic_info.php?id=";
    TextView navTitleTextView;

    Context context;

    int pageIndex;
    /**
     * Paging threshold: a first page with at least 10 rows turns pull-up on, and a later page with
     * fewer than 10 turns it off. For example, 10 rows then 4 rows means pull-up is on and then
     * off.
     */
    int pageSize = 10;

    // 网络数据相关
    int runCount;
    // ListView相关
    XListView myListView;
    MyListViewAdapter myListAdapter;

    ArrayList<HashMap<String, String>> mylist; // 数据源
    /**
     * The one data source shared by the adapter, the paging cursor and the click handler. A
     * refresh replaces it and a load-more appends to it.
     */
    JSONArray rowsArray;
    /**
     * Position of the last tapped cell, taken from the view tag that getView sets.
     */
    int clickRow;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayImgOptionsUserPic;

    // 数据库缓存
    DbManager.DaoConfig daoConfig;

    // 控制用户刷新频次
    boolean alreadyLoadListView;

    /**
     * Read once in onCreate under the key "user_uuid" and appended to every reply-list URL.
     */
    String userUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so that the inflated layout uses this theme.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);

        setContentView(R.layout.activity_main_nav);
        userUuid = ACache.get(this).getAsString("user_uuid");

        context = this;

        // nav部分内容
        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        Button btnFunnyRefreshForEmpty = (Button) findViewById(R.id.buttonFunnyRefreshForEmpty);
        Button btnFunnyRefresh = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button btnBookmark = (Button) findViewById(R.id.navButtonBookmark);
        // 返回按钮
        Button navButtonBack = (Button) findViewById(R.id.buttonBackTag);
        // The nav layout is shared, so this screen hides the refresh and bookmark buttons and
        // shows the back button and the empty-state refresh button.
        btnFunnyRefresh.setVisibility(View.GONE);
        btnBookmark.setVisibility(View.GONE);
        btnFunnyRefreshForEmpty.setVisibility(View.VISIBLE);
        navButtonBack.setVisibility(View.VISIBLE);

        navButtonBack.setOnClickListener(new OnClickListener() {
            /**
             * 返回
             */
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // LIstView部分内容
        myListView = (XListView) findViewById(R.id.lv_news);
        myListAdapter = new MyListViewAdapter();

        // Pull-up stays off until getInfoList receives a full page.
        myListView.setPullLoadEnable(false); // 暂不允许上拉加载
        myListView.setXListViewListener(this);

        // 刷新控制
        alreadyLoadListView = false;

        // Only starts the asynchronous request; rowsArray and the adapter are filled in its
        // callback.
        getInfoList();

        // Avatar options: tab_user shows while loading, for an empty URI and on failure. Bitmaps
        // are cached in memory and on disk, decoded as RGB_565 and drawn with corner radius 45.
        displayImgOptionsUserPic = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.tab_user)
                .showImageForEmptyUri(R.drawable.tab_user)
                .showImageOnFail(R.drawable.tab_user).cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedBitmapDisplayer(45))  // 设置成圆角图片
                .build();
    }

    @Override
    protected void onResume() {
        // Only logs; the list is not reloaded on resume.
        LogUtil.d("on Resume");

        super.onResume();
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Stops any JCVideoPlayer playback before the list is rebuilt.
        JCVideoPlayer.releaseAllVideos();
        // Reloads from the first page and replaces rowsArray instead of appending to it.
        getInfoList(); // 刷新首页
    }

    @Override
    public void onLoadMore() {
        // Asks for the page after the id of the current last row.
        getInfoListMore();
    }

    /**
     * 滚回顶部
     *
     * @param listView
     */
    public void scrollToListviewTop(final AbsListView listView) {
        // A smooth scroll can stop short of the top, so a check runs 100 ms later.
        listView.smoothScrollToPosition(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the first visible item is still past position 0, jump there without
                // animation.
                if (listView.getFirstVisiblePosition() > 0) { // 仍未回到第一项时直接跳到顶部
                    listView.setSelection(0);
                }
            }
        }, 100);
    }

    /**
     * 隐藏网络加载情况
     */
    private void hideNetLoading(){
        // Called after list and topic requests. It ends both the refresh and load-more indicators,
        // so whichever gesture started the request is stopped.
        navTitleTextView.setText("回复");
        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");
    }

    /**
     * 从服务器获取回复列表
     */
    private void getInfoList(){
        String url = kUserCommListUrl + userUuid;
        String userAgent = Options.getAppUserAgent();

        RequestParams myParams = new RequestParams(url);
        myParams.setHeader("User-Agent", userAgent);

        // Connection timeout of 5000 ms; if it is reached, onError shows the network failure
        // toast.
        myParams.setConnectTimeout(5000);
        x.http().get(myParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("zan list web onSuccess");

                // Runs before the body is examined, so the indicators stop whether the page holds
                // data or not.
                hideNetLoading();
                // A body of "nodata" (any case) means no replies. rowsArray becomes a single
                // object with only a title.
                if (result.equalsIgnoreCase("nodata")){
                    try {
                        // The literal uses an unquoted key and single quotes, which org.json's
                        // lenient parser accepts.
                        rowsArray = new JSONArray("[{title:'暂时没有收到回复'}]");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Keeping the flag false and calling setAdapter directly makes getView draw
                    // that single object as the placeholder view, with a count of 1.
                    alreadyLoadListView = false;
                    myListView.setPullLoadEnable(false);
                    myListView.setAdapter(myListAdapter);
                    return;
                }
                try {
                    // If parsing fails here, rowsArray keeps its previous contents and the list is
                    // left untouched.
                    rowsArray = new JSONArray(result);
                    // Resetting the flag makes setNewsListView call setAdapter again, so a refresh
                    // rebuilds the list instead of just notifying it.
                    alreadyLoadListView = false;
                    LogUtil.d("rowsArray size:" + rowsArray.length());
                    // This step only turns pull-up on; 10 or more rows allow loading more.
                    if (rowsArray.length() >= pageSize) {
                        myListView.setPullLoadEnable(true);
                    }
                    setNewsListView();

                } catch (JSONException e) {
                    // A body that is neither "nodata" nor a JSON array ends up here.
                    Toast.makeText(context, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                hideNetLoading();
                Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void getInfoListMore(){
        // The last row's "id" is the paging cursor. If the lookup throws, lastId stays "" and the
        // request still goes out.
        int lastRow = rowsArray.length() - 1;
        String lastId = "";
        try {
            JSONObject rowInfo = (JSONObject) rowsArray.get(lastRow);
            lastId = rowInfo.getString("id");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // For example, uid abc with last id 57 gives "...?uid=abc&lastId=57".
        String url = kUserCommListUrl + userUuid + "&lastId=" + lastId;

        LogUtil.d("getLastUrl:" + url);
        String userAgent = Options.getAppUserAgent();

        RequestParams myParams = new RequestParams(url);
        myParams.setHeader("User-Agent", userAgent);

        myParams.setConnectTimeout(5000);
        x.http().get(myParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("web loadmore onSuccess");
                // Only the load-more indicator is stopped here; hideNetLoading is not called.
                myListView.stopLoadMore();

                // "nodata" means nothing lies past the cursor, so pull-up is turned off.
                if (result.equalsIgnoreCase("nodata")){
                    myListView.setPullLoadEnable(false); // 不可以加载了,不需要
                    Toast.makeText(context, "已经是最后一页了", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                try {
                    JSONArray newsLists = new JSONArray(result);
                    // Each new object is appended to the shared rowsArray in server order, after
                    // the rows already shown.
                    for (int i = 0; i < newsLists.length(); i++) {
                        JSONObject curRow = newsLists.getJSONObject(i);
                        rowsArray.put(curRow);
                    }
                    // A short page is taken as the last one; for example, 3 rows is fewer than 10,
                    // so pull-up is turned off.
                    if (newsLists.length() < pageSize){
                        myListView.setPullLoadEnable(false);
                    }

                    // The flag is already true after the first page, so this only notifies the
                    // adapter.
                    setNewsListView();
                } catch (JSONException e) {
                    Toast.makeText(context, "最后一页了!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                myListView.stopLoadMore();
                Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 初始化或刷新listView
     */
    private void setNewsListView(){
        // Stops the update when rowsArray was never set.
        if (rowsArray == null) {
            return; // 请求数据失败不更新页面
        }
        // The first call attaches the adapter and later calls only notify it, which keeps the
        // scroll position while rows are appended.
        if (alreadyLoadListView){ // 不是第一次初始化
            myListAdapter.notifyDataSetChanged();
        } else {
            alreadyLoadListView = true;
            myListView.setAdapter(myListAdapter);
        }
    }

    /**
     * 点击跳转
     */
    public void goTopicPage(String typeId) {
        // The caller passes a row's type_id, which this URL treats as a topic id.
        String url = kTopicInfoUrl + typeId;
        String userAgent = Options.getAppUserAgent();
        RequestParams params = new RequestParams(url);
        params.setHeader("User-Agent", userAgent);

        params.setConnectTimeout(5000);
        x.http().get(params,
                new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtil.d("web onSuccess");
                        try {
                            // The topic JSON must contain id, title, pic and cTime; cTime is
                            // passed on under the key "date". If any field is missing, no screen
                            // opens and a toast is shown.
                            JSONObject topicInfo = new JSONObject(result);
                            Intent it = new Intent(context,
                                    TopicDetailActivity.class);
                            Bundle bd = new Bundle();
                            bd.putString("id", topicInfo.getString("id"));
                            bd.putString("title",
                                    topicInfo.getString("title"));
                            bd.putString("pic",
                                    topicInfo.getString("pic"));
                            bd.putString("date",
                                    topicInfo.getString("cTime"));
                            it.putExtras(bd);
                            startActivity(it);
                        } catch (JSONException e) {
                            Toast.makeText(context, "服务器维护中,请稍后再试!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogUtil.d("web onFailure");
                        // Besides showing the toast, this resets the title and the list
                        // indicators.
                        hideNetLoading();
                        Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }
    /**
     * Turns a tap into a topic lookup: it reads the row index from the cell's tag, reads type_id
     * from that row and calls goTopicPage. A row without type_id makes the tap do nothing.
     */
    protected class OnCellClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the Integer position stored by getView on each bind.
            clickRow = (Integer) v.getTag();
            LogUtil.d("cell clickRow " + clickRow);
            JSONObject rowInfo;
            String typeId;

            try {
                rowInfo = (JSONObject) rowsArray.get(clickRow);
                LogUtil.d("cell rowInfo " + rowInfo);
                typeId = rowInfo.getString("type_id");
                goTopicPage(typeId);
            } catch (JSONException e) {
            }
        }
    }
    /**
     * Draws rows straight from rowsArray, so changes to that array show after setAdapter or
     * notifyDataSetChanged. getItem and getItemId return fixed values.
     */
    class MyListViewAdapter extends BaseAdapter {

        private static final String TAG = "MyListViewAdapter";

        @Override
        public int getCount() {
            // The count tracks rowsArray, so rows appended by getInfoListMore appear once the
            // adapter is notified.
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
            // Placeholder mode: a fresh view_comm_loading view is inflated on every call, without
            // reuse, and shows the first row's title, such as the no-replies message.
            if (alreadyLoadListView == false) {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.view_comm_loading, null);
                String title = null;
                try {
                    JSONObject rowInfo = (JSONObject) rowsArray.get(0);
                    title = rowInfo.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TextView TVloadingTitle = (TextView) view.findViewById(R.id.loadingTitle);
                TVloadingTitle.setText(title);
                return view;
            }

            // Inflates only when there is no view to recycle; otherwise the views of an earlier
            // row are refilled below.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.view_reply_user_container,
                        null);
            }
            try {
                JSONObject rowInfo = (JSONObject) rowsArray
                        .get(position);
                ImageView userPicView = (ImageView) convertView.findViewById(R.id.userPic);
                TextView userNameView = (TextView) convertView.findViewById(R.id.userName);
                TextView postTitleView = (TextView) convertView.findViewById(R.id.postTitle);
                TextView postDateView = (TextView) convertView.findViewById(R.id.postDate);
                TextView replyTitleView = (TextView) convertView.findViewById(R.id.replyTitle);

                // Loads the avatar from "upic" with the rounded options; every listener callback
                // is empty, so loading gives no extra feedback.
                imageLoader.displayImage(rowInfo.getString("upic"), userPicView,
                        displayImgOptionsUserPic, new ImageLoadingListener(){
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {}
                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {}
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {}
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {}
                        });
                userNameView.setText(rowInfo.getString("uname"));
                postDateView.setText(rowInfo.getString("cTime"));
                postTitleView.setText(rowInfo.getString("con"));
                // Builds the reply line as HTML: the replier's name in #5880BC with a full-width
                // colon, then the reply text. For example, reply_uname "Ann" and reply_con "ok"
                // give a colored "Ann：" followed by "ok".
                String userReplyTitle = "<font color=\"#5880BC\">" + rowInfo.getString("reply_uname")
                        + "：</font>" + rowInfo.getString("reply_con");
                replyTitleView.setText(Html.fromHtml(userReplyTitle));

                LinearLayout mWeiXinCell = (LinearLayout) convertView.findViewById(R.id.cellLayout);
                final OnCellClickListener myOnClickListener = new OnCellClickListener();
                // The tag is reset on every bind, so a recycled cell reports its current position
                // and not the one it was first inflated for.
                mWeiXinCell.setTag(position);
                mWeiXinCell.setOnClickListener(myOnClickListener);
            } catch (JSONException e) {
                // A missing field stops the filling at that point, and the view is still returned.
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
