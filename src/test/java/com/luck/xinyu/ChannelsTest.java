/*
 * Drives the app under Robolectric from the channel list into a channel's quotes, checking paging,
 * refresh, the bookmark jump, the share gate on channel "888" and how video quotes play. Each test
 * builds CateActivity through channels(), then hands the intent that screen recorded to open(),
 * which builds MainActivity from it. Starting an activity is never real:
 * shadowOf(...).getNextStartedActivity() takes the recorded request and the test builds or
 * inspects it. views() walks the view tree and supports the title, rows, icons, player and
 * videoView lookups.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.view.MainContainerView;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel list (CateActivity), a channel's quotes (MainActivity), the 888 unlock and video quotes. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Test
    public void channelListOpensAChannelsQuotes() throws Exception {
        CateActivity cate = channels();
        assertEquals("频道列表", title(cate));
        assertNotNull(App.find("签名"));
        assertNotNull(App.find("励志"));
        // The icons > 0 check keeps an empty list from passing as 0 == 0; equality then means
        // every laid-out row shows a RoundedDrawable.
        assertTrue(App.until(() -> icons(cate) > 0 && icons(cate) == rows(cate)));

        View refresh = cate.findViewById(R.id.buttonFunnyRefresh);
        assertTrue(refresh.isShown());
        refresh.performClick();
        // The loading title shows right after the click and the list title comes back only after
        // settling, so the refresh finishes later, not inside the click.
        assertEquals("内容载入中...", title(cate));
        App.settle();
        assertEquals("频道列表", title(cate));

        App.tap("励志");
        // Tapping the row only records a start request; open() builds MainActivity from it.
        MainActivity main = open(cate).get();
        assertEquals("励志", title(main));
        assertNotNull(App.find("比昨天的自己好一点，就是进步。"));
        JSONArray quotes = main.mainFragment.rowsArray;
        // The first page holds 10 quotes, each tagged with the sub-channel id of the tapped row.
        assertEquals(10, quotes.length());
        for (int i = 0; i < quotes.length(); i++) {
            assertEquals("888_1", quotes.getJSONObject(i).getString("cate_id"));
        }
    }

    @Test
    public void aChannelPagesRefreshesAndJumpsToABookmark() throws Exception {
        MainActivity main = channel("励志");
        ListView list = main.findViewById(R.id.lv_news);
        // Selecting the second-to-last row lays out the list's end, and scrolling by a full height
        // brings the "查看更多" footer into view so it can be tapped by its text.
        list.setSelection(list.getCount() - 2);
        App.advance(100);
        list.scrollListBy(list.getHeight());
        App.advance(100);
        App.tap("查看更多");
        // The second page appends 2 rows to the first 10, so index 11 is the last appended row.
        assertEquals(12, main.mainFragment.rowsArray.length());
        assertEquals("888_1", main.mainFragment.rowsArray.getJSONObject(11).getString("cate_id"));

        App.tap("刷新");
        // Refresh replaces the rows with a fresh first page of 10 rather than appending.
        assertEquals(10, main.mainFragment.rowsArray.length());
        assertEquals("励志", title(main));

        App.tap("书签");
        Intent bookmarks = shadowOf(main).getNextStartedActivity();
        assertEquals(BookmarkActivity.class.getName(), bookmarks.getComponent().getClassName());
        assertEquals("888_1", bookmarks.getStringExtra("cateId"));
        String third = main.mainFragment.rowsArray.getJSONObject(2).getString("id");
        // The result names the third row's id; after settling that row sits at index 0, so the
        // list restarts from the bookmarked row.
        shadowOf(main).receiveResult(bookmarks, Activity.RESULT_OK, new Intent().putExtra("goto_tb_id", third));
        App.settle();
        assertEquals(third, main.mainFragment.rowsArray.getJSONObject(0).getString("id"));
        assertEquals("励志", title(main));
    }

    @Test
    public void aCompletedShareUnlocksTheSecretChannelForTenYears() throws Exception {
        CateActivity cate = channels();
        App.tap("签名");
        // The locked channel shows the share prompt instead of starting an activity.
        assertNull(shadowOf(cate).getNextStartedActivity());
        assertNotNull(App.find("独乐乐不如众乐乐，分享给好友，可以解锁精品神秘频道哦~"));
        App.tap("分享一下");
        App.tap("微信朋友圈");
        assertNotNull(App.find("恭喜你，解锁成功！"));
        assertEquals("yes", ACache.get(cate).getAsString("unlock_qm_cate"));
        // getAsString shows only the value, so keptTenYears reads the cache files for the expiry.
        assertTrue("kept ten years", keptTenYears(cate, "yes"));

        App.advance(2000);
        App.tap("签名");
        Intent opened = shadowOf(cate).getNextStartedActivity();
        assertEquals("888", opened.getStringExtra("cateId"));
        assertEquals("签名", opened.getStringExtra("cateName"));
    }

    @Test
    public void onlyChannel888IsLockedAndACancelledShareKeepsItLocked() {
        CateActivity cate = channels();
        App.tap("签名");
        App.tap("取消");
        App.tap("签名");
        App.tap("分享一下");
        assertNotNull(App.find("微信朋友圈"));
        // Backing out of the share dialog must count as no share: the unlock key stays unset and
        // the channel stays gated.
        ShadowDialog.getLatestDialog().onBackPressed();
        App.settle();
        assertNull(App.find("微信朋友圈"));
        assertNull(ACache.get(cate).getAsString("unlock_qm_cate"));
        App.tap("签名");
        assertNull(shadowOf(cate).getNextStartedActivity());
        assertNotNull(App.find("分享一下"));
        App.tap("取消");

        // 个性 has lock on too, but only 888 is gated.
        tapChannel(cate, "个性");
        // That row starts MainActivity straight away with cateId "888_6".
        assertEquals("888_6", shadowOf(cate).getNextStartedActivity().getStringExtra("cateId"));
    }

    @Test
    public void videoQuotesShowTheirFirstFrameAndPlayByType() {
        MainActivity video = channel("视频");
        assertEquals("视频", title(video));
        JCVideoPlayerStandard mp4 = player(video, "雨中的小巷");
        // The thumbnail turns into a BitmapDrawable once the video's first frame is drawn into it.
        assertTrue(App.until(() -> mp4.thumbImageView.getDrawable() instanceof BitmapDrawable));
        mp4.performClick();
        App.settle();
        // An mp4 quote plays inside its row: the VideoView gets the mp4 address and the thumbnail
        // is hidden.
        assertEquals("http://video.example/mp4/2203.mp4", shadowOf(videoView(mp4)).getVideoURIString());
        assertEquals(View.GONE, mp4.thumbImageView.getVisibility());

        ListView list = video.findViewById(R.id.lv_news);
        // The second video row lies further down, so the list end is laid out first.
        list.setSelection(list.getCount() - 2);
        App.advance(100);
        JCVideoPlayerStandard web = player(video, "清晨的海边");
        web.performClick();
        Intent browse = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://video.example/play/2201.html", browse.getDataString());
        // A page-type quote opens the page with ACTION_VIEW and attaches no VideoView to its own
        // player.
        assertNull(videoView(web));
    }

    @Test
    public void backClosesAFullScreenVideoFirstAndLeavingStopsWhatPlays() {
        ActivityController<MainActivity> controller = open(tapChannel(channels(), "视频"));
        MainActivity video = controller.get();
        JCVideoPlayerStandard small = player(video, "雨中的小巷");
        small.performClick();
        App.tap("全屏");
        ViewGroup content = video.findViewById(android.R.id.content);
        // Full screen adds a new player as the last child of the content frame, and the VideoView
        // moves from the small player to it.
        View full = content.getChildAt(content.getChildCount() - 1);
        assertTrue(full instanceof JCVideoPlayerStandard);
        assertNotNull(videoView((ViewGroup) full));
        assertNull(videoView(small));

        // The first back only removes the full-screen player; the activity stays open.
        back(video);
        assertNull("the full-screen player is closed", full.getParent());
        assertFalse(video.isFinishing());

        small.performClick();
        assertNotNull(videoView(small));
        // Pausing the activity detaches the VideoView and shows the thumbnail again; after
        // resuming, back finishes the activity.
        controller.pause();
        assertNull("leaving stops the video", videoView(small));
        assertEquals(View.VISIBLE, small.thumbImageView.getVisibility());
        controller.resume();
        back(video);
        assertTrue(video.isFinishing());
    }

    /** CateActivity started by its intent, once the app has started (its launcher sets up the image loader). */
    private static CateActivity channels() {
        TabMainActivity tab = App.launch(TabMainActivity.class);
        // The intent is created from TabMainActivity, and setup() runs the activity through
        // create, start and resume.
        CateActivity cate = Robolectric.buildActivity(CateActivity.class, new Intent(tab, CateActivity.class)).setup().get();
        App.settle();
        return cate;
    }

    /** Taps the channel's row, scrolling the list down when the row is not in view. */
    private static CateActivity tapChannel(CateActivity cate, String name) {
        // The check covers the whole window; a missing row is brought in by one jump to the list
        // end, so the row must lie within the last screenful.
        if (!App.texts(cate.getWindow().getDecorView()).contains(name)) {
            ListView list = cate.findViewById(R.id.lv_news);
            list.setSelection(list.getCount() - 2);
            App.advance(100);
        }
        App.tap(name);
        return cate;
    }

    private static MainActivity channel(String name) {
        return open(tapChannel(channels(), name)).get();
    }

    private static ActivityController<MainActivity> open(Activity from) {
        // Each call takes the next recorded start of the given activity, so a start cannot be
        // opened twice.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        App.settle();
        return c;
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.categoryTitle)).getText().toString();
    }

    private static int rows(CateActivity cate) {
        // Only laid-out list children are walked, so this counts visible rows, not the adapter's
        // total.
        return views(cate.findViewById(R.id.lv_news), ImageView.class, R.id.book_icon).size();
    }

    private static int icons(CateActivity cate) {
        int n = 0;
        for (View icon : views(cate.findViewById(R.id.lv_news), ImageView.class, R.id.book_icon)) {
            // Only a RoundedDrawable counts, so a placeholder or an image not yet loaded is not
            // counted.
            if (((ImageView) icon).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable) {
                n++;
            }
        }
        return n;
    }

    private static JCVideoPlayerStandard player(Activity a, String title) {
        // Rows are MainContainerViews anywhere in the window; the first whose texts contain the
        // title gives its player, else the failure lists the screen's texts.
        for (View row : views(a.getWindow().getDecorView(), MainContainerView.class, View.NO_ID)) {
            if (App.texts(row).contains(title)) {
                return (JCVideoPlayerStandard) row.findViewById(R.id.videoplayer);
            }
        }
        throw new AssertionError("no row " + title + ": " + App.screenTexts());
    }

    private static VideoView videoView(ViewGroup player) {
        List<View> found = views(player, VideoView.class, View.NO_ID);
        // null means no playback is attached to that player, which the tests use to see where a
        // video is playing.
        return found.isEmpty() ? null : (VideoView) found.get(0);
    }

    private static List<View> views(View root, Class<?> type, int id) {
        List<View> out = new ArrayList<>();
        // NO_ID matches any id; the root itself is checked first, then children in order, depth
        // first.
        if (type.isInstance(root) && (id == View.NO_ID || root.getId() == id)) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), type, id));
            }
        }
        return out;
    }

    private static void back(Activity a) {
        // A key down and a key up are both sent, as a real press of back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.settle();
    }

    /** An ACache entry with this value whose expiry lies ten years (365-day years) ahead. */
    private static boolean keptTenYears(Activity a, String value) throws Exception {
        // 10 × 365 × 24 × 3600 × 1000 = 315,360,000,000 ms, beyond int range, so the long literal
        // starts the product.
        long tenYears = 10L * 365 * 24 * 3600 * 1000;
        for (File f : new File(a.getCacheDir(), "ACache").listFiles()) {
            // Each cache file is read as a first line holding an absolute time in milliseconds,
            // then the value; the limit 2 keeps any newline in the value.
            String[] kept = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n", 2);
            // The expiry may differ from now plus ten years by less than 60,000 ms, one minute
            // between the save and this check.
            if (kept[1].equals(value) && Math.abs(Long.parseLong(kept[0]) - System.currentTimeMillis() - tenYears) < 60000) {
                return true;
            }
        }
        return false;
    }
}
