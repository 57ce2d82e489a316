/*
 * Shows a scrolling list of discussion topics that it fetches as a JSON array over HTTP, with
 * pull-to-refresh and load-more paging through XListView. getInfoList replaces the shared
 * rowsArray and attaches the adapter, while getInfoListMore fetches the rows after the last loaded
 * id, appends them to the same array and notifies the adapter. The adapter reads rowsArray
 * directly for its count and cell contents, and it is attached only after a first successful
 * response has set that array. Tapping a cell opens TopicDetailActivity with that row's fields,
 * and an id returned from BookmarkActivity reloads the list with a bookmarkId query.
 */
package com.luck.xinyu.topic;

import android.app.Activity;
import android.content.Context;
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

import com.leon.statusbar.utils.StatusBarUtils;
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

public class TopicActivity extends Activity implements XListView.IXListViewListener {

    protected static final String kAppName = "话题讨论";
    protected static final String kGetArticleUrl = "http://content-host.example/yulu/andriod20/topic/topic.php";
    /**
     * The id of the last loaded row is appended directly after "id=" to request the next batch.
     */
    protected static final String kGetArticleMoreUrl = "http://content-host.example/yulu/andriod20/topic/topic.php?id=";

    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayImgOptions;
    public TextView navTitleTextView;

    Context _this;
    XListView myListView;
    MyListViewAdapter myListAdapter;

    ArrayList<HashMap<String, String>> mylist;

    /**
     * curPage is raised before each load-more request and lowered again when the server returns
     * "nodata" or the request fails, so it counts pages actually loaded.
     */
    int runCount;
    int clickRow;
    int curPage;
    /**
     * Zero means no bookmark; any positive value makes getInfoList add a bookmarkId query to the
     * first-page URL.
     */
    int bookmark_id = 0;
    boolean justUpdateListView;
    /**
     * Holds every row loaded so far: null until the first successful response, replaced by each
     * refresh and grown by each load-more. Being null also decides whether the loading HUD is
     * shown.
     */
    JSONArray rowsArray;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the views inflated from the layout use it.
        this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);

        setContentView(R.layout.activity_main_nav);

        _this = this;

        navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText(kAppName);
        OnButtonClickListener navBtnClickListener = new OnButtonClickListener();
        // The same "go_top" literal is compared by reference in OnButtonClickListener; Java
        // interns string literals, so both places hold the same instance.
        navTitleTextView.setTag("go_top");
        navTitleTextView.setOnClickListener(navBtnClickListener);

        Button leftButton = (Button) findViewById(R.id.buttonFunnyRefresh);
        Button backButton = (Button) findViewById(R.id.buttonBackTag);
        Button rightButton = (Button) findViewById(R.id.navButtonBookmark);
        leftButton.setVisibility(View.GONE);
        // INVISIBLE keeps the button's space in the nav bar, unlike the GONE left button, so the
        // title layout does not shift.
        rightButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        myListView = (XListView) findViewById(R.id.lv_news);
        myListAdapter = new MyListViewAdapter();

        // Enables the footer that triggers onLoadMore, and routes both pull gestures to this
        // activity's callbacks.
        myListView.setPullLoadEnable(true);
        myListView.setXListViewListener(this);
        myListView.setDividerHeight(0);

        // The request runs asynchronously, so displayImgOptions below is built before any cell can
        // be created from the response.
        getInfoList();

        displayImgOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();

        curPage = 1;

        MyTool.xinyuTongji("open_topic");
    }

    @Override
    public void onRefresh() {
        navTitleTextView.setText("内容载入中...");
        curPage = 1;
        // Clearing the bookmark makes a pull-to-refresh load the list from its start rather than
        // from the last bookmark.
        bookmark_id = 0;
        getInfoList();
    }

    @Override
    public void onLoadMore() {
        getInfoListMore();
    }

    protected class OnButtonClickListener implements android.view.View.OnClickListener {

        public void onClick(View v) {
            try {
                Object tag = v.getTag();
                // Only the title view carries this tag, so other clicks routed here do nothing.
                if (tag == "go_top") {
                    scrollToListviewTop();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void rightBarBookmarkView() {
        Intent intent = new Intent(_this, BookmarkActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cateId", "article");
        intent.putExtras(bundle);
        // Request code 1 is what onActivityResult checks to handle the chosen bookmark.
        startActivityForResult(intent, 1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches rightBarBookmarkView.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String goto_tb_id = data.getStringExtra("goto_tb_id");
            LogUtil.d("goto_tb_id " + goto_tb_id);
            // The extra must be a decimal integer string; for example "42" leads getInfoList to
            // request topic.php?bookmarkId=42.
            bookmark_id = Integer.parseInt(goto_tb_id);
            navTitleTextView.setText("内容载入中...");
            curPage = 1;
            getInfoList();
        }
    }

    public void leftBarRefreshView() {
        this.onRefresh();
    }

    public void scrollToListviewTop() {
        // A smooth scroll can stop short of the top on a long list, so after 100 ms the code
        // checks and jumps straight to row 0 if needed.
        myListView.smoothScrollToPosition(0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (myListView.getFirstVisiblePosition() > 0) {
                    myListView.setSelection(0);
                }
            }
        }, 100);
    }

    /**
     * Stops the HUD and both the header and footer indicators, because the same handler ends first
     * loads, refreshes and load-mores, and restores the title set to a loading message.
     */
    private void hideNetLoading() {
        SimpleHUD.dismiss();
        navTitleTextView.setText(kAppName);
        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");
    }

    private void getInfoList() {

        String getUrl = kGetArticleUrl;
        if (bookmark_id > 0) {
            getUrl += "?bookmarkId=" + bookmark_id;
        }
        String userAgent = Options.getAppUserAgent();
        RequestParams params = new RequestParams(
                getUrl);
        params.setHeader("User-Agent", userAgent);
        params.setConnectTimeout(5000);
        // The blocking HUD appears only before the first load; later refreshes rely on the pull
        // header as their indicator.
        if (rowsArray == null) {
            SimpleHUD.showLoadingMessage(_this, "内容载入中...", true);
        }
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                LogUtil.d("web onSuccess");
                hideNetLoading();
                try {
                    // The whole array is replaced, so rows appended by earlier load-mores are
                    // dropped on refresh.
                    rowsArray = new JSONArray(result);
                    LogUtil.d("rowsArray size:" + rowsArray.length());
                    // setAdapter rebinds the list to the new array and returns it to the top.
                    setNewsListView();
                } catch (JSONException e1) {
                    // A body that is not a JSON array leaves the previous rowsArray and list
                    // unchanged.
                    Toast.makeText(_this, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                hideNetLoading();
                Toast.makeText(_this, "网络连接失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    // Loads the rows following the id of the last loaded row
    private void getInfoListMore() {
        // With an empty array, get(-1) throws a JSONException that is caught, lastId stays empty
        // and the request URL ends with "id=".
        int count = rowsArray.length();
        JSONObject lastJson = null;
        String lastId = "";
        try {
            lastJson = (JSONObject) rowsArray.get(count - 1);
            lastId = lastJson.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        curPage = curPage + 1;
        String getLastUrl = kGetArticleMoreUrl + lastId;
        LogUtil.d("getLastUrl:" + getLastUrl);
        String userAgent = Options.getAppUserAgent();
        RequestParams params = new RequestParams(
                getLastUrl);
        params.setHeader("User-Agent", userAgent);
        params.setConnectTimeout(5000);

        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(final String result) {
                LogUtil.d("web loadmore onSuccess");
                myListView.stopLoadMore();

                // The server signals the end of the list with the plain text "nodata" instead of
                // an empty JSON array.
                if (result.equalsIgnoreCase("nodata")) {
                    curPage = curPage - 1;
                    Toast.makeText(_this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray rows = new JSONArray(result);
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            // Rows are appended to the same array the adapter reads, so positions
                            // of rows already shown stay valid.
                            rowsArray.put(row);
                        }
                        justUpdateListView = true;
                        // notifyDataSetChanged redraws in place and keeps the scroll position,
                        // unlike setAdapter in setNewsListView.
                        myListAdapter.notifyDataSetChanged();
                    } catch (JSONException e1) {
                        // Any other body that is not JSON is also reported as the last page; here
                        // curPage keeps its advanced value.
                        Toast.makeText(_this, "最后一页了!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                curPage = curPage - 1;
                myListView.stopLoadMore();
                Toast.makeText(_this, "网络连接失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });

    }

    private void setNewsListView() {
        // Guards against attaching the adapter before any rows exist, since getCount reads
        // rowsArray.length().
        if (rowsArray != null) {
            justUpdateListView = true;
            myListView.setAdapter(myListAdapter);
        }
    }

    class MyListViewAdapter extends BaseAdapter {
        private static final String TAG = "MyListViewAdapter";

        public int getCount() {
            // The count is read live from rowsArray, so appending rows and notifying is enough to
            // grow the list.
            return rowsArray.length();
        }

        public Object getItem(int position) {
            // Cells read their rows straight from rowsArray by position, so getItem and getItemId
            // return placeholders.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            if (convertView == null) {
                LogUtil.d("articlecell new viewHolder");
                LayoutInflater inflater = (LayoutInflater) _this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.topic_list_item, null);
                holder = new ViewHolder();
                holder.bookName = (TextView) v.findViewById(R.id.book_name);
                holder.bookTime = (TextView) v.findViewById(R.id.book_time);
                holder.commNum = (TextView) v.findViewById(R.id.comm_num);
                holder.bookImageView = (ImageView) v.findViewById(R.id.book_icon);
                holder.readLayout = (LinearLayout) v
                        .findViewById(R.id.book_full_layout);
                holder.bookmarkBtn = (Button) v.findViewById(R.id.buttonBookmark);
                // The holder is stored under a resource-id key, so the view's plain tag stays
                // free.
                v.setTag(R.id.tag_article_cell, holder);
            } else {
                LogUtil.d("articlecell old viewHolder");
                holder = (ViewHolder) v.getTag(R.id.tag_article_cell);

            }
            try {
                JSONObject row = (JSONObject) rowsArray.get(position);
                holder.bookName.setText(row.getString("title"));
                holder.bookTime.setText(row.getString("cTime"));
                holder.commNum.setText("已有" + row.getString("comm_num") + "人参与");
                //字体尺寸设置
                ACache mCache = ACache.get(_this);
                // The title font size is read from the ACache store each time a cell is bound, so
                // a changed setting shows on the next bind.
                String mSize = mCache.getAsString("title_font_size");
                // Each ternary keeps the previous value unless its key matches: "size3" gives 17,
                // then 20, and unknown or missing values stay at 17.
                int txtSize = 17;
                if (mSize != null) {
                    txtSize = mSize.equals("size0") ? 15 : 17;
                    txtSize = mSize.equals("size1") ? 16 : txtSize;
                    txtSize = mSize.equals("size2") ? 17 : txtSize;
                    txtSize = mSize.equals("size3") ? 20 : txtSize;
                    txtSize = mSize.equals("size4") ? 23 : txtSize;
                }
                // setTextSize with one argument interprets the value in scaled pixels (sp).
                holder.bookName.setTextSize(txtSize);
                DisplayMetrics dm = new DisplayMetrics();
                dm = _this.getApplicationContext().getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                // 将dp转换为px
                float dpi = _this.getResources().getDisplayMetrics().density;
                // Subtracts 8 dp of padding on each side, rounded to pixels; at density 2.0 this
                // is 2*8*2+0.5 = 32.5, truncated to 32 px.
                int padPx = (int) (dpi * 8 * 2 + 0.5f); //divider-padding
                screenWidth = screenWidth - padPx;
                // Keeps the image at a 4:3 width-to-height ratio: a 1080 px screen gives width
                // 1048 and height 786.
                int screenHeight = (int) ((double) screenWidth * 0.75);
                holder.bookImageView.getLayoutParams().width = screenWidth;
                holder.bookImageView.getLayoutParams().height = screenHeight;
                // resetViewBeforeLoading in the options clears a recycled view's old picture
                // before the new URL loads, and the listener's callbacks are empty.
                imageLoader.displayImage(row.getString("pic"), holder.bookImageView, displayImgOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

                OnReadButtonClickListener onReadBtnClicked = new OnReadButtonClickListener();
                // The row position rides on the view tag so that a single listener class can tell
                // which row was tapped.
                holder.readLayout.setTag(position);
                holder.readLayout.setOnClickListener(onReadBtnClicked);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return v;
        }

        class ViewHolder {
            TextView bookName;
            TextView bookTime;
            TextView commNum;
            ImageView bookImageView;
            LinearLayout readLayout;
            Button bookmarkBtn;
        }
    }

    protected class OnReadButtonClickListener implements android.view.View.OnClickListener {

        public void onClick(View v) {
            Object tag = v.getTag();
            // The tag is the boxed position set in getView, and it indexes rowsArray directly.
            clickRow = (Integer) tag;
            Log.d("xxx", "clickRow " + clickRow);
            JSONObject row;
            try {
                row = (JSONObject) rowsArray.get(clickRow);
                Intent intent = new Intent(_this, TopicDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", row.getString("id"));
                bundle.putString("title", row.getString("title"));
                bundle.putString("pic", row.getString("pic"));
                // The row's cTime field is passed to the detail screen under the key "date".
                bundle.putString("date", row.getString("cTime"));
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (JSONException e) {
            }
        }
    }
}
