/*
 * Renders one row of the favorites list from a JSON object and handles every action on that row.
 * doViews binds rowInfo to the inflated views and shows either a picture or a video player. It
 * also stores the screen width and the share title and picture URL that later actions read. The
 * remove button deletes the item from the local database, rebuilds the hosting FavoActivity's list
 * without this row, and then posts a delete sync to the server. The share sheet and long presses
 * copy the title, save the picture, or compose calendar-card and poster bitmaps, which are written
 * to a fixed file before CardActivity opens. rowInfo and position must be set before doViews, and
 * doViews must run before any of these actions.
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
import android.os.Build;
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
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.luck.xinyu.CardActivity;
import com.luck.xinyu.FavoActivity;
import com.luck.xinyu.R;
import com.luck.xinyu.entities.Weibo;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.LunarCalender;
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
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FavoContainerView extends LinearLayout {

    /**
     * Endpoint that receives the "del" sync post after a favorite is removed; favoWeibo is the
     * only user.
     */
    public static final String kFavoSyncUrl = "http://sync.favo-server.example/xinyu_favo/sync.php";


    /**
     * Index of this row in the host activity's rowsArray. favoWeibo drops exactly this index, so
     * it must match the adapter position of the row shown.
     */
    public int position = 0;

    protected Context _context = null;

    /**
     * Base of the share link. showShare appends news_id and "&cid=" plus cate_id, and may swap the
     * host part for a cached domain.
     */
    protected static final String kShareUrl = "https://card.main-share.example/q.php?id=";


    /**
     * Row data that must be set before doViews. Keys read are timeStr, title, userPic, pic, uname,
     * pic_w, pic_h, news_id and cate_id.
     */
    public JSONObject rowInfo;

    DisplayImageOptions displayImgOptions;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Share state filled from rowInfo in doViews and again on a share click. Copy, save, card and
     * poster actions all read these fields instead of rowInfo.
     */
    String shareTitle   = "";
    String shareUrl     = "";
    String sharePicUrl  = "";

    /**
     * Read from the userPic key. "video", compared ignoring case, switches the row to the player
     * and hides the card and poster share items.
     */
    String content_type = "";

    /**
     * Gate for card and poster creation. It is set false when a picture load starts and becomes
     * true again only in onLoadingComplete, so a failed or cancelled load leaves it false. Video
     * rows never change it.
     */
    boolean imgLoadComplete = true;

    /**
     * Folder name used under external storage both for saved downloads and for the card.jpg file.
     */
    String saveImgPathName = "aiXinYu";

    /**
     * Cached child views, stored on this view as a tag under R.id.tag_favo_cell so recycled rows
     * skip the findViewById calls.
     */
    ViewHolder viewHolder;

    /**
     * Screen width in pixels, set only in doViews. goCardPage and goPosterPage size their bitmaps
     * from it, so they rely on doViews having run.
     */
    int screen_w;

    public FavoContainerView(Context context) {
        super(context);
        this._context = context;
        init();
    }

    public FavoContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
        init();
    }

    /**
     * Inflates view_post_container with this layout as the parent, so the children become part of
     * this view and findViewById in doViews can find them.
     */
    private void init() {
        LayoutInflater li = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_post_container, this);
        this.displayImgOptions = Options.getListOptions();
    }


    /**
     * Binds rowInfo to the views. With isOldView true the holder comes from the tag, which an
     * earlier false call on this same view must have stored; otherwise viewHolder is null. A
     * JSONException stops the binding at the failing key and leaves the later steps undone.
     */
    public void doViews(Boolean isOldView) {
        try {
            if(isOldView){
                LogUtil.d("xinyucell favo old viewHolder");
                viewHolder = (ViewHolder)this.getTag(R.id.tag_favo_cell);

            }else{
                LogUtil.d("xinyucell favo new viewHolder");
                viewHolder = new ViewHolder();
                viewHolder.newsTitle            = (TextView)findViewById(R.id.postTitle);
                viewHolder.newsDate             = (TextView)findViewById(R.id.postDate);
                viewHolder.newsImageView        = (ImageView)findViewById(R.id.postImage);
                viewHolder.postImageContainer   = (RelativeLayout)findViewById(R.id.postImageContainer);
                viewHolder.jcVideoPlayerStandard= (JCVideoPlayerStandard)findViewById(R.id.videoplayer);
                viewHolder.processImg           = (ProgressBar)findViewById(R.id.postLoadingLogo);
                viewHolder.spinnerImg           = (ImageView)findViewById(R.id.spinnerImage);
                viewHolder.favoTextView         = (TextView)findViewById(R.id.textFavorite);
                viewHolder.bookmarkBtn          = (Button)findViewById(R.id.buttonBookmark);
                viewHolder.shareLayout          = (LinearLayout)findViewById(R.id.buttonShareContainer);
                viewHolder.favoLayout           = (LinearLayout)findViewById(R.id.buttonFavoriteContainer);
                this.setTag(R.id.tag_favo_cell,viewHolder);
            }
            // The bookmark button is hidden on every bind.
            viewHolder.bookmarkBtn.setVisibility(View.GONE);

            // Density is used below to turn the 16dp side margin into pixels.
            float screen_pixDensity = getResources().getDisplayMetrics().density;

            viewHolder.newsDate.setText(rowInfo.getString("timeStr"));
            viewHolder.newsTitle.setText(rowInfo.getString("title"));


            // Maps the cached setting to sp: size0 15, size1 16, size2 17, size3 20, size4 23.
            // Each ternary tests the same string, so only the matching line changes the value. A
            // missing or unknown value keeps 17.
            int title_font_size = 17;
            ACache cache        = ACache.get(_context);
            String fontSizeStr  = cache.getAsString("title_font_size");
            if(null != fontSizeStr)
            {

                title_font_size = fontSizeStr.equals("size0") ? 15 : title_font_size;
                title_font_size = fontSizeStr.equals("size1") ? 16 : title_font_size;
                title_font_size = fontSizeStr.equals("size2") ? 17 : title_font_size;
                title_font_size = fontSizeStr.equals("size3") ? 20 : title_font_size;
                title_font_size = fontSizeStr.equals("size4") ? 23 : title_font_size;
            }
            viewHolder.newsTitle.setTextSize(title_font_size);


            content_type = rowInfo.getString("userPic");
            // Every "bmiddle" in the URL becomes "mw690". The share click applies the same
            // rewrite, so sharePicUrl matches what this row shows.
            String pic = rowInfo.getString("pic").replace("bmiddle","mw690");
            // Video rows hide the progress bar, spinner and image and show the player. The player
            // URL comes from the uname key, and the thumbnail is loaded into the player's own
            // thumb view.
            if(content_type.equalsIgnoreCase("video"))
            {
                viewHolder.processImg.setVisibility(View.GONE);
                viewHolder.spinnerImg.setVisibility(View.GONE);
                viewHolder.newsImageView.setVisibility(View.GONE);
                viewHolder.jcVideoPlayerStandard.setVisibility(View.VISIBLE);
                String videoUrl = rowInfo.getString("uname");
                viewHolder.jcVideoPlayerStandard.setUp(videoUrl, "web_url", "web", 1, "");

                imageLoader.displayImage(pic, viewHolder.jcVideoPlayerStandard.thumbImageView, displayImgOptions, new ImageLoadingListener() {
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

            }else{
                // Visibility is set explicitly because a recycled view may still carry the hidden
                // state from a video row.
                viewHolder.jcVideoPlayerStandard.setVisibility(View.GONE);
                viewHolder.processImg.setVisibility(View.VISIBLE);
                viewHolder.spinnerImg.setVisibility(View.VISIBLE);
                viewHolder.newsImageView.setVisibility(View.VISIBLE);
                // Cleared before displayImage so that card or poster creation waits for this load.
                // Only the completion callback sets it back.
                imgLoadComplete = false;
                imageLoader.displayImage(pic, viewHolder.newsImageView, displayImgOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imgLoadComplete = true;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

            }


            // Integer.parseInt throws NumberFormatException on non-numeric text. That exception is
            // not a JSONException, so it leaves doViews uncaught.
            int img_w = Integer.parseInt( rowInfo.getString("pic_w") );
            int img_h = Integer.parseInt( rowInfo.getString("pic_h") );

            // portrait videos fall back to a fixed landscape ratio
            if(content_type.equalsIgnoreCase("video")){
                // A portrait video such as 360x640 is given a 440:275 box, so the container is
                // wider than it is tall.
                if(img_h > img_w){
                    img_w = 440;
                    img_h = 275;
                }

            }

            // Worked example: screen 1080 px at density 3 gives 1080 - 48 = 1032 px wide. A
            // 600x400 picture then gets round(1032 / 600 * 400) = 688 px of height.
            DisplayMetrics dm = _context.getApplicationContext().getResources().getDisplayMetrics();
            screen_w = dm.widthPixels;

            int container_w = screen_w;
            container_w = container_w - (int) (16.0f * screen_pixDensity + 0.5f);

            int container_h = Math.round( (float)container_w  / (float)img_w * img_h);

            // The container's layout params are changed in place to fix the aspect ratio before
            // the image arrives.
            viewHolder.postImageContainer.getLayoutParams().width  = container_w;
            viewHolder.postImageContainer.getLayoutParams().height = container_h;


            OnShareButtonClickListener listener = new OnShareButtonClickListener();
            viewHolder.shareLayout.setOnClickListener( listener );

            OnFavoButtonClickListener favoListener = new OnFavoButtonClickListener();
            viewHolder.favoLayout.setOnClickListener( favoListener );
            // The label is always the remove text, because every row in this list is already a
            // favorite.
            viewHolder.favoTextView.setText("取消");

            shareTitle = rowInfo.getString("title");

            // Long press on the title opens a one-item dialog that copies shareTitle to the
            // clipboard and shows a toast.
            viewHolder.newsTitle.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setItems(new String[] {"复制文字"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            ClipboardManager clip = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText(null, shareTitle);
                            clip.setPrimaryClip(clipData);
                            Toast.makeText(_context,"复制文字成功",Toast.LENGTH_SHORT).show();

                        }
                    });
                    builder.show();

                    return true;
                }
            });

            // Long press on the picture offers a save, which goes through the permission check in
            // saveImgToAlbumCheck.
            sharePicUrl = pic;
            viewHolder.newsImageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setItems(new String[] {"保存图片"}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            saveImgToAlbumCheck();

                        }
                    });
                    builder.show();

                    return true;
                }
            });


        }catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Removes this row from favorites. It deletes local Weibo rows with this news_id, rebuilds the
     * host's array without index position, and refreshes the adapter. A server delete is sent only
     * when a user_uuid is cached. _context must be a FavoActivity; the cast sits outside the try
     * block.
     */
    private void favoWeibo(){

        DbManager dbManager = x.getDb(Options.getDbOptions());


        FavoActivity favoContext = (FavoActivity)_context;
        try {
            // Any Throwable in this block shows the HUD message and returns before the sync, so
            // the server is only told after the local removal succeeded.
            dbManager.delete(Weibo.class, WhereBuilder.b("news_id", "=", rowInfo.getString("news_id")));

            JSONArray newRowsArray = new JSONArray();
            LogUtil.d("favoContext.rowsArray "+favoContext.rowsArray);

            LogUtil.d("favoContext.rowsArray position "+position);
            // Copies every element except position, e.g. rows [a, b, c] with position 1 become [a,
            // c]. A null array yields an empty one.
            if(favoContext.rowsArray != null){
                for(int i = 0; i < favoContext.rowsArray.length(); i++){
                    if(i != position){
                        newRowsArray.put( favoContext.rowsArray.get(i) );
                    }
                }
            }
            LogUtil.d("favoContext.rowsArray newRowsArray "+newRowsArray);

            // Both the activity and the adapter point to the same new array, so later removals see
            // the updated order.
            favoContext.rowsArray = newRowsArray;
            favoContext.favoListAdapter.rowsArray = newRowsArray;
            favoContext.favoListAdapter.notifyDataSetChanged();


        } catch (Throwable throwable) {
            SimpleHUD.showSuccessMessage(_context,"取消失败");
            return;
        }

        // The local removal is already done at this point. Without a cached user_uuid nothing is
        // sent, and the callbacks below only log, so a failed post is not retried.
        RequestParams params = new RequestParams(kFavoSyncUrl);
        ACache cache = ACache.get(_context);
        String user_uuid = cache.getAsString("user_uuid");
        if(user_uuid == null){ return; }

        params.addBodyParameter("user_uuid", user_uuid);
        params.addBodyParameter("sync_type", "del");
        // optString returns an empty string for a missing key instead of throwing as getString
        // does above.
        params.addBodyParameter("news_id", rowInfo.optString("news_id"));

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                LogUtil.d("favo sync web onSuccess");
                LogUtil.d("favo sync result "+s);

            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                LogUtil.d("favo sync web onFailure");         }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                LogUtil.d("favo sync web onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("favo sync web onFinished");     }
        });
    }

    protected class OnFavoButtonClickListener implements OnClickListener {
        public void onClick(View v) {
            favoWeibo();
        }
    }

    /**
     * Builds and opens the share sheet. silen goes to setSilent, and a null platform leaves the
     * platform choice open. If a key is missing, the values read before it are kept and the rest
     * stay empty; e.g. a missing news_id gives a link ending "id=&cid=".
     */
    private void showShare(boolean silen, String platform, final boolean cycleGallery) {
        final OnekeyShare ok = new OnekeyShare();

        String cate_id = "";
        String news_id = "";
        try {
            shareTitle = rowInfo.getString("title");
            news_id = rowInfo.getString("news_id");
            cate_id = rowInfo.getString("cate_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: news_id 42 and cate_id 7 give kShareUrl + "42&cid=7".
        shareUrl = kShareUrl + news_id + "&cid=" + cate_id;

        // the share domain can be swapped by a cached setting
        ACache cache = ACache.get(_context);
        // The host is swapped only when domain_t_20 equals "mine" ignoring case. It then uses
        // domain_u_20, or the fixed backup host when that value is null or empty. String.replace
        // swaps every occurrence.
        String domainType = cache.getAsString("domain_t_20");
        Log.d("domainType", "domainType: " + domainType);
        if(domainType != null){
            if(domainType.equalsIgnoreCase("mine")) {
                    String domainUrl = cache.getAsString("domain_u_20");
                    Log.d("domainUrl", "domainUrl: " + domainUrl);
                if(domainUrl == null || domainUrl.isEmpty() ){
                    shareUrl = shareUrl.replace("main-share.example", "backup-share.example");
                }else{
                    shareUrl = shareUrl.replace("main-share.example", domainUrl);
                }
                    Log.d("shareUrl", "shareUrl: " + shareUrl);
            }
        }

        Context context = this._context;


        ok.setTitle( shareTitle );
        ok.setText(shareTitle);
        ok.setImageUrl(sharePicUrl);
        ok.setTitleUrl(shareUrl);
        ok.setUrl(shareUrl);

        ok.setSilent(silen);
        ok.setTheme(OnekeyShareTheme.CLASSIC);

        if(platform != null) {
            ok.setPlatform(platform);
        }


        // Wechat and QQ, matched by exact platform name, get a fixed attribution line as the text;
        // every other platform keeps the title.
        ok.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if("Wechat".equals(platform.getName())){
                    paramsToShare.setText("分享自「美图心语」手机APP");
                }
                if("QQ".equals(platform.getName())){
                    paramsToShare.setText("分享自「美图心语」手机APP");
                }
            }
        });

        // Removes SMS and the WeChat favorites target from the sheet.
        ok.addHiddenPlatform(ShortMessage.NAME);
        ok.addHiddenPlatform(WechatFavorite.NAME);

        Bitmap CopyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_copy);
        Bitmap SaveImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.save_img);
        Bitmap CardBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_card);
        Bitmap posterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_poster);


        // Adds custom entries in order: copy text, save picture, then calendar card and poster for
        // non-video rows only.
        ok.setCustomerLogo(CopyBitmap, "复制文字", new View.OnClickListener() {
            public void onClick(View view) {
                ClipboardManager clip = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, shareTitle);
                clip.setPrimaryClip(clipData);
                Toast.makeText(_context,"复制文字成功",Toast.LENGTH_SHORT).show();
            }
        });

        ok.setCustomerLogo(SaveImageBitmap, "保存图片", new View.OnClickListener() {
            public void onClick(View view) {
                saveImgToAlbumCheck();
            }
        });

        // 视频没有图片，不能生成心语日历和心语海报
        if(!content_type.equalsIgnoreCase("video")){
            ok.setCustomerLogo(CardBitmap, "心语日历", new View.OnClickListener() {
                public void onClick(View view) {
                    goCardPageCheck();
                }
            });

            ok.setCustomerLogo(posterBitmap, "心语海报", new View.OnClickListener() {
                public void onClick(View view) {
                    goPosterPageCheck();
                }
            });
        }

        ok.show(context);
    }

    /**
     * On API 23 and above without storage permission, the URL is cached under share_img_url and a
     * request with code 100 is made; no download happens in this call. Older API levels, or an
     * existing grant, download right away.
     */
    private void saveImgToAlbumCheck(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ACache.get(_context).put("share_img_url", sharePicUrl );
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) _context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions((Activity) _context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    ActivityCompat.requestPermissions((Activity) _context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }

            }else{
                saveImgToAlbum(sharePicUrl);
            }
        }else{
            saveImgToAlbum(sharePicUrl);
        }
    }

    /**
     * Downloads imgUrl with xUtils into the public folder named by saveImgPathName. The file name
     * is the current time in milliseconds plus ".jpg", so repeated saves get different names.
     * Auto-resume is off and auto-rename is on.
     */
    public void saveImgToAlbum(String imgUrl){
        String dateTime = System.currentTimeMillis() + "";
        String fileName = dateTime + ".jpg";

        File appDir     = Environment.getExternalStoragePublicDirectory( saveImgPathName );
        String tmpFilePath = appDir.getPath() +  "/" + fileName;

        RequestParams params = new RequestParams(imgUrl);
        params.setSaveFilePath(tmpFilePath);
        params.setAutoResume(false);
        params.setAutoRename(true);
        Toast.makeText(_context,"正在保存图片...",Toast.LENGTH_SHORT).show();

        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                Log.d("down", "downloaded path:" + result.getPath());

                // A media scan broadcast for the new file makes it show up in the gallery.
                _context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result.getPath())));

                Toast.makeText(_context,"保存成功!请在相册的"+saveImgPathName+"目录下查看!",Toast.LENGTH_SHORT).show();

            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(_context,"图片保存失败",Toast.LENGTH_SHORT).show();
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
     * Resolves a content Uri to its MediaStore DATA path. A null Uri returns null, and a null
     * cursor throws IllegalArgumentException. A path is returned only when the query yields
     * exactly one row, and the cursor is closed in every case.
     */
    private static String getFilePathByContentResolver(Context context, Uri contentUri) {
        String filePath = null;
        if (null == contentUri) {
            return filePath;
        }
        Cursor c = context.getContentResolver().query(contentUri, null,
                null, null, null);
        if (null == c) {
            throw new IllegalArgumentException("Query on " + contentUri + " returns null result.");
        }
        try {
            if ((c.getCount() == 1) && c.moveToFirst()) {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }

    /**
     * Shows a bottom dialog from share_layout with card, poster and link actions. Each action
     * dismisses the dialog after it runs. Options.global_favo_fragment_mangaer must hold a
     * fragment manager by then.
     */
    private void showCardDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.share_layout)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(com.shehuan.nicedialog.ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.share_card, new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                goCardPageCheck();


                                dialog.dismiss();
                            }
                        });


                        holder.setOnClickListener(R.id.share_poster, new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                goPosterPageCheck();


                                dialog.dismiss();
                            }
                        });

                        holder.setOnClickListener(R.id.share_link, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showShare(true, null, false);
                                dialog.dismiss();
                            }
                        });

                    }
                })
                .setDimAmount(0.3f)

                .setGravity(Gravity.BOTTOM)

                .show( Options.global_favo_fragment_mangaer );
    }



    /**
     * Refuses with a toast while the picture is still loading. On API 23 and above without storage
     * permission, it requests permission with code 10 instead of building the card.
     */
    private void goCardPageCheck(){

        if(!imgLoadComplete) {
            Toast.makeText(_context,"等待图片加载完成，请稍后再试~",Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},10);

            }else{

                goCardPage();

            }
        }else{
            goCardPage();
        }

    }

    /**
     * Composes the calendar card. It draws a white background and a black border, the picture
     * scaled inside the border, and a separator line. The lunar date runs vertically on the left
     * and the weekday vertically on the right, with the large day number, the English month, the
     * title and an attribution line below. The result is saved to card.jpg and CardActivity opens
     * with type "card". The image view's drawable must be a BitmapDrawable.
     */
    private void goCardPage(){
        float screen_pixDensity = _context.getResources().getDisplayMetrics().density;
        BitmapDrawable bm = (BitmapDrawable)viewHolder.newsImageView.getDrawable();
        Bitmap bgBitmap = bm.getBitmap();

        int xinyuTextColor = Color.rgb(50, 70, 86);
        int dayTextColor = Color.rgb(214, 112, 123);
        int shareTextColor = Color.rgb(188,188,188);

        Paint bitmapPaint    = new Paint();
        TextPaint bgPaint     = new TextPaint();

        int imgGap = (int) (20.0f * screen_pixDensity);

        int pad_top = (int) (30.0f * screen_pixDensity);
        int center_gap = (int) (10.0f * screen_pixDensity);

        int lunar_left_gap = (int)(40.0f * screen_pixDensity);
        int lunar_top_gap = pad_top + (int) (60.0f * screen_pixDensity);
        int lunar_week_gap = lunar_top_gap + (int) (15.0f * screen_pixDensity);

        int title_gap = (int) (50.0f * screen_pixDensity);

        LunarCalender lunarCalender = new LunarCalender();
        Calendar calendar = Calendar.getInstance();
        int calendar_year               = calendar.get(Calendar.YEAR);
        int calendar_month              = calendar.get(Calendar.MONTH) + 1;
        int calendar_day                = calendar.get(Calendar.DAY_OF_MONTH);
        String lunarString              = lunarCalender.getLunarString(calendar_year,calendar_month,calendar_day);
        LogUtil.d("lunarString "+lunarString);

        String weekString               = lunarCalender.getWeek();
        LogUtil.d("weekString "+weekString);

        String[] monthsArr              = {"January","February","March","April","May","June","July","August","September","October","November","December"};
        // calendar_month is 1 to 12, so the index is 0 to 11. The modulo never changes a valid
        // value.
        int monthIndex                  = (calendar_month-1) % 12;
        String monthEn                  = monthsArr[monthIndex];
        String dayNumStr                = calendar_day+"";

        LogUtil.d("monthEn "+monthEn+ " dayNum "+dayNumStr);

        int picHeight;
        int picWidth;

        int img_w = bgBitmap.getWidth();
        int img_h = bgBitmap.getHeight();


        // the picture is drawn inside the border, two gaps in from each side
        picWidth = (screen_w - imgGap * 2 - imgGap * 2);

        float scaleWidth  = ((float) picWidth) / img_w;
        picHeight = Math.round(scaleWidth * img_h);
        // Recomputed from the rounded height so the resized bitmap is exactly picHeight pixels
        // tall.
        float scaleHeight = ((float) picHeight ) / img_h;


        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bgBitmap, 0, 0, img_w, img_h, matrix, true);


        // Font sizes are scaled against a 500 px reference width. With picWidth 840 the factor is
        // 1.68: lunar 60.48 rounds to 60, day 315.84 to 316, attribution 30.24 to 30.
        float img_scale_w = picWidth / 500.0f;
        float font_lunar_size = 36 * img_scale_w;
        float font_day_size = 188 * img_scale_w;
        float font_month_size = 36 * img_scale_w;
        float font_title_size = 36 * img_scale_w;
        float font_sysm_size = 18 * img_scale_w;

        font_lunar_size     = Math.round(font_lunar_size);
        font_day_size       = Math.round(font_day_size);
        font_month_size     = Math.round(font_month_size);
        font_title_size     = Math.round(font_title_size);
        font_sysm_size      = Math.round(font_sysm_size);



        int newBitmapWidth = screen_w;
        int xinyuTextWidth = 0;
        int xinyuTextHeight = 0;

        int dayTextHeight = 0;

        int titleTextHeight = 0;


        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(4);

        Paint lineCellPaint = new Paint();
        lineCellPaint.setColor(Color.BLACK);
        lineCellPaint.setStrokeWidth(3);


        TextPaint xinyuPaint  = new TextPaint();
        xinyuPaint.setColor(xinyuTextColor);
        xinyuPaint.setTextSize(font_lunar_size);
        // The width of one CJK character serves as both column width and line step for the
        // vertical lunar and weekday text.
        xinyuTextWidth = (int) xinyuPaint.measureText("农");


        TextPaint dayTextPaint  = new TextPaint();
        dayTextPaint.setColor(dayTextColor);
        dayTextPaint.setTextSize(font_day_size);
        // Day and month layouts span the full bitmap width with centered alignment, so they sit
        // centered without an x offset.
        StaticLayout dayLayout = new StaticLayout(dayNumStr, dayTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        dayTextHeight       = dayLayout.getHeight();

        TextPaint monthTextPaint  = new TextPaint();
        monthTextPaint.setColor(dayTextColor);
        monthTextPaint.setTextSize(font_month_size);
        StaticLayout monthLayout = new StaticLayout(monthEn, monthTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        int monthTextHeight       = monthLayout.getHeight();


        TextPaint titleTextPaint  = new TextPaint();
        titleTextPaint.setColor(xinyuTextColor);
        titleTextPaint.setTextSize(font_title_size);
        // The title wraps at the same width as the picture, 4 * imgGap less than the screen, with
        // 1.3 line spacing.
        StaticLayout titleLayout = new StaticLayout(shareTitle, titleTextPaint, screen_w - imgGap * 2 - imgGap * 2, Layout.Alignment.ALIGN_NORMAL,1.3f, 0.0f, true);
        titleTextHeight       = titleLayout.getHeight();


        TextPaint shareTextPaint  = new TextPaint();
        shareTextPaint.setColor(shareTextColor);
        shareTextPaint.setTextSize(font_sysm_size);
        StaticLayout shareTextLayout = new StaticLayout("分享自『美图心语』App", shareTextPaint, screen_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);



        // Vertical budget: picture, month, day, title, two top pads, two title gaps and one center
        // gap.
        int newBitmapHeight = picHeight + monthTextHeight + dayTextHeight + titleTextHeight + pad_top + pad_top + title_gap + title_gap + center_gap;

        LogUtil.d("newBitmapWidth "+newBitmapWidth+" newBitmapHeight "+newBitmapHeight);


        Bitmap newBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        bgPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, newBitmapWidth, newBitmapHeight, bgPaint);


        // The border is inset by one imgGap on every side. The picture is drawn at 2 * imgGap,
        // leaving one gap between border and picture.
        float border_left = imgGap;
        float border_right = border_left + newBitmapWidth - imgGap - imgGap;
        float border_top = border_left;
        float border_bottom = border_top + newBitmapHeight - imgGap - imgGap;

        canvas.drawLine( border_left, border_top, border_right, border_top, linePaint);
        canvas.drawLine( border_right, border_top, border_right, border_bottom, linePaint);
        canvas.drawLine( border_right, border_bottom, border_left, border_bottom, linePaint);
        canvas.drawLine( border_left, border_bottom, border_left, border_top, linePaint);

        // The separator sits one imgGap below the day and month block. It runs from lunar_left_gap
        // to the width minus lunar_left_gap.
        int lineTopHeight = picHeight + pad_top + dayTextHeight + monthTextHeight + imgGap ;
        canvas.drawLine( lunar_left_gap, lineTopHeight, lunar_left_gap+newBitmapWidth-lunar_left_gap-lunar_left_gap, lineTopHeight, lineCellPaint);

        canvas.drawBitmap(resizedBitmap, imgGap + imgGap,  imgGap + imgGap, bitmapPaint);


        // lunar date, one character per line on the left
        char[] lunarStrAy = lunarString.toCharArray();
        int lunarStrAyLen =  lunarStrAy.length;
        int lunarCharHeight = xinyuTextWidth;
        LogUtil.d("lunarCharHeight "+lunarCharHeight);

        // Each lunar character is drawn on its own line, stepping down by one character height
        // plus center_gap.
        int text_x = lunar_left_gap + pad_top;
        int text_y = picHeight + lunar_top_gap;

        int startHeight = 0;
        for( int i=0; i<lunarStrAyLen; i++ )
        {
            String lunarTxt = String.valueOf(lunarStrAy[i]);
            canvas.drawText(lunarTxt,text_x,text_y+startHeight,xinyuPaint);
            startHeight += lunarCharHeight + center_gap;
        }


        // weekday, one character per line on the right
        char[] weekStrAy = weekString.toCharArray();
        int weekStrAyLen =  weekStrAy.length;

        xinyuTextHeight = xinyuTextWidth;
        // Mirrors the lunar column from the right edge, shifted left by one character width so the
        // glyph ends inside the margin.
        text_x = newBitmapWidth - lunar_left_gap - pad_top - xinyuTextWidth;
        text_y = picHeight + lunar_week_gap;


        startHeight = 0;
        for( int i=0; i<weekStrAyLen; i++ )
        {
            String weekTxt = String.valueOf(weekStrAy[i]);
            canvas.drawText(weekTxt,text_x,text_y+startHeight,xinyuPaint);
            startHeight += xinyuTextHeight + center_gap;
        }



        // Translations add up: day at picHeight + pad_top, then month one day height lower. The
        // title and attribution steps below add to these.
        canvas.translate(0, picHeight + pad_top);
        dayLayout.draw(canvas);

        canvas.translate(0, dayTextHeight);
        monthLayout.draw(canvas);


        // measureText treats the title as one line. A short title is centered, e.g. width 1080 and
        // 500 px of text give x 290. A title wider than the space gets a negative center and stays
        // at 2 * imgGap.
        float titleTextWidth = titleTextPaint.measureText(shareTitle);
        float title_x = imgGap + imgGap;
        float centered_x = (screen_w - titleTextWidth) / 2;
        if(centered_x > title_x){
            title_x = centered_x;
        }


        canvas.translate(title_x, monthTextHeight + title_gap);
        titleLayout.draw(canvas);

        // Undoes the title's x shift and moves below the title plus a gap, so the attribution is
        // centered on the full width.
        canvas.translate(-1.0f*title_x, titleTextHeight + title_gap);
        shareTextLayout.draw(canvas);


        // The card is written before the activity starts. CardActivity only receives the type and
        // title as extras.
        saveBitmapToAlbumTmp(newBitmap);
        Intent intent = new Intent( _context.getApplicationContext(), CardActivity.class);


        Bundle bundle = new Bundle();
        bundle.putString("type", "card");
        bundle.putString("shareTitle", shareTitle);
        intent.putExtras(bundle);
        _context.startActivity(intent);
    }




    /**
     * Same load gate as the card path, but the permission request uses code 20 and leads to the
     * poster.
     */
    private void goPosterPageCheck(){

        if(!imgLoadComplete) {
            Toast.makeText(_context,"等待图片加载完成，请稍后再试~",Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},20);

            }else{

                goPosterPage();

            }
        }else{
            goPosterPage();
        }

    }


    /**
     * Composes the poster. The picture is stretched to screen width and darkened with a
     * half-transparent black layer. The title is drawn in white near the middle and the
     * attribution 15dp above the bottom. The result goes to the same card.jpg and CardActivity
     * opens with type "poster".
     */
    private void goPosterPage(){
        int width;
        int height;


        float screen_pixDensity = _context.getResources().getDisplayMetrics().density;

        BitmapDrawable bm = (BitmapDrawable)viewHolder.newsImageView.getDrawable();
        Bitmap bgBitmap = bm.getBitmap();

        int shareTextColor = Color.rgb(188,188,188);

        Paint bitmapPaint    = new Paint();

        int imgGap = (int) (30.0f * screen_pixDensity);


        width = bgBitmap.getWidth();
        height = bgBitmap.getHeight();
        // Example: screen 1080 and a 600x400 picture give scale 1.8 and a 1080x720 poster.
        float scale = ((float) screen_w) / width;
        int newWidth= screen_w;
        int newHeight = Math.round(scale * height);


        TextPaint titlePaint  = new TextPaint();


        // Poster sizes are 23, 26, 28, 33 and 38 for size0 to size4, defaulting to 28. They are
        // then scaled by screen_w / 580; e.g. 28 at 1080 px becomes 52.1, rounded to 52.
        float font_title_size = 28;
        String fontSizeStr = ACache.get(_context).getAsString("title_font_size");
        if(null != fontSizeStr){
            font_title_size = fontSizeStr.equals("size0") ? 23 : font_title_size;
            font_title_size = fontSizeStr.equals("size1") ? 26 :font_title_size;
            font_title_size = fontSizeStr.equals("size2") ? 28 :font_title_size;
            font_title_size = fontSizeStr.equals("size3") ? 33 :font_title_size;
            font_title_size = fontSizeStr.equals("size4") ? 38 :font_title_size;
        }

        float img_scale_w = screen_w / 580.0f;
        font_title_size = font_title_size * img_scale_w;


        float font_sysm_size = 18 * img_scale_w;

        font_title_size     = Math.round(font_title_size);
        font_sysm_size      = Math.round(font_sysm_size);


        titlePaint.setTextSize(font_title_size);
        titlePaint.setTypeface(Typeface.DEFAULT);
        titlePaint.setAntiAlias(true);
        // Text wraps at the screen width minus two imgGap; at density 3 that is 1080 - 180 = 900.
        int border_w = screen_w - imgGap - imgGap;
        StaticLayout titleLayout = new StaticLayout(shareTitle, titlePaint, border_w, Layout.Alignment.ALIGN_NORMAL,1.3f, 0.0f, true);
        int titleTextHeight       = titleLayout.getHeight();

        TextPaint shareTextPaint  = new TextPaint();
        shareTextPaint.setTextSize(font_sysm_size);
        shareTextPaint.setTypeface(Typeface.DEFAULT);
        shareTextPaint.setAntiAlias(true);

        StaticLayout shareTextLayout = new StaticLayout("分享自『美图心语』App", shareTextPaint, border_w, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        int shareTextHeight       = shareTextLayout.getHeight();
        int shareTextWidth = shareTextLayout.getWidth();
        LogUtil.d("goPosterPage syTextWidth "+shareTextWidth+ " syTextHeight "+shareTextHeight);


        int newBitmapWidth = screen_w;
        int newBitmapHeight = newHeight;

        LogUtil.d("goPosterPage newBitmapWidth "+newBitmapWidth+" newBitmapHeight "+newBitmapHeight);



        Bitmap newBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // titlePaint is reused: white fill, then black at alpha 128 for the overlay, then alpha
        // 255 and white again. The title layout draws with this same paint, so the last color set
        // before titleLayout.draw wins.
        titlePaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, screen_w, newHeight, titlePaint);
        Rect dest = new Rect(0, 0, newWidth, newHeight);
        canvas.drawBitmap(bgBitmap,
                new Rect(0, 0, width, height), dest, bitmapPaint);

        // half-transparent black layer so the white title stays readable
        titlePaint.setColor(Color.BLACK);
        titlePaint.setAlpha( 128 );
        canvas.drawRect(0, 0, screen_w, newHeight, titlePaint);
        titlePaint.setAlpha( 255 );

        // Horizontal centering uses the one-line width, clamped so the title starts at least
        // imgGap from the left.
        float textWidth = titlePaint.measureText(shareTitle);
        LogUtil.d("goPosterPage textWidth "+textWidth);
        float text_x = (screen_w - textWidth) / 2;
        if(text_x < imgGap){
            text_x = imgGap;
        }
        // The subtraction and halving are integer steps before the float assignment. A title
        // taller than the picture gives a negative y.
        float text_y = (newHeight - titleTextHeight ) / 2;
        LogUtil.d("goPosterPage text_x "+text_x+ " text_y "+text_y);
        titlePaint.setColor(Color.WHITE);

        canvas.translate(text_x, text_y);
        titleLayout.draw(canvas);


        // The attribution layout is border_w wide with centered text, so share_x comes out equal
        // to imgGap. share_y keeps 15dp between its bottom and the poster's bottom.
        float share_x = (newBitmapWidth - shareTextWidth) / 2;
        float share_y = newHeight - shareTextHeight - 15.0f * screen_pixDensity;

        LogUtil.d("goPosterPage sy_x "+share_x+ " sy_y "+share_y);


        shareTextPaint.setColor(shareTextColor);
        // Returns the canvas to its origin before moving to the attribution position, because
        // translations add up.
        canvas.translate(text_x * -1.0f, text_y * -1.0f);
        canvas.translate(share_x, share_y);
        shareTextLayout.draw(canvas);
        canvas.save();

        canvas.restore();


        saveBitmapToAlbumTmp(newBitmap);
        Intent intent = new Intent( _context.getApplicationContext(), CardActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("type", "poster");
        bundle.putString("shareTitle", shareTitle);
        intent.putExtras(bundle);
        _context.startActivity(intent);
    }


    /**
     * Writes the bitmap as JPEG at quality 100 to card.jpg in saveImgPathName under the external
     * storage root, overwriting the previous card or poster. mkdir creates only that one folder
     * level. Write errors are only printed, and the callers open CardActivity either way.
     */
    private void saveBitmapToAlbumTmp(Bitmap bmp) {

        String fileName = "card.jpg";
        File appDir     = new File(Environment.getExternalStorageDirectory(), saveImgPathName);

        if(!appDir.exists()){
            appDir.mkdir();
        }

        String tmpFilePath = appDir.getPath() +  "/" + fileName;
        LogUtil.d("tmpFilePath "+tmpFilePath);

        File file = new File(appDir, fileName);


        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Re-reads title and picture URL with the same rewrite as doViews so the share uses this row's
     * data, then opens the silent sheet with no fixed platform.
     */
    protected class OnShareButtonClickListener implements OnClickListener {
        public void onClick(View v) {
            try {
                shareTitle = rowInfo.getString("title");
                sharePicUrl = rowInfo.getString("pic").replace("bmiddle","mw690");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showShare(true, null, false);
        }
    }



    /**
     * Views of one row, filled once per view by doViews and reused through the view tag.
     */
    public class ViewHolder{
        TextView newsTitle;
        TextView newsDate;
        ImageView newsImageView;
        RelativeLayout postImageContainer;

        JCVideoPlayerStandard jcVideoPlayerStandard;

        ProgressBar processImg;
        ImageView spinnerImg;
        TextView favoTextView;
        Button bookmarkBtn;
        LinearLayout shareLayout;
        LinearLayout favoLayout;

    }



}
