/*
 * Builds the user profile tab: it wires the menu rows, shows the cached nickname and avatar, and
 * drives social login, logout, nickname and avatar changes, and favourite syncing. Session data
 * lives in the ACache under keys such as user_uuid, nick_name and profile_img. A non-null
 * user_uuid is what the click handlers and sync calls treat as logged in, and
 * refreshUserHeaderAndName redraws the header from those keys after each change. Login runs
 * socialRegOrLogin, then socialRegOrLoginSuc posts the platform profile to the server, stores the
 * reply and calls sendDbFromLocalToServer, which uploads local favourites and may then call
 * getDbFromServerToLocal to merge the server's list back. Avatar changes chain a permission check,
 * gallery pick, crop and upload through onRequestPermissionsResult and onActivityResult.
 */
package com.luck.xinyu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;

import com.cola.loader.ColaProgress;
import com.luck.xinyu.entities.Weibo;
import com.luck.xinyu.notice.CommActivity;
import com.luck.xinyu.notice.NoticeActivity;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.AESHelper;
import com.luck.xinyu.tool.DisplayUtil;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belbelio.logindialog.LoginView;
import com.shizhefei.fragment.LazyFragment;
import com.wangchen.simplehud.SimpleHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MoreFragment extends LazyFragment {

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the gallery pick and
     * the crop result apart by them.
     */
    private static final int OPEN_GALLERY = 100;
    private static final int CROP_PHOTO = 101;
    /**
     * Server endpoints for the nickname change, avatar upload, social login or registration, share
     * landing page, and favourite download and upload.
     */
    public static final String kUserModifyNickUrl = "http://api.example/yulu/andriod20/user/modify_nick.php";
    public static final String kUserModifyHeaderUrl = "http://api.example/yulu/andriod20/user/modify_header.php";
    public static final String kSocialRegOrLoginUrl = "http://api.example/yulu/andriod20/login.php";
    public static final String kShareFriendsUrl = "http://download.example/xinyu/down.php";
    public static final String kFavoServerToLocalUrl = "http://sync.example/xinyu_favo/serverToLocal.php";
    public static final String kFavoLocalToServerUrl = "http://sync.example/xinyu_favo/localToServer.php";

    /**
     * Points at the lyNotice row once init runs, so onFragmentStartLazy can set or clear its
     * badge.
     */
    BGABadgeLinearLayout noticeLayout;
    /**
     * The "status" field of the last login reply; sendDbFromLocalToServer and its callbacks only
     * pull server favourites when it equals "login", ignoring case.
     */
    String loginRegStatus;
    /**
     * Nickname last drawn by refreshUserHeaderAndName; modifyUserName prefills its field with it
     * and rejects a name equal to it.
     */
    String oldUserName;

    /**
     * Built at the end of init; refreshUserHeaderAndName passes it to the loader so loading, empty
     * and failed avatars all fall back to the default header, drawn as a circle with a white
     * border.
     */
    DisplayImageOptions displayImgOptions;
    /**
     * Holds the login session keys and is where this class reads the session from.
     */
    protected ACache mCache;

    ColaProgress showLoading;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Public and not assigned in this class; onFragmentStartLazy calls hideBadge on it, so the
     * host must set it before the fragment starts.
     */
    public TabMainActivity tabMainThis;

    /**
     * Layout shown by LazyFragment until onCreateViewLazy installs the real content.
     */
    @Override
    protected View getPreviewLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_preview, container, false);
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
    }

    /**
     * Sets the real layout, titles it, then runs init, which looks up views in that layout and so
     * must come after setContentView.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.activity_more);

        TextView navTitleTextView = (TextView) findViewById(R.id.categoryTitle);
        navTitleTextView.setText("我的主页");

        init();
    }

    /**
     * The mask sits behind the login panel: onShow and onDismiss of mLoginView toggle its
     * visibility, and tapping it dismisses the panel.
     */
    private View view_mask;
    private LoginView mLoginView;

    /**
     * Runs each time the fragment starts, recomputing the notice badge from the stored counts.
     */
    @Override
    protected void onFragmentStartLazy() {
        LogUtil.d("more onFragmentStartLazy");

        try {
            JSONObject json = DisplayUtil.getNoticeNum(getActivity());
            // The badge shows likes plus comments, so zan_num 3 and comm_num 2 show "5", while a
            // sum of 0 clears both this row's badge and the tab's badge. If either count is
            // missing, the JSONException is swallowed and the badges are left as they were.
            int badgeNum = json.getInt("zan_num") + json.getInt("comm_num");
            if (badgeNum > 0) {
                String badgeText = Integer.toString(badgeNum);
                noticeLayout.showTextBadge(badgeText);
            } else {
                noticeLayout.hiddenBadge();
                tabMainThis.hideBadge();
            }
        } catch (JSONException e) {

        }

    }

    /**
     * Looks up and wires every view this fragment uses. Any exception is printed and the rest of
     * the setup is skipped, though the open event is still recorded.
     */
    public void init() {
        try {
            mCache = ACache.get(getActivity());

            mLoginView = (LoginView) findViewById(R.id.mLoginView);
            view_mask = findViewById(R.id.view_mask);
            // Tapping the mask only closes the panel when it is showing.
            view_mask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoginView.isShow())
                        mLoginView.dismiss();
                }
            });
            mLoginView.setOnStatusListener(new LoginView.onStatusListener() {
                @Override
                public void onShow() {
                    view_mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDismiss() {
                    view_mask.setVisibility(View.GONE);
                }
            });

            // Posted instead of called directly so it runs after init returns, by which time
            // displayImgOptions below has been built for the avatar load.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    checkFavoSqliteDbExsit();
                    refreshUserHeaderAndName();
                }
            }, 6);

            // One listener serves every row and dispatches on the string tag set here, so each tag
            // must match a branch in OnButtonClickListener.onClick.
            OnButtonClickListener listener = new OnButtonClickListener();

            LinearLayout lyFeedback = (LinearLayout) findViewById(R.id.lyFeedback);
            lyFeedback.setTag("feed");
            lyFeedback.setOnClickListener(listener);

            LinearLayout lyFontsize = (LinearLayout) findViewById(R.id.lyFontsize);
            lyFontsize.setTag("fontSize");
            lyFontsize.setOnClickListener(listener);

            LinearLayout lyHelp = (LinearLayout) findViewById(R.id.lyHelp);
            lyHelp.setTag("help");
            lyHelp.setOnClickListener(listener);

            LinearLayout lyFavo = (LinearLayout) findViewById(R.id.lyFavo);
            lyFavo.setTag("favo");
            lyFavo.setOnClickListener(listener);

            LinearLayout lyShare = (LinearLayout) findViewById(R.id.lyShare);
            lyShare.setTag("share");
            lyShare.setOnClickListener(listener);

            LinearLayout lyStar = (LinearLayout) findViewById(R.id.lyStar);
            lyStar.setTag("star");
            lyStar.setOnClickListener(listener);

            LinearLayout layoutLogin = (LinearLayout) findViewById(R.id.layoutLogin);
            layoutLogin.setTag("login");
            layoutLogin.setOnClickListener(listener);

            LinearLayout ll_login_qq = (LinearLayout) findViewById(R.id.ll_login_qq);
            ll_login_qq.setTag("login_qq");
            ll_login_qq.setOnClickListener(listener);

            LinearLayout ll_login_weibo = (LinearLayout) findViewById(R.id.ll_login_weibo);
            ll_login_weibo.setTag("login_weibo");
            ll_login_weibo.setOnClickListener(listener);

            LinearLayout ll_login_wechat = (LinearLayout) findViewById(R.id.ll_login_wechat);
            ll_login_wechat.setTag("login_wechat");
            ll_login_wechat.setOnClickListener(listener);

            LinearLayout lyCleanCache = (LinearLayout) findViewById(R.id.lyCleanCache);
            lyCleanCache.setTag("clean");
            lyCleanCache.setOnClickListener(listener);

            LinearLayout lyComm = (LinearLayout) findViewById(R.id.lyComm);
            lyComm.setTag("comm");
            lyComm.setOnClickListener(listener);

            BGABadgeLinearLayout lyNotice = (BGABadgeLinearLayout) findViewById(R.id.lyNotice);
            lyNotice.setTag("notice");
            lyNotice.setOnClickListener(listener);
            // Kept in a field so onFragmentStartLazy can update the badge later.
            noticeLayout = lyNotice;

            displayImgOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.user_default_header)
                    .showImageForEmptyUri(R.drawable.user_default_header)
                    .showImageOnFail(R.drawable.user_default_header).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                    .resetViewBeforeLoading(true)
                    .displayer(new CircleBitmapDisplayer(Color.WHITE, 3f))
                    .build();


        } catch (Exception e) {
            e.printStackTrace();
        }
        MyTool.xinyuTongji("open_more");


    }

    //发送反馈邮件
    public void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI targets mail apps. The body is HTML turned into styled
        // text and carries the device model and OS release.
        Intent data = new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:feedback@mail.example"));
        data.putExtra(Intent.EXTRA_SUBJECT, "美图心语 反馈");

        String body = "反馈内容：<br><br><br><br><br><br>应用名称：美图心语<br>应用版本：3.0<br>设备型号：" + android.os.Build.MODEL + "<br>系统版本：" + android.os.Build.VERSION.RELEASE;
        data.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(body));

        startActivity(data);
    }

    /**
     * Deletes every regular file under path, descending into subfolders, but leaves the folders
     * themselves in place. Returns at once if path is missing or not a directory. For "/d" holding
     * "a.txt" and "s/b.txt", both files are deleted and the now-empty folder "s" remains.
     */
    public void delAllFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            return;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // Joins the name to path without doubling the separator when path already ends in one.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件
            }
        }
    }

    // 分享
    private void showShare(boolean silent, String platform, final boolean cleanInfo) {
        // Builds the share sheet for recommending the app, with a fixed title, text, icon and
        // download link. silent and platform pass straight through, and a null platform leaves the
        // choice of target to the share UI.
        final OnekeyShare oks = new OnekeyShare();
        oks.setTitle("推荐一个很好用的App：“美图心语”");
        oks.setText("一段美文，一幅插画，愉悦你的眼，温暖你的心！");
        oks.setImageUrl("http://cdn.example/icons/xinyu_v20.png");
        oks.setTitleUrl(kShareFriendsUrl);
        oks.setUrl(kShareFriendsUrl);
        oks.setSilent(silent);

        oks.setTheme(OnekeyShareTheme.CLASSIC);

        if (platform != null) {
            oks.setPlatform(platform);
        }

        // Adjusts content per target after a platform is chosen: "SinaWeibo" gets the download
        // link appended to its text, and "WechatMoments" gets the slogan as its title.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if ("SinaWeibo".equals(platform.getName())) {
                    paramsToShare.setText("【美图心语】一段美文，一幅插画，愉悦你的眼，温暖你的心！" + kShareFriendsUrl);
                }

                // 朋友圈标题
                if ("WechatMoments".equals(platform.getName())) {
                    paramsToShare.setTitle("【美图心语】一段美文，一幅插画，愉悦你的眼，温暖你的心！");
                }

            }


        });


        // Hides the favourites target from the share list before the sheet is shown.
        oks.addHiddenPlatform(WechatFavorite.NAME);
        oks.show(getActivity());

        MyTool.xinyuTongji("share_friend");
    }

    // 打印收藏数据库路径
    protected void checkFavoSqliteDbExsit() {

        // Only logs the absolute path of the database named "main"; nothing is created or checked.
        String dbPath = getActivity().getDatabasePath("main").getAbsolutePath();
        Log.d("xxx", "dbPath " + dbPath);

    }

    /**
     * Asks for confirmation first. Only the positive button proceeds to socialLogoutConfrim, and
     * the negative one just closes the dialog.
     */
    protected void socialLogout() {

        new AlertDialog.Builder(getActivity())
                .setTitle("退出当前账号")
                .setMessage("退出登录后收藏的心语将不能同步到服务器哦，确定退出？")
                .setPositiveButton(
                        "确定退出",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                socialLogoutConfrim();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();



    }

    /**
     * Clears each session key that saveLoginInfoToLocal writes, so user_uuid becomes null and
     * every login check in this class sees a logged-out user. refreshUserHeaderAndName then shows
     * the login prompt and default avatar, and the shared diaryLoginStatus flag is set to
     * "logout".
     */
    protected void socialLogoutConfrim() {
        mCache.remove("user_uuid");
        mCache.remove("plat_name");
        mCache.remove("plat_uid");
        mCache.remove("nick_name");
        mCache.remove("profile_img");
        mCache.remove("gender");

        refreshUserHeaderAndName();
        Options.diaryLoginStatus = "logout";
    }


    //通过第三方登录
    protected void socialRegOrLogin(String platformName) {
        // Maps the click tag ("wechat", "qq" or "weibo") to its ShareSDK platform, shows a loading
        // HUD, and asks the platform for the user's profile. On completion the platform's own
        // name, not the tag, is handed to socialRegOrLoginSuc.
        Platform plat = null;

        if (platformName == "wechat") {
            plat = ShareSDK.getPlatform(Wechat.NAME);
        }

        if (platformName == "qq") {
            plat = ShareSDK.getPlatform(QQ.NAME);
        }

        if (platformName == "weibo") {
            plat = ShareSDK.getPlatform(SinaWeibo.NAME);
        }

        SimpleHUD.showLoadingMessage(getActivity(), "正在登录...", true);

        // Errors and cancels replace the loading HUD with a failure message; only onComplete moves
        // on to the server login.
        plat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                t.printStackTrace();
                SimpleHUD.showErrorMessage(getActivity(), "登录失败，请稍后再试!");

            }

            @Override
            public void onComplete(Platform platform, int action,
                                   HashMap<String, Object> res) {
                Log.d("plat onComplete", "onComplete " + platform.getName());
                socialRegOrLoginSuc(platform.getName());
            }

            @Override
            public void onCancel(Platform platform, int action) {
                SimpleHUD.showErrorMessage(getActivity(), "登录失败");
            }
        });
        // Passing null asks for the current user's own profile rather than another account's.
        plat.showUser(null);

    }


    /**
     * @param platformName 名字
     */
    protected void socialRegOrLoginSuc(String platformName) {
        // Turns the platform name back into the server's plat_name, ignoring case, so "SinaWeibo"
        // matches "sinaweibo" and is sent as "weibo". It then posts the profile cached in the
        // platform's db, plus a fixed device token and an encrypted key, to the login endpoint.
        String currentPlat = null;

        Platform plat = null;

        if (platformName.equalsIgnoreCase("wechat")) {
            plat = ShareSDK.getPlatform(Wechat.NAME);
            currentPlat = "wechat";
        }

        if (platformName.equalsIgnoreCase("qq")) {
            plat = ShareSDK.getPlatform(QQ.NAME);
            currentPlat = "qq";
        }

        if (platformName.equalsIgnoreCase("sinaweibo")) {
            plat = ShareSDK.getPlatform(SinaWeibo.NAME);
            currentPlat = "weibo";
        }

        RequestParams params = new RequestParams(kSocialRegOrLoginUrl);

        // Hex of AESHelper's encryption of a fixed text; if encryption throws, the key is sent
        // with its initial value.
        String safeKey = "";

        AESHelper mAES = new AESHelper();
        try {
            String textCode = "no";
            safeKey = AESHelper.bytesToHex(mAES.encrypt(textCode));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String userId = plat.getDb().getUserId();
        String userName = plat.getDb().getUserName();
        String profileImg = plat.getDb().getUserIcon();
        String genderStr = plat.getDb().getUserGender();

        Log.d("user","userId "+userId + " userName "+userName + " profileImg "+ profileImg  + " genderStr "+ genderStr
        + " deviceToken no");

        // The body carries the platform name mapped above and the profile read from the platform's
        // db: uid, nickname, icon URL and gender.
        params.addBodyParameter("idfa", "android");
        params.addBodyParameter("key", safeKey);
        params.addBodyParameter("device_token", "no");

        params.addBodyParameter("plat_name", currentPlat);
        params.addBodyParameter("plat_uid", userId);
        params.addBodyParameter("nick_name", userName);
        params.addBodyParameter("profile_img", profileImg);
        params.addBodyParameter("gender", genderStr);


        // On a parseable reply the session is saved before sendDbFromLocalToServer runs. That call
        // reads user_uuid from the cache and loginRegStatus from the field set just above it.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("web onSuccess");

                LogUtil.d("result" + result);
                // The success HUD and panel dismissal happen before parsing, so a reply that is
                // not JSON then shows the failure message instead.
                SimpleHUD.showSuccessMediumMessage(getActivity(), "登录成功,已将收藏同步到您的账号!");

                mLoginView.dismiss();

                try {
                    JSONObject json = new JSONObject(result);
                    saveLoginInfoToLocal(json);
                    refreshUserHeaderAndName();

                    loginRegStatus = json.getString("status");

                    sendDbFromLocalToServer();

                } catch (JSONException e) {
                    SimpleHUD.showErrorMessage(getActivity(), "登录失败，请稍后再试!");
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                SimpleHUD.showErrorMessage(getActivity(), "登录失败，请稍后再试!");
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
     * Copies the six session fields from the login reply into the cache one at a time. A reply
     * missing, say, gender keeps the first five stored but leaves diaryLoginStatus unchanged,
     * because the exception skips the remaining lines.
     */
    protected void saveLoginInfoToLocal(JSONObject json) {
        try {
            mCache.put("user_uuid", json.getString("user_uuid"));
            mCache.put("plat_name", json.getString("plat_name"));
            mCache.put("plat_uid", json.getString("plat_uid"));
            mCache.put("nick_name", json.getString("nick_name"));
            mCache.put("profile_img", json.getString("profile_img"));
            mCache.put("gender", json.getString("gender"));

            Options.diaryLoginStatus = "login";
        } catch (JSONException e) {

        }

    }


    /**
     * Redraws the header from the cache. A stored nickname shows with the edit icon; otherwise the
     * login prompt shows without it. A stored avatar URL loads through the image loader, and no
     * URL shows the default header. Also records the nickname in oldUserName.
     */
    protected void refreshUserHeaderAndName() {
        TextView textLogin = (TextView) findViewById(R.id.textLogin);
        String nickName = mCache.getAsString("nick_name");

        ImageView loginEditImg = (ImageView) findViewById(R.id.loginEditImg);

        oldUserName = nickName;

        if (nickName != null) {
            textLogin.setText(nickName);
            loginEditImg.setVisibility(View.VISIBLE);
        } else {
            textLogin.setText("点击登录");
            loginEditImg.setVisibility(View.GONE);
        }

        ImageView buttonLogin = (ImageView) findViewById(R.id.buttonLogin);
        String headerImgUrl = mCache.getAsString("profile_img");

        if (headerImgUrl != null) {
            // The listener callbacks are empty; placeholders and the circular look come from
            // displayImgOptions.
            imageLoader.displayImage(headerImgUrl, buttonLogin, displayImgOptions,
                    new ImageLoadingListener() {
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                        }

                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {

                        }

                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        } else {
            buttonLogin.setImageDrawable(getResources().getDrawable(R.drawable.user_default_header));
        }

    }

    /**
     * Uploads all local favourites as one JSON array together with the user's uuid and login
     * status. When the status is "login", the server list is pulled afterwards whether the upload
     * succeeds or fails.
     */
    protected void sendDbFromLocalToServer() {
        // 遍历db 准备向服务器提交
        JSONArray rowsArray = new JSONArray();


        DbManager.DaoConfig config = Options.getDbOptions();
        try {
            Selector<Weibo> selector = x.getDb(config).selector(Weibo.class);
            // Rows come newest first by id, at most 10000, each serialized by Weibo.getJSONObject.
            List<Weibo> rows = selector.orderBy("id", false).limit(10000).offset(0).findAll();

            // An empty table skips the upload; for a "login" status the server list is still
            // merged in right away.
            if (rows == null || rows.size() == 0) {
                if (loginRegStatus.equalsIgnoreCase("login")) {
                    getDbFromServerToLocal();
                }
                return;
            }

            for (int i = 0; i < rows.size(); i++) {
                JSONObject rowObj = rows.get(i).getJSONObject();

                rowsArray.put(rowObj);
            }

            LogUtil.d("favo rowsArray:" + rowsArray.toString());
        } catch (Throwable t) {
        }

        // Query errors above are swallowed, so the upload still goes out with whatever rows
        // reached the array before the failure. Without a stored user_uuid nothing is sent.
        RequestParams params = new RequestParams(kFavoLocalToServerUrl);

        String userUuid = mCache.getAsString("user_uuid");
        if (userUuid == null) {
            return;
        }

        params.addBodyParameter("user_uuid", userUuid);
        params.addBodyParameter("favo_data", rowsArray.toString());
        params.addBodyParameter("login_reg_status", loginRegStatus);
        // Five minutes, in milliseconds.
        params.setConnectTimeout(300000); // 超时时间

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("favo sendDbFromLocalToServer web onSuccess");
                LogUtil.d("favo sendDbFromLocalToServer result " + result);

                // 上传完成后再拉取服务器数据到本地
                if (loginRegStatus.equalsIgnoreCase("login")) {
                    getDbFromServerToLocal();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("favo sendDbFromLocalToServer web onFailure");

                if (loginRegStatus.equalsIgnoreCase("login")) {
                    getDbFromServerToLocal();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.d("favo sendDbFromLocalToServer web onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("favo sendDbFromLocalToServer web onFinished");
            }
        });

    }


    /**
     * Fetches the user's favourites by GET and inserts each one whose news_id is not yet in the
     * local table, so rows already stored are neither duplicated nor overwritten. Does nothing
     * without a stored user_uuid.
     */
    protected void getDbFromServerToLocal() {
        String userUuid = mCache.getAsString("user_uuid");
        if (userUuid == null) {
            return;
        }

        // The uuid is appended as-is as the only query parameter.
        String getUserFavoUrl = kFavoServerToLocalUrl + "?user_uuid=" + userUuid;
        LogUtil.d("getUserFavoUrl " + getUserFavoUrl);

        RequestParams params = new RequestParams(getUserFavoUrl);

        params.setConnectTimeout(300000); // 超时时间

        x.http().get(params, new Callback.CommonCallback<String>() {


            @Override
            public void onSuccess(String result) {
                LogUtil.d("favo getDbFromServerToLocal web onSuccess");
                try {

                    // A body that is not a JSON array aborts the whole merge with nothing saved.
                    JSONArray rowsArray = new JSONArray(result);
                    LogUtil.d("favo rowsArray size: " + rowsArray.length());

                    DbManager.DaoConfig config = Options.getDbOptions();
                    DbManager db = x.getDb(config);

                    Weibo weibo = new Weibo();
                    for (int i = 0; i < rowsArray.length(); i++) {
                        JSONObject rowObj = rowsArray.getJSONObject(i);

                        // Each row has its own try, so a row with a missing field or a failed save
                        // is logged and skipped while the rest continue; 3 rows with one news_id
                        // already present save 2.
                        try {
                            Weibo dbExist = db.selector(Weibo.class)
                                    .where("news_id", "=", rowObj.getString("news_id"))
                                    .findFirst();
                            if (dbExist == null) {
                                LogUtil.d("favo add new one");
                                weibo.news_id = rowObj.getString("news_id");
                                weibo.title = rowObj.getString("title");
                                weibo.pic = rowObj.getString("pic");
                                weibo.pic_w = rowObj.getString("pic_w");
                                weibo.pic_h = rowObj.getString("pic_h");
                                weibo.pic_t = rowObj.getString("pic_t");
                                weibo.cate_id = rowObj.getString("cate_id");
                                weibo.cTime = rowObj.getString("cTime");
                                weibo.timeStr = rowObj.getString("timeStr");
                                weibo.uname = rowObj.getString("uname");
                                weibo.userPic = rowObj.getString("userPic");
                                db.save(weibo);
                            }
                        } catch (Throwable t) {
                            LogUtil.d("favo Throwable e ");
                        }

                    }
                } catch (JSONException e) {
                    LogUtil.d("favo JSONException e " + e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("favo getDbFromServerToLocal web onFailure");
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
     * Menu for a logged-in user, where the item index picks the action: 0 renames, 1 changes the
     * avatar, 2 logs out.
     */
    protected void modifyUserInfo() {
        final String[] optionArray = {"修改用户名", "修改头像", "退出登录"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(optionArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d("title clickRow which " + which);

                if (which == 0) {
                    modifyUserName(null);
                }
                if (which == 1) {
                    modifyUserPic();
                }
                if (which == 2) {
                    socialLogout();
                }
            }
        });
        builder.create().show();
    }


    /**
     * Shows the rename dialog, prefilled with usrNameInput or else oldUserName. Each failed check
     * toasts and reopens a fresh dialog holding what was typed. Only a name that differs from
     * oldUserName, ignoring case, and measures 2 to 16 by DisplayUtil.getTextLength reaches the
     * server.
     */
    protected void modifyUserName(final String usrNameInput) {
        final EditText inputServer = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("修改用户名");
        builder.setMessage("1、用户名在2-16个字符之间(汉字算2个字符)\n2、用户名唯一不能重复");
        if (usrNameInput != null) {
            inputServer.setText(usrNameInput);
        } else {

            inputServer.setText(oldUserName);
        }
        builder.setView(inputServer);
        builder.setNegativeButton("否", null);
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String usrName = inputServer.getText().toString();

                if (usrName.equalsIgnoreCase(oldUserName)) {
                    Toast toast = Toast.makeText(getActivity(), "请输入新的用户名", Toast.LENGTH_SHORT);
                    toast.show();
                    modifyUserName(usrName);
                    return;
                }

                // Both bounds are inclusive: a length of 2 or 16 passes, while 1 or 17 reopens the
                // dialog.
                int usrNameLen = DisplayUtil.getTextLength(usrName);

                if (usrNameLen < 2) {
                    Toast toast = Toast.makeText(getActivity(), "用户名不能少于2个字符哦", Toast.LENGTH_SHORT);
                    toast.show();
                    modifyUserName(usrName);
                    return;
                }

                if (usrNameLen > 16) {
                    Toast toast = Toast.makeText(getActivity(), "用户名不能大于16个字符哦", Toast.LENGTH_SHORT);
                    toast.show();
                    modifyUserName(usrName);
                    return;
                }

                modifyUserNameToServer(usrName);
            }
        });

        builder.show();
    }


    /**
     * @param usrName 用户名
     */
    protected void modifyUserNameToServer(final String usrName) {
        // Posts the user's uuid and the new name, and the trimmed reply decides the outcome. "ok"
        // stores the name and redraws the header, "repeat" toasts and reopens the dialog with the
        // same name, and anything else shows a failure HUD.
        RequestParams params = new RequestParams(kUserModifyNickUrl);

        String userUuid = mCache.getAsString("user_uuid");
        params.addBodyParameter("uid", userUuid);
        params.addBodyParameter("nick_name", usrName);

        SimpleHUD.showLoadingMessage(getActivity(), "正在修改...", true);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String r = result.trim();
                LogUtil.d("user modify nick comm zan web onSuccess");
                LogUtil.d("user modify nick result " + r);

                if (r.equalsIgnoreCase("ok")) {
                    SimpleHUD.showSuccessMessage(getActivity(), "用户名修改成功");
                    mCache.put("nick_name", usrName);
                    refreshUserHeaderAndName();
                } else if (r.equalsIgnoreCase("repeat")) {
                    Toast toast = Toast.makeText(getActivity(), "此用户名已存在，可尝试一下其他用户名~", Toast.LENGTH_SHORT);
                    toast.show();

                    modifyUserName(usrName);
                } else {
                    SimpleHUD.showErrorMessage(getActivity(), "修改失败，请稍后再试!");
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("user modify nick web onFailure");
                SimpleHUD.showErrorMessage(getActivity(), "修改失败，请稍后再试!");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.d("user modify nick web onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("user modify nick web onFinished");
            }
        });
    }

    /**
     * On API 23 and above the gallery opens only once storage permission is held; otherwise a
     * request with code 200 is made and onRequestPermissionsResult continues from there. Older
     * versions go straight to the picker.
     */
    protected void modifyUserPic() {


        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            } else {
                modifyUserPicNew();
            }
        } else {
            modifyUserPicNew();
        }
    }

    /**
     * Handles only request 200. A grant opens the picker, while a denial or an empty result toasts
     * that the permission is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                modifyUserPicNew();
            } else {
                Toast.makeText(getActivity(), "需要同意存储权限才能访问相册哦~", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Starts the image picker; its result arrives in onActivityResult under OPEN_GALLERY.
     */
    protected void modifyUserPicNew() {

        Intent getAlbum = new Intent(Intent.ACTION_PICK);
        getAlbum.setType("image/*");
        startActivityForResult(getAlbum, OPEN_GALLERY);

    }

    /**
     * Sends the picked image to a crop activity for a square 300x300 result. With return-data set,
     * the cropped bitmap comes back in the "data" extra, which onActivityResult reads under
     * CROP_PHOTO.
     */
    public void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 下面这个crop = true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("return-data", true);

        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);


        startActivityForResult(intent, CROP_PHOTO);
    }

    /**
     * Second half of the avatar flow, and nothing happens when the result carries no Intent. A
     * gallery result goes to cropPhoto. A crop result is written as a PNG to the external storage
     * root, named by the current time in milliseconds, then uploaded with the user's uuid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        LogUtil.d("album onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

        if (data == null) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.d("album onActivityResult");

        if (requestCode == OPEN_GALLERY) {
            Uri uri = data.getData();
            LogUtil.d("get album img");

            cropPhoto(uri);
        } else if (requestCode == CROP_PHOTO) {
            LogUtil.d("get album img crop");

            // 是编辑过的图片
            Bitmap bMap = (Bitmap) data.getParcelableExtra("data");
            if (bMap == null) {
                SimpleHUD.showErrorMessage(getActivity(), "修改失败，请稍后再试!");
                return;
            }

            File myCaptureFile = new File(
                    Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
            // try-with-resources closes the stream; a write failure shows the error and returns
            // before any upload.
            try (FileOutputStream out = new FileOutputStream(myCaptureFile)) {
                // PNG is lossless, so the quality argument 100 has no effect here.
                bMap.compress(Bitmap.CompressFormat.PNG, 100, out);

            } catch (IOException e) {
                e.printStackTrace();
                SimpleHUD.showErrorMessage(getActivity(), "修改失败，请稍后再试!");
                return;
            }

            RequestParams params = new RequestParams(kUserModifyHeaderUrl);

            // The upload identifies the user by the cached uuid in the uid field, the same way the
            // rename request does.
            String userUuid = mCache.getAsString("user_uuid");
            params.addBodyParameter("uid", userUuid);
            params.addBodyParameter("file", myCaptureFile);

            SimpleHUD.showLoadingMessage(getActivity(), "正在上传...", true);

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    String r = result.trim();
                    LogUtil.d("user modify header comm zan web onSuccess");
                    LogUtil.d("user modify header result " + r);

                    // A reply beginning with "http" is taken as the new avatar URL, stored in the
                    // cache and drawn; any other reply counts as a failure.
                    if (r.startsWith("http")) {
                        SimpleHUD.showSuccessMessage(getActivity(), "头像修改成功");
                        mCache.put("profile_img", r);
                        refreshUserHeaderAndName();
                    } else {

                        SimpleHUD.showErrorMessage(getActivity(), "修改失败，请稍后再试!");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.d("user modify header web onFailure");
                    SimpleHUD.showErrorMessage(getActivity(), "修改失败，请稍后再试!");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogUtil.d("user modify header web onCancelled");
                }

                @Override
                public void onFinished() {
                    LogUtil.d("user modify header web onFinished");
                }
            });


        }

    }

    /**
     * Dispatches a row click on its tag. Tags are compared with ==, which matches because each tag
     * was set from the same string literal in init and Java interns literals; a tag built at run
     * time would match no branch. Any exception in a branch is printed and the click is ignored.
     */
    protected class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            Log.d("xxx", "click tag " + v.getTag());

            // Read once per click; null means logged out, which blocks the comments and notices
            // rows and makes the login row open the login panel instead of the account menu.
            String userUuid = mCache.getAsString("user_uuid");

            try {


                // The cache-clean row opens HelpActivity with cateId "user", while the help row
                // below opens it with "agreement".
                if (v.getTag() == "clean") {

                    Intent i = new Intent(getActivity(), HelpActivity.class);
                    Bundle ext = new Bundle();
                    ext.putString("cateId", "user");
                    i.putExtras(ext);

                    startActivity(i);

                    return;
                }

                if (v.getTag() == "feed") {
                    sendFeedbackEmail();
                    return;
                }

                if (v.getTag() == "help") {
                    Intent i = new Intent(getActivity(), HelpActivity.class);
                    Bundle ext = new Bundle();
                    ext.putString("cateId", "agreement");
                    i.putExtras(ext);
                    startActivity(i);

                    return;
                }

                if (v.getTag() == "favo") {
                    Intent i = new Intent(getActivity(), FavoActivity.class);
                    startActivity(i);
                    return;
                }

                // Comments and notices need a session; without user_uuid they toast a login prompt
                // and open nothing.
                if (v.getTag() == "comm") {

                    if (userUuid == null) {

                        Toast toast = Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    Intent i = new Intent(getActivity(), CommActivity.class);
                    startActivity(i);
                    return;
                }

                if (v.getTag() == "notice") {

                    if (userUuid == null) {

                        Toast toast = Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    Intent i = new Intent(getActivity(), NoticeActivity.class);
                    startActivity(i);
                    return;
                }


                // Share runs with silent set to true and no platform chosen.
                if (v.getTag() == "share") {
                    showShare(true, null, false);
                    return;
                }

                if (v.getTag() == "star") {
                    // Opens the app's own store page through a market URI built from the package
                    // name.
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);

                    MyTool.xinyuTongji("star_app");
                    return;
                }

                // A logged-in user gets the account menu; otherwise the login panel is toggled
                // open or closed.
                if (v.getTag() == "login") {
                    LogUtil.d("userUuid " + userUuid);
                    if (userUuid != null) {
                        modifyUserInfo();


                    } else {


                        if (mLoginView.isShow())
                            mLoginView.dismiss();
                        else
                            mLoginView.show();

                    }
                    return;
                }

                // Each social button passes its own tag to socialRegOrLogin, which maps it to a
                // platform.
                if (v.getTag() == "login_qq") {
                    socialRegOrLogin("qq");
                    return;
                }

                if (v.getTag() == "login_weibo") {
                    socialRegOrLogin("weibo");
                    return;
                }

                if (v.getTag() == "login_wechat") {
                    socialRegOrLogin("wechat");
                    return;
                }

                if (v.getTag() == "fontSize") {
                    // The saved size "sizeN" becomes the dialog's preselected index N. With
                    // nothing saved, or an unknown value, index 2 is preselected.
                    int sizeLevel = 2;

                    String fontSizeSet = ACache.get(getActivity()).getAsString("title_font_size");

                    if (fontSizeSet != null) {
                        if (fontSizeSet.equals("size0")) sizeLevel = 0;
                        if (fontSizeSet.equals("size1")) sizeLevel = 1;
                        if (fontSizeSet.equals("size2")) sizeLevel = 2;
                        if (fontSizeSet.equals("size3")) sizeLevel = 3;
                        if (fontSizeSet.equals("size4")) sizeLevel = 4;

                    }

                    // 通过Builder构造对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle("请选择字体大小");
                    builder.setNegativeButton("取消", null);

                    final String[] txSize = {"最小", "较小", "中等", "较大", "最大"};
                    builder.setSingleChoiceItems(txSize, sizeLevel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            String size = txSize[choice];

                            // Maps the chosen label back to its key, so picking "较大" at index 3
                            // stores "size3". The ternary covers index 0 and the lines after it
                            // override the value for the others.
                            String cacheTitleSet = size.equals("最小") ? "size0" : "size2";
                            if (size.equals("较小")) cacheTitleSet = "size1";
                            if (size.equals("中等")) cacheTitleSet = "size2";
                            if (size.equals("较大")) cacheTitleSet = "size3";
                            if (size.equals("最大")) cacheTitleSet = "size4";

                            ACache.get(getActivity()).put("title_font_size", cacheTitleSet);

                            Toast toast = Toast.makeText(getActivity(), "字体大小更改为：" + txSize[choice], Toast.LENGTH_SHORT);
                            toast.show();

                            dialog.dismiss();
                        }
                    });

                    // Cannot be cancelled with the back key or an outside tap, so only the cancel
                    // button or a choice closes it.
                    builder.setCancelable(false).create().show();

                    MyTool.xinyuTongji("change_font");


                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
