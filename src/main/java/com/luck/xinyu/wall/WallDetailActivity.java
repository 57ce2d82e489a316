/*
 * Shows one wallpaper full-screen from the img_url extra in a zoomable view, and a long press
 * opens a share panel whose link is built from the row_id extra. The link's host may be swapped
 * for a domain read from the ACache store. The panel also carries a custom save entry. That entry
 * checks storage write permission, caching the URL in ACache when a permission request has to be
 * made, then downloads the image with xUtils into a public external folder and asks the media
 * scanner to index it. sharePicUrl and shareRowId are set once in onCreate and read by every later
 * step.
 */
package com.luck.xinyu.wall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.wangchen.simplehud.SimpleHUD;

import java.io.File;
import java.util.HashMap;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;

public class WallDetailActivity extends AppCompatActivity {
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayImgOptions;
    /**
     * Set to this activity in onCreate; the share, permission and download callbacks all use it,
     * and saveImgToAlbumCheck casts it to Activity, which relies on that assignment.
     */
    protected Context _context = null;
    /**
     * Both come from the intent extras in onCreate, so they are filled before any long press can
     * reach showShare or the save path.
     */
    String sharePicUrl,shareRowId;

    /**
     * Name of the public external-storage folder the download goes into, also shown to the user in
     * the success toast.
     */
    String saveImgPathName = "aiXinYu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so the layout inflates with this theme.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarTranslucent(this);
        setContentView(R.layout.activity_wall_detail);
        _context = this;

        // getExtras is used without a null check, so the starting intent must carry extras holding
        // img_url and row_id.
        Bundle bundle = getIntent().getExtras();
        String img_url = bundle.getString("img_url");
        sharePicUrl = img_url;
        shareRowId = bundle.getString("row_id");

        displayImgOptions = Options.getListOptions();


        final PhotoView photoView = (PhotoView) findViewById(R.id.photoView);

        imageLoader.displayImage(img_url, photoView, displayImgOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Crop scaling is applied only after a successful load; on failure or cancel the
                // view keeps the scale type from its layout.
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showShare(true, null, false);
                // Returning true consumes the long press so no click is delivered after it.
                return true;
            }
        });

        ACache mCache = ACache.get(_context);
        String wall_help = mCache.getAsString("wall_help");
        // The wall_help key is absent only until the hint has been shown once; any stored value
        // suppresses it on later visits.
        if (wall_help == null) {
            SimpleHUD.showSuccessMediumMessage(_context, "长按可以分享壁纸");
            mCache.put("wall_help", "already");
        }

    }

    // 分享

    // 分享网址头
    protected static final String kShareUrl = "http://share.primary.example/c.php?id=";
    /**
     * Overwritten on every showShare call, so each open of the panel rebuilds them from the
     * current row id.
     */
    String shareTitle, shareUrl;

    private void showShare(boolean silent, String platform, boolean captureView) {
        shareTitle = "分享一张精美壁纸";
        // The row id is appended as the id query value, so row id 42 gives the base URL followed
        // by 42&cid=wall.
        shareUrl = kShareUrl + shareRowId + "&cid=wall";
        // replaceAll treats "large" as a regex and replaces every match, so /large/a_large.jpg
        // becomes /small/a_small.jpg; this smaller image is what the panel shares.
        String sharePicSmallUrl = sharePicUrl.replaceAll("large","small");

        LogUtil.d("shareUrl " + shareUrl);
        LogUtil.d("sharePicSmallUrl " + sharePicSmallUrl);

        ACache mCache=ACache.get(_context);
        //根据缓存的域名类型替换分享网址的域名，mine表示使用缓存的域名（不区分大小写）
        String shareType=mCache.getAsString("domain_t_20");
        Log.d("domainType", "domainType: " + shareType);
        if (shareType != null && shareType.equalsIgnoreCase("mine")) {
            // 使用自己的域名
            String shareDomain=mCache.getAsString("domain_u_20");
            Log.d("domainUrl", "domainUrl: " + shareDomain);
            if (shareDomain != null && !shareDomain.isEmpty()) {
                // replace swaps only the matched part of the host, so the share. prefix stays in
                // front of the cached domain.
                shareUrl = shareUrl.replace("primary.example", shareDomain);
            }
            else{
                //未缓存域名时使用备用域名
                shareUrl = shareUrl.replace("primary.example", "backup.example");
            }
            Log.d("shareUrl", "shareUrl: " + shareUrl);
        }

        Context context = _context;
        OnekeyShare oks = new OnekeyShare();

        // title标题
        oks.setTitle(shareTitle);
        // text是分享文本
        oks.setText(shareTitle);
        //分享网络图片
        oks.setImageUrl(sharePicSmallUrl);
        // titleUrl 标题跳转链接
        oks.setTitleUrl(shareUrl);
        // url 分享链接
        oks.setUrl(shareUrl);
        oks.setSilent(silent);
        // 定制主题
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        //指定平台时直接分享到该平台
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 定制分享平台回调

        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // 定制指定平台的分享接口
                if ("Wechat".equals(platform.getName())) {
                    // Only the text changes for these platforms; the title, image and link set
                    // above still apply, and every other platform keeps shareTitle as its text.
                    paramsToShare.setText("分享自「美图心语」手机APP");
                }
                if ("QQ".equals(platform.getName())) {
                    paramsToShare.setText("分享自「美图心语」手机APP");
                }
            }
        });
        //屏蔽短信和微信收藏
        oks.addHiddenPlatform(ShortMessage.NAME);
        oks.addHiddenPlatform(WechatFavorite.NAME);

        // The save entry's icon is decoded again on each showShare call; tapping that entry runs
        // the permission check and download instead of a share.
        Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.save_img);
        String label = "保存图片";
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImgToAlbumCheck();
            }
        };
        oks.setCustomerLogo(enableLogo, label, listener);

        // 设置自定义的外部回调
        oks.setCallback(new OneKeyShareCallback());

        // 启动分享GUI
        oks.show(context);

        // Recorded as soon as the panel opens, before any outcome is known; a successful share is
        // recorded separately in the callback.
        MyTool.xinyuTongji("share_wall");
    }

    /**
     * Receives the outcome of a share from the panel and reports it with a toast; only completion
     * records a usage event.
     */
    public class OneKeyShareCallback implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int action,
                               HashMap<String, Object> res) {
            Toast.makeText(_context, "分享成功", Toast.LENGTH_SHORT).show();
            MyTool.xinyuTongji("share_wall_suc");
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            Toast.makeText(_context, "分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(Platform platform, int action) {
            Toast.makeText(_context, "分享已取消", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On API 23 and above, the image is saved only if write permission is already granted.
     * Otherwise the URL is cached under "share_img_url" and permission is requested with code 100;
     * onRequestPermissionsResult saves it once the permission is granted.
     * The Activity cast holds because _context is this activity.
     */
    private void saveImgToAlbumCheck() {
        //检测写权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The same request code 100 is matched as a literal in onRequestPermissionsResult, so
            // the two must change together.
            int REQUEST_CODE_CONTACT = 100;
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            //验证是否许可权限
            boolean writePermission=true;
            // Stops at the first permission not granted; with the single entry here, the loop just
            // checks WRITE_EXTERNAL_STORAGE.
            for (String str : permissions) {
                if (ContextCompat.checkSelfPermission(_context, str) != PackageManager.PERMISSION_GRANTED) {
                    writePermission=false;
                    break;
                }
            }
            if(writePermission==true) {
                saveImgToAlbum(sharePicUrl);
            }
            else{
                // 缓存起来，等到允许权限了，再调用
                ACache mCache = ACache.get(_context);
                mCache.put("share_img_url", sharePicUrl);

                //申请权限
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) _context, permissions[0])) {
                    //申请WRITE_EXTERNAL_STORAGE权限
                    ActivityCompat.requestPermissions((Activity) _context, permissions, REQUEST_CODE_CONTACT);
                } else {
                    ActivityCompat.requestPermissions((Activity) _context, permissions, REQUEST_CODE_CONTACT);
                }
            }
        } else {
            //低于API 23无需动态申请权限
            saveImgToAlbum(sharePicUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 允许了权限，保存缓存起来的图片
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reads the URL back from the cache, not from sharePicUrl, so the value stored before
            // the request is what gets saved; a denial or an empty result array saves nothing.
            saveImgToAlbum(ACache.get(_context).getAsString("share_img_url"));
        }
    }

    public void saveImgToAlbum(String url) {
        String fileName;
        // A millisecond timestamp keeps each save's name distinct, e.g. 123456789.jpg.
        fileName = System.currentTimeMillis()+".jpg";
        File file = Environment.getExternalStoragePublicDirectory(saveImgPathName);
        final String downFileName = file.getPath()+"/"+fileName; //设置下载文件的路径

        RequestParams rp = new RequestParams(url);
        rp.setSaveFilePath(downFileName);
        // With auto-resume off, each save starts a fresh download instead of continuing a partial
        // file.
        rp.setAutoResume(false);
        rp.setAutoRename(true);

        Toast.makeText(_context, "正在保存图片...", Toast.LENGTH_SHORT).show();

        // The GET runs asynchronously, so the toast above appears before the download finishes,
        // and the result arrives in the callback below.
        x.http().get(rp, new Callback.CommonCallback<File>(){

            @Override
            public void onSuccess(File result) {
                Log.d("down", "downloaded path:" + result.getPath());
                _context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result.getPath())));

                Toast.makeText(_context, "保存成功!请在相册的"+saveImgPathName+"目录下查看!", Toast.LENGTH_SHORT).show();

                MyTool.xinyuTongji("save_wall");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed download only shows this toast; no usage event is recorded.
                Toast.makeText(_context, "图片保存失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
