/*
 * Exercises the 我的 tab (MoreFragment inside TabMainActivity) and the older MoreActivity, which
 * shares its layout. Logging in stores the user in ACache, sets Options.diaryLoginStatus and
 * merges the favourites on the phone with the server's copy for that user_uuid. Logging out clears
 * those keys again. The tests also cover renaming, a new profile picture through pick and crop
 * results delivered by hand, font size, the menu rows and clearing the image cache. The database
 * persists across tests, so tests that count favourites delete all Weibo rows first and seed them
 * through favourite. Server favourites are read back over HTTP and sorted, so their order does not
 * matter.
 */
package com.luck.xinyu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.xinyu.entities.Weibo;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.Options;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 我的 (MoreFragment) and the older MoreActivity. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    @Test
    public void loginSyncsTheFavouritesBothWays() throws Throwable {
        // Starting from exactly 10001 and 10005 on the phone means the server list after login can
        // be compared in full.
        db().delete(Weibo.class);
        favourite("10001");
        favourite("10005");
        TabMainActivity activity = App.launch(TabMainActivity.class);
        App.tap("我的");
        View mask = activity.findViewById(R.id.view_mask);
        App.tap("点击登录");
        // The first tap only shows the mask. Tapping the mask hides it without logging in, so 点击登录
        // is tapped again.
        assertEquals(View.VISIBLE, mask.getVisibility());
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());
        App.tap("点击登录");
        App.tap("QQ");
        ACache cache = ACache.get(activity);
        // Login completes asynchronously; user_uuid appearing in the cache marks it done.
        assertTrue(App.until(() -> cache.getAsString("user_uuid") != null));
        App.settle();
        assertEquals("qq", cache.getAsString("plat_name"));
        assertNotNull(cache.getAsString("plat_uid"));
        assertNotNull(cache.getAsString("gender"));
        assertEquals("login", Options.diaryLoginStatus);
        assertEquals(View.GONE, mask.getVisibility());
        String name = cache.getAsString("nick_name");
        assertNotNull(App.find(name));
        assertPicture(activity, cache.getAsString("profile_img"));
        String uuid = cache.getAsString("user_uuid");
        // A first login pushes the phone's favourites up to the server.
        assertEquals("[10001, 10005]", serverFavourites(uuid).toString());

        // Known user, on a phone whose favourites are other ones: the server's come down.
        db().delete(Weibo.class);
        // The phone now holds only 10002 while the server holds 10001 and 10005. After logging out
        // and in again, both sides must end with the union of all three.
        favourite("10002");
        App.tap(name);
        App.tapItem("退出登录");
        App.tap("确定退出");
        App.tap("点击登录");
        App.tap("QQ");
        assertTrue(App.until(() -> localFavourites().size() == 3));
        assertEquals("[10001, 10002, 10005]", localFavourites().toString());
        // The same account logs in as the same user_uuid.
        assertEquals(uuid, cache.getAsString("user_uuid"));
        assertEquals("[10001, 10002, 10005]", serverFavourites(uuid).toString());
    }

    @Test
    public void weiboAndWechatKeepTheirPlatform() {
        TabMainActivity activity = App.launch(TabMainActivity.class);
        App.tap("我的");
        ACache cache = ACache.get(activity);
        // Each pair is a button label and the plat_name it must store. Each pass logs out, so the
        // next one starts logged out.
        String[][] cases = {{"微博", "weibo"}, {"微信", "wechat"}};
        for (String[] c : cases) {
            App.tap("点击登录");
            App.tap(c[0]);
            assertTrue(App.until(() -> cache.getAsString("user_uuid") != null));
            App.settle();
            assertEquals(c[1], cache.getAsString("plat_name"));
            App.tap(cache.getAsString("nick_name"));
            App.tapItem("退出登录");
            App.tap("确定退出");
        }
    }

    @Test
    public void newName() {
        TabMainActivity activity = App.login();
        String old = ACache.get(activity).getAsString("nick_name");
        App.tap(old);
        App.tapItem("修改用户名");
        EditText input = find(EditText.class);
        assertEquals(old, input.getText().toString());
        // The clock gives a new suffix each run, so the name is unlikely to be taken already.
        input.setText("小雨" + System.nanoTime() % 10000);
        String name = input.getText().toString();
        App.tap("是");
        assertEquals(name, ACache.get(activity).getAsString("nick_name"));
        assertNotNull(App.find(name));
    }

    @Test
    public void newNameRules() {
        App.login();
        // Too short, too long, and a name the server already has. Each one gives its own toast.
        String[][] cases = {
                {"a", "用户名不能少于2个字符哦"},
                {"一二三四五六七八九", "用户名不能大于16个字符哦"},
                {"晴天", "此用户名已存在，可尝试一下其他用户名~"},
        };
        for (String[] c : cases) {
            App.tap(ACache.get(RuntimeEnvironment.getApplication()).getAsString("nick_name"));
            App.tapItem("修改用户名");
            find(EditText.class).setText(c[0]);
            App.tap("是");
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // Asked again, with what was typed.
            assertEquals(c[0], find(EditText.class).getText().toString());
            // 否 closes the dialog that is asked again, ready for the next case.
            App.tap("否");
        }
        // Eight Chinese characters are 16: allowed.
        App.tap(ACache.get(RuntimeEnvironment.getApplication()).getAsString("nick_name"));
        App.tapItem("修改用户名");
        // The last character is shifted by the clock, so each run sends a new eight-character
        // name.
        String name = "一二三四五六七" + (char) ('八' + System.nanoTime() % 100);
        find(EditText.class).setText(name);
        App.tap("是");
        assertEquals(name, ACache.get(RuntimeEnvironment.getApplication()).getAsString("nick_name"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newPicture() {
        TabMainActivity activity = App.login();
        App.tap(ACache.get(activity).getAsString("nick_name"));
        App.tapItem("修改头像");
        // Choosing 修改头像 first asks for storage. The request is answered by hand as granted, which
        // lets the gallery pick start.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        App.settle();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A picked image comes back as a content Uri, and that Uri must be passed on to the crop
        // intent.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        App.settle();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        // The crop hands back a 300 × 300 solid red bitmap in the data extra.
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xFFFF0000);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        String old = ACache.get(activity).getAsString("profile_img");
        // profile_img changes once the upload completes, and the red bitmap then shows on the
        // login button.
        assertTrue(App.until(() -> !old.equals(ACache.get(activity).getAsString("profile_img"))));
        ImageView picture = (ImageView) activity.findViewById(R.id.buttonLogin);
        assertTrue(App.until(() -> centre(picture) == 0xFFFF0000));
    }

    @Test
    public void aCropThatGivesNoPictureBackChangesNothing() {
        TabMainActivity activity = App.login();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String old = ACache.get(activity).getAsString("profile_img");
        App.tap(ACache.get(activity).getAsString("nick_name"));
        App.tapItem("修改头像");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A crop app that hands back where the picture is, not the picture.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        App.settle();
        assertNotNull(App.find("修改失败，请稍后再试!"));
        assertEquals(old, ACache.get(activity).getAsString("profile_img"));
    }

    @Test
    public void pictureNeedsTheStoragePermission() {
        TabMainActivity activity = App.login();
        App.tap(ACache.get(activity).getAsString("nick_name"));
        App.tapItem("修改头像");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        App.settle();
        assertEquals("需要同意存储权限才能访问相册哦~", ShadowToast.getTextOfLatestToast());
        // Started-for-result intents are drained one by one. None of them may be the gallery pick,
        // because the permission was refused.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertFalse(Intent.ACTION_PICK.equals(i.intent.getAction()));
        }
    }

    @Test
    public void logout() {
        TabMainActivity activity = App.login();
        ACache cache = ACache.get(activity);
        App.tap(cache.getAsString("nick_name"));
        App.tapItem("退出登录");
        App.tap("确定退出");
        // Every key stored at login must be cleared.
        for (String key : new String[]{"user_uuid", "plat_name", "plat_uid", "nick_name", "profile_img", "gender"}) {
            assertNull(key, cache.getAsString(key));
        }
        assertEquals("logout", Options.diaryLoginStatus);
        assertNotNull(App.find("点击登录"));
    }

    @Test
    public void fontSizeIsKeptAndListsUseIt() throws Throwable {
        db().delete(Weibo.class);
        favourite("10003");
        TabMainActivity activity = App.launch(TabMainActivity.class);
        App.tap("我的");
        App.tap("字体大小");
        // Position 2 is the size checked by default. 最大 is stored as size4 at position 4, and 最小
        // as size0.
        assertEquals(2, find(ListView.class).getCheckedItemPosition());
        App.tapItem("最大");
        assertEquals("size4", ACache.get(activity).getAsString("title_font_size"));
        assertEquals("字体大小更改为：最大", ShadowToast.getTextOfLatestToast());
        App.tap("字体大小");
        assertEquals(4, find(ListView.class).getCheckedItemPosition());
        App.tapItem("最小");
        assertEquals("size0", ACache.get(activity).getAsString("title_font_size"));

        App.tap("我的收藏");
        Intent favo = App.lastStarted();
        assertEquals(FavoActivity.class.getName(), favo.getComponent().getClassName());
        FavoActivity list = Robolectric.buildActivity(FavoActivity.class, favo).setup().get();
        App.settle();
        TextView title = App.find("收藏的第10003条");
        // Dividing by scaledDensity turns the pixel size back into sp, so the smallest font shows
        // favourite titles at 15 sp.
        assertEquals(15f, title.getTextSize() / list.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void rowsOpenTheirScreens() {
        TabMainActivity activity = App.launch(TabMainActivity.class);
        App.tap("我的");
        App.tap("用户协议");
        assertHelpPage(App.lastStarted(), "用户协议", R.string.agreement_text);
        App.tap("隐私说明");
        assertHelpPage(App.lastStarted(), "隐私说明", R.string.user_text);

        App.tap("意见反馈");
        Intent mail = App.lastStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        App.tap("给个好评");
        assertEquals("market://details?id=com.luck.xinyu", App.lastStarted().getDataString());
        App.tap("分享给好友");
        assertNotNull(App.find("微信朋友圈"));
        // This panel offers 微信朋友圈 but not 微信收藏. Tapping QQ then leaves the panel.
        assertNull(App.find("微信收藏"));
        App.tap("QQ");

        App.tap("我的评论");
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        App.tap("消息提醒");
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        // Logged out, neither row starts an activity; each only shows the toast.
        assertNull(App.lastStarted());
        App.tap("点击登录");
        App.tap("QQ");
        assertTrue(App.until(() -> ACache.get(activity).getAsString("user_uuid") != null));
        App.settle();
        App.tap("我的评论");
        assertEquals("com.luck.xinyu.notice.CommActivity", App.lastStarted().getComponent().getClassName());
        App.tap("消息提醒");
        assertEquals("com.luck.xinyu.notice.NoticeActivity", App.lastStarted().getComponent().getClassName());
    }

    @Test
    public void olderScreenRows() throws Exception {
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        App.tap("意见反馈");
        assertEquals("mailto:feedback@mail.example", App.lastStarted().getDataString());
        // The rows' labels are those of 我的, which shares the layout: tapped here by what they are.
        tap(activity, R.id.lyHelp);
        Intent help = App.lastStarted();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("使用帮助", ((TextView) page.findViewById(R.id.categoryTitle)).getText().toString());
        App.tap("我的收藏");
        assertEquals(FavoActivity.class.getName(), App.lastStarted().getComponent().getClassName());
        App.tap("给个好评");
        assertEquals("market://details?id=com.luck.xinyu", App.lastStarted().getDataString());
        App.tap("分享给好友");
        assertNotNull(App.find("新浪微博"));
        App.tap("新浪微博");

        // A one-byte file placed in the image cache directory must be deleted by clearing the
        // cache.
        File cacheDir = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(), "xinyuImgs/Cache");
        File cached = new File(cacheDir, "img1");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(1);
        }
        tap(activity, R.id.lyCleanCache);
        assertFalse(cached.exists());
        assertNotNull(App.find("缓存已清空~"));
    }

    @Test
    public void olderScreenQuickLoginLogsInWithTheServer() throws Throwable {
        db().delete(Weibo.class);
        favourite("10004");
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        App.tap("同步收藏");
        App.tap("QQ账号登录");
        ACache cache = ACache.get(activity);
        assertTrue(App.until(() -> cache.getAsString("user_uuid") != null));
        App.settle();
        assertEquals("qq", cache.getAsString("plat_name"));
        // Quick login through this screen is expected to name the user with a QQ_ prefix, and to
        // push the phone's one favourite to the server.
        assertTrue(cache.getAsString("nick_name").startsWith("QQ_"));
        assertEquals("login", Options.diaryLoginStatus);
        assertEquals("[10004]", serverFavourites(cache.getAsString("user_uuid")).toString());
    }

    // ---- helpers ----

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        App.settle();
    }

    /**
     * Checks that the intent opens HelpActivity with this title and this string resource as its
     * text. The page is finished so it does not outlive the check.
     */
    private static void assertHelpPage(Intent intent, String title, int text) {
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(title, ((TextView) page.findViewById(R.id.categoryTitle)).getText().toString());
        assertEquals(page.getString(text), ((TextView) page.findViewById(R.id.helpText)).getText().toString());
        page.finish();
    }

    private static void assertPicture(Activity activity, String url) {
        ImageView picture = (ImageView) activity.findViewById(R.id.buttonLogin);
        // The displayed drawable's class name must contain CircleBitmapDisplayer, which means the
        // picture has been loaded and shown through that displayer rather than as a placeholder.
        assertTrue(url, App.until(() -> picture.getDrawable() != null
                && picture.getDrawable().getClass().getName().contains("CircleBitmapDisplayer")));
    }

    private static int centre(ImageView view) {
        // The view is drawn into a bitmap of its own size so that the middle pixel can be read.
        // This needs the native graphics mode on newPicture.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static DbManager db() {
        return x.getDb(Options.getDbOptions());
    }

    /** A favourite kept on this phone, as the 收藏 button keeps it (the database lives on across tests). */
    private static void favourite(String newsId) {
        // The id is repeated in the title, so tests can find a favourite by the text 收藏的第<id>条.
        Weibo w = new Weibo();
        w.news_id = newsId;
        w.title = "收藏的第" + newsId + "条";
        w.pic = "http://img.example/pic/640x480/" + newsId + ".jpg";
        w.pic_w = "640";
        w.pic_h = "480";
        w.pic_t = "jpg";
        w.cate_id = "all";
        w.uname = "心语";
        w.userPic = "img";
        w.cTime = "1700000000";
        w.timeStr = "2026-12-01";
        try {
            // Database errors arrive as Throwable and are wrapped so that callers need not declare
            // them.
            db().save(w);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static List<String> localFavourites() {
        List<String> ids = new ArrayList<>();
        try {
            // Ordered by news_id as text, which sorts ids of equal length in numeric order. A null
            // result from findAll counts as no favourites.
            List<Weibo> rows = db().selector(Weibo.class).orderBy("news_id").findAll();
            for (Weibo w : rows == null ? new ArrayList<Weibo>() : rows) {
                ids.add(w.news_id);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        return ids;
    }

    private static List<String> serverFavourites(String uuid) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The query is read to the end in 4096-byte chunks; read returns -1 when the stream is
        // done.
        try (InputStream in = new URL("http://sync.example/xinyu_favo/serverToLocal.php?user_uuid=" + uuid).openStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                got.write(buf, 0, n);
            }
        }
        JSONArray rows = new JSONArray(got.toString("UTF-8"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            ids.add(rows.getJSONObject(i).getString("news_id"));
        }
        // Sorted, so the comparison does not depend on the order the server returns.
        Collections.sort(ids);
        return ids;
    }

    private static <T extends View> T find(Class<T> type) {
        List<View> ws = App.windows();
        // Windows are searched from the end of App.windows backwards, and the first match wins, so
        // the last listed window is searched first.
        for (int i = ws.size() - 1; i >= 0; i--) {
            T t = find(ws.get(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth first, the view itself before its children and children in index order, so the
        // first matching view in that order is returned.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
