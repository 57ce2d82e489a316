/*
 * Shows a pull-to-refresh list of discussion topics loaded over HTTP as a JSON array, drawing each
 * row with a title, a time, a participant count and a 4:3 image, and opens a detail screen when a
 * row is tapped. The lazy view setup wires the nav bar and the XListView, then getInfoList fetches
 * the first batch into rowsArray and setNewsListView attaches the adapter. The adapter reads
 * rowsArray directly for its row count and row data. Pull-up calls getInfoListMore, which requests
 * the batch after the last row's id and appends it to the same rowsArray. A bookmark returned from
 * BookmarkActivity sets bookmark_id so the next full fetch is filtered by it, and a pull-down
 * refresh clears it.
 */
package com.luck.xinyu.topic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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

import com.luck.xinyu.BookmarkActivity;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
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

public class TopicFragment extends LazyFragment implements XListView.IXListViewListener {

    XListView myListView;
    MyListViewAdapter myListAdapter;
    ArrayList<HashMap<String, String>> mylist;

    /**
     * Shared Universal Image Loader singleton; every row's image request goes through it with
     * displayImgOptions.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreateViewLazy after the first request is sent; it is read only in getView, which
     * runs once the adapter is attached.
     */
    DisplayImageOptions displayImgOptions;

    int runCount;
    public TextView navTitleTextView;

    protected final static String kAppName = "话题讨论";

    protected final static String kGetArticleUrl = "http://topics.example/yulu/andriod20/topic/topic.php";
    protected final static String kGetArticleMoreUrl = "http://topics.example/yulu/andriod20/topic/topic.php?id=";


    /**
     * Zero means no bookmark filter; a positive value makes getInfoList add a bookmarkId query
     * parameter.
     */
    int bookmark_id = 0;

    /**
     * Null until the first full fetch parses; each full fetch replaces it, and each load-more
     * appends to it in place.
     */
    JSONArray rowsArray;
    /**
     * Counts loaded pages: each load-more raises it first and lowers it again on "nodata" or a
     * network error; requests are keyed by the last row id, not by this number.
     */
    int curPage;
    /**
     * Row index of the last tapped item, taken from the row layout's tag.
     */
    int clickRow;


    /**
     * Placeholder view that LazyFragment shows until onCreateViewLazy supplies the real content.
     */
    @Override
    protected View getPreviewLayout(LayoutInflater inflater, ViewGroup container) {
        View mLoadingView = inflater.inflate(R.layout.layout_preview, container, false);
        return mLoadingView;
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // Must run before the findViewById calls below, which search this layout.
        setContentView(R.layout.activity_main_nav);

        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText(kAppName);
        // 导航标题, 返回顶部
        OnButtonClickListener buttonClickListener = new OnButtonClickListener();
        // OnButtonClickListener matches this tag to decide to scroll the list back to the top.
        navTitleTextView.setTag("go_top");
        navTitleTextView.setOnClickListener(buttonClickListener);

        Button refreshButton = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button backTagButton = (Button) findViewById(R.id.buttonBackTag);
        Button rightButton = (Button) findViewById(R.id.navButtonBookmark);
        // 隐藏后退按钮
        backTagButton.setVisibility(View.GONE);
        // 关闭web收藏按钮
        rightButton.setVisibility(View.INVISIBLE);

        // 刷新
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftBarRefreshView();
            }
        });

        myListView = (XListView) findViewById(R.id.lv_news);
        myListAdapter = new MyListViewAdapter();
        // Enables the footer that calls onLoadMore; this fragment receives both the refresh and
        // the load-more events.
        myListView.setPullLoadEnable(true);
        myListView.setXListViewListener(this);
        myListView.setDividerHeight(0);

        // The adapter is not attached here because getCount dereferences rowsArray;
        // setNewsListView attaches it only after the response fills the array.
        getInfoList();

        displayImgOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .resetViewBeforeLoading(true).build();

        curPage = 1;

        // Tongji
        MyTool.xinyuTongji("open_topic");

    }

    @Override
    public void onRefresh() {
        // The title doubles as the loading indicator; hideNetLoading restores it when the request
        // ends.
        navTitleTextView.setText("内容载入中...");
        curPage = 1;
        // Clearing the bookmark makes a pull-down refresh return the unfiltered list.
        bookmark_id = 0;
        getInfoList();
    }

    @Override
    public void onLoadMore() {
        getInfoListMore();
    }


    // 收藏
    public void rightBarBookmarkView() {
        // Request code 1 is what onActivityResult checks; this fragment hides the nav bookmark
        // button, so nothing shown here opens this screen.
        Intent intent = new Intent(getActivity(), BookmarkActivity.class);
        Bundle bd = new Bundle();
        bd.putString("cateId", "article");
        intent.putExtras(bd);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String goto_tb_id = intent.getStringExtra("goto_tb_id");
            LogUtil.d("goto_tb_id " + goto_tb_id);
            // The extra must be a decimal integer string, for example "42" gives bookmark_id 42,
            // and the fetch below then requests the list with ?bookmarkId=42.
            bookmark_id = Integer.parseInt(goto_tb_id);
            navTitleTextView.setText("内容载入中...");
            curPage = 1;
            getInfoList();
        }
    }


    public void leftBarRefreshView() {
        onRefresh();
    }

    // 滑动到listview位置0
    public void scrollToListviewTop() {

        // The smooth scroll runs first; 100 ms later, if the top row is still not the first
        // visible one, setSelection jumps there directly.
        myListView.smoothScrollToPosition(0);
        Handler handle = new Handler();
        Runnable run = new Runnable() {

            @Override
            public void run() {
                if (myListView.getFirstVisiblePosition() > 0) {
                    myListView.setSelection(0);// 快速跳到listview的指定位置
                }

            }
        };

        handle.postDelayed(run, 100);

    }


    /**
     * Used by the full fetch on both success and error: it closes the HUD, restores the title and
     * ends the header and footer animations.
     */
    private void hideNetLoading() {
        SimpleHUD.dismiss();
        navTitleTextView.setText("话题讨论");
        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");
    }


    // 获得话题列表
    private void getInfoList() {

        String getUrl;

        // Example: bookmark_id 7 gives the base URL plus "?bookmarkId=7"; 0 or less uses the base
        // URL unchanged.
        if (bookmark_id > 0) {
            getUrl = kGetArticleUrl + "?bookmarkId=" + bookmark_id;
        } else {
            getUrl = kGetArticleUrl;
        }

        String userAgent = Options.getAppUserAgent();

        RequestParams params = new RequestParams(getUrl);
        params.setHeader("User-Agent", userAgent);
        // Connect timeout in milliseconds; a failure reaches onError, which shows the
        // network-failure toast.
        params.setConnectTimeout(5000);

        // 发送网络请求
        if (rowsArray == null) {
            // Shown only before the first successful load, while rowsArray is still null; later
            // reloads rely on the list header and the title text.
            SimpleHUD.showLoadingMessage(getActivity(), "内容载入中...", true);
        }

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("web onSuccess");
                hideNetLoading();

                // 获得列表
                try {
                    // Replaces the whole array, so rows appended by earlier load-mores are
                    // dropped; if parsing fails the old array stays and only the toast appears.
                    rowsArray = new JSONArray(result);
                    LogUtil.d("rowsArray size:" + rowsArray.length());
                    // Sets the adapter again, which makes the list rebuild every row from the new
                    // array.
                    setNewsListView();
                } catch (JSONException e) {
                    Toast.makeText(x.app(), "服务器维护中,请稍后再试!",
                            Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                hideNetLoading();
                Toast.makeText(x.app(), "网络连接失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    // 上拉加载新的数据
    private void getInfoListMore() {

        // If the array is empty, lastIndex is -1, get throws JSONException, and lastId stays "",
        // so the request URL ends in "id=".
        int rowsArraySize = rowsArray.length();
        String getLastUrl;
        // 得到最后一个的id
        int lastIndex = rowsArraySize - 1;
        String lastId = "";

        try {
            // Paging is keyed by the id of the last row held; for example, a last id of "120"
            // requests the URL ending in "?id=120".
            lastId = ((JSONObject) rowsArray.get(lastIndex)).getString("id");
        } catch (JSONException e) {// 服务器解析出错
            e.printStackTrace();
        }

        // 更换URL,获取下一页数据
        curPage += 1;
        getLastUrl = kGetArticleMoreUrl + lastId;

        LogUtil.d("getLastUrl:" + getLastUrl);

        String userAgent = Options.getAppUserAgent();

        RequestParams params = new RequestParams(getLastUrl);
        params.setHeader("User-Agent", userAgent);
        params.setConnectTimeout(5000);

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("web loadmore onSuccess");
                // Stopped before the checks below so the footer resets even when the method
                // returns early on "nodata".
                myListView.stopLoadMore();

                // The server answers with the literal "nodata" (any letter case) when nothing
                // follows; the page counter is rolled back to match.
                if (result.equalsIgnoreCase("nodata")) {//如果已经没有数据了
                    curPage -= 1;
                    Toast.makeText(x.app(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // 将网络中的数据放到新的JSON数组中
                    JSONArray newRowsArray = new JSONArray(result);
                    for (int i = 0; i < newRowsArray.length(); i++) {

                        JSONObject thisObject = newRowsArray.getJSONObject(i);
                        // New rows are appended in server order after the existing ones, so
                        // positions already on screen keep their indexes.
                        rowsArray.put(thisObject);
                    }
                    // 准备发送通知,数据已经修改
                    justUpdateListView = true;
                    // Notifying instead of setting the adapter again keeps the current scroll
                    // position while the new rows appear below.
                    myListAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // Any other body that is not a JSON array is reported as the last page;
                    // curPage keeps its increment on this path.
                    Toast.makeText(x.app(), "最后一页了!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                // Undoes the increment made before the request so curPage still counts only pages
                // that arrived.
                curPage -= 1;
                myListView.stopLoadMore();
                Toast.makeText(x.app(), "网络连接失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }


    //ListView NewsList数据绑定
    //判断rowsArray数组是否改变,因为partial update 或全部更新
    boolean justUpdateListView;

    /**
     * Called after each successful full fetch; the null check keeps an adapter that reads
     * rowsArray from being attached before any data exists.
     */
    private void setNewsListView() {
        if (rowsArray != null) {
            justUpdateListView = true;
            myListView.setAdapter(myListAdapter);
        }
    }

    //导航标题栏按钮,返回顶部
    protected class OnButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            try {
                // The tag set in onCreateViewLazy marks the title view; other views with this
                // listener do nothing.
                if (view.getTag() == "go_top") {
                    scrollToListviewTop();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Backed directly by the fragment's rowsArray rather than by a copied list; getItem and
     * getItemId return fixed values, and rows are found by position.
     */
    class MyListViewAdapter extends BaseAdapter {
        private static final String TAG = "MyListViewAdapter";

        @Override
        public int getCount() {
            // Safe to dereference because the adapter is attached only once rowsArray is non-null.
            return rowsArray.length();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        class ViewHolder {
            TextView bookName;
            TextView bookTime;
            TextView commNum;
            ImageView bookImageView;
            Button bookmarkBtn;
            LinearLayout readLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 使用ViewHolder模式判断convertView是否之前已经被填充过数据
            // 如果没有被填充过,则进行新的加载布局操作,否则利用之前的
            ViewHolder holder = null;
            // A null convertView means no recycled row is available, so the layout is inflated and
            // its child views are looked up once and cached in the holder.
            if (convertView == null) {
                LogUtil.d("articlecell new viewHolder");

                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.topic_list_item, null);
                holder = new ViewHolder();
                holder.bookName = (TextView) convertView
                        .findViewById(R.id.book_name);
                holder.bookTime = (TextView) convertView
                        .findViewById(R.id.book_time);
                holder.commNum = (TextView) convertView
                        .findViewById(R.id.comm_num);

                holder.bookImageView = (ImageView) convertView
                        .findViewById(R.id.book_icon);
                holder.readLayout = (LinearLayout) convertView.findViewById(R.id.book_full_layout);
                holder.bookmarkBtn = (Button) convertView.findViewById(R.id.buttonBookmark);

                // The holder is stored under a keyed tag so it can be read back when the row view
                // is reused.
                convertView.setTag(R.id.tag_article_cell, holder);
            } else {
                LogUtil.d("articlecell old viewHolder");
                holder = (ViewHolder) convertView.getTag(R.id.tag_article_cell);
            }
            // 此处进行数据的填充或添加动作
            try {
                JSONObject thisObject = (JSONObject) rowsArray.get(position);
                holder.bookName.setText(thisObject.getString("title"));
                holder.bookTime.setText(thisObject.getString("cTime"));
                holder.commNum.setText("已有" + thisObject.getString("comm_num") + "人参与");

                // The title size defaults to 17 (sp, the unit setTextSize uses) and is read from
                // the cache on each row; size0 to size4 map to 15, 16, 17, 20 and 23, and any
                // other stored value keeps 17.
                int fontSize = 17;
                ACache mCache = ACache.get(getContext());
                String FontSizeKey = "title_font_size";
                String userSelectFontSize = mCache.getAsString(FontSizeKey);

                if (userSelectFontSize != null) {

                    int get_pref_title_font_size = 17;
                    if (userSelectFontSize.equals("size0")) {
                        get_pref_title_font_size = 15;
                    }
                    if (userSelectFontSize.equals("size1")) {
                        get_pref_title_font_size = 16;
                    }
                    if (userSelectFontSize.equals("size2")) {
                        get_pref_title_font_size = 17;
                    }
                    if (userSelectFontSize.equals("size3")) {
                        get_pref_title_font_size = 20;
                    }
                    if (userSelectFontSize.equals("size4")) {
                        get_pref_title_font_size = 23;
                    }

                    fontSize = get_pref_title_font_size;
                }
                holder.bookName.setTextSize(fontSize);


                // 设置图片 4:3
                DisplayMetrics dm = new DisplayMetrics();
                // The image spans the screen width minus 16 dp, with a height of three quarters of
                // that; for example 1080 px at density 3 gives 1080 - 48 = 1032 wide and 774 high.
                int screenWidth = getActivity().getApplicationContext().getResources()
                        .getDisplayMetrics().widthPixels;
                float scale = getActivity().getResources().getDisplayMetrics().density;
                screenWidth -= (int) (16 * scale + 0.5f);
                int screenHeight = (int) (((double) screenWidth) * 0.75);
                holder.bookImageView.getLayoutParams().width = screenWidth;
                holder.bookImageView.getLayoutParams().height = screenHeight;

                String imgURI = thisObject.getString("pic");
                // resetViewBeforeLoading in displayImgOptions clears a recycled row's old image
                // while the new one loads; the listener callbacks are empty.
                imageLoader.displayImage(imgURI, holder.bookImageView, displayImgOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {
                    }
                });


                OnReadButtonClickListener readBtnClickListener = new OnReadButtonClickListener();
                // The row position is stored on the clickable layout so OnReadButtonClickListener
                // can look up the same row in rowsArray.
                holder.readLayout.setTag(position);
                holder.readLayout.setOnClickListener(readBtnClickListener);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }


    //文章阅读
    protected class OnReadButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag holds the boxed position set in getView; the lookup below reads the row from
            // the current rowsArray.
            clickRow = (Integer) view.getTag();
            Log.d("xxx", "clickRow " + clickRow);
            try {
                JSONObject row = (JSONObject) rowsArray.get(clickRow);
                // The detail screen receives id, title, pic and date; date carries the row's cTime
                // value, and if any field is missing the JSONException is caught and no screen
                // opens.
                Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
                Bundle bd = new Bundle();
                // put 所有先列显示的列表项目
                bd.putString("id", row.getString("id"));
                bd.putString("title", row.getString("title"));
                bd.putString("pic", row.getString("pic"));
                bd.putString("date", row.getString("cTime"));
                intent.putExtras(bd);
                startActivity(intent);
            } catch (JSONException e) {

            }
        }
    }


}
