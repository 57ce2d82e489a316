/*
 * Covers the 发现 tab and two of its screens, the daily card (CalActivity) and the wallpapers
 * (WallActivity with WallDetailActivity). Graphics run in native mode, so drawn bitmaps hold real
 * pixels that the colour and size checks can read. For saving, each flow is checked twice: without
 * WRITE_EXTERNAL_STORAGE it must only request the permission and write nothing, and once the
 * permission is granted it must write one picture to the aiXinYu album and broadcast a media scan
 * for it. Several tests point the http.proxyPort system property at port 1 or at a local server to
 * fake a network failure or a chosen answer. They always restore it to App.server()'s port in a
 * finally block, so later tests are not affected.
 */
package com.luck.xinyu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.xinyu.cal.CalActivity;
import com.luck.xinyu.diary.DiaryScrollActivity;
import com.luck.xinyu.topic.TopicActivity;
import com.luck.xinyu.wall.CardFragmentPagerAdapter;
import com.luck.xinyu.wall.WallActivity;
import com.luck.xinyu.wall.WallDetailActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tab 发现, the daily card (心语日历) and the wallpapers (精美壁纸). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindTest {

    /**
     * The storage permission that every save path asks for and that tests grant.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void findTabRowsOpenTheirScreens() {
        TabMainActivity tab = App.launch(TabMainActivity.class);
        App.tap("发现");
        String[] rows = {"心语日历", "心情日记", "精美壁纸", "话题讨论"};
        Class<?>[] screens = {CalActivity.class, DiaryScrollActivity.class, WallActivity.class, TopicActivity.class};
        // rows and screens are parallel arrays. getNextStartedActivity removes the intent it
        // returns, so each pass sees only the screen its own tap started.
        for (int i = 0; i < rows.length; i++) {
            App.tap(rows[i]);
            assertEquals(rows[i], screens[i].getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dailyCardIsDrawnSharedAndSavedToTheAlbum() throws Exception {
        TabMainActivity tab = App.launch(TabMainActivity.class);
        App.tap("发现");
        App.tap("心语日历");
        CalActivity cal = follow(tab, CalActivity.class);

        ImageView pic = cal.findViewById(R.id.cal_pic);
        Bitmap card = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        // The card is drawn as wide as the screen.
        assertEquals(cal.getResources().getDisplayMetrics().widthPixels, card.getWidth());
        // These exact colours are searched for pixel by pixel. A drawing that anti-aliases every
        // pixel of the day or the text would not match.
        assertTrue("the day is drawn in its colour", hasColour(card, Color.rgb(214, 112, 123)));
        assertTrue("the texts are drawn in theirs", hasColour(card, Color.rgb(50, 70, 86)));

        // A tap on the picture opens the share panel; without the storage permission 保存到相册 only asks for it.
        pic.performClick();
        App.settle();
        assertNotNull(App.find("微信朋友圈"));
        App.tap("保存到相册");
        assertArrayEquals(new String[] {WRITE}, shadowOf(cal).getLastRequestedPermission().requestedPermissions);
        File album = new File(Environment.getExternalStorageDirectory(), "aiXinYu");
        // Without the permission the album is either missing or empty.
        assertFalse(album.exists() && album.list().length > 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // The share button opens the same panel as the tap on the picture.
        cal.findViewById(R.id.navButtonShare).performClick();
        App.settle();
        App.tap("保存到相册");
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        Bitmap jpg = decode(saved[0]);
        assertEquals(card.getWidth(), jpg.getWidth());
        // The saved file is taller than the card on screen, because a share strip is added below
        // it.
        assertTrue("the saved card carries the share strip", jpg.getHeight() > card.getHeight());
        assertEquals("保存成功!请在相册的aiXinYu目录下查看!", ShadowToast.getTextOfLatestToast());
        assertTrue(scanned(saved[0]));
    }

    @Test
    public void wallpapersOpenFullScreenAndSaveToTheAlbum() throws Exception {
        TabMainActivity tab = App.launch(TabMainActivity.class);
        App.tap("发现");
        App.tap("精美壁纸");
        WallActivity wall = follow(tab, WallActivity.class);
        TextView title = wall.findViewById(R.id.categoryTitle);
        ViewPager pager = wall.findViewById(R.id.viewPager);
        // The wallpaper list is expected to give eight pages. The title shows the date of the
        // current page, starting with the newest.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals("2026-12-18", title.getText().toString());
        assertTrue(App.until(() -> loaded(card(pager, 0))));

        // false jumps without animation, so the title and page 2 are in place after one settle.
        pager.setCurrentItem(2, false);
        App.settle();
        assertEquals("2026-12-16", title.getText().toString());
        assertTrue(App.until(() -> loaded(card(pager, 2))));

        card(pager, 2).performClick();
        Intent detail = shadowOf(wall).getNextStartedActivity();
        // The detail screen is told which picture to show through the img_url extra.
        assertEquals("http://img.example/pic/720x1280/wall_large_6.jpg", detail.getStringExtra("img_url"));
        WallDetailActivity det = Robolectric.buildActivity(WallDetailActivity.class, detail).setup().get();
        App.settle();
        ImageView photo = det.findViewById(R.id.photoView);
        assertTrue(App.until(() -> photo.getDrawable() instanceof BitmapDrawable));
        assertNotNull("the first time, a hint", App.find("长按可以分享壁纸"));
        // The hint stays for a while and is gone once the clock has moved on 3000 ms.
        App.advance(3000);
        assertNull(App.find("长按可以分享壁纸"));

        longPress(photo);
        App.tap("保存图片");
        // The first save only asks for the permission, and the album stays empty.
        assertArrayEquals(new String[] {WRITE}, shadowOf(det).getLastRequestedPermission().requestedPermissions);
        File album = Environment.getExternalStoragePublicDirectory("aiXinYu");
        assertFalse(album.exists() && album.list().length > 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        longPress(photo);
        App.tap("保存图片");
        // Saving the wallpaper finishes asynchronously, so the test waits for the success toast
        // before listing the album.
        assertTrue(App.until(() -> "保存成功!请在相册的aiXinYu目录下查看!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        Bitmap jpg = decode(saved[0]);
        // The file holds the full downloaded picture, 720 × 1280, not the size drawn on screen.
        assertEquals(720, jpg.getWidth());
        assertEquals(1280, jpg.getHeight());
        assertTrue(scanned(saved[0]));

        // A second detail screen for the same picture must not show the hint again. Whatever
        // records the first showing outlives the first activity.
        Robolectric.buildActivity(WallDetailActivity.class, detail).setup();
        App.settle();
        assertNull("no hint the second time", App.find("长按可以分享壁纸"));
    }

    @Test
    public void aWallpaperIsSavedOnceStorageIsAllowed() {
        App.launch(TabMainActivity.class);
        Intent detail = new Intent().putExtra("img_url", "http://img.example/pic/720x1280/wall_large_6.jpg");
        WallDetailActivity det = Robolectric.buildActivity(WallDetailActivity.class, detail).setup().get();
        App.settle();
        longPress(det.findViewById(R.id.photoView));
        App.tap("保存图片");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // The permission result is delivered by hand after the refused request, and that alone
        // must carry the pending save through to one file.
        det.onRequestPermissionsResult(100, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        File album = Environment.getExternalStoragePublicDirectory("aiXinYu");
        assertTrue(App.until(() -> album.exists() && album.list().length == 1));
    }

    @Test
    public void aLoneWallpaperCardLoadsItsPicture() throws Exception {
        App.launch(TabMainActivity.class);
        // Port 1 makes the screen's own request fail, so the pager is filled only by the
        // updateData call below.
        System.setProperty("http.proxyPort", "1");
        WallActivity wall;
        try {
            wall = Robolectric.buildActivity(WallActivity.class).setup().get();
            App.settle();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(App.server().port()));
        }
        ViewPager pager = wall.findViewById(R.id.viewPager);
        ((CardFragmentPagerAdapter) pager.getAdapter()).updateData(new JSONArray(
                "[{timeStr:'2026-12-18',pic:'http://img.example/pic/720x1280/wall_large_8.jpg',id:'8'}]"));
        App.settle();
        // With a single item the pager holds exactly one page, and its picture must still load.
        assertEquals(1, pager.getChildCount());
        assertTrue(App.until(() -> loaded(card(pager, 0))));
    }

    @Test
    public void aTurnedWallpaperScreenOpensItsCardsAndCloses() {
        App.launch(TabMainActivity.class);
        ActivityController<WallActivity> turned = Robolectric.buildActivity(WallActivity.class).setup();
        App.settle();
        // recreate destroys and rebuilds the activity as a configuration change would. The rebuilt
        // pager must still open the first card's picture.
        turned.recreate();
        App.settle();
        card(turned.get().findViewById(R.id.viewPager), 0).performClick();
        assertEquals("http://img.example/pic/720x1280/wall_large_8.jpg",
                shadowOf(turned.get()).getNextStartedActivity().getStringExtra("img_url"));
        // The lifecycle is taken all the way down so the rebuilt activity is torn down within the
        // test.
        turned.pause().stop().destroy();
    }

    @Test
    public void withoutNetworkTheCardAndWallpapersSaySo() {
        App.launch(TabMainActivity.class);
        System.setProperty("http.proxyPort", "1");
        try {
            // Both screens load from the network as they start. With the proxy on port 1 each must
            // show the failure toast and remove its own loading HUD.
            for (Class<? extends Activity> screen : new Class[] {CalActivity.class, WallActivity.class}) {
                // The toast is reset so that the previous screen's failure toast cannot satisfy
                // the wait for this one.
                ShadowToast.reset();
                Robolectric.buildActivity(screen).setup();
                assertTrue(screen.getSimpleName(), App.until(() -> "网络连接失败!".equals(ShadowToast.getTextOfLatestToast())));
                App.settle();
                assertNull("the loading HUD is gone", App.find(screen == CalActivity.class ? "日签载入中..." : "壁纸载入中..."));
            }
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(App.server().port()));
        }
    }

    @Test
    public void withoutADrawnCardThereIsNothingToShare() throws Exception {
        App.launch(TabMainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // A real card answer from the server, with the title key removed, stands for a malformed
        // answer.
        JSONObject card = new JSONObject(QuotesTest.get("/yulu/andriod30/cal.php"));
        card.remove("title");
        // No answer (the network is down), then an answer that lacks a key.
        for (String answer : new String[] {null, card.toString()}) {
            // In both cases no card is drawn, so the share button must not offer 保存到相册.
            CalActivity cal = cardAnswering(answer);
            cal.findViewById(R.id.navButtonShare).performClick();
            App.settle();
            assertNull(answer, App.find("保存到相册"));
        }
    }

    @Test
    public void aCardThatCannotBeWrittenIsNotSaidSaved() throws Exception {
        App.launch(TabMainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        File album = new File(Environment.getExternalStorageDirectory(), "aiXinYu");
        // A plain file where the album directory should be means the card cannot be written.
        assertTrue("a file stands where the album goes", album.createNewFile());
        CalActivity cal = Robolectric.buildActivity(CalActivity.class).setup().get();
        App.settle();
        cal.findViewById(R.id.navButtonShare).performClick();
        App.settle();
        App.tap("保存到相册");
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
        // A failed save must not announce a file to the media scanner.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    /** The card screen, its request answered with this body (null: no network). */
    private static CalActivity cardAnswering(String body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and every path gets the
        // same body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // A null body means no network: the proxy goes to port 1, and the local server is never
        // reached.
        System.setProperty("http.proxyPort", body == null ? "1" : String.valueOf(server.getAddress().getPort()));
        try {
            CalActivity cal = Robolectric.buildActivity(CalActivity.class).setup().get();
            // The helper waits until the loading HUD is gone, so the screen has handled its answer
            // before the server stops and the proxy is restored.
            assertTrue(App.until(() -> App.find("日签载入中...") == null));
            return cal;
        } finally {
            server.stop(0);
            System.setProperty("http.proxyPort", String.valueOf(App.server().port()));
        }
    }

    /**
     * Builds the activity that `from` last started, from that exact intent, so extras pass through
     * as in the app.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        T next = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        App.settle();
        return next;
    }

    /** The card picture of the pager's page at this position. */
    private static ImageView card(ViewPager pager, int position) {
        // Pages sit side by side, one page width apart from the left padding. Children are not
        // kept in position order, so the page is found by its left edge. For example, with a width
        // of 1080 and no padding, page 2 starts at 2160.
        int pageWidth = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getPaddingLeft() + position * pageWidth) {
                return page.findViewById(R.id.cardImgView);
            }
        }
        // No page at that position means the pager has not laid it out.
        throw new AssertionError("no page at " + position);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static boolean loaded(ImageView image) {
        // A card counts as loaded only when it shows a bitmap and its scale type is CENTER_CROP. A
        // bitmap alone is not enough.
        return image.getDrawable() instanceof BitmapDrawable && image.getScaleType() == ImageView.ScaleType.CENTER_CROP;
    }

    private static boolean hasColour(Bitmap bitmap, int colour) {
        // Scans row by row and stops at the first exact match. A miss costs a full pass over every
        // pixel.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean scanned(File file) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent i : sent) {
            // A save counts as scanned only if a scan broadcast names this exact file's Uri.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData())) {
                return true;
            }
        }
        return false;
    }

    /** A finger held on the view past the long-press time. */
    private static void longPress(View v) {
        // The down and up events share one down time. Between them the clock is moved past the
        // long-press timeout, with 100 ms to spare, so the long press fires before the finger
        // lifts.
        long down = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        App.advance(ViewConfiguration.getLongPressTimeout() + 100);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        App.settle();
    }
}
