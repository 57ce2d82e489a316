/*
 * Shows an article feed as a pull-to-refresh list. It fetches the feed as a JSON array over HTTP
 * and renders each row as a cell with title, time, a full-width image and a bookmark toggle. The
 * shared rowsArray holds every loaded row and backs the adapter. A refresh or a bookmark jump
 * replaces rowsArray, while load-more appends to it and uses the id of its last row as the cursor.
 * Bookmarks live in a local database keyed on each row's weibo_id, and every cell checks that
 * table to choose its button image. navTitleTextView is written when a refresh starts and when a
 * first-page response arrives, so it has to refer to a view by then.
 */
package com.luck.xinyu;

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

import com.luck.xinyu.entities.Bookmark;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ArticleFragment  extends LazyFragment implements XListView.IXListViewListener{


    /**
     * Created once here; it reads rowsArray directly and is attached to the list by
     * setNewsListView.
     */
    MyListViewAdapter myListAdapter;

    protected static final String kAppName = "美图心语";
    protected static final String kGetArticleUrl = "http://content.example/yulu/andriod20/article22.php";
    /**
     * The id of the last loaded row is appended to this base to ask for the next page.
     */
    protected static final String kGetArticleMoreUrl = "http://content.example/yulu/andriod20/article22.php?id=";

    XListView myListView;
    ArrayList<HashMap<String, String>> mylist;
    /**
     * Reset to 1 on refresh and incremented before each load-more request. It is decremented again
     * when the answer is nodata or the request fails, so it counts pages actually loaded.
     */
    int curPage;
    public TextView navTitleTextView;
    /**
     * Stays null until the first page parses; a null value means there is no first response yet,
     * and both the loading HUD and getInfoListMore check for it.
     */
    JSONArray rowsArray;
    DisplayImageOptions displayImgOptions;
    ImageLoader imageLoader = ImageLoader.getInstance();
    boolean justUpdateListView;
    int runCount;
    /**
     * When above zero, the first-page request asks for the feed starting at this bookmark; zero
     * means the normal feed.
     */
    int bookmark_id = 0;


    @Override
    protected View getPreviewLayout(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.layout_preview, viewGroup, false);
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        setContentView(R.layout.activity_main);

        myListView = (XListView) findViewById(R.id.lv_news);
        myListAdapter = new MyListViewAdapter();

        // Enables the pull-up footer whose callback is onLoadMore.
        myListView.setPullLoadEnable(true);
        myListView.setXListViewListener(this);

        //listview 去底线
        myListView.setVerticalScrollBarEnabled(false);
        myListView.setDividerHeight(0);

        getInfoList();

        // Images are cached in memory and on disk and decoded as RGB_565, which halves the bytes
        // per pixel compared with ARGB_8888. They are stretched to the exact size getView sets on
        // the view. resetViewBeforeLoading clears recycled cells so they do not briefly show the
        // previous row's picture.
        displayImgOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();

        curPage = 1;

        MyTool.xinyuTongji("open_article");
    }


    @Override
    public void onRefresh() {
        // Dropping bookmark_id sends the next request back to the top of the feed; the old rows
        // stay on screen until the new array arrives.
        navTitleTextView.setText("内容载入中...");
        this.curPage = 1;
        this.bookmark_id = 0;
        getInfoList();
    }

    @Override
    public void onLoadMore() {
        getInfoListMore();
    }

    public void rightBarBookmarkView() {
        Intent intent = new Intent(getActivity(), BookmarkActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("cateId", "article");
        intent.putExtras(bundle);
        // Request code 1 is the one onActivityResult matches to receive the chosen bookmark.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        if (request_code == 1 && result_code == Activity.RESULT_OK) {
            // The extra carries the chosen row id as text. For example "123" becomes bookmark_id
            // 123, and getInfoList then requests the feed with ?bookmarkId=123 appended.
            String goto_tb_id = data.getStringExtra("goto_tb_id");
            LogUtil.d("goto_tb_id " + goto_tb_id);

            // parseInt throws NumberFormatException for a missing or non-numeric extra.
            this.bookmark_id = Integer.parseInt(goto_tb_id);
            navTitleTextView.setText("内容载入中...");
            this.curPage = 1;
            getInfoList();

        }
    }

    public void leftBarRefreshView() {
        onRefresh();
    }

    /**
     * If the smooth scroll has not reached the top within 100 ms, setSelection jumps there
     * directly.
     */
    public void scrollToListviewTop() {
        myListView.smoothScrollToPosition(0);
        Handler handler = new Handler();

        Runnable task = new Runnable() {
            public void run() {
                if (myListView.getFirstVisiblePosition() > 0) {
                    myListView.setSelection(0);

                }
            }
        };
        handler.postDelayed(task, 100);

    }

    /**
     * Used by both outcomes of the first-page request. It closes the HUD, restores the title and
     * ends both the header and the footer animations, so neither spinner is left running.
     */
    private void hideNetLoading() {
        SimpleHUD.dismiss();
        navTitleTextView.setText("美图心语");
        myListView.stopRefresh();
        myListView.stopLoadMore();
        myListView.setRefreshTime("刚刚");

    }

    private void getInfoList() {
        // With bookmark_id 42 the URL becomes kGetArticleUrl followed by ?bookmarkId=42; otherwise
        // the plain URL is used.
        String getWimUrl = kGetArticleUrl;
        if (this.bookmark_id > 0) {
            getWimUrl = getWimUrl + "?bookmarkId=" + this.bookmark_id;
        }
        String useragent = Options.getAppUserAgent();
        RequestParams params = new RequestParams(getWimUrl);
        params.setHeader("User-Agent", useragent);
        params.setConnectTimeout(5000);

        // The blocking HUD appears only before any data exists; later refreshes rely on the list
        // header animation instead.
        if (rowsArray == null) {
            SimpleHUD.showLoadingMessage(getActivity(), "内容载入中...", true);

        }

        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtil.d("web onSuccess");
                hideNetLoading();

                try {
                    // Replaces the whole array, so rows appended by load-more are discarded. If
                    // the body is not a JSON array, the previous rowsArray is kept and only a
                    // toast is shown.
                    rowsArray = new JSONArray(result);
                    LogUtil.d("rowsArray size:" + rowsArray.length());

                    setNewsListView();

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

    private void getInfoListMore() {
        // 首次加载尚未成功时没有可续载的数据
        if (rowsArray == null) {
            myListView.stopLoadMore();
            return;
        }
        // On an empty array lastIdx is -1, so get throws and is caught. lastId then stays empty
        // and the request URL ends in id= with nothing after it.
        int lastIdx = rowsArray.length() - 1;
        String lastId = "";
        JSONObject lastRowObj = null;
        try {
            lastRowObj = (JSONObject) rowsArray.get(lastIdx);
            lastId = lastRowObj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Incremented before the response arrives; the nodata and error paths roll it back.
        this.curPage = this.curPage + 1;

        String getLastUrl = kGetArticleMoreUrl + lastId;
        LogUtil.d("getLastUrl:" + getLastUrl);

        String useragent = Options.getAppUserAgent();
        RequestParams params = new RequestParams(getLastUrl);
        params.setHeader("User-Agent", useragent);
        params.setConnectTimeout(5000);


        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtil.d("web loadmore onSuccess");

                myListView.stopLoadMore();

                // The code treats a literal nodata body, in any letter case, as the end of the
                // feed.
                if (result.equalsIgnoreCase("nodata")) {
                    curPage = curPage - 1;
                    Toast.makeText(getActivity(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);
                            // Rows are appended in place, so notifyDataSetChanged makes the
                            // adapter re-read getCount and draw the new cells without losing the
                            // scroll position.
                            rowsArray.put(json_data);
                        }
                        justUpdateListView = true;
                        myListAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // A body that is neither nodata nor a JSON array is also reported as the
                        // last page, but curPage is not rolled back here.
                        Toast.makeText(getActivity(), "最后一页了!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                curPage = curPage - 1;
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
     * Calling setAdapter instead of notifying rebuilds every visible row from the newly replaced
     * array.
     */
    private void setNewsListView() {
        if (rowsArray != null) {
            justUpdateListView = true;
            myListView.setAdapter(myListAdapter);
        }
    }

    /**
     * Position of the most recently tapped cell. Both click listeners set it from the view tag
     * that getView stores, and bookmarkWeibo reads it.
     */
    int clickRow;

    protected class OnBookmarkButtonClickListener implements View.OnClickListener {

        public void onClick(View v) {
            clickRow = (int) v.getTag();
            LogUtil.d("OnBookmarkButtonClickListener " + clickRow);
            bookmarkWeibo(v);

        }
    }

    /**
     * Toggles the bookmark for the row at clickRow, matching on weibo_id. If no record exists, it
     * saves one copied from the row, with timeStr as the current time formatted like "03月15日
     * 14:30", and shows the selected button image. Otherwise it deletes every record with that
     * weibo_id and restores the plain image. A missing JSON key or a database error leaves the
     * button unchanged.
     */
    private void bookmarkWeibo(View v) {
        String addMsg = "";
        DbManager db = x.getDb(Options.getDbOptions());

        Bookmark bm = new Bookmark();
        try {
            JSONObject rowObj = (JSONObject) rowsArray.get(clickRow);
            SimpleDateFormat df = new SimpleDateFormat("MM月dd日 HH:mm");
            String date = df.format(new Date());

            bm.tb_id = rowObj.getString("id");
            bm.news_id = rowObj.getString("weibo_id");
            bm.title = rowObj.getString("title");
            bm.pic = rowObj.getString("pic");
            bm.cate_id = rowObj.getString("cate_id");
            bm.cTime = rowObj.getString("cTime");
            bm.timeStr = date;

            // The lookup by weibo_id, not by tb_id, decides whether this tap adds or removes.
            Bookmark result = db.selector(Bookmark.class).where("news_id", "=", rowObj.getString("weibo_id")).findFirst();
            if (result == null) {
                db.save(bm);
                addMsg = "放入书签成功!";
                Button dynaBtn = (Button) v;
                dynaBtn.setBackgroundResource(R.drawable.cell_bookmark_sel);
            } else {
                db.delete(Bookmark.class, WhereBuilder.b("news_id", "=", rowObj.getString("weibo_id")));
                addMsg = "移除书签成功!";
                Button dynaBtn = (Button) v;
                dynaBtn.setBackgroundResource(R.drawable.cell_bookmark);
            }
        } catch (JSONException e) {
            addMsg = "放入书签失败!";
        } catch (Throwable e) {
            addMsg = "放入书签失败!";
        }

        // The comparison is by reference, but both sides are the same interned literal, so it
        // matches exactly when a catch branch set the message. Only failures produce a visible
        // message.
        if (addMsg == "放入书签失败!") {
            SimpleHUD.showErrorMessage(getActivity(), addMsg);
        }

    }

    // 打开文章页面
    protected class OnReadButtonClickListener implements View.OnClickListener {

        /**
         * Opens WebviewActivity with the row's id, title and pic. If the row lacks any of these
         * keys, the tap does nothing.
         */
        public void onClick(View v) {
            clickRow = (int) v.getTag();
            Log.d("xxx", "clickRow " + clickRow);
            try {
                JSONObject rowObj = (JSONObject) rowsArray.get(clickRow);
                Intent intent = new Intent(getActivity(),
                        WebviewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", rowObj.getString("id"));
                bundle.putString("title", rowObj.getString("title"));
                bundle.putString("pic", rowObj.getString("pic"));
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (JSONException e) {
            }
        }
    }


    /**
     * getCount reads rowsArray without a null check; the adapter is attached only after rowsArray
     * holds a parsed array.
     */
    class MyListViewAdapter extends BaseAdapter {
        private static final String TAG = "MyListViewAdapter";


        /**
         * 自定义控件集合
         */
        class ViewHolder {
            TextView bookTime;
            TextView bookName;
            ImageView bookImageView;
            Button bookmarkBtn;
            LinearLayout readLayout;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Inflates and caches child views only for new cells; recycled cells reuse the holder
            // stored under the tag_article_cell key.
            if (convertView == null) {
                LogUtil.d("articlecell new viewHolder");
                convertView = getActivity().getLayoutInflater().inflate(R.layout.article_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.bookName = (TextView) convertView.findViewById(R.id.book_name);
                viewHolder.bookTime = (TextView) convertView.findViewById(R.id.book_time);
                viewHolder.bookImageView = (ImageView) convertView.findViewById(R.id.book_icon);
                viewHolder.readLayout = (LinearLayout) convertView.findViewById(R.id.book_full_layout);
                viewHolder.bookmarkBtn = (Button) convertView.findViewById(R.id.buttonBookmark);
                convertView.setTag(R.id.tag_article_cell, viewHolder);
            } else {
                LogUtil.d("articlecell old viewHolder");
                viewHolder = (ViewHolder) convertView.getTag(R.id.tag_article_cell);

            }

            try {
                JSONObject rowObj = (JSONObject) rowsArray.get(position);
                viewHolder.bookTime.setText(rowObj.getString("cTime"));
                viewHolder.bookName.setText(rowObj.getString("title"));

                String titleSize = ACache.get(getContext()).getAsString("title_font_size");

                // Maps the saved title setting size0 to size4 onto 15, 16, 17, 20 and 23. A
                // missing or unrecognised value keeps 17, and setTextSize treats the number as
                // scaled pixels.
                int fontSize = 17;
                if (titleSize != null) {
                    if (titleSize.equals("size0")) {
                        fontSize = 15;
                    }
                    if (titleSize.equals("size1")) {
                        fontSize = 16;
                    }
                    if (titleSize.equals("size2")) {
                        fontSize = 17;
                    }
                    if (titleSize.equals("size3")) {
                        fontSize = 20;
                    }
                    if (titleSize.equals("size4")) {
                        fontSize = 23;
                    }
                }
                viewHolder.bookName.setTextSize(fontSize);

                //get width & height
                DisplayMetrics dm = new DisplayMetrics();
                dm = getActivity().getApplicationContext().getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                float density = getActivity().getResources().getDisplayMetrics().density;

                // The image is the screen width minus 16 dp, rounded, with height at 0.625 of that
                // width, which is 16:10. For example, a 1080 px screen at density 3 gives 16*3+0.5
                // = 48.5, truncated to 48, so the image is 1032 by 645 px.
                int imgMarginL = (int) (16 * density + 0.5f);
                imgMarginL = screenWidth - imgMarginL;

                int imgMarginH = (int) (imgMarginL * 0.625);

                viewHolder.bookImageView.getLayoutParams().width = imgMarginL;
                viewHolder.bookImageView.getLayoutParams().height = imgMarginH;

                imageLoader.displayImage(rowObj.getString("pic"), viewHolder.bookImageView, displayImgOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

                //check bookmark
                DbManager db = x.getDb(Options.getDbOptions());
                // Queries the database on every bind so the icon follows toggles made elsewhere.
                // If the query throws, the recycled button keeps whatever background it last had.
                try {
                    Bookmark result = db.selector(Bookmark.class).where("news_id", "=", rowObj.getString("weibo_id")).findFirst();

                    if (result != null) {
                        viewHolder.bookmarkBtn.setBackgroundResource(R.drawable.cell_bookmark_sel);
                    } else {
                        viewHolder.bookmarkBtn.setBackgroundResource(R.drawable.cell_bookmark);
                    }
                } catch (Throwable e) {
                }


                //set OnclickListener
                OnReadButtonClickListener onReadButtonClickListener = new OnReadButtonClickListener();
                // The position goes into the view tag so the shared listener classes can find the
                // row; new listener objects are created on every bind.
                viewHolder.readLayout.setTag(position);
                viewHolder.readLayout.setOnClickListener(onReadButtonClickListener);

                OnBookmarkButtonClickListener onBookmarkButtonClickListener = new OnBookmarkButtonClickListener();
                viewHolder.bookmarkBtn.setTag(position);
                viewHolder.bookmarkBtn.setOnClickListener(onBookmarkButtonClickListener);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }


    }
}
