/*
 * Checks what TabMainActivity does when it starts: online config copied into ACache, the update
 * and other-app dialogs shown after a delay, the permission tip, the unread-message badge and the
 * double back press that exits. Tests change settings on the server App.server() returns, launch
 * the activity, move time with App.advance and find or tap views by their text. Dialog timing is
 * pinned by checking just before and just after the expected moment, and a second launch checks
 * whether a choice is remembered. Settings a test changes are put back in restore, so each test
 * starts from the same values.
 */
package com.luck.xinyu;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.DisplayUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app does when it starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void restore() {
        // Values each test starts from; a test sets only what it needs on top of them.
        App.server().setting("online", "on");
        App.server().setting("update_status", "no");
        App.server().setting("update_type", "app");
        App.server().setting("update_version", "3.1.0");
        App.server().setting("other_app_status", "no");
    }

    @Test
    public void onlineConfigLandsInACache() {
        // Set before the launch, which fetches the online config.
        App.server().setting("domain_t_20", "t-first");
        TabMainActivity activity = App.launch(TabMainActivity.class);
        ACache cache = ACache.get(activity);
        assertEquals("t-first", cache.getAsString("domain_t_20"));
        // A key the test never set is copied into the cache too.
        assertEquals("off", cache.getAsString("banner_ad"));

        // An answer of "no" leaves what was kept.
        App.server().setting("online", "off");
        // Changed while online is "off", so the cache must keep "t-first".
        App.server().setting("domain_t_20", "t-second");
        App.launch(TabMainActivity.class);
        assertEquals("t-first", cache.getAsString("domain_t_20"));
        // domain_t_20 is not reset in restore, so it is put back here.
        App.server().setting("domain_t_20", "def");
    }

    @Test
    public void updateOfTypeAppDownloadsAndOpensTheInstaller() throws Exception {
        App.server().setting("update_status", "yes");
        TabMainActivity activity = App.launch(TabMainActivity.class);
        // At 4500 ms the update dialog is not yet shown; by 5100 ms it is.
        App.advance(4500);
        assertNull(App.find("发现新版本"));
        App.advance(600);
        assertNotNull(App.find("新版本修复了一些问题，体验更流畅。"));
        App.tap("立刻升级");

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Upgrading asks for storage alone, with request code 1000, before any download.
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The grant starts UpdateService with a download URL built from update_version.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://download.example/app/xinyu-3.1.0.apk", service.getStringExtra("update_down_url"));
        // As the system does for apps that target Android 7 or later: a file:// link handed to another app fails.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        final Intent[] view = new Intent[1];
        try {
            // The service is created and given a start command; App.until polls until an
            // ACTION_VIEW activity is started.
            Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
            assertTrue(App.until(() -> (view[0] = App.lastStarted()) != null && Intent.ACTION_VIEW.equals(view[0].getAction())));
        } finally {
            // Reset in finally so the strict policy never leaks into later tests.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        Intent install = view[0];
        // The download-failed toast must not be the latest one.
        assertNotEquals("新版本下载失败!", ShadowToast.getTextOfLatestToast());
        Application app = activity.getApplication();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer can reach the package that was downloaded.
        try (Cursor c = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // A display name and a non-zero size show the installer can read the downloaded file
            // through the data URI.
            assertEquals("xinyu_update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }

        // That version is not offered again.
        App.launch(TabMainActivity.class);
        // Relaunch and wait past the delay: the installed version's dialog stays away.
        App.advance(6000);
        assertNull(App.find("发现新版本"));
    }

    @Test
    public void updateOfTypeBrowserOpensTheUrl() {
        App.server().setting("update_status", "yes");
        App.server().setting("update_type", "browser");
        App.launch(TabMainActivity.class);
        App.advance(5100);
        App.lastStarted(); // the first launch's permission request
        App.tap("立刻升级");
        // In browser mode the button opens the download URL itself instead of starting the
        // service.
        Intent open = App.lastStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://download.example/app/xinyu-3.1.0.apk", open.getDataString());
    }

    @Test
    public void updateLaterIsNotOfferedAgainForThatVersion() {
        App.server().setting("update_status", "yes");
        App.launch(TabMainActivity.class);
        App.advance(5100);
        // "Later" is remembered for version 3.1.0.
        App.tap("以后再说");
        App.launch(TabMainActivity.class);
        App.advance(5100);
        assertNull(App.find("发现新版本"));
        // A newer version is offered again despite the earlier "later".
        App.server().setting("update_version", "3.2.0");
        App.launch(TabMainActivity.class);
        App.advance(5100);
        assertNotNull(App.find("发现新版本"));
    }

    @Test
    public void leavingBeforeTheDelayedDialogsAreDueShowsNone() {
        App.server().setting("update_status", "yes");
        App.server().setting("other_app_status", "yes");
        // Finished at once, before either delayed dialog is due.
        App.launch(TabMainActivity.class).finish();
        App.advance(5100);
        // Only one window is left, so neither dialog was added.
        assertEquals(1, App.windows().size());
    }

    @Test
    public void otherAppDialogOpensItsUrlAndStopsForGood() {
        App.server().setting("other_app_status", "yes");
        App.launch(TabMainActivity.class);
        // The other-app dialog is due between 2900 and 3100 ms.
        App.advance(2900);
        assertNull(App.find("推荐一款好用的应用"));
        App.advance(200);
        View title = App.find("推荐一款好用的应用");
        assertNotNull(App.find("每天一张好看的壁纸，试试吧。"));
        assertNotNull(App.find("以后再说"));
        // The first ImageView in the dialog's tree; its image arrives later, hence the poll.
        ImageView icon = findIcon(title.getRootView());
        assertTrue(App.until(() -> icon.getDrawable() != null));
        App.lastStarted(); // the first launch's permission request
        App.tap("去下载");
        // Downloading opens the other app's URL.
        assertEquals("http://download.example/app/other-app.apk", App.lastStarted().getDataString());
        App.launch(TabMainActivity.class);
        App.advance(3100);
        // After a download the dialog is not shown on the next launch.
        assertNull(App.find("推荐一款好用的应用"));
    }

    @Test
    public void otherAppCancelStopsItForGood() {
        App.server().setting("other_app_status", "yes");
        App.launch(TabMainActivity.class);
        App.advance(3100);
        // Cancelling also stops the dialog on later launches.
        App.tap("以后再说");
        assertNull(App.find("推荐一款好用的应用"));
        App.launch(TabMainActivity.class);
        App.advance(3100);
        assertNull(App.find("推荐一款好用的应用"));
    }

    @Test
    public void unreadLikesAndRepliesShowTheRedDot() throws Exception {
        // Logging in stores the user's uuid in ACache.
        TabMainActivity first = App.login();
        String uuid = ACache.get(first).getAsString("user_uuid");
        String seedUser = "5eed0001-0000-4000-8000-000000000001";
        // The reply's id is the zan_id below, so the like lands on this user's comment.
        JSONObject mine = new JSONObject(App.post("/yulu/andriod20/topic/topic_comm.php", "topic_id", "1", "uid", uuid, "con", "mine"));
        App.post("/yulu/andriod20/topic/topic_comm_zan.php", "topic_id", "1", "uid", seedUser, "zan_id", mine.getString("id"));
        // A reply from another user aimed at this user.
        App.post("/yulu/andriod20/topic/topic_comm.php", "topic_id", "1", "uid", seedUser, "con", "re", "reply_uid", uuid);

        TabMainActivity activity = App.launch(TabMainActivity.class);
        // The tab shows the badge right after launch.
        assertTrue(activity.tabMyTextview.isShowBadge());
        JSONObject kept = DisplayUtil.getNoticeNum(activity);
        assertEquals(1, kept.getInt("zan_num"));
        assertEquals(1, kept.getInt("comm_num"));
        App.tap("我的");
        BGABadgeLinearLayout notice = (BGABadgeLinearLayout) App.find("消息提醒").getParent();
        // The notice badge shows the sum of likes and replies: 1 + 1 = 2.
        assertEquals("2", notice.getBadgeViewHelper().getBadgeText());
    }

    @Test
    public void permissionTipWithRationaleAsksForStorageAndPhone() {
        TabMainActivity activity = App.launch(TabMainActivity.class);
        // With a rationale due for the phone permission, the tip dialog is shown first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // The tip appears between 1900 and 2100 ms after launch.
        App.advance(1900);
        assertNull(App.find("开启权限能更好的提供内容"));
        App.advance(200);
        App.tap("允 许");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Allowing asks for storage and phone together with code 1024.
        assertEquals(1024, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));

        // Refused for good (no rationale any more): the tip that leads to the settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        // Denied with no rationale left, the result is a tip whose button leads to the settings.
        activity.onRequestPermissionsResult(1024, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        App.settle();
        assertNotNull(App.find("去开启"));
    }

    @Test
    public void firstLaunchAsksForThePermissionsAndARefusalForGoodOpensTheSettings() {
        TabMainActivity activity = App.launch(TabMainActivity.class);
        // With no rationale the permissions are asked for at once, without the tip.
        App.advance(2100);
        assertNull(App.find("去开启"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(1024, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        App.settle();
        App.tap("去开启");
        // The settings page opens on this app's package details.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.luck.xinyu"), settings.getData());

        // With both permissions granted there is no tip.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // With both permissions held, a fresh launch shows no tip.
        App.launch(TabMainActivity.class);
        App.advance(2100);
        assertNull(App.find("开启权限能更好的提供内容"));
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        TabMainActivity activity = App.launch(TabMainActivity.class);
        // The first press only shows the toast.
        back(activity);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After more than two seconds a press counts as a first press again.
        App.sleep(2100);
        back(activity);
        assertFalse(activity.isFinishing());
        // A second press within two seconds closes the activity.
        App.sleep(1000);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static void back(TabMainActivity activity) {
        // A down and an up event together make one back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static ImageView findIcon(View v) {
        // Depth-first; returns the first ImageView found, or null if there is none.
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ImageView found = findIcon(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
