/*
 * Drives the quote share panel, the long-press menus, picture saving and the calendar card and
 * poster through Robolectric, from both the home tab and the favourites screen. Each test launches
 * an activity through App, finds the first quote cell by walking the view tree, opens the panel
 * with the cell's share button and taps entries by their text. Permission answers are handed to
 * onRequestPermissionsResult by hand, and started activities are taken from Robolectric's queue
 * and built directly. Results are checked on files in the aiXinYu folder, the clipboard, toasts,
 * media-scanner broadcasts, decoded bitmap pixels and the share counts kept in the server's store.
 */
package com.luck.xinyu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.xinyu.view.FavoContainerView;
import com.luck.xinyu.view.MainContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share a quote, copy its text, save its picture, make its calendar card and poster. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Entries the share panel must show; tests find them by their screen text, so a changed label
     * breaks every panel test.
     */
    private static final String[] PANEL = {"新浪微博", "微信好友", "微信朋友圈", "QQ", "QQ空间", "复制文字", "保存图片", "心语日历", "心语海报"};
    /**
     * Grant results passed to onRequestPermissionsResult by hand, because Robolectric does not
     * answer a permission request on its own.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void sharePanelSharesToAPlatformAndCountsIt() {
        TabMainActivity home = App.launch(TabMainActivity.class);
        // Taken before the tap so the wait below can look for exactly one more "link" share.
        int before = shares("link");
        openPanel(firstCell(home, MainContainerView.class));
        List<String> screen = App.screenTexts();
        // The whole screen text is the failure message, so a missing entry shows what was there
        // instead.
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList(PANEL)));
        assertFalse(screen.contains("短信"));
        assertFalse(screen.contains("微信收藏"));

        App.tap("新浪微博");
        // App.until polls, so a count that rises after the tap still passes; a count that never
        // rises by one fails.
        assertTrue(App.until(() -> shares("link") == before + 1));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyTextFromPanelAndFromLongPressOnTheTitle() {
        TabMainActivity home = App.launch(TabMainActivity.class);
        MainContainerView cell = firstCell(home, MainContainerView.class);
        // Both copy paths below must put exactly this title on the clipboard.
        String title = ((TextView) cell.findViewById(R.id.postTitle)).getText().toString();

        openPanel(cell);
        App.tap("复制文字");
        assertEquals(title, clip(home));

        // Cleared so the next assertion can only pass if the long-press path copied the title
        // itself.
        clipboard(home).clearPrimaryClip();
        cell.findViewById(R.id.postTitle).performLongClick();
        pick("复制文字");
        assertEquals(title, clip(home));
        assertEquals("复制文字成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savePictureAsksForStorageThenTabMainSavesItAndTheScannerIsTold() {
        TabMainActivity home = App.launch(TabMainActivity.class);
        MainContainerView cell = firstCell(home, MainContainerView.class);
        openPanel(cell);
        App.tap("保存图片");
        // Tapping save asks for storage alone, with request code 100.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // No picture is written while the request is unanswered.
        assertEquals(0, pictures().size());

        // Granted before the callback, so any permission check the activity makes while handling
        // it sees storage held.
        grantStorage(home);
        home.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{GRANTED});
        assertTrue(App.until(() -> pictures().size() == 1));
        assertTrue(App.until(() -> ShadowToast.showedToast("保存成功!请在相册的aiXinYu目录下查看!")));
        File saved = pictures().get(0);
        assertTrue(saved.length() > 0);
        assertTrue(scanned(home).contains("file://" + saved.getPath()));

        // with the permission held, a long press on the picture saves at once
        cell.findViewById(R.id.postImage).performLongClick();
        // A count of two needs a second, separately named .jpg, not an overwrite of the first.
        pick("保存图片");
        assertTrue(App.until(() -> pictures().size() == 2));
    }

    @Test
    public void withoutStorageTheSaveCardAndPosterAskAndTellTheResult() {
        TabMainActivity home = App.launch(TabMainActivity.class);
        MainContainerView cell = firstCell(home, MainContainerView.class);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        openPanel(cell);
        App.tap("保存图片");
        // A denial for code 100 must end in a toast and no file.
        home.onRequestPermissionsResult(100, storage, new int[]{DENIED});
        // Runs queued work so the toast is shown before it is read.
        App.settle();
        assertEquals("需要同意存储权限才能保存图片哦~", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pictures().size());

        openPanel(cell);
        App.tap("心语日历");
        // The calendar card asks with code 10 and starts no CardActivity while storage is missing.
        assertEquals(10, shadowOf(home).getLastRequestedPermission().requestCode);
        assertNull(started(home, CardActivity.class));
        // A grant for code 10 answers with a toast saying the card can now be made.
        home.onRequestPermissionsResult(10, storage, new int[]{GRANTED});
        assertEquals("现在可以制作[心语日历]了~", ShadowToast.getTextOfLatestToast());

        openPanel(cell);
        App.tap("心语海报");
        // The poster asks with code 20 instead.
        assertEquals(20, shadowOf(home).getLastRequestedPermission().requestCode);
        assertNull(started(home, CardActivity.class));
        home.onRequestPermissionsResult(20, storage, new int[]{DENIED});
        assertEquals("需要同意存储权限才能制作[心语海报]哦~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void calendarCardIsDrawnShownSavedSharedAndRemovedOnLeaving() {
        // NATIVE graphics mode makes Robolectric really draw, so the pixels of the written card
        // can be compared.
        TabMainActivity home = App.launch(TabMainActivity.class);
        grantStorage(home);
        MainContainerView cell = firstCell(home, MainContainerView.class);
        // Sampled before the card is made; the card's picture area must show this colour.
        int picture = pixelOfPicture(cell);
        openPanel(cell);
        App.tap("心语日历");

        // card() fails the test unless card.jpg was written with content.
        File card = card();
        Bitmap drawn = decode(card);
        assertNotNull(drawn);
        int screenW = home.getResources().getDisplayMetrics().widthPixels;
        // 20 dp in pixels; at density 3 the gap is 60.
        int gap = (int) (20 * home.getResources().getDisplayMetrics().density);
        assertEquals(screenW, drawn.getWidth());
        // Half a gap in from the corner lies in the white margin.
        assertTrue(near(drawn.getPixel(gap / 2, gap / 2), Color.WHITE));
        // Ten pixels below 2*gap in the middle column, inside the picture the test expects to
        // start 2*gap from the top.
        assertTrue(near(drawn.getPixel(screenW / 2, 2 * gap + 10), picture));
        Bitmap source = pictureOf(cell);
        // The picture is scaled to the screen width minus four gaps. Example: screenW 1080, gap
        // 60, a 400x300 source gives width 840, height 840*300/400 = 630, bottom 120 + 630 = 750;
        // the red day number is searched from there down.
        int pictureBottom = 2 * gap + Math.round((screenW - 4f * gap) * source.getHeight() / source.getWidth());
        assertTrue("the day number in red", reddish(drawn, pictureBottom, drawn.getHeight()));

        Intent intent = started(home, CardActivity.class);
        assertEquals("card", intent.getStringExtra("type"));
        // Robolectric only records the started intent, so the card page is built from it directly.
        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class, intent).setup();
        CardActivity cardPage = controller.get();
        App.settle();
        assertEquals("心语日历", ((TextView) cardPage.findViewById(R.id.card_title)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) cardPage.findViewById(R.id.yulan_pic)).getDrawable()).getBitmap();
        // Equal heights show the page displays the bitmap at the card's drawn height.
        assertEquals(drawn.getHeight(), shown.getHeight());

        int counted = shares("card");
        App.tap("保存到相册");
        // Any file in the folder other than card.jpg is a saved copy; exactly one must appear.
        File[] copies = card.getParentFile().listFiles((dir, name) -> !name.equals("card.jpg"));
        assertEquals(1, copies.length);
        assertTrue(copies[0].length() > 0);
        assertTrue(scanned(home).contains("file://" + copies[0].getPath()));
        // Saving to the album also counts as one "card" share.
        assertTrue(App.until(() -> shares("card") == counted + 1));

        App.tap("分享");
        // The card's own share menu lacks the same entry as the quote panel.
        assertFalse(App.screenTexts().contains("短信"));
        App.tap("微信好友");
        assertTrue(App.until(() -> shares("card") == counted + 2));

        // Leaving the page deletes card.jpg but keeps the copy saved to the album.
        controller.pause().stop().destroy();
        assertFalse(card.exists());
        assertTrue(copies[0].exists());
    }

    @Test
    public void aCardThatCannotBeSavedSaysSo() throws IOException {
        App.server();
        // A file already bears the folder's name, so no copy can be written into it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "aiXinYu").createNewFile());
        // Built directly with only the type extra, not through the home screen.
        Robolectric.buildActivity(CardActivity.class, new Intent().putExtra("type", "card")).setup();
        App.tap("保存到相册");
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterIsThePictureDarkenedWithTheQuoteInTheMiddle() {
        TabMainActivity home = App.launch(TabMainActivity.class);
        grantStorage(home);
        MainContainerView cell = firstCell(home, MainContainerView.class);
        int picture = pixelOfPicture(cell);
        openPanel(cell);
        App.tap("心语海报");

        // The poster is written to the same card.jpg path as the calendar card.
        Bitmap poster = decode(card());
        int screenW = home.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenW, poster.getWidth());
        Bitmap source = pictureOf(cell);
        // The poster is the picture scaled to screen width. Example: screenW 1080, source 400x300:
        // 1080/400 = 2.7, times 300 = 810 rows.
        assertEquals(Math.round((float) screenW / source.getWidth() * source.getHeight()), poster.getHeight());
        // Each channel halved: (200,100,50) becomes (100,50,25); near allows a difference under
        // 12.
        int darkened = Color.rgb(Color.red(picture) / 2, Color.green(picture) / 2, Color.blue(picture) / 2);
        assertTrue(near(poster.getPixel(5, 5), darkened));
        // Scans the middle fifth of the height for near-white pixels of the quote.
        assertTrue("white quote in the middle band", whitish(poster, poster.getHeight() * 2 / 5, poster.getHeight() * 3 / 5));
        // The top quarter holds only the darkened picture, with no channel triple above 240.
        assertFalse("nothing white near the top", whitish(poster, 0, poster.getHeight() / 4));

        Intent intent = started(home, CardActivity.class);
        CardActivity page = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
        assertEquals("心语海报", ((TextView) page.findViewById(R.id.card_title)).getText().toString());
    }

    @Test
    public void favouriteQuoteSharesCopiesAndSavesAfterFavoActivityGetsStorage() {
        FavoActivity favo = openFavourites();
        FavoContainerView cell = firstCell(favo, FavoContainerView.class);
        String title = ((TextView) cell.findViewById(R.id.postTitle)).getText().toString();
        openPanel(cell);
        assertTrue(App.screenTexts().containsAll(Arrays.asList(PANEL)));
        App.tap("复制文字");
        // Read through the favourites activity's context.
        assertEquals(title, clip(favo));

        openPanel(cell);
        App.tap("保存图片");
        ShadowActivity.PermissionsRequest request = shadowOf(favo).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        grantStorage(favo);
        favo.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{GRANTED});
        assertTrue(App.until(() -> pictures().size() == 1));
        assertTrue(scanned(favo).contains("file://" + pictures().get(0).getPath()));

        // A code 20 answer arrives with no poster request before it; FavoActivity still replies
        // with the poster toast.
        favo.onRequestPermissionsResult(20, request.requestedPermissions, new int[]{DENIED});
        assertEquals("需要同意存储权限才能制作[心语海报]哦~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouriteQuoteMakesItsCardAndPoster() {
        FavoActivity favo = openFavourites();
        grantStorage(favo);
        FavoContainerView cell = firstCell(favo, FavoContainerView.class);
        int picture = pixelOfPicture(cell);
        int screenW = favo.getResources().getDisplayMetrics().widthPixels;

        openPanel(cell);
        App.tap("心语日历");
        Bitmap drawn = decode(card());
        assertEquals(screenW, drawn.getWidth());
        int gap = (int) (20 * favo.getResources().getDisplayMetrics().density);
        assertTrue(near(drawn.getPixel(screenW / 2, 2 * gap + 10), picture));
        Intent intent = started(favo, CardActivity.class);
        assertEquals("card", intent.getStringExtra("type"));
        CardActivity page = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
        assertEquals("心语日历", ((TextView) page.findViewById(R.id.card_title)).getText().toString());
        // The card page is closed and queued work run before the poster is made from the same
        // cell.
        page.finish();
        App.settle();

        openPanel(cell);
        App.tap("心语海报");
        // Readable only because the poster rewrites the card.jpg the calendar card wrote.
        Bitmap poster = decode(card());
        Bitmap source = pictureOf(cell);
        assertEquals(Math.round((float) screenW / source.getWidth() * source.getHeight()), poster.getHeight());
        int darkened = Color.rgb(Color.red(picture) / 2, Color.green(picture) / 2, Color.blue(picture) / 2);
        assertTrue(near(poster.getPixel(5, 5), darkened));
        // started() already took the card's intent off the queue, so this returns the poster's.
        assertEquals("poster", started(favo, CardActivity.class).getStringExtra("type"));
    }

    /** Favourites the first quote of 首页, then opens 我的 → 我的收藏 as the user does. */
    private static FavoActivity openFavourites() {
        TabMainActivity home = App.launch(TabMainActivity.class);
        // Favourites the quote first so the favourites list has a cell to work on.
        firstCell(home, MainContainerView.class).findViewById(R.id.buttonFavoriteContainer).performClick();
        App.settle();
        App.tap("我的");
        App.tap("我的收藏");
        // The tap only records the intent; FavoActivity is built from it and settled so its list
        // is filled.
        Intent intent = started(home, FavoActivity.class);
        assertNotNull(intent);
        FavoActivity favo = Robolectric.buildActivity(FavoActivity.class, intent).setup().get();
        App.settle();
        return favo;
    }

    /**
     * First match in depth-first order from the window's root; fails the test when no cell is on
     * screen.
     */
    private static <V extends View> V firstCell(Activity activity, Class<V> type) {
        List<V> cells = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, cells);
        assertFalse("no quote on screen", cells.isEmpty());
        return cells.get(0);
    }

    /**
     * Adds a view before its children, so matches come in layout order from the top of the tree.
     */
    private static <V> void collect(View v, Class<V> type, List<V> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** The next activity started from that one of the given type (permission requests are skipped). */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        // Each intent is taken off the queue as it is read, so skipped intents and the match
        // itself are gone for later calls; null once the queue is empty.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            // Intents without a component, such as implicit ones, are passed over.
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static void openPanel(View cell) {
        // Settling lets the panel appear before its entries are looked up by text.
        cell.findViewById(R.id.buttonShareContainer).performClick();
        App.settle();
    }

    /** Picks an item of the menu that a long press opened. */
    private static void pick(String item) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails unless the item is the menu's first entry, since the click always hits position 0.
        assertEquals(item, menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 0, 0);
        App.settle();
    }

    private static void grantStorage(Activity activity) {
        // Granted on the application's shadow, so a check through any context of the app sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static ClipboardManager clipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String clip(Context context) {
        ClipboardManager cm = clipboard(context);
        // Null when there is no clip; otherwise the first item's text as a String.
        return cm.hasPrimaryClip() ? String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()) : null;
    }

    /** Downloaded pictures in aiXinYu (the public directory the app saves them to). */
    private static List<File> pictures() {
        // listFiles gives null for a missing folder, which becomes an empty list; only names
        // ending in .jpg count.
        File[] files = Environment.getExternalStoragePublicDirectory("aiXinYu").listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    private static Bitmap decode(File file) {
        // An I/O failure becomes an AssertionError so the test fails; a file that is not an image
        // decodes to null.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static File card() {
        File card = new File(new File(Environment.getExternalStorageDirectory(), "aiXinYu"), "card.jpg");
        // A missing file has length 0, so this fails for both a missing and an empty card.
        assertTrue("card.jpg written", card.length() > 0);
        return card;
    }

    /** The data of the media-scanner broadcasts sent so far. */
    private static List<String> scanned(Activity activity) {
        List<String> out = new ArrayList<>();
        // Read from the application, so broadcasts sent from any of its activities are included.
        for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) {
                out.add(String.valueOf(i.getData()));
            }
        }
        return out;
    }

    /** The quote's loaded picture. */
    private static Bitmap pictureOf(View cell) {
        ImageView image = cell.findViewById(R.id.postImage);
        // Polls until the ImageView holds a BitmapDrawable; fails if it never does.
        assertTrue(App.until(() -> image.getDrawable() instanceof BitmapDrawable));
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static int pixelOfPicture(View cell) {
        // Pixel (1,1), just inside the picture's corner.
        return pictureOf(cell).getPixel(1, 1);
    }

    private static boolean near(int a, int b) {
        // Alpha is ignored; each channel must differ by less than 12. Example: (200,100,50) is
        // near (211,100,50) but not (212,100,50).
        return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
                && Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    private static boolean reddish(Bitmap b, int fromY, int toY) {
        // Checks every second row and column in [fromY, toY) and stops at the first pixel near
        // (214,112,123).
        for (int y = fromY; y < toY; y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (near(b.getPixel(x, y), Color.rgb(214, 112, 123))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean whitish(Bitmap b, int fromY, int toY) {
        for (int y = fromY; y < toY; y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int p = b.getPixel(x, y);
                // Near-white means all three channels above 240.
                if (Color.red(p) > 240 && Color.green(p) > 240 && Color.blue(p) > 240) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The share counts the stand-in server has taken, by type. */
    private static int shares(String type) {
        // Reflection reads the server's private "store" field and then its "shares" map.
        Object store = ReflectionHelpers.getField(App.server(), "store");
        // The store's lock is held while the map is read.
        synchronized (store) {
            Map<String, Integer> counts = ReflectionHelpers.getField(store, "shares");
            Integer n = counts.get(type);
            // A type with no shares yet counts as 0.
            return n == null ? 0 : n;
        }
    }
}
