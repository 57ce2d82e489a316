package com.luck.xinyu.topic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.luck.xinyu.entities.TopicCommJubao;
import com.luck.xinyu.entities.TopicCommZan;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.AESHelper;
import com.luck.xinyu.tool.CommentDialogFragment;
import com.luck.xinyu.tool.DialogFragmentDataCallback;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Serves both as the XListView listener for pull-down refresh and load-more, and as the comment
 * dialog's data callback, so list gestures and submitted comment text both arrive in this class.
 */
public class TopicDetailActivity extends Activity implements XListView.IXListViewListener, DialogFragmentDataCallback {

    /**
     * A TextView shown as an input box: tapping it opens the comment dialog, and its text is the
     * draft read and written through getCommentText and setCommentText.
     */
    private TextView commentFakeButton;
    /**
     * 0 for a top-level comment and 1 for a reply; it is set just before the dialog opens, and
     * dealCommentText reads it to decide whether reply fields from row clickRow go into the
     * request.
     */
    int globalCommType;
    /**
     * Index into rowsArray of the last row whose like button, comment text or reply block was
     * tapped; every row action method reads the row from this one shared value.
     */
    int clickRow;
    Context _this;
    TextView navTitleTextView;
    XListView myListView;

    /**
     * The topic id is appended straight after id=, and getInfoListMore adds &lastId= for the pages
     * after the first.
     */
    public static final String kTopicCommListUrl = "http://api.example/yulu/andriod20/topic/topic_comm_list.php?id=";
    public static final String kTopicCommUrl = "http://api.example/yulu/andriod20/topic/topic_comm.php";
    public static final String kTopicCommJubaoUrl = "http://api.example/yulu/andriod20/topic/topic_comm_jubao.php";
    public static final String kTopicCommDelUrl = "http://api.example/yulu/andriod20/topic/topic_comm_del.php";
    public static final String kTopicCommZanUrl = "http://api.example/yulu/andriod20/topic/topic_comm_zan.php";

    public static final String kTopicCommAdminUrl = "";
    public static final String kTopicCommAdminUserUrl = "";


    MyListViewAdapter myListAdapter;
    ArrayList<HashMap<String, String>> mylist;

    /**
     * Rows in display order; each row is a title-only placeholder, a section header whose id is
     * new or hot, or a comment object with fields such as id, uid, uname, con, cTime, zan_num,
     * topic_id, upic, reply_uid, reply_uname and reply_con.
     */
    JSONArray rowsArray;

    /**
     * Page length the server is expected to return: a first page at least this long turns
     * load-more on, and a later page shorter than this turns it off.
     */
    int pageSize = 10;
    int pageIndex;

    String curTopicId;

    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayImgOptions;
    DisplayImageOptions displayImgOptionsUserPic;

    DbManager.DaoConfig daoConfig;

    /**
     * When true, the row menu for other users' comments gets the two admin entries at indexes 2
     * and 3.
     */
    boolean isAdmin = false;
    /**
     * Sent as the kk body parameter of both admin requests.
     */
    String a_kk = "";

    /**
     * False means placeholder mode, where the adapter draws one cell from row 0's title;
     * setNewsListView sets it to true the first time real rows are shown, and the empty-list paths
     * set it back to false.
     */
    boolean alreadyLoadListView;
    int runCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView for the inflated layout to use it.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarTranslucent(this);
        setContentView(R.layout.activity_topic_detail);
        _this = this;

        this.myListView = (XListView) findViewById(R.id.lv_news);
        this.myListAdapter = new MyListViewAdapter();
        // Load-more stays off until getInfoList receives a full first page.
        this.myListView.setPullLoadEnable(false);
        this.myListView.setXListViewListener(this);

        // Inflating with the list as parent but without attaching gives the header list-suited
        // layout params; addHeaderView then places it above adapter row 0, so adapter positions
        // still start at the first rowsArray entry.
        final LinearLayout header = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.topic_list_header, myListView, false);
        this.myListView.addHeaderView(header);

        this.alreadyLoadListView = false;

        try {
            // A single title-only row, combined with the flag set false above, makes the adapter
            // draw one loading cell until the first response replaces the array.
            this.rowsArray = new JSONArray("[{title:'评论载入中'}]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.myListView.setAdapter(this.myListAdapter);

        // Options for the large topic picture: cached in memory and on disk, decoded as RGB_565 so
        // each pixel takes two bytes instead of four, and cleared before each load so the view
        // never keeps showing an old picture.
        displayImgOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();

        // Avatar options: the tab_user drawable stands in while loading, for an empty URL and
        // after a failed load, and RoundedBitmapDisplayer with radius 45 rounds the picture's
        // corners.
        displayImgOptionsUserPic = new DisplayImageOptions
                .Builder().showImageOnLoading(R.drawable.tab_user)
                .showImageForEmptyUri(R.drawable.tab_user)
                .showImageOnFail(R.drawable.tab_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedBitmapDisplayer(45))
                .build();

        // The launching intent is expected to carry id, pic, title and date extras; id becomes
        // curTopicId, which every comment request uses.
        Bundle extras = getIntent().getExtras();
        this.curTopicId = extras.getString("id");
        String pic = extras.getString("pic");
        String title = extras.getString("title");
        String date = extras.getString("date");

        ImageView imageView = (ImageView) header.findViewById(R.id.topic_pic);
        TextView textTitle = (TextView) header.findViewById(R.id.topic_title);
        TextView textDate = (TextView) header.findViewById(R.id.topic_date);
        textTitle.setText(title);
        textDate.setText(date);
        //获取屏幕宽高
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // The picture spans the full screen width at a 16:10 ratio; for example a width of 1080 px
        // gives (int)(1080 × 0.625) = 675 px of height.
        int width = displayMetrics.widthPixels-0;
        int height = (int) (width * 0.625);
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height =height;

        // All four listener callbacks are empty, so the load only fills the header image view.
        imageLoader.displayImage(pic, imageView, displayImgOptions, new ImageLoadingListener() {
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

        // First page request; until it answers, the list shows the loading placeholder.
        this.getInfoList();

        OnButtonClickListener ocl = new OnButtonClickListener();
        this.commentFakeButton = (TextView) this.findViewById(R.id.tv_comment_fake_button);
        // The tag is how OnButtonClickListener recognises this view.
        this.commentFakeButton.setTag("comm");
        this.commentFakeButton.setOnClickListener(ocl);

        // Records an open_topic_detail statistics event through MyTool.
        MyTool.xinyuTongji("open_topic_detail");
    }

    /**
     * Click handler for the fake comment button; only a view tagged comm triggers anything, and
     * the whole body sits in a try block that only prints exceptions.
     */
    protected class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Log.d("xxx", "click tag " + v.getTag());

            try {


                {
                    if (v.getTag() == "comm") {


                        // A non-null user_uuid in ACache is how every action in this class decides
                        // the user is logged in.
                        ACache aCache = ACache.get(_this);
                        String aUserUuid = aCache.getAsString("user_uuid");
                        if (aUserUuid == null) {
                            Toast.makeText(_this, "请先登录！", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Resetting to 0 here keeps a reply target chosen earlier from being
                        // attached to this new top-level comment in dealCommentText.
                        globalCommType = 0;
                        CommentDialogFragment dialogFragment = new CommentDialogFragment();
                        dialogFragment.commentType = 0;
                        dialogFragment.show(getFragmentManager(), "CommentDialogFragment");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs; the list is not reloaded when the activity comes back to the front.
     */
    @Override
    protected void onResume() {

        LogUtil.d("on Resume");
        super.onResume();
    }

    /**
     * Pull-down reloads the first page, which replaces rowsArray entirely, so rows added by
     * load-more are dropped.
     */
    @Override
    public void onRefresh() {
        this.getInfoList();
    }

    @Override
    public void onLoadMore() {
        this.getInfoListMore();
    }

    /**
     * Jumps to the top in two steps: a smooth scroll starts first, and 100 ms later
     * setSelection(0) is applied only if the first visible position is still above 0.
     */
    public void scrollToListviewTop(final AbsListView view) {
        // smooth scroll first, then force the selection shortly after
        view.smoothScrollToPosition(0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getFirstVisiblePosition() > 0) {
                    view.setSelection(0);
                }
            }
        }, 100);
    }


    /**
     * Stops both the pull-down header and the load-more footer, since a first-page reply may
     * arrive while either one is spinning, and labels the last refresh time as just now.
     */
    private void hideNetLoading() {
        myListView.stopRefresh();
        myListView.stopLoadMore();

        myListView.setRefreshTime("刚刚");
    }

    /**
     * Loads the first page of comments for curTopicId and replaces rowsArray with it; both success
     * and error paths hide the loading indicators.
     */
    private void getInfoList() {

        String aUrl;

        aUrl = kTopicCommListUrl + this.curTopicId;
        String appUa = Options.getAppUserAgent();

        RequestParams params = new RequestParams(aUrl);
        params.setHeader("User-Agent", appUa);
        // 5000 ms connect timeout; a failure goes to onError, which only hides the indicators and
        // shows a network toast, leaving the current rows as they are.
        params.setConnectTimeout(5000);

        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d("web onSuccess");

                TopicDetailActivity.this.hideNetLoading();

                // The server answers with the plain text nodata, compared case-insensitively, when
                // the topic has no comments.
                if (response.equalsIgnoreCase("nodata")) {

                    try {
                        // The empty-list placeholder puts the adapter back into single-cell mode;
                        // setAdapter is called directly because setNewsListView would switch the
                        // flag back to true.
                        TopicDetailActivity.this.rowsArray = new JSONArray("[{title:'快来抢沙发吧~'}]");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    TopicDetailActivity.this.alreadyLoadListView = false;
                    myListView.setPullLoadEnable(false);
                    TopicDetailActivity.this.myListView.setAdapter(myListAdapter);
                    return;
                }

                try {

                    // If parsing throws, the assignment never happens, so rowsArray keeps its
                    // previous rows and only the maintenance toast appears.
                    TopicDetailActivity.this.rowsArray = new JSONArray(response);
                    // Clearing the flag makes setNewsListView call setAdapter instead of
                    // notifyDataSetChanged, so the list is rebound to the new array from the top.
                    TopicDetailActivity.this.alreadyLoadListView = false;

                    LogUtil.d("rowsArray size:" + TopicDetailActivity.this.rowsArray.length());

                    // With pageSize 10, a page of exactly 10 rows turns load-more on; a page of 9
                    // rows leaves the load-more setting as it was.
                    if (TopicDetailActivity.this.rowsArray.length() >= pageSize) {
                        myListView.setPullLoadEnable(true);
                    }
                    TopicDetailActivity.this.setNewsListView();

                } catch (JSONException e) {
                    Toast.makeText(_this, "服务器维护中,请稍后再试!", Toast.LENGTH_SHORT).show();
                }

            } //success

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                LogUtil.d("web onFailure");
                TopicDetailActivity.this.hideNetLoading();
                Toast.makeText(_this, "网络连接失败!", Toast.LENGTH_SHORT).show();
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
     * Asks for the page after the current last row by passing that row's id as lastId, then
     * appends the returned rows to rowsArray in place.
     */
    private void getInfoListMore() {

        String nowLastId = "";
        String aUrl;

        // An empty array gives index -1; that case, and a last row without an id such as a title
        // placeholder, both throw, the exception is printed, and lastId is sent empty.
        int lastIndex = this.rowsArray.length() - 1;
        try {

            JSONObject lastItem = (JSONObject) this.rowsArray.get(lastIndex);
            nowLastId = lastItem.getString("id");
        } catch (JSONException e) {

            e.printStackTrace();
        }

        aUrl = kTopicCommListUrl + this.curTopicId + "&lastId=" + nowLastId;

        LogUtil.d("getLastUrl:" + aUrl);

        String appUa = Options.getAppUserAgent();
        RequestParams params = new RequestParams(aUrl);
        params.setHeader("User-Agent", appUa);
        params.setConnectTimeout(5000);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d("web loadmore onSuccess");

                JSONArray loadArray = null;

                // The footer spinner is stopped first so it is reset whatever the reply contains.
                myListView.stopLoadMore();

                // Here nodata means there are no more pages, so the footer is turned off and
                // nothing is appended.
                if (response.equalsIgnoreCase("nodata")) {
                    myListView.setPullLoadEnable(false);
                    return;
                }

                try {
                    loadArray = new JSONArray(response);
                    // Each returned object is put onto the existing array, so the adapter, which
                    // reads rowsArray directly, sees them as soon as it is notified.
                    for (int i = 0; i < loadArray.length(); i++) {
                        JSONObject item = loadArray.getJSONObject(i);
                        rowsArray.put(item);
                    }

                    // A short page marks the end: 4 rows with pageSize 10 turns load-more off.
                    if (loadArray.length() < pageSize) {
                        myListView.setPullLoadEnable(false);
                    }
                    TopicDetailActivity.this.setNewsListView();

                } catch (JSONException e) {
                    // A reply that is not a JSON array is treated as the end of the list.
                    Toast.makeText(_this, "最后一页了!", Toast.LENGTH_SHORT).show();
                }
            } //success

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                LogUtil.d("web onFailure");
                myListView.stopLoadMore();
                Toast.makeText(_this, "网络连接失败!", Toast.LENGTH_SHORT).show();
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
     * After a reset (flag false) the first call sets the flag and attaches the adapter again,
     * which leaves placeholder mode; later calls only notify it. Nothing happens while rowsArray
     * is null.
     */
    private void setNewsListView() {

        if (this.rowsArray != null) {
            if (this.alreadyLoadListView) {
                this.myListAdapter.notifyDataSetChanged();
            } else {
                alreadyLoadListView = true;
                this.myListView.setAdapter(this.myListAdapter);
            }
        }
    }

    /**
     * Adapter that reads rowsArray directly; getItem and getItemId return fixed values, and the
     * click listeners find rows through the index stored in view tags instead.
     */
    class MyListViewAdapter extends BaseAdapter {

        private static final String TAG = "MyListViewAdapter";

        @Override
        public int getCount() {
            // Counts every row, header rows and placeholders included; in placeholder mode the
            // array holds one row, so the list shows one cell.
            return TopicDetailActivity.this.rowsArray.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            JSONObject rowInfo = null;
            String viewType = "";
            int commType = 0;
            TextView textTitle;

            // In placeholder mode every position gets a freshly inflated loading cell showing row
            // 0's title; the loading tag keeps it from being reused as a comment cell later.
            if (alreadyLoadListView == false) {

                LayoutInflater inflaterLoad = getLayoutInflater();
                View loadView = inflaterLoad.inflate(R.layout.view_comm_loading, null);

                String title = "";

                try {
                    rowInfo = (JSONObject) rowsArray.get(0);
                    title = rowInfo.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TextView loadingTitle = (TextView) loadView.findViewById(R.id.loadingTitle);
                loadingTitle.setText(title);

                loadView.setTag(R.id.tag_comm_cell, "loading");
                return loadView;
            }

            try {
                rowInfo = (JSONObject) rowsArray.get(i);
                String aId;

                aId = rowInfo.getString("id");

                // Rows whose id is new or hot, in any letter case, are section headers (commType
                // 1); every other row is a comment (commType 2).
                if (aId.equalsIgnoreCase("new") || (aId.equalsIgnoreCase("hot"))) {
                    commType = 1;
                } else {
                    commType = 2;
                }

                // Only a recycled view tagged con already has the comment-cell layout, so only
                // such views are reused; loading and header cells are never filled in as comments.
                if (commType == 2 && rowView != null) {
                    String aTag = (String) rowView.getTag(R.id.tag_comm_cell);
                    if (aTag != null) {
                        if (aTag.equals("con")) {
                            viewType = "con";
                            LogUtil.d("commview user old cell");
                        } else {
                            viewType = "";
                        }
                    }
                }

                // Header cells are inflated fresh each time; the layout's own text stays for new
                // and is replaced only for hot.
                if (commType == 1) {
                    LayoutInflater inflater = getLayoutInflater();
                    rowView = inflater.inflate(R.layout.view_comm_type, null);
                    textTitle = (TextView) rowView.findViewById(R.id.typeTitle);
                    if (aId.equalsIgnoreCase("hot")) {
                        textTitle.setText("热门评论");
                    }
                    rowView.setTag(R.id.tag_comm_cell, "type");
                    return rowView;
                }

                // A new comment cell is inflated whenever no reusable con view was passed in, and
                // tagged so the check above can recycle it.
                if (!viewType.equals("con")) {
                    LayoutInflater inflater = getLayoutInflater();
                    rowView = inflater.inflate(R.layout.view_comm_container, null);
                    rowView.setTag(R.id.tag_comm_cell, "con");
                    LogUtil.d("commview create new cell");
                }


                ImageView imageView = (ImageView) rowView.findViewById(R.id.commUserPic);
                TextView userName = (TextView) rowView.findViewById(R.id.commUserName);
                TextView postTitle = (TextView) rowView.findViewById(R.id.postTitle);
                TextView postDate = (TextView) rowView.findViewById(R.id.postDate);
                TextView zanNum = (TextView) rowView.findViewById(R.id.zanNumText);
                Button buttonZan = (Button) rowView.findViewById(R.id.buttonZan);
                // Reset to no on every bind because a recycled cell may still carry already from
                // another row; OnZanButtonClickListener reads this tag to refuse a second like.
                buttonZan.setTag("no");

                userName.setText(rowInfo.getString("uname"));
                postTitle.setText(rowInfo.getString("con"));
                postDate.setText(rowInfo.getString("cTime"));
                zanNum.setText(rowInfo.getString("zan_num"));


                // 判断是否 已经赞过

                ACache aCache = ACache.get(_this);
                String aUserUuid = aCache.getAsString("user_uuid");

                // Only logged-in users are checked against the local like table, matched on
                // topic_id, comm_id and uid together; any database error is swallowed and leaves
                // the button background unchanged.
                if (aUserUuid != null) {
                    DbManager aDb = x.getDb(Options.getDbOptions());

                    LogUtil.d("is zan topic_id" + rowInfo.getString("topic_id") + "comm_id" + rowInfo.getString("id"));

                    try {
                        TopicCommZan isZan = aDb.selector(TopicCommZan.class)
                                .where("topic_id", "=", rowInfo.getString("topic_id"))
                                .and("comm_id", "=", rowInfo.getString("id"))
                                .and("uid", "=", aUserUuid)
                                .findFirst();

                        if (isZan != null) {
                            LogUtil.d("is zan already");
                            buttonZan.setBackgroundResource(R.drawable.zan_already);
                            buttonZan.setTag("already");
                        } else {
                            LogUtil.d("is zan");
                            buttonZan.setBackgroundResource(R.drawable.zan);
                        }
                    } catch (Throwable ex) {
                    }
                }

                // Loads the commenter's avatar with the rounded options; the listener callbacks
                // are empty.
                imageLoader.displayImage(rowInfo.getString("upic"), imageView, displayImgOptionsUserPic, new ImageLoadingListener() {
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

                String reply_uid = rowInfo.getString("reply_uid");

                LinearLayout layoutReply = (LinearLayout) rowView.findViewById(R.id.replyLayout);
                // An empty reply_uid means the comment is not a reply, so the quoted block is
                // hidden; visibility is set in both branches because cells are recycled.
                if (reply_uid.equalsIgnoreCase("")) {
                    layoutReply.setVisibility(View.GONE);
                } else {
                    layoutReply.setVisibility(View.VISIBLE);
                    TextView replyTitle = (TextView) rowView.findViewById(R.id.replyTitle);
                    // Both user-supplied parts are HTML-escaped before Html.fromHtml, so only the
                    // colour font tag is read as markup; the output is the coloured name, a
                    // full-width colon, then the quoted text.
                    replyTitle.setText(Html.fromHtml("<font color=\"#5880BC\">" + TextUtils.htmlEncode(rowInfo.getString("reply_uname")) + "：</font>" + TextUtils.htmlEncode(rowInfo.getString("reply_con"))));
                }

                OnZanButtonClickListener zanListener = new OnZanButtonClickListener();
                LinearLayout buttonZanContainer = (LinearLayout) rowView.findViewById(R.id.buttonZanContainer);
                // The row index in each tag is how the click listeners find their row in
                // rowsArray; it is rewritten on every bind so a recycled cell points at its
                // current row.
                buttonZanContainer.setTag(i);
                buttonZanContainer.setOnClickListener(zanListener);

                OnTitleClickListener tListener = new OnTitleClickListener();
                postTitle.setTag(i);
                postTitle.setOnClickListener(tListener);

                // The reply block opens the same action menu as the comment text.
                if (!reply_uid.equalsIgnoreCase("")) {
                    LinearLayout replyLayout = (LinearLayout) rowView.findViewById(R.id.replyLayout);
                    replyLayout.setTag(i);
                    replyLayout.setOnClickListener(tListener);
                }

            } catch (JSONException e) {
                // A comment row missing any expected field stops binding where the field is read,
                // and the exception is only printed.
                e.printStackTrace();
            }
            return rowView;
        }
    }

    /**
     * Likes the comment in row clickRow: the server is asked first, and on ok the tapped row's
     * count and button are updated and the like is saved locally.
     */
    protected class OnZanButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // 获取行号
            clickRow = (Integer) v.getTag();
            // Looked up inside the tapped container, so these are the count and button of the same
            // row that was clicked.
            TextView zanNum = (TextView) v.findViewById(R.id.zanNumText);
            Button buttonZan = (Button) v.findViewById(R.id.buttonZan);

            try {

                JSONObject rowInfo = (JSONObject) rowsArray.get(clickRow);

                LogUtil.d("zan rowInfo " + rowInfo);
                RequestParams params = new RequestParams(kTopicCommZanUrl);

                ACache aCache = ACache.get(_this);
                String topic_id = rowInfo.getString("topic_id");
                String uid = aCache.getAsString("user_uuid");
                String uname = aCache.getAsString("nick_name");
                String upic = aCache.getAsString("profile_img");
                String zan_id = rowInfo.getString("id");
                String zan_uid = rowInfo.getString("uid");
                String zan_uname = rowInfo.getString("uname");
                String zan_con = rowInfo.getString("con");

                // The login check runs after the row's fields are read, so a row missing any of
                // them ends silently in the empty catch below.
                if (uid == null) {
                    Toast.makeText(_this, "请先登录！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // already comes from the local like table set in getView or from an earlier
                // successful like in this session; a tap in that state sends no request.
                String tag = (String) buttonZan.getTag();
                if (tag.equalsIgnoreCase("already")) {
                    Toast.makeText(_this, "已经赞过了！", Toast.LENGTH_SHORT).show();
                    return;
                }

                params.addBodyParameter("topic_id", topic_id);
                params.addBodyParameter("uid", uid);
                params.addBodyParameter("uname", uname);
                params.addBodyParameter("upic", upic);
                params.addBodyParameter("zan_id", zan_id);
                params.addBodyParameter("zan_uid", zan_uid);
                params.addBodyParameter("zan_uname", zan_uname);
                params.addBodyParameter("zan_con", zan_con);

                x.http().post(params, new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        result = result.trim();
                        LogUtil.d("topic comm zan web onSuccess");

                        LogUtil.d("topic comm zan result" + result);

                        // On ok the displayed count is raised locally, so text 7 becomes 8,
                        // instead of reloading the list; the record saved below makes later binds
                        // show the liked button.
                        if (result.equalsIgnoreCase("ok")) {

                            int iZanNum = Integer.parseInt((String) zanNum.getText());
                            iZanNum++;
                            zanNum.setText("" + iZanNum);

                            buttonZan.setBackgroundResource(R.drawable.zan_already);
                            buttonZan.setTag("already");


                            DbManager db = x.getDb(Options.getDbOptions());

                            TopicCommZan t = new TopicCommZan();
                            t.topic_id = topic_id;
                            t.comm_id = zan_id;
                            t.uid = uid;

                            try {
                                db.save(t);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        } else if (result.equalsIgnoreCase("already")) {
                            Toast.makeText(_this, "你已经赞过了", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(_this, "请稍后再试！", Toast.LENGTH_SHORT).show();
                        }

                    }

                    // A failed request only logs; the user sees no message and the button stays as
                    // it was.
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogUtil.d("topic comm zan web onFailure");
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                        LogUtil.d("topic comm zan web onCancelled");
                    }

                    @Override
                    public void onFinished() {

                        LogUtil.d("topic comm zan web onFinished");
                    }
                });

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Opens an action menu for the tapped comment; which entries appear, and so what each index
     * means, depends on who wrote the comment and on isAdmin.
     */
    protected class OnTitleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // 获取行号
            clickRow = (Integer) v.getTag();
            LogUtil.d("title clickRow " + clickRow);

            try {
                JSONObject rowInfo;
                rowInfo = (JSONObject) rowsArray.get(clickRow);
                String commUserId = rowInfo.getString("uid");

                ACache aCache = ACache.get(_this);
                String aUserUuid = aCache.getAsString("user_uuid");

                String menuItems[] = {"回复", "举报"};

                // An own comment gets only delete at index 0, and this check runs before isAdmin,
                // so admins also see only delete on their own comments; admins otherwise get reply
                // and report at 0 and 1 plus the two admin actions at 2 and 3; everyone else gets
                // reply and report.
                if ((aUserUuid != null) && (aUserUuid.equalsIgnoreCase(commUserId))) {

                    menuItems = new String[]{"删除"};
                } else if (isAdmin) {
                    menuItems = new String[]{"回复", "举报", "A删除", "A黑名单"};
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d("title clickRow which " + which);

                        // 回复 / 删除
                        if (which == 0) {

                            // A logged-out user reaches this point with the two-item menu, so
                            // index 0 here is a reply attempt that stops with the login toast.
                            if (aUserUuid == null) {

                                Toast.makeText(_this, "请先登录！", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (aUserUuid.equalsIgnoreCase(commUserId)) {
                                delComm();
                            } else {
                                replyComm();
                            }
                        }

                        // 举报
                        if (which == 1) {
                            jubaoComm();
                        }

                        // A删除
                        if (which == 2) a_delComm();

                        // A删除用户
                        if (which == 3) a_delCommUser();
                    }
                });
                builder.create().show();

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Opens the dialog in reply mode showing the author of row clickRow; the reply fields
     * themselves are added later by dealCommentText from that same row.
     */
    public void replyComm() {

        try {
            JSONObject rowInfo;
            rowInfo = (JSONObject) rowsArray.get(clickRow);

            LogUtil.d("reply rowInfo " + rowInfo);

            String uname = rowInfo.getString("uname");
            // Setting 1 here is what tells dealCommentText to attach the reply fields.
            globalCommType = 1;
            CommentDialogFragment dialogFragment = new CommentDialogFragment();
            dialogFragment.commentType = 1;
            dialogFragment.replyUserName = uname;
            dialogFragment.show(getFragmentManager(), "CommentDialogFragment");

        } catch (JSONException e) {
        }
    }

    /**
     * Reports row clickRow at most once per user on this device: the local report table is checked
     * first, and a successful report is recorded there.
     */
    public void jubaoComm() {

        try {
            JSONObject rowInfo;
            rowInfo = (JSONObject) rowsArray.get(clickRow);

            LogUtil.d("jubao rowInfo " + rowInfo);

            final String comm_id = rowInfo.getString("id");
            final String topic_id = rowInfo.getString("topic_id");

            RequestParams params = new RequestParams(kTopicCommJubaoUrl);
            ACache aCache = ACache.get(_this);
            final String uid = aCache.getAsString("user_uuid");

            if (uid == null) {
                Toast.makeText(_this, "请先登录！", Toast.LENGTH_SHORT).show();
                return;
            }

            // A database error during the lookup is swallowed and the report is sent anyway.
            DbManager db = x.getDb(Options.getDbOptions());
            try {
                TopicCommJubao t = db.selector(TopicCommJubao.class)
                        .where("topic_id", "=", topic_id)
                        .and("comm_id", "=", comm_id)
                        .and("uid", "=", uid)
                        .findFirst();
                LogUtil.d("jubao already " + t);
                if (t != null) {
                    Toast.makeText(_this, "您已经举报过这条评论了", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Throwable ex) {
            }

            params.addBodyParameter("topic_id", topic_id);
            params.addBodyParameter("comm_id", comm_id);
            params.addBodyParameter("uid", uid);

            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    result = result.trim();
                    LogUtil.d("topic comm jubao web onSuccess");

                    LogUtil.d("topic comm jubao result" + result);

                    // Only an ok reply writes the local record that blocks a later report from
                    // this device.
                    if (result.equalsIgnoreCase("ok")) {
                        Toast.makeText(_this, "举报成功", Toast.LENGTH_SHORT).show();

                        DbManager db = x.getDb(Options.getDbOptions());

                        TopicCommJubao t = new TopicCommJubao();
                        t.topic_id = topic_id;
                        t.comm_id = comm_id;
                        t.uid = uid;
                        try {
                            db.save(t);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    } else if (result.equalsIgnoreCase("already")) {
                        // already shows the same message as the local check, and no local record
                        // is written in this branch.
                        Toast.makeText(_this, "您已经举报过这条评论了", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(_this, "请稍后再试！", Toast.LENGTH_SHORT).show();
                    }

                }

                // A failed request only logs; the user sees no message.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.d("topic comm jubao web onFailure");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                    LogUtil.d("topic comm jubao web onCancelled");
                }

                @Override
                public void onFinished() {

                    LogUtil.d("topic comm jubao web onFinished");
                }
            });
            return;
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Asks the server to delete the user's own comment in row clickRow, identified by topic_id and
     * comm_id and sent with the cached plat_name and plat_uid; uid is used only for the login
     * check.
     */
    public void delComm() {

        try {
            JSONObject rowInfo;
            rowInfo = (JSONObject) rowsArray.get(clickRow);

            LogUtil.d("del rowInfo " + rowInfo);

            final String comm_id = rowInfo.getString("id");
            final String topic_id = rowInfo.getString("topic_id");

            RequestParams params = new RequestParams(kTopicCommDelUrl);
            ACache aCache = ACache.get(_this);
            String uid = aCache.getAsString("user_uuid");
            String pn = aCache.getAsString("plat_name");
            String pu = aCache.getAsString("plat_uid");

            if (uid == null) {
                Toast.makeText(_this, "请先登录！", Toast.LENGTH_SHORT).show();
                return;
            }

            params.addBodyParameter("topic_id", topic_id);
            params.addBodyParameter("comm_id", comm_id);
            params.addBodyParameter("pn", pn);
            params.addBodyParameter("pu", pu);

            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {

                    result = result.trim();
                    LogUtil.d("topic comm del web onSuccess");

                    LogUtil.d("topic comm del result" + result);

                    if (result.equalsIgnoreCase("ok")) {
                        Toast.makeText(_this, "删除成功", Toast.LENGTH_SHORT).show();

                        try {
                            // 把行元素删除在重新设置列表
                            JSONArray newRowsArray = new JSONArray("[]");

                            JSONObject cItem;
                            for (int j = 0; j < rowsArray.length(); j++) {
                                cItem = rowsArray.getJSONObject(j);
                                // Placeholder rows are dropped, and the deleted comment is matched
                                // by id without regard to letter case.
                                if (cItem.has("title")) continue;
                                if (cItem.getString("id") == "new") continue;
                                if (cItem.getString("id") == "hot") continue;
                                if (cItem.getString("id").equalsIgnoreCase(comm_id)) continue;
                                newRowsArray.put(cItem);
                            }

                            // When exactly one row survives, the list falls back to the empty-list
                            // placeholder in single-cell mode; otherwise the filtered array
                            // replaces rowsArray and, with the flag still true, setNewsListView
                            // only notifies the adapter.
                            if (newRowsArray.length() == 1) {
                                TopicDetailActivity.this.rowsArray = new JSONArray("[{title:'快来抢沙发吧~'}]");
                                TopicDetailActivity.this.alreadyLoadListView = false;
                                TopicDetailActivity.this.myListView.setAdapter(TopicDetailActivity.this.myListAdapter);
                            } else {
                                TopicDetailActivity.this.rowsArray = newRowsArray;
                                setNewsListView();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(_this, "删除失败，请稍后再试！", Toast.LENGTH_SHORT).show();

                    }
                }

                // A failed request only logs; the row stays in the list.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.d("topic comm del web onFailure");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                    LogUtil.d("topic comm del web onCancelled");
                }

                @Override
                public void onFinished() {

                    LogUtil.d("topic comm del web onFinished");
                }
            });
            return;
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Draft storage for DialogFragmentDataCallback is the fake button's own text, so any stored
     * draft is also what the button shows.
     */
    @Override
    public String getCommentText() {
        return this.commentFakeButton.getText().toString();
    }

    @Override
    public void setCommentText(String s) {
        this.commentFakeButton.setText(s);
    }

    /**
     * Posts the submitted text s as a new comment or, when globalCommType is 1, as a reply to row
     * clickRow, then inserts the returned comment object into the list without reloading it.
     */
    @Override
    public void dealCommentText(String s) {

        RequestParams params = new RequestParams(kTopicCommUrl);
        ACache aCache = ACache.get(this);
        String uid = aCache.getAsString("user_uuid");
        String uname = aCache.getAsString("nick_name");
        String upic = aCache.getAsString("profile_img");
        String plat_name = aCache.getAsString("plat_name");

        if (uid == null) {
            Toast.makeText(TopicDetailActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The key parameter carries uid encrypted by AESHelper and hex-encoded; if encryption
        // throws, the exception is printed and key is sent empty.
        AESHelper aesHelper = new AESHelper();
        String currentUserUid = "";

        try {
            byte[] tmpUid = aesHelper.encrypt(uid);
            currentUserUid = AESHelper.bytesToHex(tmpUid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.addBodyParameter("topic_id", this.curTopicId);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("uname", uname);
        params.addBodyParameter("upic", upic);
        params.addBodyParameter("plat_name", plat_name);
        params.addBodyParameter("con", s);
        params.addBodyParameter("key", currentUserUid);

        // Reply fields are read from row clickRow at send time, so clickRow must still point at
        // the row chosen in the menu; a missing field stops adding the fields that follow it.
        if (globalCommType == 1) {

            try {
                JSONObject rowInfo;
                rowInfo = (JSONObject) this.rowsArray.get(this.clickRow);

                params.addBodyParameter("reply_id", rowInfo.getString("id"));
                params.addBodyParameter("reply_uid", rowInfo.getString("uid"));
                params.addBodyParameter("reply_uname", rowInfo.getString("uname"));
                params.addBodyParameter("reply_con", rowInfo.getString("con"));
            } catch (JSONException e) {
            }
        }

        // The key value is masked in this log line.
        Log.d("comm", "topic_id " + this.curTopicId + "uid " + uid + " uid " + uname + " uname " + uname +
                " upic " + upic + " plat_name " + plat_name + " con " + s + " key ***");

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                LogUtil.d("topic comm web onSuccess");
                LogUtil.d("topic comm result " + result);

                JSONObject resultJson;

                try {
                    // The reply is parsed as a JSON object: an err field marks a rejection whose
                    // message is in info, and anything else is the created comment row. A reply
                    // that does not parse is reported as a failed comment.
                    resultJson = new JSONObject(result);
                    if (resultJson.has("err")) {
                        Toast.makeText(_this, resultJson.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {

                        // 把它加入到rowsArray中
                        JSONArray newRowsArray;

                        // In placeholder mode the list restarts as a new header followed by the
                        // created comment.
                        if (!TopicDetailActivity.this.alreadyLoadListView) {
                            newRowsArray = new JSONArray("[{id:'new'}]");
                            // 先插类型
                            newRowsArray.put(resultJson);
                        } else {
                            newRowsArray = new JSONArray("[]");
                            JSONObject item;
                            int needPushResult = 0;
                            // The created comment goes right after the new header: rows [hot, h1,
                            // new, c1] set the marker on new, put the comment before c1 on the
                            // next pass, and give [hot, h1, new, comment, c1]. Title placeholder
                            // rows are skipped.
                            for (int i = 0; i < rowsArray.length(); i++) {
                                item = TopicDetailActivity.this.rowsArray.getJSONObject(i);
                                if (needPushResult == 1) {
                                    newRowsArray.put(resultJson);
                                    needPushResult = 2;
                                }
                                String aId = item.getString("id");
                                if (aId.equalsIgnoreCase("new")) {
                                    needPushResult = 1;
                                }
                                if (item.has("title")) continue;
                                newRowsArray.put(item);
                            }
                            // Covers a new header that was the last row, since the loop inserts
                            // only on the pass after the header; with no new header at all, the
                            // comment is not inserted locally.
                            if (needPushResult == 1) newRowsArray.put(resultJson);
                        }

                        // From placeholder mode setNewsListView sets the flag and attaches the
                        // adapter again; otherwise it only notifies.
                        TopicDetailActivity.this.rowsArray = newRowsArray;
                        TopicDetailActivity.this.setNewsListView();

                        Toast.makeText(_this, "评论成功！", Toast.LENGTH_SHORT).show();

                        MyTool.xinyuTongji("write_topic");
                    }
                } catch (JSONException e) {

                    Toast.makeText(_this, "评论失败！", Toast.LENGTH_SHORT).show();
                }
            }

            // A network failure shows the failure toast; the list is left as it was.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("topic comm web onFailure");
                Toast.makeText(_this, "评论失败！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

                LogUtil.d("topic comm web onCancelled");
            }

            @Override
            public void onFinished() {

                LogUtil.d("topic comm web onFinished");
            }
        });
    }

    /**
     * Admin deletion of the comment in row clickRow: sends topic_id, comm_id, the author's uid and
     * a_kk to kTopicCommAdminUrl, then removes the row from the list the same way delComm does.
     */
    public void a_delComm() {

        try {
            JSONObject rowInfo;
            rowInfo = (JSONObject) rowsArray.get(clickRow);

            LogUtil.d("a_del rowInfo " + rowInfo);

            final String topic_id = rowInfo.getString("topic_id");
            final String comm_id = rowInfo.getString("id");
            final String comm_uid = rowInfo.getString("uid");

            RequestParams params = new RequestParams(kTopicCommAdminUrl);

            params.addBodyParameter("topic_id", topic_id);
            params.addBodyParameter("comm_id", comm_id);
            params.addBodyParameter("comm_uid", comm_uid);
            params.addBodyParameter("kk", a_kk);

            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {

                    result = result.trim();
                    LogUtil.d("topic comm a_del web onSuccess");

                    LogUtil.d("topic comm a_del result" + result);

                    if (result.equalsIgnoreCase("ok")) {
                        Toast.makeText(_this, "删除成功", Toast.LENGTH_SHORT).show();

                        try {
                            // 把行元素删除在重新设置列表
                            JSONArray newRowsArray = new JSONArray("[]");

                            JSONObject cItem;
                            for (int j = 0; j < rowsArray.length(); j++) {
                                cItem = rowsArray.getJSONObject(j);
                                if (cItem.has("title")) continue;
                                if (cItem.getString("id") == "new") continue;
                                if (cItem.getString("id") == "hot") continue;
                                if (cItem.getString("id").equalsIgnoreCase(comm_id)) continue;
                                newRowsArray.put(cItem);
                            }

                            // Same fallback as delComm: one surviving row means the empty-list
                            // placeholder, otherwise the filtered array is shown.
                            if (newRowsArray.length() == 1) {
                                TopicDetailActivity.this.rowsArray = new JSONArray("[{title:'快来抢沙发吧~'}]");
                                TopicDetailActivity.this.alreadyLoadListView = false;
                                TopicDetailActivity.this.myListView.setAdapter(TopicDetailActivity.this.myListAdapter);
                            } else {
                                TopicDetailActivity.this.rowsArray = newRowsArray;
                                setNewsListView();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(_this, "删除失败，请稍后再试！", Toast.LENGTH_SHORT).show();

                    }
                }

                // A failed request only logs; the row stays in the list.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.d("topic comm a_del web onFailure");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                    LogUtil.d("topic comm a_del web onCancelled");
                }

                @Override
                public void onFinished() {

                    LogUtil.d("topic comm a_del web onFinished");
                }
            });
            return;
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Admin action against the author of row clickRow: only comm_uid and a_kk are sent to
     * kTopicCommAdminUserUrl, and on ok only the clicked comment is removed from the list, not
     * other rows by the same author.
     */
    public void a_delCommUser() {

        try {
            JSONObject rowInfo;
            rowInfo = (JSONObject) rowsArray.get(clickRow);

            LogUtil.d("a_del_user rowInfo " + rowInfo);

            final String comm_id = rowInfo.getString("id");
            final String comm_uid = rowInfo.getString("uid");

            RequestParams params = new RequestParams(kTopicCommAdminUserUrl);

            params.addBodyParameter("comm_uid", comm_uid);
            params.addBodyParameter("kk", a_kk);

            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {

                    result = result.trim();
                    LogUtil.d("topic comm a_del_user web onSuccess");

                    LogUtil.d("topic comm a_del_user result" + result);

                    if (result.equalsIgnoreCase("ok")) {
                        Toast.makeText(_this, "删除成功", Toast.LENGTH_SHORT).show();

                        try {
                            // 把行元素删除在重新设置列表
                            JSONArray newRowsArray = new JSONArray("[]");

                            JSONObject cItem;
                            // The filter matches only the clicked comment's id, the same rule
                            // delComm uses.
                            for (int j = 0; j < rowsArray.length(); j++) {
                                cItem = rowsArray.getJSONObject(j);
                                if (cItem.has("title")) continue;
                                if (cItem.getString("id") == "new") continue;
                                if (cItem.getString("id") == "hot") continue;
                                if (cItem.getString("id").equalsIgnoreCase(comm_id)) continue;
                                newRowsArray.put(cItem);
                            }

                            // Same fallback as delComm: one surviving row means the empty-list
                            // placeholder, otherwise the filtered array is shown.
                            if (newRowsArray.length() == 1) {
                                TopicDetailActivity.this.rowsArray = new JSONArray("[{title:'快来抢沙发吧~'}]");
                                TopicDetailActivity.this.alreadyLoadListView = false;
                                TopicDetailActivity.this.myListView.setAdapter(TopicDetailActivity.this.myListAdapter);
                            } else {
                                TopicDetailActivity.this.rowsArray = newRowsArray;
                                setNewsListView();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(_this, "删除失败，请稍后再试！", Toast.LENGTH_SHORT).show();

                    }
                }

                // A failed request only logs; the list stays as it was.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.d("topic comm a_del_user web onFailure");
                }

                @Override
                public void onCancelled(CancelledException cex) {

                    LogUtil.d("topic comm a_del_user web onCancelled");
                }

                @Override
                public void onFinished() {

                    LogUtil.d("topic comm a_del web onFinished");
                }
            });
            return;
        } catch (JSONException e) {
            return;
        }
    }
}
