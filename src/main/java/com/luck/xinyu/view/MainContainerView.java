/*
 * A list cell that shows one post, read from the JSON in rowInfo as either an image or a video,
 * and wires up its favorite, bookmark, share, copy and save actions. The host sets rowInfo (and
 * p_cateId for share links) and then calls doViews, which fills a ViewHolder kept in the view's
 * tag, sizes the media from pic_w and pic_h, and installs fresh listeners. The favorite and
 * bookmark handlers toggle rows in the xUtils database keyed by weibo_id and show the new state in
 * the cell; favorite changes are also posted to a sync endpoint. Sharing goes through an
 * OnekeyShare panel whose custom entries lead to image saving or to the card and poster renderers.
 * Those renderers draw a new bitmap from the loaded image, write it to external storage and start
 * CardActivity.
 */
package com.luck.xinyu.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.luck.xinyu.CardActivity;
import com.luck.xinyu.R;
import com.luck.xinyu.entities.Bookmark;
import com.luck.xinyu.entities.Weibo;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.LunarCalender;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.shehuan.nicedialog.BaseNiceDialog;
import com.shehuan.nicedialog.NiceDialog;
import com.shehuan.nicedialog.ViewConvertListener;
import com.wangchen.simplehud.SimpleHUD;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The view inflates its own layout when constructed, so both constructors end in init. The fields
 * below are per-cell state: doViews refreshes them for each bound row, and the click handlers read
 * them later, at click time.
 */
public class MainContainerView extends LinearLayout {
    /**
     * The context given at construction. The permission requests cast it to Activity, so those
     * paths throw ClassCastException unless the view was created with an Activity context.
     */
    protected Context _context = null;
    /**
     * The category id appended to the share link as cid. It is set by the host; if left null,
     * string concatenation appends the text "null".
     */
    public String p_cateId;
    /**
     * The post being shown. Every read uses getString, so a missing key throws JSONException;
     * doViews catches it and stops binding at that point.
     */
    public JSONObject rowInfo;
    /**
     * Built once per inflated view and stored under tag_home_cell, so a reused view skips the
     * findViewById lookups.
     */
    MainContainerView.ViewHolder viewHolder;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Assigned in init from Options.getListOptions and used for both the still image and the video
     * thumbnail.
     */
    DisplayImageOptions displayImgOptions;

    /**
     * The share values are copied from rowInfo by doViews and again by the share paths before use.
     * shareTitle also feeds the clipboard copy and the title drawn on cards and posters.
     */
    String shareTitle = "";
    String shareUrl = "";
    String sharePicUrl = "";
    /**
     * Holds the content_type of the last row bound by doViews. showShare reads it to decide
     * whether card and poster entries are offered.
     */
    String content_type = "";
    /**
     * Base of the share link. showShare appends the post id and the category and may swap the host
     * name for a cached one.
     */
    protected static final String kShareUrl = "https://share.linkhost.example/q.php?id=";
    /**
     * Endpoint that xinyuShareNumInc posts to after a share completes.
     */
    protected static final String kSendXinyuShareIncUrl="http://stats.backend.example/yulu/tongji/xinyuShareTongji.php";
    /**
     * Gates card and poster generation. doViews clears it before an image load and the load
     * listener sets it again on completion, so a failed or cancelled load leaves it false and both
     * check methods refuse to render.
     */
    boolean imgLoadComplete = true;
    /**
     * Pixel width used by doViews for media sizing and by the renderers as the output bitmap
     * width. It is the shorter screen side only when the last bind was a video.
     */
    int screen_w;
    /**
     * Endpoint that receives the add or del favorite sync posts from favoWeibo.
     */
    public static final String kFavoSyncUrl = "http://sync.backend.example/xinyu_favo/sync.php";

    /**
     * Used when the cell is inflated from XML.
     */
    public MainContainerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this._context = context;
        this.init();
    }

    /**
     * Used when the cell is created in code.
     */
    public MainContainerView(Context context) {
        super(context);
        this._context = context;
        this.init();
    }


    /**
     * Inflates view_post_container with this view as its root, so the findViewById calls in
     * doViews search those children. It also loads the image display options once.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_post_container, this);

        displayImgOptions = Options.getListOptions();
    }

    /**
     * Binds rowInfo to the child views. Pass false on the first bind of a freshly inflated view to
     * build and tag the holder. Pass true only when this same view was bound before, because the
     * holder is then read back from the tag and would otherwise be null. Listeners are created
     * anew on every call.
     */
    public void doViews(Boolean reuse_status) {
        try {

            // Default label, replaced below only when a favorite row exists for this post.
            String favo_text = "收藏";

            if (reuse_status) {
                LogUtil.d("xinyucell old viewHolder");
                // The holder from the earlier bind still points to this view's children, so only
                // the data and listeners need refreshing.
                this.viewHolder = (MainContainerView.ViewHolder) getTag(R.id.tag_home_cell);

            } else {
                LogUtil.d("xinyucell new viewHolder");
                this.viewHolder = new MainContainerView.ViewHolder();
                this.viewHolder.newsTitle = (TextView) findViewById(R.id.postTitle);
                this.viewHolder.newsDate = (TextView) findViewById(R.id.postDate);
                this.viewHolder.newsImageView = (ImageView) findViewById(R.id.postImage);
                this.viewHolder.postImageContainer = (RelativeLayout) findViewById(R.id.postImageContainer);
                this.viewHolder.jcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.videoplayer);
                this.viewHolder.processImg = (ProgressBar) findViewById(R.id.postLoadingLogo);
                this.viewHolder.spinnerImg = (ImageView) findViewById(R.id.spinnerImage);
                this.viewHolder.favoTextView = (TextView) findViewById(R.id.textFavorite);
                this.viewHolder.bookmarkBtn = (Button) findViewById(R.id.buttonBookmark);
                this.viewHolder.shareLayout = (LinearLayout) findViewById(R.id.buttonShareContainer);
                this.viewHolder.favoLayout = (LinearLayout) findViewById(R.id.buttonFavoriteContainer);

                // Stored after all lookups, so a later call with reuse_status true gets a complete
                // holder.
                setTag(R.id.tag_home_cell, viewHolder);
            }
            // If either key is missing, the JSONException jumps to the catch at the end, and
            // everything below, including the listeners, keeps the previous row's state.
            this.viewHolder.newsDate.setText(this.rowInfo.getString("timeStr"));
            this.viewHolder.newsTitle.setText(this.rowInfo.getString("title"));
            ACache aCache = ACache.get(this._context);
            // The cached title_font_size setting maps size0 to size4 onto 15, 16, 17, 20 and 23.
            // An unknown value or no cached setting gives 17. For example, size3 gives 20.
            String title_font_size = aCache.getAsString("title_font_size");
            int title_font_size_value = 17;
            if (null != title_font_size) {
                int default_value = 17;
                if (title_font_size.equals("size0")) {
                    default_value = 15;
                }
                if (title_font_size.equals("size1")) {
                    default_value = 16;
                }
                if (title_font_size.equals("size2")) {
                    default_value = 17;
                }
                if (title_font_size.equals("size3")) {
                    default_value = 20;
                }
                if (title_font_size.equals("size4")) {
                    default_value = 23;
                }
                title_font_size_value = default_value;
            }
            // The one-argument setTextSize interprets the value in sp.
            this.viewHolder.newsTitle.setTextSize(title_font_size_value);
            // Kept in the field so showShare can later hide the card and poster entries for
            // videos.
            this.content_type = this.rowInfo.getString("content_type");
            // equalsIgnoreCase, so "VIDEO" also matches. The progress bar, spinner and still image
            // are hidden and the player shown, which the else branch reverses for image rows.
            if (this.content_type.equalsIgnoreCase("video")) {
                this.viewHolder.processImg.setVisibility(View.GONE);
                this.viewHolder.spinnerImg.setVisibility(View.GONE);
                this.viewHolder.newsImageView.setVisibility(View.GONE);
                this.viewHolder.jcVideoPlayerStandard.setVisibility(View.VISIBLE);

                String web_url = this.rowInfo.getString("web_url");
                String mp4_url= this.rowInfo.getString("mp4_url");
                String play_type= this.rowInfo.getString("play_type");
                // The player gets the row's web and mp4 URLs plus play_type. Its thumbnail is
                // filled by the image load that follows.
                this.viewHolder.jcVideoPlayerStandard.setUp(web_url, mp4_url,play_type, 1, "");
                // 设置第一帧的图片
                imageLoader.displayImage(this.rowInfo.getString("pic"), this.viewHolder.jcVideoPlayerStandard.thumbImageView, this.displayImgOptions, new ImageLoadingListener() {
                    // All four callbacks are empty, so the thumbnail result changes no state. In
                    // particular, imgLoadComplete is not touched in the video branch.
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                });

                // pic_w and pic_h arrive as strings. parseInt throws NumberFormatException on a
                // non-numeric value, which the JSONException catch does not handle. A pic_w of 0
                // makes the float ratio infinite.
                int pic_w = Integer.parseInt(this.rowInfo.getString("pic_w"));
                int pic_h = Integer.parseInt(this.rowInfo.getString("pic_h"));
                DisplayMetrics dm = _context.getApplicationContext().getResources().getDisplayMetrics();

                // 取屏幕较短的一边作为宽度
                this.screen_w = dm.widthPixels;
                // In landscape the height is the shorter side, so the player is sized as if the
                // device were in portrait.
                if (dm.widthPixels > dm.heightPixels)
                    this.screen_w = dm.heightPixels;
                // Converts 16 dp to pixels with rounding. Density 3 gives 16*3+0.5 = 48.5,
                // truncated to 48.
                int FIXED_WIDTH = (int) (16 * _context.getResources().getDisplayMetrics().density + 0.5f);
                int imgWidth = screen_w - FIXED_WIDTH;

                // The height keeps the source aspect ratio at the new width. Example: screen_w
                // 1080 and density 3 give imgWidth 1032; a 600x400 picture then gets 1032/600*400
                // = 688.
                int imgHeight = java.lang.Math.round((float) imgWidth / pic_w * pic_h);
                this.viewHolder.jcVideoPlayerStandard.getLayoutParams().width = imgWidth;
                this.viewHolder.jcVideoPlayerStandard.getLayoutParams().height = imgHeight;
            }else{
                // Image rows show the still image with its loader and spinner and hide the player,
                // undoing any video state left on a reused cell.
                this.viewHolder.jcVideoPlayerStandard.setVisibility(View.GONE); // hide video view
                this.viewHolder.processImg.setVisibility(View.VISIBLE);
                this.viewHolder.spinnerImg.setVisibility(View.VISIBLE);
                this.viewHolder.newsImageView.setVisibility(View.VISIBLE);

                int pic_w = Integer.parseInt(this.rowInfo.getString("pic_w"));
                int pic_h = Integer.parseInt(this.rowInfo.getString("pic_h"));

                DisplayMetrics dm = _context.getApplicationContext().getResources().getDisplayMetrics();

                // Unlike the video branch, this takes widthPixels even in landscape, so screen_w
                // is the current width. The card and poster renderers inherit that value.
                this.screen_w = dm.widthPixels;

                int FIXED_WIDTH = (int) (16 * _context.getResources().getDisplayMetrics().density + 0.5f);
                int imgWidth = screen_w - FIXED_WIDTH;
                int imgHeight = java.lang.Math.round((float) imgWidth / pic_w * pic_h);
                // The container and the image view both get their final size before loading
                // starts, so the cell already has its final height before the bitmap arrives.
                this.viewHolder.postImageContainer.getLayoutParams().width = imgWidth;
                this.viewHolder.postImageContainer.getLayoutParams().height = imgHeight;

                // 图片加载完成前不能生成日历和海报
                this.imgLoadComplete = false;
                // Only completion is handled. Failure or cancellation leaves imgLoadComplete false
                // for this cell, and the card and poster paths keep showing the wait toast.
                imageLoader.displayImage(this.rowInfo.getString("pic"), this.viewHolder.newsImageView, this.displayImgOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    // A failed load leaves the image view without a loaded bitmap, which is why
                    // the renderers must not run in that state.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Re-enables card and poster generation once the bitmap is in
                        // newsImageView; goCardPage and goPosterPage read it back from there as a
                        // BitmapDrawable.
                        imgLoadComplete = true;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                // Repeats the size on the image view itself so it fills the container set above.
                this.viewHolder.newsImageView.getLayoutParams().width = imgWidth;
                this.viewHolder.newsImageView.getLayoutParams().height = imgHeight;
            }

            // A Weibo row whose news_id equals this row's weibo_id switches the label to 取消. Any
            // database error is swallowed and leaves the default label.
            DbManager db = x.getDb(Options.getDbOptions());
            try {
                Weibo w = db.selector(Weibo.class).where("news_id", "=", this.rowInfo.getString("weibo_id")).findFirst();
                if (null != w) {
                    favo_text = "取消";
                }
            } catch (Throwable throwable) {
            }
            this.viewHolder.favoTextView.setText(favo_text);

            try {
                // The bookmark icon is chosen the same way from the Bookmark table. On a database
                // error the background keeps whatever the reused view last had.
                Bookmark b = db.selector(Bookmark.class).where("news_id", "=", this.rowInfo.getString("weibo_id")).findFirst();
                if (null != b) {
                    this.viewHolder.bookmarkBtn.setBackgroundResource(R.drawable.cell_bookmark_sel);
                } else {
                    this.viewHolder.bookmarkBtn.setBackgroundResource(R.drawable.cell_bookmark);
                }
            } catch (Throwable throwable) {
            }

            // The listeners read rowInfo and the share fields when clicked, so they act on
            // whatever row is bound at click time, not on the row bound when they were created.
            OnShareButtonClickListener shareClickListener = new OnShareButtonClickListener();
            this.viewHolder.shareLayout.setOnClickListener(shareClickListener);
            //给favo按钮设置监听器
            OnFavoButtonClickListener favoClickListener = new OnFavoButtonClickListener();
            this.viewHolder.favoLayout.setOnClickListener(favoClickListener);

            OnBookmarkButtonClickListener bookmarkClickListener = new OnBookmarkButtonClickListener();
            this.viewHolder.bookmarkBtn.setOnClickListener(bookmarkClickListener);

            //给title设置监听器
            this.shareTitle = this.rowInfo.getString("title");
            // A long press opens a one-item menu that copies shareTitle, set from this row's title
            // just above, to the clipboard. Returning true consumes the press so no click follows.
            this.viewHolder.newsTitle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //使用一个AlertDialog创建一个菜单
                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    // There is only one item, so onClick ignores which.
                    String[] items = new String[]{"复制文字"};
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager cmb = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText(null, shareTitle));
                            Toast.makeText(_context, "复制文字成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                    return true;
                }
            });

            //给pic设置监听器
            this.sharePicUrl = this.rowInfo.getString("pic");
            // A long press on the image offers saving. saveImgToAlbumCheck uses sharePicUrl, set
            // from this row's pic just above.
            this.viewHolder.newsImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    //使用一个AlertDialog创建一个菜单
                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    String[] items = new String[]{"保存图片"};
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 保存图片
                            saveImgToAlbumCheck();
                        }
                    });
                    builder.show();
                    return true;
                }
            });

        } catch (JSONException e) {
            // Binding stops at the first missing key. Views already updated show the new row,
            // while later ones keep the previous row's values and listeners.
            e.printStackTrace();
        }
    }

    /**
     * Toggles this row's favorite. It copies rowInfo into a new Weibo, then deletes the stored row
     * if one exists or saves the new one. It then updates the label and shows a HUD message. Only
     * when the local table changed and a user_uuid is cached does it post the change to the sync
     * endpoint and record the statistics event.
     */
    private void favoWeibo() {
        String syncType = "add";
        String msg = "收藏失败!";
        DbManager db = x.getDb(Options.getDbOptions());
        Weibo w = new Weibo();
        boolean parsed = true;
        try {

            // timeStr records the day of favoriting in yyyy-MM-dd form, not the post's own
            // timeStr.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = dateFormat.format(new Date());
            w.news_id = rowInfo.getString("weibo_id");
            w.title = rowInfo.getString("title");
            w.pic = rowInfo.getString("pic");
            w.pic_w = rowInfo.getString("pic_w");
            w.pic_h = rowInfo.getString("pic_h");
            w.pic_t = rowInfo.getString("pic_t");
            w.cate_id = rowInfo.getString("cate_id");
            w.cTime = rowInfo.getString("cTime");
            w.timeStr = dateStr;
            String content_type = rowInfo.getString("content_type");
            // Video rows store web_url in uname and the text "video" in userPic, so a stored row
            // whose userPic is "video" marks a video.
            if (content_type.equalsIgnoreCase("video")) {
                // 视频用web_url代替uname保存
                w.uname = rowInfo.getString("web_url");
                w.userPic = "video"; // 作为视频类型使用。
            } else {
                w.uname = rowInfo.getString("uname");
                w.userPic = rowInfo.getString("userPic");
            }
        } catch (JSONException e) {
            // Any missing key aborts the whole toggle: the database is not touched and msg keeps
            // the failure text.
            parsed = false;
        }
        // 数据解析失败时不操作数据库
        if (parsed) {
            try {
                // The lookup by news_id decides the direction. The delete uses the same condition,
                // so every row with that id is removed.
                Weibo savedWeibo = db.selector(Weibo.class).where("news_id", "=", rowInfo.getString("weibo_id")).findFirst();
                if (null != savedWeibo) {
                    db.delete(Weibo.class, WhereBuilder.b("news_id", "=", rowInfo.getString("weibo_id")));
                    // The label is found with findViewById rather than through the holder; both
                    // refer to the same textFavorite view.
                    TextView textView = (TextView) findViewById(R.id.textFavorite);
                    textView.setText("收藏");
                    msg = "取消收藏!";
                    syncType = "del"; // 取消收藏
                } else {
                    db.save(w);
                    TextView textView = (TextView) findViewById(R.id.textFavorite);
                    textView.setText("取消");
                    msg = "收藏成功!";
                    syncType = "add"; // 收藏
                }
            } catch (Throwable throwable) {
            }
        }
        // msg changes only to one of the two success texts inside the try, and the test uses the
        // same string literals, so comparing identities tells whether the table changed. A
        // database exception keeps the failure text and returns here.
        if (msg != "收藏成功!" && msg != "取消收藏!") {
            SimpleHUD.showErrorMessage(_context, msg);
            return; // 本地没有改动，不同步到服务器
        } else {
            SimpleHUD.showSuccessMessage(_context, msg);
        }

        // 同步到服务器
        RequestParams params = new RequestParams(kFavoSyncUrl);

        // Without a cached user_uuid the change stays local, and the statistics call at the end is
        // skipped as well.
        ACache aCache = ACache.get(_context);
        String user_uuid = aCache.getAsString("user_uuid");

        if (null == user_uuid) {
            return;
        }

        // A del post sends only user_uuid, sync_type and news_id. An add post also sends every
        // field of the saved Weibo, including the favoriting date as timeStr.
        params.addBodyParameter("user_uuid", user_uuid);
        params.addBodyParameter("sync_type", syncType);
        params.addBodyParameter("news_id", w.news_id);
        if (syncType.equalsIgnoreCase("add")) {
            params.addBodyParameter("title", w.title);
            params.addBodyParameter("pic", w.pic);
            params.addBodyParameter("pic_w", w.pic_w);
            params.addBodyParameter("pic_h", w.pic_h);
            params.addBodyParameter("pic_t", w.pic_t);
            params.addBodyParameter("cate_id", w.cate_id);
            params.addBodyParameter("uname", w.uname);
            params.addBodyParameter("userPic", w.userPic);
            params.addBodyParameter("cTime", w.cTime);
            params.addBodyParameter("timeStr", w.timeStr);
        }
        // A post whose callbacks only log, so a failed sync leaves the server out of step with the
        // local table and nothing here retries it.
        x.http().post(params,
                new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtil.d("favo sync web onSuccess");
                        LogUtil.d("favo sync result " + result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogUtil.d("favo sync web onFailure");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        LogUtil.d("favo sync web onCancelled");
                    }

                    @Override
                    public void onFinished() {
                        LogUtil.d("favo sync web onFinished");
                    }
                });


        // Reached only after a local change and a sync attempt.
        MyTool.xinyuTongji("favo_yulu");
    }

    /**
     * Toggles a Bookmark row for this post the same way favoWeibo does, but without server sync.
     * The clicked button's background switches between cell_bookmark and cell_bookmark_sel. Only
     * failures show a HUD, and the statistics event is sent on every click, failed or not.
     */
    private void bookmarkWeibo(View view) {
        DbManager db = x.getDb(Options.getDbOptions());
        Bookmark b = new Bookmark();

        // The view passed in is the clicked bookmark button; the cast throws for any other view
        // type.
        Button button = (Button) view;

        String msg = "放入书签失败!";
        boolean parsed = true;
        try {

            // Bookmarks store the time as MM月dd日 HH:mm, a different format from the favorites'
            // yyyy-MM-dd.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
            String dateStr = dateFormat.format(new Date());
            // tb_id comes from the id key, which favorites do not store; a row without id fails
            // parsing here.
            b.tb_id = rowInfo.getString("id");
            b.news_id = rowInfo.getString("weibo_id");
            b.title = rowInfo.getString("title");

            String content_type = rowInfo.getString("content_type");
            if (content_type.equalsIgnoreCase("video")) {
                b.pic = rowInfo.getString("pic");
                // 视频用web_url代替uname保存
                b.uname = rowInfo.getString("web_url");
                b.userPic = "video"; // 作为视频类型使用。
            } else {
                b.pic = rowInfo.getString("pic");
                b.uname = rowInfo.getString("uname");
                b.userPic = rowInfo.getString("userPic");
            }

            b.pic_w = rowInfo.getString("pic_w");
            b.pic_h = rowInfo.getString("pic_h");
            b.pic_t = rowInfo.getString("pic_t");
            b.cate_id = rowInfo.getString("cate_id");
            b.cTime = rowInfo.getString("cTime");
            b.timeStr = dateStr;
        } catch (JSONException e) {
            parsed = false;
        }
        // 数据解析失败时不操作数据库
        if (parsed) {
            try {
                // As with favorites, the lookup decides the direction, and the delete removes
                // every row matching news_id.
                Bookmark savedBookmark = db.selector(Bookmark.class).where("news_id", "=", rowInfo.getString("weibo_id")).findFirst();
                if (null != savedBookmark) {
                    db.delete(Bookmark.class, WhereBuilder.b("news_id", "=", rowInfo.getString("weibo_id")));

                    msg = "移除书签成功!";

                    button.setBackgroundResource(R.drawable.cell_bookmark);
                } else {
                    db.save(b);

                    msg = "放入书签成功!";

                    button.setBackgroundResource(R.drawable.cell_bookmark_sel);
                }

            } catch (Throwable throwable) {
                // A database failure resets msg so the error HUD below appears. The button
                // background then stays as it was unless the failure came after the change.
                msg = "放入书签失败!";
            }
        }

        // Same identity comparison against the literal assigned above; both success texts stay
        // silent.
        if (msg == "放入书签失败!") {
            SimpleHUD.showErrorMessage(_context, msg);
        }

        MyTool.xinyuTongji("bookmark_yulu");
    }

    /**
     * Each listener only forwards to the matching private method, which reads the current rowInfo.
     */
    protected class OnFavoButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            favoWeibo();
        }
    }

    protected class OnBookmarkButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Passes the clicked view, which bookmarkWeibo uses as the button whose background it
            // swaps.
            bookmarkWeibo(v);
        }
    }

    protected class OnShareButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Refreshes the share fields before opening the panel; showShare reads them again
                // anyway.
                shareTitle = rowInfo.getString("title");
                sharePicUrl = rowInfo.getString("pic");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // silent true and no fixed platform; the panel still shows its entries for choosing.
            showShare(true, null, false);
        }
    }


    /**
     * Builds and shows the OnekeyShare panel for this row. The link is kShareUrl plus weibo_id
     * plus &cid= plus p_cateId, so id 123 and category 5 give a query ending in id=123&cid=5. A
     * platform is preset only when non-null.
     */
    private void showShare(boolean silent, String platform, boolean captureView) {
        String news_id = "";
        // If a key is missing, news_id stays empty and the link is still built, with an empty id.
        try{
            shareTitle = rowInfo.getString("title");
            sharePicUrl = rowInfo.getString("pic");
            news_id = rowInfo.getString("weibo_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        shareUrl = kShareUrl + news_id+ "&cid=" + p_cateId;
        LogUtil.d("shareUrl " + shareUrl);

        ACache aCache = ACache.get(_context);

        // 根据设置替换分享链接的域名
        String domainType = aCache.getAsString("domain_t_20"); // 读取域名列表设置判断当前的域名类型
        Log.d("domainType", "domainType: " + domainType);

        // When the cached domain type is "mine", the default host name in the link is replaced by
        // the cached user domain, or by the fixed alternative host when no domain is cached. Any
        // other value, or none, leaves the link unchanged.
        if (domainType!=null && domainType.equalsIgnoreCase("mine")) {
            String domainUrl = aCache.getAsString("domain_u_20"); // 用户域名
            Log.d("domainUrl", "domainUrl: " + domainUrl);
            if (domainUrl!=null && !domainUrl.isEmpty()) {
                shareUrl = shareUrl.replace("linkhost.example", domainUrl);
            }else{
                shareUrl = shareUrl.replace("linkhost.example", "altlinkhost.example");
            }
            Log.d("shareUrl", "shareUrl: " + shareUrl);
        }

        Context context = this._context;

        final OnekeyShare oks = new OnekeyShare();
        // The title, text, image and both link fields all come from the current row; the image is
        // the remote pic URL, not a local file.
        oks.setTitle(shareTitle);
        // text是分享文本，所有平台都需要这个字段
        oks.setText(shareTitle);
        oks.setImageUrl(sharePicUrl);
        oks.setTitleUrl(shareUrl);
        oks.setUrl(shareUrl);

        oks.setSilent(silent); //= true，点击分享图标之后则直接分享，无任何对话框，即中间的分享列表也不显示。
        oks.setTheme(OnekeyShareTheme.CLASSIC);

        if (null != platform) {
            oks.setPlatform(platform);
        }

        // For the two platforms named in these checks, the share text is replaced by a fixed
        // attribution line; every other platform receives the title as text.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if ("Wechat".equals(platform.getName()))
                    paramsToShare.setText("分享自「美图心语」手机APP");
                if ("QQ".equals(platform.getName()))
                    paramsToShare.setText("分享自「美图心语」手机APP");
            }
        });


        // The short message and WechatFavorite entries are hidden from the panel.
        oks.addHiddenPlatform(ShortMessage.NAME); // 移除不需要的
        oks.addHiddenPlatform(WechatFavorite.NAME); // 移除不需要的

        // Copy and save are added for every row. Each decodes its icon from resources every time
        // the panel opens.
        Bitmap enableLogo1 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_copy);
        // Copies the current shareTitle, the same action as the title's long-press menu.
        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText(null, shareTitle));
                Toast.makeText(_context, "复制文字成功", Toast.LENGTH_SHORT).show();
            }
        };
        oks.setCustomerLogo(enableLogo1, "复制文字", listener);

        Bitmap enableLogoSaveImg = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.save_img);
        // Goes through the same permission check as the image's long press.
        OnClickListener listenerSaveImg = new OnClickListener() {
            public void onClick(View v) {
                saveImgToAlbumCheck();
            }
        };
        oks.setCustomerLogo(enableLogoSaveImg, "保存图片", listenerSaveImg);

        // 不是视频才能生成心语日历和心语海报
        if (!content_type.equalsIgnoreCase("video")) {
            // content_type is the field from the last doViews, so a video row never offers card or
            // poster entries, which matters because imgLoadComplete is not maintained for videos.
            Bitmap enableLogo2 = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_card);
            OnClickListener listener2 = new OnClickListener() {
                public void onClick(View v) {
                    // The check method may show a wait toast or only ask for permission; the
                    // statistics event is sent either way.
                    goCardPageCheck();
                    MyTool.xinyuTongji("share_card");
                }
            };
            oks.setCustomerLogo(enableLogo2, "心语日历", listener2);

            Bitmap enableLogo3 = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_poster);
            OnClickListener listener3 = new OnClickListener() {
                public void onClick(View v) {
                    goPosterPageCheck();
                    MyTool.xinyuTongji("share_poster");
                }
            };
            oks.setCustomerLogo(enableLogo3, "心语海报", listener3);
        }

        // Share results arrive in OneKeyShareCallback; only completion counts as a share.
        oks.setCallback(new OneKeyShareCallback());

        // 启动分享GUI
        oks.show(context);

        // Counts each opening of the panel, independent of the outcome.
        MyTool.xinyuTongji("share_yulu");
    }

    /**
     * Saves sharePicUrl to the album, asking for write permission first on API 23 and above. When
     * permission is missing, the URL is cached under share_img_url and a request with code 100 is
     * made. Both rationale branches make the same request, and nothing is saved in that call.
     * Below API 23, or with permission already granted, the download starts at once.
     */
    private void saveImgToAlbumCheck() {
        // Android6必须先弹窗推出授权提示才能保存图片
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(_context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ACache aCache = ACache.get(_context);
                aCache.put("share_img_url", sharePicUrl);
                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) _context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
            } else {
                // Permission has already been granted
                saveImgToAlbum(sharePicUrl);
            }
        } else {
            saveImgToAlbum(sharePicUrl);
        }
    }

    /**
     * Folder name used by saveImgToAlbum, saveBitmapToAlbumTmp and the success toast.
     */
    String saveImgPathName = "aiXinYu";

    /**
     * Downloads url into the public external folder named saveImgPathName under a
     * millisecond-timestamp name. Auto-rename picks another name if the file already exists, and
     * resume is off, so each download starts from zero. On success a media scanner broadcast with
     * a file URI makes the new file visible to gallery apps.
     */
    public void saveImgToAlbum(final String url) {
        String picName = System.currentTimeMillis() + ".jpg";
        String path = Environment.getExternalStoragePublicDirectory(saveImgPathName).getPath() + "/" + picName;

        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(path);
        // 自动为文件命名
        params.setAutoRename(true);
        params.setAutoResume(false);
        Toast.makeText(_context, "正在保存图片...", Toast.LENGTH_SHORT).show();
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // The returned file may differ from the requested path because of auto-rename, so
                // the scan and log use result.getPath().
                Log.d("down", "downloaded path:" + result.getPath());
                // 通知系统扫描新文件
                _context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + result.getPath())));
                Toast.makeText(_context, "保存成功!请在相册的" + saveImgPathName + "目录下查看!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any failure only shows a toast; cancellation and finish do nothing.
                Toast.makeText(_context, "图片保存失败", Toast.LENGTH_SHORT).show();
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
     * Resolves a content Uri to the path in its MediaStore DATA column. A null uri returns null; a
     * null cursor throws IllegalArgumentException.
     */
    private static String getFilePathByContentResolver(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        String filePath = null;
        if (null == c) {
            throw new IllegalArgumentException(
                    "Query on " + uri + " returns null result.");
        }
        try {
            // Exactly one row is required; zero or several rows return null. A missing DATA column
            // makes getColumnIndexOrThrow throw, and the finally block still closes the cursor.
            if ((c.getCount() != 1) || !c.moveToFirst()) {
            } else {
                filePath = c.getString(
                        c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }

    /**
     * Result listener handed to OnekeyShare by showShare.
     */
    public class OneKeyShareCallback implements PlatformActionListener {

        /**
         * Only completion posts a count, always with the type "link", whatever platform was used.
         */
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            xinyuShareNumInc("link"); // 统计分享次数
            Toast.makeText(_context, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            // Error and cancel only show a toast and post nothing.
            Toast.makeText(_context, "分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(Platform platform, int action) {
            Toast.makeText(_context, "分享已取消", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a bottom-anchored NiceDialog from share_layout with three entries: card, poster and
     * link share. Each entry starts its action, dismisses the dialog and reports its own
     * statistics key. The dialog is shown through Options.global_fragment_mangaer, which must be
     * set for show to work.
     */
    private void showCardDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.share_layout)     // 设置dialog布局文件
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(com.shehuan.nicedialog.ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.share_card, new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goCardPageCheck();
                                dialog.dismiss();
                                MyTool.xinyuTongji("share_cal");
                            }
                        });
                        holder.setOnClickListener(R.id.share_poster, new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goPosterPageCheck();
                                dialog.dismiss();
                                MyTool.xinyuTongji("share_poster");
                            }
                        });
                        holder.setOnClickListener(R.id.share_link, new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showShare(true, null, false);
                                dialog.dismiss();
                                MyTool.xinyuTongji("share_link");
                            }
                        });

                    }
                })
                .setDimAmount(0.3f)     // 调整灰暗程度（0~1）
                .setGravity(Gravity.BOTTOM)
                .show(Options.global_fragment_mangaer);
    }

    /**
     * Guards goCardPage. While the image is not loaded it refuses with a toast. On API 23 and
     * above without write permission, it only requests the permission (code 10) and returns, so no
     * card is produced in that call.
     */
    private void goCardPageCheck() {
        if (!imgLoadComplete) {
            Toast.makeText(_context, "等待图片加载完成，请稍后再试~", Toast.LENGTH_SHORT).show();
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(_context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);


            } else {
                // Permission has already been granted
                goCardPage();
            }
        } else {
            goCardPage();
        }
    }

    /**
     * Renders a calendar card. On a white canvas with a black frame it draws the loaded image
     * scaled to fit inside the frame. Below the image it draws the lunar date down the left and
     * the weekday down the right, the large day number and English month centered between them, a
     * rule, the wrapped title and a fixed attribution line. The bitmap is saved by
     * saveBitmapToAlbumTmp, and CardActivity is started with type card and the title.
     */
    private void goCardPage() {

        float density = _context.getResources().getDisplayMetrics().density;
        // The cast assumes newsImageView holds a BitmapDrawable; the imgLoadComplete check in the
        // caller ensures the load finished.
        BitmapDrawable drawable = (BitmapDrawable) viewHolder.newsImageView.getDrawable(); //先获取drawable
        Bitmap bitmap = drawable.getBitmap();

        int textBlackColor = Color.rgb(50, 70, 86);
        int textRedColor = Color.rgb(214, 112, 123);

        int textGreyColor = Color.rgb(188, 188, 188);
        Paint paint = new Paint();
        TextPaint textPaint = new TextPaint();

        // The dp values 20, 30 and 40 are converted to pixels by truncation; density 3 gives 60,
        // 90 and 120.
        int split_margin_top = 20;
        split_margin_top = (int) (split_margin_top * density);
        int split_text_margin_top = 30;
        split_text_margin_top = (int) (split_text_margin_top * density);
        int split_margin_padding = 40;
        split_margin_padding = (int) (split_margin_padding * density);

        int ylLineHeight = (int) (10 * density);
        int split_title_margin = (int) (50 * density);

        // The lunar column's x and y offsets are built from split_text_margin_top. The weekday
        // column starts 15 dp lower than the lunar one.
        int lun_text_x = split_text_margin_top + (int) (40 * density);
        int lun_text_y = split_text_margin_top + (int) (60 * density);
        int lun_text_y_2 = lun_text_y + (int) (15 * density);

        // 农历信息
        LunarCalender lc = new LunarCalender();
        // The date comes from the device clock, so the card shows today's date, not the post's
        // date.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        String lunar = lc.getLunarString(year, month, day);
        LogUtil.d("lunarString " + lunar);
        String weekString = lc.getWeek();
        LogUtil.d("weekString " + weekString);

        // 英文月份
        String[] monthArray = {
                "January", "February",
                "March", "April", "May",
                "June", "July", "August",
                "September", "October", "November", "December"
        };
        // month is 1 to 12 after the +1 above, so the index is 0 to 11 and the modulo does not
        // change it.
        int month_index = (month - 1) % 12;
        String monthEn = monthArray[month_index];
        // 英文日期
        String dayNum = day + "";

        LogUtil.d("monthEn " + monthEn + " dayNum " + dayNum);


        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        // 按边框内的宽度缩放图片
        int imgNewWidth = screen_w - (2 * split_margin_top) - (2 * split_margin_top);
        // The image fits inside the frame, so its width is screen_w minus four times
        // split_margin_top. With screen_w 1080 and density 3 that is 1080 - 240 = 840, and a
        // 600x400 source scales by 1.4 to 840x560.
        float new_scaleWidth = ((float) imgNewWidth) / imgWidth;
        int imgNewHeight = java.lang.Math.round(new_scaleWidth * imgHeight);
        // The height scale is recomputed from the rounded height, so the matrix output matches
        // imgNewHeight exactly.
        float new_scaleHeight = ((float) imgNewHeight) / imgHeight;
        Matrix new_matrix = new Matrix();
        new_matrix.postScale(new_scaleWidth, new_scaleHeight);
        Bitmap new_resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, new_matrix, true);

        // 设置文字大小
        float fontScale = imgNewWidth / 500f;
        // Font sizes scale with imgNewWidth relative to 500. At 840 px the factor is 1.68, so the
        // day number is round(188*1.68) = 316 px and the attribution round(18*1.68) = 30 px.
        int fontSizeLarge = Math.round(36 * fontScale);
        int fontSizeLunFont = Math.round(36 * fontScale);
        int fontSizeBig = Math.round(188 * fontScale);
        int fontSizeTabTitle = Math.round(36 * fontScale);
        int fontSizeXy = Math.round(18 * fontScale);

        Paint ylLinePaint = new Paint();
        ylLinePaint.setColor(Color.BLACK);
        ylLinePaint.setStrokeWidth(4);
        Paint contentLinePaint = new Paint();
        contentLinePaint.setColor(Color.BLACK);
        contentLinePaint.setStrokeWidth(3);

        TextPaint lunMonthLineTextPaint = new TextPaint();
        lunMonthLineTextPaint.setColor(textBlackColor);
        lunMonthLineTextPaint.setTextSize(fontSizeLunFont);
        // The advance width of one CJK glyph stands in for the character height, and the vertical
        // columns step by it plus 10 dp.
        int lunCharHeight = (int) lunMonthLineTextPaint.measureText("农");
        int dayTextHeight = 0;

        TextPaint dayTextPaint = new TextPaint();
        dayTextPaint.setColor(textRedColor);
        dayTextPaint.setTextSize(fontSizeBig);
        //日期
        StaticLayout layoutDay = new StaticLayout(dayNum, dayTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        dayTextHeight = layoutDay.getHeight();

        TextPaint monthTextPaint = new TextPaint();
        monthTextPaint.setColor(textRedColor);
        monthTextPaint.setTextSize(fontSizeLarge);
        //monthEn文字横向居中
        StaticLayout layoutMonth = new StaticLayout(monthEn, monthTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        int monthTextHeight = layoutMonth.getHeight();

        TextPaint titleTextPaint = new TextPaint();
        titleTextPaint.setColor(textBlackColor);
        titleTextPaint.setTextSize(fontSizeTabTitle);
        // The title wraps at the image width with 1.3 line spacing; its height feeds into the
        // bitmap height below.
        StaticLayout layoutTitle = new StaticLayout(shareTitle, titleTextPaint, screen_w - (2 * split_margin_top) - (2 * split_margin_top), Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0F, true);
        int titleTextHeight = layoutTitle.getHeight();

        TextPaint srTextPaint = new TextPaint();
        srTextPaint.setColor(textGreyColor);
        srTextPaint.setTextSize(fontSizeXy);
        StaticLayout layoutSY = new StaticLayout("分享自『美图心语』App", srTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);


        int newBitmapWidth = screen_w;
        // The height adds the image, the day and month lines, the title, two text gaps, two title
        // margins and one line height. The frame margins are not added separately, so the bottom
        // of the frame lies inside this total.
        int newBitmapHeight = imgNewHeight + monthTextHeight + dayTextHeight + titleTextHeight + (2 * split_text_margin_top) + split_title_margin + split_title_margin + ylLineHeight;
        LogUtil.d("newBitmapWidth " + newBitmapWidth + " newBitmapHeight " + newBitmapHeight);

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bcrBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, config);
        Canvas bcrCanvas = new Canvas(bcrBitmap);
        //缩放不够细腻，因此加上
        bcrCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        textPaint.setColor(Color.WHITE);
        // textPaint is used only to fill the white background.
        bcrCanvas.drawRect(0, 0, newBitmapWidth, newBitmapHeight, textPaint);

        //绘制边框
        float ylLeft = split_margin_top;
        // The frame sits split_margin_top in from every edge: right = width - margin and bottom =
        // height - margin.
        float ylTop = split_margin_top;
        float ylRight = split_margin_top + newBitmapWidth - (2 * split_margin_top);
        float ylBottom = split_margin_top + newBitmapHeight - (2 * split_margin_top);

        bcrCanvas.drawLine(ylLeft, ylTop, ylRight, ylTop, ylLinePaint);
        bcrCanvas.drawLine(ylRight, ylTop, ylRight, ylBottom, ylLinePaint);
        bcrCanvas.drawLine(ylRight, ylBottom, ylLeft, ylBottom, ylLinePaint);
        bcrCanvas.drawLine(ylLeft, ylBottom, ylLeft, ylTop, ylLinePaint);

        // contentTop is the y where the day number starts, one text gap below the image height.
        // The image itself is offset further down by two margins.
        int contentTop = imgNewHeight + split_text_margin_top;

        //日期和月份下方画线
        float contentLineY = contentTop + dayTextHeight + monthTextHeight + split_margin_top;
        // The rule under the day and month is inset split_margin_padding on both sides and drawn
        // before the canvas is translated, so its y is absolute.
        bcrCanvas.drawLine(split_margin_padding, contentLineY, newBitmapWidth - split_margin_padding, contentLineY, contentLinePaint);

        //先画图片
        float new_x = split_margin_top + split_margin_top;
        // The image is drawn two margins from the top-left corner, which puts it one margin inside
        // the frame.
        float new_y = split_margin_top + split_margin_top;
        bcrCanvas.drawBitmap(new_resizedBitmap, new_x, new_y, paint);

        //左侧农历纵向字符串
        char[] monthStrings = lunar.toCharArray();

        // The lunar characters start lun_text_y below the image height in bitmap coordinates and
        // move down by the character height plus 10 dp each. drawText treats y as the baseline.
        int lun_temp_value = imgNewHeight + lun_text_y;
        LogUtil.d("lunarCharHeight " + lunCharHeight);
        int lunar_y_tmp = 0;
        for (int i = 0; i < monthStrings.length; i++) {
            String charT = String.valueOf(monthStrings[i]);
            bcrCanvas.drawText(charT, lun_text_x, lun_temp_value + lunar_y_tmp, lunMonthLineTextPaint);
            lunar_y_tmp += (lunCharHeight + ylLineHeight);
        }

        //右侧星期纵向字符串
        char[] weekStrings = weekString.toCharArray();
        // The weekday column reuses the step size and is mirrored horizontally by subtracting
        // lun_text_x and one character width from screen_w.
        lun_temp_value = imgNewHeight + lun_text_y_2;
        lunar_y_tmp = 0;
        for (int i = 0; i < weekStrings.length; i++) {
            String charT = String.valueOf(weekStrings[i]);
            bcrCanvas.drawText(charT, screen_w - lun_text_x - lunCharHeight, lun_temp_value + lunar_y_tmp, lunMonthLineTextPaint);
            lunar_y_tmp += (lunCharHeight + ylLineHeight);
        }

        // From here translations accumulate. The origin moves to contentTop for the day, down by
        // dayTextHeight for the month, then right by title_x and down past the month and a margin
        // for the title, then back left and down past the title for the attribution. The order of
        // these calls therefore sets every position.
        bcrCanvas.translate(0, contentTop);
        //画日期
        layoutDay.draw(bcrCanvas);
        //画月份
        bcrCanvas.translate(0, dayTextHeight);
        layoutMonth.draw(bcrCanvas);
        //画title
        float title_width = titleTextPaint.measureText(shareTitle);
        float title_x = (screen_w - title_width) / 2;
        // title_x centers the title by its single-line width but never goes left of the image's x.
        // A title wider than the screen gets the image's x and wraps within its layout width.
        title_x = title_x > new_x ? title_x : new_x;
        bcrCanvas.translate(title_x, monthTextHeight + split_title_margin);
        layoutTitle.draw(bcrCanvas);
        bcrCanvas.translate(title_x * -1, titleTextHeight + split_title_margin);
        layoutSY.draw(bcrCanvas);

        //安卓6.0必须动态申请权限以后才能保存
        saveBitmapToAlbumTmp(bcrBitmap);

        // The bitmap is written to card.jpg before CardActivity starts. The activity receives only
        // the type and the title, not the bitmap.
        Intent intent = new Intent(_context.getApplicationContext(), CardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "card");
        bundle.putString("shareTitle", shareTitle);
        intent.putExtras(bundle);
        this._context.startActivity(intent);
    }

    /**
     * Same guard as goCardPageCheck, with request code 20, leading to goPosterPage.
     */
    private void goPosterPageCheck() {
        if (!imgLoadComplete) {
            Toast.makeText(_context, "等待图片加载完成，请稍后再试~", Toast.LENGTH_SHORT).show();
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(_context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 20);


            } else {
                // Permission has already been granted
                goPosterPage();
            }
        } else {
            goPosterPage();
        }
    }

    /**
     * Renders a poster: the loaded image scaled to screen_w, darkened by a half-transparent black
     * layer, with the title in white centered on it and a grey attribution line near the bottom.
     * The bitmap is saved to card.jpg, and CardActivity is started with type poster.
     */
    private void goPosterPage() {

        float density = _context.getResources().getDisplayMetrics().density;
        BitmapDrawable drawable = (BitmapDrawable) viewHolder.newsImageView.getDrawable(); //先获取drawable
        Bitmap bitmap = drawable.getBitmap();

        int textGreyColor = Color.rgb(188, 188, 188);
        Paint paint = new Paint();

        int split_text_margin_top = 30;
        split_text_margin_top = (int) (split_text_margin_top * density);

        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        // 海报宽度为屏幕宽度，高度按图片比例
        int imgNewWidth = screen_w;
        // The poster is as wide as screen_w and keeps the image's ratio, so 1080 over a 600x400
        // source gives 720. Nothing else adds to the height, so the title and attribution are
        // drawn over the image.
        int imgNewHeight = java.lang.Math.round((float) imgNewWidth / imgWidth * imgHeight);

        ACache aCache = ACache.get(_context);
        // Reads the same title_font_size setting as doViews but maps size0 to size4 onto 23, 26,
        // 28, 33 and 38, with a default of 28, before scaling.
        String title_font_size = aCache.getAsString("title_font_size");
        int fontSizeTabTitle = 28;
        if (null != title_font_size) {
            int default_value = 28;
            if (title_font_size.equals("size0")) {
                default_value = 23;
            }
            if (title_font_size.equals("size1")) {
                default_value = 26;
            }
            if (title_font_size.equals("size2")) {
                default_value = 28;
            }
            if (title_font_size.equals("size3")) {
                default_value = 33;
            }
            if (title_font_size.equals("size4")) {
                default_value = 38;
            }
            fontSizeTabTitle = default_value;
        }

        // Scales relative to 580. At 1080 px the factor is about 1.862, so the default 28 becomes
        // 52 and the attribution's 18 becomes 34.
        float fontScale = imgNewWidth / 580f;
        int fontSizeXy = Math.round(18 * fontScale);
        fontSizeTabTitle = Math.round(fontSizeTabTitle * fontScale);

        TextPaint titleTextPaint = new TextPaint();
        titleTextPaint.setTextSize(fontSizeTabTitle);
        titleTextPaint.setTypeface(Typeface.DEFAULT);
        titleTextPaint.setAntiAlias(true);
        // The title and attribution wrap within the poster width minus one text margin on each
        // side.
        int xyContentWidth = imgNewWidth - (2 * split_text_margin_top);
        StaticLayout layoutTitle = new StaticLayout(shareTitle, titleTextPaint, xyContentWidth, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0F, true);
        int titleTextHeight = layoutTitle.getHeight();

        TextPaint srTextPaint = new TextPaint();
        srTextPaint.setTextSize(fontSizeXy);
        srTextPaint.setTypeface(Typeface.DEFAULT);
        srTextPaint.setAntiAlias(true);
        StaticLayout layoutSY = new StaticLayout("分享自『美图心语』App", srTextPaint, xyContentWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        // getWidth of a StaticLayout returns the width it was built with, xyContentWidth, not the
        // text width. So sy_x below works out to split_text_margin_top, and ALIGN_CENTER centers
        // the text inside that span.
        int syTextWidth = layoutSY.getWidth();
        int syTextHeight = layoutSY.getHeight();

        LogUtil.d("goPosterPage syTextWidth " + syTextWidth + " syTextHeight " + syTextHeight);

        int newBitmapWidth = imgNewWidth;
        int newBitmapHeight = imgNewHeight;
        LogUtil.d("goPosterPage newBitmapWidth " + newBitmapWidth + " newBitmapHeight " + newBitmapHeight);

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bcrBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, config);
        Canvas bcrCanvas = new Canvas(bcrBitmap);
        //缩放不够细腻，因此加上
        bcrCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // titleTextPaint doubles as the fill paint for the white base and the dark overlay, so its
        // color and alpha change between the drawing steps below.
        titleTextPaint.setColor(Color.WHITE);
        bcrCanvas.drawRect(0, 0, screen_w, newBitmapHeight, titleTextPaint);

        //原图绘制区域
        Rect rectOrigin = new Rect(0, 0, imgWidth, imgHeight);
        //新图绘制区域
        Rect desRectOrigin = new Rect(0, 0, newBitmapWidth, newBitmapHeight);
        // Draws the whole source into the whole poster. Because the height came from the source
        // ratio, the only distortion is rounding.
        bcrCanvas.drawBitmap(bitmap, rectOrigin, desRectOrigin, paint);

        //加背景色，alpha透明度
        titleTextPaint.setColor(Color.BLACK);
        // Alpha 128 on black roughly halves the brightness of the image, so the white title stays
        // readable.
        titleTextPaint.setAlpha(128);
        bcrCanvas.drawRect(0, 0, screen_w, newBitmapHeight, titleTextPaint);

        titleTextPaint.setAlpha(0XFF); //不透明，必须调回来。
        //画title
        float textWidth = titleTextPaint.measureText(shareTitle);
        LogUtil.d("goPosterPage textWidth " + textWidth);
        // The title is centered by its single-line width and clamped to at least the left margin,
        // so long titles start at the margin and wrap within xyContentWidth.
        float text_x = (screen_w - textWidth) / 2;
        text_x = text_x < split_text_margin_top ? split_text_margin_top : text_x;

        // The division is integer before conversion to float, so text_y is a whole number: a
        // height of 720 and a title of 104 give 308.
        float text_y = (newBitmapHeight - titleTextHeight) / 2;
        LogUtil.d("goPosterPage text_x " + text_x + " text_y " + text_y);

        titleTextPaint.setColor(Color.WHITE);
        bcrCanvas.translate(text_x, text_y);
        layoutTitle.draw(bcrCanvas);

        float sy_x = (newBitmapWidth - syTextWidth) / 2;
        // The attribution sits 15 dp above the bottom edge.
        float sy_y = (newBitmapHeight) - syTextHeight - (15 * density);

        LogUtil.d("goPosterPage sy_x " + sy_x + " sy_y " + sy_y);
        srTextPaint.setColor(textGreyColor);
        // Undoes the title translation and then moves to the attribution position; the two steps
        // together equal one translate by the difference.
        bcrCanvas.translate(text_x * -1, text_y * -1);
        bcrCanvas.translate(sy_x, sy_y);
        layoutSY.draw(bcrCanvas);

        bcrCanvas.save();
        bcrCanvas.restore();

        //安卓6.0必须动态申请权限以后才能保存
        saveBitmapToAlbumTmp(bcrBitmap);

        Intent intent = new Intent(_context.getApplicationContext(), CardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "poster");
        bundle.putString("shareTitle", shareTitle);
        intent.putExtras(bundle);
        this._context.startActivity(intent);
    }

    /**
     * Writes image as a quality-100 JPEG to card.jpg in the saveImgPathName folder under the
     * external storage root. mkdir creates only that last folder level, and every call overwrites
     * the previous card. Errors are printed and otherwise ignored, so the callers still start
     * CardActivity.
     */
    private void saveBitmapToAlbumTmp(Bitmap image) {
        File appDir = new File(Environment.getExternalStorageDirectory(), saveImgPathName);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = "card.jpg";
        String tmpFilePath = appDir.getPath() + "/" + fileName;
        LogUtil.d("tmpFilePath " + tmpFilePath);
        File file = new File(appDir, fileName);
        // try-with-resources closes the stream even when compress or flush throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders a third calendar layout, handed to CardActivity as type cal. It draws a frame with
     * stroke 6 and a top line with the lunar date, ganzhi year, animal and cyclical month and day.
     * Then come a rule, the Chinese month down the left and the weekday down the right with the
     * English month centered between them, a bold large day number, a second rule, the title and
     * the attribution. It saves and launches like goCardPage.
     */
    private void goCardPageCal() {

        float density = _context.getResources().getDisplayMetrics().density;
        BitmapDrawable drawable = (BitmapDrawable) viewHolder.newsImageView.getDrawable(); //先获取drawable
        Bitmap bitmap = drawable.getBitmap();

        int textBlackColor = Color.rgb(50, 70, 86);

        int textGreyColor = Color.rgb(168, 168, 168);
        Paint paint = new Paint();
        TextPaint textPaint = new TextPaint();

        int calLeftBlank = 20;
        calLeftBlank = (int) (calLeftBlank * density);
        int split_margin_top = 30;
        split_margin_top = (int) (split_margin_top * density);
        int ylLineHeight = (int) (10 * density);
        int ylLineMarginTop = (int) (5 * density);
        // ylTextInnerBlank stays 0 except for months above 9, where it becomes one line height.
        int ylTextInnerBlank = (int) (0 * density);

        int calContentHeight = (int) (50 * density);

        int mon_text_y = (int) (40 * density);
        int lun_text_x = calLeftBlank + (int) (70 * density);

        // 农历信息
        LunarCalender lc = new LunarCalender();
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        String lunar = lc.getLunarString(year, month, day);
        String ganzhi = lc.cyclical(year, month, day);
        String animal = lc.animalsYear(year);
        String cyclical = lc.cyclicalMonthAndDay(year, month, day);
        LogUtil.d("riqian monthString " + lunar);
        LogUtil.d("riqian cyclical " + ganzhi);
        LogUtil.d("riqian cyclicalMotnhDay " + cyclical);

        // The description line joins the lunar string, the ganzhi year with its animal, and the
        // cyclical month and day, separated by spaces.
        String riqianStr = lunar + " " + ganzhi + animal + " " + cyclical;

        String monthString = "";
        // month is always 1 to 12 here, so exactly one assignment matches.
        if (month == 1) monthString = "一月";
        if (month == 2) monthString = "二月";
        if (month == 3) monthString = "三月";
        if (month == 4) monthString = "四月";
        if (month == 5) monthString = "五月";
        if (month == 6) monthString = "六月";
        if (month == 7) monthString = "七月";
        if (month == 8) monthString = "八月";
        if (month == 9) monthString = "九月";
        if (month == 10) monthString = "十月";
        if (month == 11) monthString = "十一月";
        if (month == 12) monthString = "十二月";
        LogUtil.d("monthString " + monthString);


        String weekString = lc.getWeekShort();
        // For months above 9, the long weekday string replaces the short one and an extra
        // line-height gap goes in before the day number and into the bitmap height.
        if (month > 9) {
            weekString = lc.getWeek();
            ylTextInnerBlank = ylLineHeight;
        }
        LogUtil.d("weekString " + weekString);

        // 英文月份
        String[] monthArray = {
                "January", "February",
                "March", "April", "May",
                "June", "July", "August",
                "September", "October", "November", "December"
        };
        int month_index = (month - 1) % 12;
        String monthEn = monthArray[month_index];
        // 英文日期
        String dayNum = day + "";

        LogUtil.d("monthEn " + monthEn + " dayNum " + dayNum);


        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        // Same width rule as goCardPage: screen_w 1080 at density 3 gives 1080 - 4*60 = 840, which
        // also sets the font scale below.
        int imgNewWidth = screen_w - (2 * calLeftBlank) - (2 * calLeftBlank);
        float new_scaleWidth = ((float) imgNewWidth) / imgWidth;
        int imgNewHeight = java.lang.Math.round(new_scaleWidth * imgHeight);
        float new_scaleHeight = ((float) imgNewHeight) / imgHeight;
        Matrix new_matrix = new Matrix();
        new_matrix.postScale(new_scaleWidth, new_scaleHeight);
        Bitmap new_resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, new_matrix, true);

        // 设置文字大小
        float fontScale = imgNewWidth / 500f;
        // At imgNewWidth 840 the factor is 1.68: the lunar line round(26*1.68) = 44, the English
        // month round(33*1.68) = 55, the Chinese month round(20*1.68) = 34 and the day
        // round(238*1.68) = 400.
        int fontSizeLunDesc = Math.round(26 * fontScale);
        int fontSizeMonthEn = Math.round(33 * fontScale);
        int fontSizeMonthCh = Math.round(20 * fontScale);

        int fontSizeBig = Math.round(238 * fontScale);
        int fontSizeTabTitle = Math.round(33 * fontScale);
        int fontSizeXy = Math.round(18 * fontScale);

        Paint calLinePaint = new Paint();
        calLinePaint.setColor(Color.BLACK);
        calLinePaint.setStrokeWidth(6);
        Paint contentLinePaint = new Paint();
        contentLinePaint.setColor(Color.BLACK);
        contentLinePaint.setStrokeWidth(3);

        TextPaint lunDescPaint = new TextPaint();
        lunDescPaint.setColor(textBlackColor);
        lunDescPaint.setTextSize(fontSizeLunDesc);
        //农历公历上面的描述文字
        StaticLayout layoutLunDesc = new StaticLayout(riqianStr, lunDescPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        // The description is centered across the full width; its height adds to the bitmap height.
        int lunDescHeight = layoutLunDesc.getHeight();

        // 月份描述文字
        TextPaint monthCnPaint = new TextPaint();
        monthCnPaint.setColor(textBlackColor);
        monthCnPaint.setTextSize(fontSizeMonthCh);
        // The advance width of 月 stands in for the character height, used for the column step and
        // for centering the English month.
        int monthCharHeight = (int) monthCnPaint.measureText("月");

        int dayTextHeight = 0;

        TextPaint dayTextPaint = new TextPaint();
        dayTextPaint.setColor(textBlackColor);
        dayTextPaint.setTextSize(fontSizeBig);
        dayTextPaint.setTypeface(Typeface.DEFAULT_BOLD); // 加粗
        //日期
        StaticLayout layoutDay = new StaticLayout(dayNum, dayTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        dayTextHeight = layoutDay.getHeight();

        //英文月份
        TextPaint monEnPaint = new TextPaint();
        monEnPaint.setColor(textBlackColor);
        monEnPaint.setTextSize(fontSizeMonthEn);
        int monEnWidth = (int) monEnPaint.measureText(monthEn);
        // The width of A approximates the glyph height when centering the English month
        // vertically.
        int abc_a_w = (int) monEnPaint.measureText("A");

        TextPaint titleTextPaint = new TextPaint();
        titleTextPaint.setColor(textBlackColor);
        titleTextPaint.setTextSize(fontSizeTabTitle);
        StaticLayout layoutTitle = new StaticLayout(shareTitle, titleTextPaint, screen_w - (2 * calLeftBlank) - (2 * calLeftBlank), Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0F, true);
        int titleTextHeight = layoutTitle.getHeight();

        TextPaint srTextPaint = new TextPaint();
        srTextPaint.setColor(textGreyColor);
        srTextPaint.setTextSize(fontSizeXy);
        StaticLayout layoutSY = new StaticLayout("分享自『美图心语』App", srTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);


        int newBitmapWidth = screen_w;
        // The total height lists each band in drawing order. Only mon_text_y is counted once, even
        // though the canvas later moves by it after the columns are drawn.
        int newBitmapHeight = (2 * calLeftBlank) + (2 * ylLineHeight) + lunDescHeight + mon_text_y + (2 * monthCharHeight) + ylLineMarginTop + ylTextInnerBlank + split_margin_top + split_margin_top + dayTextHeight + titleTextHeight + calContentHeight + ylLineHeight;
        LogUtil.d("newBitmapWidth " + newBitmapWidth + " newBitmapHeight " + newBitmapHeight);

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bcrBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight, config);
        Canvas bcrCanvas = new Canvas(bcrBitmap);
        //缩放不够细腻，因此加上
        bcrCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        textPaint.setColor(Color.WHITE);
        bcrCanvas.drawRect(0, 0, newBitmapWidth, newBitmapHeight, textPaint);

        //绘制边框
        float ylLeft = calLeftBlank;
        // The frame sits calLeftBlank in from every edge.
        float ylTop = calLeftBlank;
        float ylRight = calLeftBlank + newBitmapWidth - (2 * calLeftBlank);
        float ylBottom = calLeftBlank + newBitmapHeight - (2 * calLeftBlank);

        bcrCanvas.drawLine(ylLeft, ylTop, ylRight, ylTop, calLinePaint);
        bcrCanvas.drawLine(ylRight, ylTop, ylRight, ylBottom, calLinePaint);
        bcrCanvas.drawLine(ylRight, ylBottom, ylLeft, ylBottom, calLinePaint);
        bcrCanvas.drawLine(ylLeft, ylBottom, ylLeft, ylTop, calLinePaint);

        //农历公历文字
        float lunDescTop = calLeftBlank + ylLineHeight;
        // The canvas moves down by lunDescTop to draw the description.
        bcrCanvas.translate(0, lunDescTop);
        layoutLunDesc.draw(bcrCanvas);
        // A second move by lunDescTop puts the origin at 2 * lunDescTop in bitmap terms. The rule
        // that follows is drawn there, and later y values are relative to it.
        bcrCanvas.translate(0, lunDescTop);

        bcrCanvas.drawLine(ylLeft, 0, ylRight, 0, contentLinePaint);

        //月份纵向字符串
        char[] monthStrings = monthString.toCharArray();

        // Characters step down by their height plus 5 dp; baselines start at mon_text_y below the
        // rule.
        LogUtil.d("monthCharHeight " + monthCharHeight);
        int month_y_tmp = 0;
        int month_char_margin = (monthCharHeight + ylLineMarginTop);
        for (int i = 0; i < monthStrings.length; i++) {
            String charT = String.valueOf(monthStrings[i]);
            bcrCanvas.drawText(charT, lun_text_x, mon_text_y + month_y_tmp, monthCnPaint);
            month_y_tmp += month_char_margin;
        }

        //右侧星期纵向字符串
        char[] weekStrings = weekString.toCharArray();
        // The weekday column is mirrored from the month column by subtracting its x offset and one
        // character width from screen_w.
        int screenRightX = screen_w - lun_text_x - monthCharHeight;
        month_y_tmp = 0;
        int week_char_margin = (monthCharHeight + ylLineMarginTop);
        for (int i = 0; i < weekStrings.length; i++) {
            String charT = String.valueOf(weekStrings[i]);
            bcrCanvas.drawText(charT, screenRightX, mon_text_y + month_y_tmp, monthCnPaint);
            month_y_tmp += week_char_margin;
        }

        //英文月份在两列文字之间居中
        int monEnX = (screen_w - monEnWidth) / 2;
        // monEnY centers an A-high glyph over the column span: two characters plus one gap, or
        // three characters plus two gaps when month is above 9. It is measured from mon_text_y
        // after the translate below.
        int monEnY = ((2 * monthCharHeight) + ylLineMarginTop - abc_a_w) / 2;
        if (month > 9) {
            monEnY = ((3 * monthCharHeight) + (2 * ylLineMarginTop) - abc_a_w) / 2;
        }
        bcrCanvas.translate(0, mon_text_y);
        bcrCanvas.drawText(monthEn, monEnX, monEnY, monEnPaint);

        // Moves the origin past one column character plus the optional inner gap; the day layout
        // draws at that origin.
        bcrCanvas.translate(0, monthCharHeight + ylTextInnerBlank);
        //画日期
        layoutDay.draw(bcrCanvas);
        // Moves past the day and a margin, then draws the second rule across the frame width.
        bcrCanvas.translate(0, dayTextHeight + split_margin_top);
        bcrCanvas.drawLine(ylLeft, 0, ylRight, 0, contentLinePaint);

        //画title
        float title_width = titleTextPaint.measureText(shareTitle);
        float title_x = (screen_w - title_width) / 2;
        float title_x_2 = calLeftBlank * 2;
        // The title is centered by its single-line width but kept at least two calLeftBlank from
        // the left edge.
        title_x = title_x > title_x_2 ? title_x : title_x_2;
        bcrCanvas.translate(title_x, split_margin_top);
        layoutTitle.draw(bcrCanvas);
        // Returns to x 0 and moves past the title plus calContentHeight for the attribution.
        bcrCanvas.translate(title_x * -1, titleTextHeight + calContentHeight);
        layoutSY.draw(bcrCanvas);

        //安卓6.0必须动态申请权限以后才能保存
        saveBitmapToAlbumTmp(bcrBitmap);

        // Same hand-off as goCardPage, with type cal.
        Intent intent = new Intent(_context.getApplicationContext(), CardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "cal");
        bundle.putString("shareTitle", shareTitle);
        intent.putExtras(bundle);
        this._context.startActivity(intent);
    }

    /**
     * Child view references for one inflated cell. doViews fills them on the first bind and reads
     * them back from the tag on reuse; the renderers read newsImageView's bitmap through them.
     */
    public class ViewHolder {
        TextView newsDate;
        TextView newsTitle;
        ImageView newsImageView;
        ProgressBar processImg;
        ImageView spinnerImg;
        TextView favoTextView;
        Button bookmarkBtn;
        LinearLayout shareLayout;
        LinearLayout favoLayout;
        RelativeLayout postImageContainer;
        JCVideoPlayerStandard jcVideoPlayerStandard;
    }

    // 数据统计接口 分享量统计
    protected void xinyuShareNumInc(String _type){
        // Posts the share type to the statistics endpoint. OneKeyShareCallback always passes
        // "link", and the results are only logged.
        RequestParams params = new RequestParams(kSendXinyuShareIncUrl);
        params.addBodyParameter("type", _type);

        x.http().post(params,
                new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtil.d("share_num inc web onSuccess");
                        LogUtil.d("share_num inc result " + result);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogUtil.d("share_num inc web onFailure");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        LogUtil.d("share_num inc web onCancelled");
                    }

                    @Override
                    public void onFinished() {
                        LogUtil.d("share_num inc web onFinished");
                    }
                });
    }

}
