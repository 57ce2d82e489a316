/*
 * Shows the signed-in user's 点赞 list: a paged list of rows fetched over HTTP for the uid cached
 * under "user_uuid". getInfoList loads the first page into rowsArray, the one JSON array that both
 * the adapter and the click listener read. Pull-to-refresh reloads that first page, and load-more
 * appends rows requested after the last row's id. The alreadyLoadListView flag decides two things:
 * whether the adapter draws one placeholder view or real rows, and whether setNewsListView
 * attaches the adapter or only notifies it. Tapping a row fetches topic details for its type_id
 * and opens TopicDetailActivity with them.
 */
package com.luck.xinyu.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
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

public class ZanActivity extends Activity implements XListView.IXListViewListener {

    /**
     * Base list address; the uid value is appended after "uid=".
     */
    static public final String kUserCommListUrl="http://api.notice-app.example/yulu/andriod20/notice/user_zan_list.php?uid=";

    Context context;
    DbManager.DaoConfig daoConfig;
    DisplayImageOptions displayImgOptionsUserPic;

    ArrayList<HashMap<String,String>> mylist;

    /**
     * Page-size threshold: a first page of at least 10 rows turns load-more on, and any later page
     * with fewer than 10 turns it off.
     */
    int pageSize = 10;
    int pageIndex;
    int runCount;

    /**
     * Null until the first successful list response; the adapter is only attached after this is
     * set, so getCount never sees null.
     */
    JSONArray rowsArray;

    ImageLoader imageLoader=ImageLoader.getInstance();

    TextView navTitleTextView;

    MyListViewAdapter myListAdapter;
    XListView myListView;

    /**
     * False means every position renders the placeholder built from row 0's "title"; true means
     * rows are real data and later updates only notify the adapter.
     */
    boolean alreadyLoadListView;

    /**
     * Read once in onCreate; if the cache has no value, string concatenation puts the text "null"
     * into the request URLs.
     */
    String userUuid;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
        setContentView(R.layout.activity_main_nav);
        // The uid must be read before getInfoList runs below, since that method builds its URL
        // from it.
        userUuid= ACache.get(this).getAsString("user_uuid");

        context=this;

        //UINavi
        navTitleTextView=(TextView)findViewById(R.id.categoryTitle);
        Button refreshBtnForEmpty = (Button) findViewById(R.id.buttonFunnyRefreshForEmpty);
        Button refreshBtn = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button bookmarkBtn = (Button) findViewById(R.id.navButtonBookmark);
        Button bBackTag = (Button) findViewById(R.id.buttonBackTag);
        refreshBtn.setVisibility(View.GONE);
        bookmarkBtn.setVisibility(View.GONE);
        refreshBtnForEmpty.setVisibility(View.VISIBLE);

        //show tag
        bBackTag.setVisibility(View.VISIBLE);
        //tag  click
        bBackTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //服务器数据，填入listview
        myListView=(XListView)findViewById(R.id.lv_news);
        myListAdapter=new MyListViewAdapter();
        // Load-more stays off until a first page shows there may be more rows.
        myListView.setPullLoadEnable(false);
        myListView.setXListViewListener(this);

        alreadyLoadListView=false;
        // The request completes asynchronously after onCreate returns, so the image options built
        // below already exist when getView first runs.
        getInfoList();
        //显示图片文件的设置，主要是显示圆角
        displayImgOptionsUserPic = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.tab_user)// 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.tab_user)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.tab_user) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .resetViewBeforeLoading(true)
                .displayer(new RoundedBitmapDisplayer(45))// 是否设置为圆角，弧度为多少
                .build();

    }

    @Override
    protected void onResume() {
        LogUtil.d("on Resume");
        super.onResume();
    }


    //下拉刷新事件对应的方法
    public void onRefresh() {
        //释放列表中的视频播放资源
        JCVideoPlayer.releaseAllVideos();
        getInfoList();
    }
    //lastId 到 pageSize  加载数据的 方法
    public void onLoadMore() {
        getInfoListMore();
    }

    /**
     * Smooth scrolling may stop short of the top, so after 100 ms the list jumps to position 0 if
     * the first visible row is still past it.
     */
    public void scrollToListviewTop(final AbsListView absListView ){
        absListView.smoothScrollToPosition(0);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (absListView.getFirstVisiblePosition() > 0) {
                    absListView.setSelection(0);
                }
            }
        }, 100);

    }

    //使下拉刷新和上拉加载 都隐藏
    private void hideNetLoading() {
        // Shared by the first-page success and error paths and by goTopicPage's error path; it
        // resets the title and stops both the refresh and load-more indicators.
        navTitleTextView.setText("点赞");
        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");

    }

    // 服务，获取数据
    private void getInfoList() {
        // A first-page request carries no lastId, so the server returns the newest rows.
        String url="http://api.notice-app.example/yulu/andriod20/notice/user_zan_list.php?uid="+userUuid;
        String userAgent= Options.getAppUserAgent();
        RequestParams params=new RequestParams(url);
        params.setHeader("User-Agent", userAgent);
        // The connect timeout is 5000 ms; a timeout ends in onError, which shows the
        // network-failure toast.
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("zan list web onSuccess");
                hideNetLoading();
                // On "nodata" rowsArray becomes one placeholder row and alreadyLoadListView is set
                // false, so getCount returns 1 and getView draws the loading view with this title.
                if (result.equalsIgnoreCase("nodata")){
                    try {
                        rowsArray=new JSONArray("[{title:'暂时没有收到赞'}]");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alreadyLoadListView=false;
                    myListView.setPullLoadEnable(false);
                    myListView.setAdapter(myListAdapter);
                }
                else{
                    try {
                        rowsArray=new JSONArray(result);
                        // A new first page attaches the adapter again instead of only notifying it.
                        alreadyLoadListView=false;
                        LogUtil.d("rowsArray size:"+rowsArray.length());
                        // For example, 10 rows enables pulling for more, while 7 rows leaves
                        // load-more in whatever state it already had.
                        if (rowsArray.length()>=pageSize){
                            myListView.setPullLoadEnable(true);
                        }
                        // Because the flag was cleared just above, this attaches the adapter
                        // again, so the list redraws from the new array.
                        setNewsListView();
                    }catch (org.json.JSONException e){
                        Toast.makeText(context, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                hideNetLoading();
                Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onCancelled(CancelledException cex) {}
            @Override
            public void onFinished() {}
        });

    }
    //加载更多数据的方法
    private void getInfoListMore() {
        // For example, with 10 rows loaded, lastPos is 9 and row 9's "id" becomes the cursor for
        // the next page.
        int lastPos=rowsArray.length()-1;
        String lastId="";
        try {
            // If the last row has no "id", lastId stays empty and the request is still sent with
            // an empty lastId.
            lastId=((JSONObject)rowsArray.get(lastPos)).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url="http://api.notice-app.example/yulu/andriod20/notice/user_zan_list.php?uid="+userUuid+"&lastId="+lastId;
        LogUtil.d("getLastUrl:"+url);
        String userAgent= Options.getAppUserAgent();
        RequestParams params=new RequestParams(url);
        params.setHeader("User-Agent", userAgent);
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("web loadmore onSuccess");
                myListView.stopLoadMore();
                //增加数据
                if (result.equalsIgnoreCase("nodata")){
                    myListView.setPullLoadEnable(false);
                    Toast.makeText(context, "已经是最后一页了", Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONArray tempJsonArray=new JSONArray(result);
                        for(int i=0;i<tempJsonArray.length();i++)
                        {
                            JSONObject jsonObj=tempJsonArray.getJSONObject(i);
                            // New rows are appended to the same array, so existing positions and
                            // their row tags stay valid.
                            rowsArray.put(jsonObj);
                        }
                        //判断有没有新的内容
                        if (tempJsonArray.length()<pageSize){
                            myListView.setPullLoadEnable(false);
                        }
                        // The flag is already true at this point, so this only notifies the
                        // adapter and keeps the current scroll position.
                        setNewsListView();
                    } catch (JSONException e) {
                        // A response that is not a JSON array is reported to the user as the last
                        // page.
                        Toast.makeText(context, "最后一页了!", Toast.LENGTH_SHORT).show();
                    }

                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                myListView.stopLoadMore();
                Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onCancelled(CancelledException cex) {}
            @Override
            public void onFinished() {}
        });

    }

    //设置listview的数据提供者（lst-listAdapter)
    private void setNewsListView() {
        // Attaches the adapter the first time and only notifies it after that; the null check
        // covers a call made before any page has loaded.
        if (rowsArray!=null) {
            if(alreadyLoadListView) {
                myListAdapter.notifyDataSetChanged();
            }
            else{
                alreadyLoadListView=true;
                myListView.setAdapter(myListAdapter);
            }
        }
    }

    static public final String kTopicInfoUrl="http://api.notice-app.example/yulu/andriod20/topic/topic_info.php?id=";

    /**
     * Looks up the full topic record first, because a list row only carries the topic id, not its
     * title, picture or date.
     */
    public void goTopicPage(String topicId){
        String url=kTopicInfoUrl+topicId;
        String userAgent= Options.getAppUserAgent();
        RequestParams params=new RequestParams(url);
        params.setHeader("User-Agent", userAgent);
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result){
                LogUtil.d("web onSuccess");
                JSONObject jsonObj;
                try {
                    jsonObj=new JSONObject(result);
                    Intent intent =new Intent(context,TopicDetailActivity.class);
                    Bundle mBundle=new Bundle();
                    // TopicDetailActivity receives these four keys; "date" is filled from the
                    // server's "cTime" field.
                    mBundle.putString("id",jsonObj.getString("id"));
                    mBundle.putString("title",jsonObj.getString("title"));
                    mBundle.putString("pic",jsonObj.getString("pic"));
                    mBundle.putString("date",jsonObj.getString("cTime"));
                    intent.putExtras(mBundle);
                    startActivity(intent);
                }
                catch (JSONException e){
                    Toast.makeText(context, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                // This also resets the nav title and the list indicators, even though this request
                // is not a list load.
                hideNetLoading();
                Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onCancelled(CancelledException cex) {}
            @Override
            public void onFinished() {}
        });

    }




    //listview中控制显示的自定义类
    class MyListViewAdapter extends BaseAdapter {
        /**
         * A tag for log output in this adapter.
         */
        private static final String TAG = "MyListViewAdapter";

        /**
         * In placeholder mode rowsArray holds one synthetic row, so exactly one view is drawn.
         */
        public int getCount() {
            return rowsArray.length();
        }
        /**
         * Rows are read directly from rowsArray by position, so the item and id lookups are not
         * used.
         */
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // The placeholder is inflated fresh on each call rather than reused from convertView,
            // because its layout differs from the row layout.
            if (alreadyLoadListView==false) {
                View loadingView = getLayoutInflater().inflate(R.layout.view_comm_loading,null);
                String errorTitle = null;
                try {
                    errorTitle = ((JSONObject) rowsArray.get(0)).getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TextView tvTitle = (TextView) loadingView.findViewById(R.id.loadingTitle);
                tvTitle.setText(errorTitle);
                return loadingView;
            }

            // Recycled row views are reused as they are; every field is rewritten below, so stale
            // content is replaced.
            if (convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.view_zan_user_container,null);
            }

            try {
                JSONObject rowObj=(JSONObject)rowsArray.get(position);
                ImageView userPicIV=(ImageView)convertView.findViewById(R.id.userPic);
                TextView userNameTV=(TextView) convertView.findViewById(R.id.userName);
                TextView zanDateTV=(TextView)convertView.findViewById(R.id.postDate);
                TextView zanMainTV=(TextView)convertView.findViewById(R.id.zanTitle);
                // The rounded avatar options show the default user drawable while loading, when
                // "upic" is empty, or when loading fails.
                imageLoader.displayImage(rowObj.getString("upic"), userPicIV,displayImgOptionsUserPic,new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                    //载入图片完成
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
                userNameTV.setText(rowObj.getString("uname"));
                zanDateTV.setText(rowObj.getString("cTime"));
                // Both names are HTML-escaped so that server text is shown literally; only the
                // colored "name：" prefix is interpreted as markup.
                zanMainTV.setText(
                        Html.fromHtml("<font color=\"#5880BC\">"+TextUtils.htmlEncode(rowObj.getString("zan_uname")) + "：</font>"+TextUtils.htmlEncode(rowObj.getString("zan_con"))));

                //set cellLayout  click
                LinearLayout cellLayout=(LinearLayout)convertView.findViewById(R.id.cellLayout);
                OnCellClickListener cellClickListener=new OnCellClickListener();
                // The position is stored on the view because the listener is shared in form across
                // recycled views and must know which row it belongs to.
                cellLayout.setTag(position);
                cellLayout.setOnClickListener(cellClickListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }


    }

    /**
     * Holds the position of the most recently tapped row, taken from the cell's tag.
     */
    int clickRow;
    //cell   click
    protected class OnCellClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {

            // The tag is always the Integer set in getView, so unboxing it to an int here gives
            // the row index.
            clickRow=(int)view.getTag();

            LogUtil.d("cell clickRow " + clickRow);
            try {
                JSONObject rowInfo=(JSONObject)rowsArray.get(clickRow);
                LogUtil.d("cell rowInfo " + rowInfo);
                // The row's "type_id" is used as the topic id; if the key is missing, the JSON
                // exception is swallowed and no page opens.
                String topicId=rowInfo.getString("type_id");
                goTopicPage(topicId);

            } catch (JSONException e1) {

            }
        }
    }

}
