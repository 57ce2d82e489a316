/*
 * Exercises the 首页 quote channels in Robolectric: channel tabs and row layout at the chosen font
 * size, paging by the footer, pull-to-refresh, failed requests, bookmarks kept in the xUtils
 * database, and favourites synced with the server. Expected content is read from the same test
 * server the app uses, through get() and quotes(); quotes() follows the server's paging until it
 * answers nodata. Before each test, touch mode is switched on and the bookmark and favourite
 * tables are emptied. The static helpers scroll, drag and tap a list as a finger would, and other
 * tests reuse them.
 */
package com.luck.xinyu;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.xinyu.entities.Bookmark;
import com.luck.xinyu.entities.Weibo;
import com.luck.xinyu.model.MainListViewAdapter;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.Options;
import com.luck.xinyu.view.MainContainerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;
import org.xutils.x;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quote channels of 首页, paging, refresh, bookmarks and favourites. */
@RunWith(RobolectricTestRunner.class)
public class QuotesTest {

    @Before
    public void fingers() throws Exception {
        // The user scrolls with a finger: a list in touch mode keeps no selection that pulls it back.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        freshDatabase();
    }

    /** xUtils keeps the first test's app, and so its database file, for the whole run: start without favourites and bookmarks. */
    static void freshDatabase() throws Exception {
        DbManager db = x.getDb(Options.getDbOptions());
        // Weibo rows are the favourites kept locally; every one is removed.
        db.delete(Weibo.class);
        db.delete(Bookmark.class);
    }

    @Test
    public void channelsListTheirQuotesInTheChosenSize() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        App.tap("我的");
        App.tap("字体大小");
        // The largest font size, which the loop checks as a 23sp title.
        App.tapItem("最大");
        App.tap("首页");
        pull(list(home));
        // All ten channel tabs are listed in this order, though only nine are opened below.
        assertEquals(Arrays.asList("推荐", "美文", "签名", "励志", "治愈", "爱情", "友情", "伤感", "个性", "英文"),
                App.texts(home.findViewById(R.id.moretab_indicator)));

        String[] tabs = {"推荐", "签名", "励志", "治愈", "爱情", "友情", "伤感", "个性", "英文"};
        // Each tab's server cid, paired with the tab by index; 美文 has none here and is not opened.
        String[] cids = {"all", "888", "888_1", "888_2", "888_3", "888_4", "888_5", "888_6", "902"};
        for (int i = 0; i < tabs.length; i++) {
            App.tapIn(home.findViewById(R.id.moretab_indicator), tabs[i]);
            ListView list = list(home);
            JSONObject quote = quotes(cids[i]).getJSONObject(0);
            // Row 1 holds the first quote, because position 0 is the pull header.
            View row = row(list, 1);
            assertEquals(quote.getString("title"), text(row, R.id.postTitle));
            assertEquals(quote.getString("timeStr"), text(row, R.id.postDate));
            assertEquals(px(23, TypedValue.COMPLEX_UNIT_SP), ((TextView) row.findViewById(R.id.postTitle)).getTextSize(), 0.01);
            // Expected picture width is the screen width less 16dp rounded to whole pixels, e.g.
            // 480px less 16dp at density 1.5 (24px) gives 456.
            int width = home.getResources().getDisplayMetrics().widthPixels - (int) (px(16, TypedValue.COMPLEX_UNIT_DIP) + 0.5f);
            View picture = row.findViewById(R.id.postImageContainer);
            assertEquals(width, picture.getWidth());
            // The height keeps the picture's ratio: a 456px width for a 600×400 picture gives
            // round(456/600×400) = 304.
            assertEquals(Math.round((float) width / quote.getInt("pic_w") * quote.getInt("pic_h")), picture.getHeight());
        }
    }

    @Test
    public void browsePagesToTheEndRefreshesAndGoesBackToTheTop() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        ListView list = list(home);
        // Two footer taps load pages two and three, which the next assertion shows is the whole
        // channel.
        more(list);
        more(list);
        JSONArray all = quotes("all");
        assertEquals(titles(all), titles(list));
        // One tap more finds nothing: a toast, and no row is added.
        more(list);
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
        assertEquals(all.length(), titles(list).size());

        // Tapping the 美图心语 title scrolls back to the first row; 200ms lets the scroll finish.
        App.tapIn(home.getWindow().getDecorView(), "美图心语");
        App.advance(200);
        assertEquals(0, list.getFirstVisiblePosition());

        // 刷新 drops the extra pages and keeps only the ten quotes of the first page.
        App.tapIn(home.getWindow().getDecorView(), "刷新");
        assertEquals(10, titles(list).size());
        more(list);
        // A pull after paging also comes back to just the first ten.
        pull(list);
        assertEquals(titles(all).subList(0, 10), titles(list));
        assertEquals("美图心语", text(home.getWindow().getDecorView(), R.id.categoryTitle));
    }

    @Test
    public void bookmarkAQuoteThenJumpBackToIt() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        App.tapIn(home.findViewById(R.id.moretab_indicator), "签名");
        ListView list = list(home);
        // The third quote of 签名, i.e. index 2 of the server's list for cid 888.
        View third = row(list, 3);
        String title = text(third, R.id.postTitle);
        third.findViewById(R.id.buttonBookmark).performClick();
        assertEquals(R.drawable.cell_bookmark_sel, background(third.findViewById(R.id.buttonBookmark)));

        // 书签 opens the bookmarks of the channel on show, 签名 with cid 888.
        BookmarkActivity bookmarks = bookmarks(home, "888");
        assertTrue(App.texts(bookmarks.getWindow().getDecorView()).contains(title));
        // The start request is kept to hand the result back, since Robolectric does not pass
        // results between activities built apart; it is delivered by hand below.
        Intent jump = shadowOf(home).getNextStartedActivityForResult().intent;
        App.tapIn(bookmarks.getWindow().getDecorView(), "跳到这里");
        assertTrue(bookmarks.isFinishing());
        shadowOf(home).receiveResult(jump, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        App.settle();

        // The channel now starts at the bookmarked quote, still marked, and pages on from there.
        List<String> from = titles(quotes("888")).subList(2, 12);
        View first = row(list, 1);
        assertEquals(title, text(first, R.id.postTitle));
        assertEquals(R.drawable.cell_bookmark_sel, background(first.findViewById(R.id.buttonBookmark)));
        assertEquals(from, titles(list));
        pull(list);
        // A pull leaves the bookmarked position and shows the channel from its start.
        assertEquals(titles(quotes("888")).subList(0, 10), titles(list));
    }

    @Test
    public void favouriteAQuoteAndTakeItBackWhileLoggedIn() throws Exception {
        TabMainActivity home = App.login();
        String user = ACache.get(home).getAsString("user_uuid");
        App.tap("首页");
        View row = row(list(home), 2);
        // The row's quote id, which the server's favourite list for the user should then hold.
        String newsId = ((MainContainerView) row).rowInfo.getString("weibo_id");
        App.tapIn(row, "收藏");
        assertEquals("取消", text(row, R.id.textFavorite));
        // The favourite reaches the server in the background, so the server is polled.
        assertTrue(App.until(() -> get("/xinyu_favo/serverToLocal.php?user_uuid=" + user).contains(newsId)));

        // Kept locally: a reload still shows it as a favourite.
        App.tapIn(home.getWindow().getDecorView(), "刷新");
        // Fetched again because the reload rebuilt the rows.
        row = row(list(home), 2);
        assertEquals("取消", text(row, R.id.textFavorite));
        App.tapIn(row, "取消");
        assertEquals("收藏", text(row, R.id.textFavorite));
        // After taking it back, the server's list is an empty JSON array.
        assertTrue(App.until(() -> get("/xinyu_favo/serverToLocal.php?user_uuid=" + user).equals("[]")));
        App.tapIn(home.getWindow().getDecorView(), "刷新");
        assertEquals("收藏", text(row(list(home), 2), R.id.textFavorite));
    }

    @Test
    public void bookmarksAreThisChannelsNewestFirstTenAPageAndGoOneByOne() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        App.tapIn(home.findViewById(R.id.moretab_indicator), "英文");
        // A bookmark in 英文 (cid 902), which must not show among 推荐's bookmarks.
        row(list(home), 1).findViewById(R.id.buttonBookmark).performClick();
        App.tapIn(home.findViewById(R.id.moretab_indicator), "推荐");
        ListView list = list(home);
        // A second page, so rows up to 12 exist.
        more(list);
        List<String> marked = new ArrayList<>();
        for (int p = 1; p <= 12; p++) {
            View row = row(list, p);
            row.findViewById(R.id.buttonBookmark).performClick();
            // Added at the front: the expected order is newest bookmark first.
            marked.add(0, text(row, R.id.postTitle));
        }
        // A second tap takes the bookmark off again.
        View last = row(list, 12);
        last.findViewById(R.id.buttonBookmark).performClick();
        assertEquals(R.drawable.cell_bookmark, background(last.findViewById(R.id.buttonBookmark)));
        // Row 12's title was the newest, so it leaves the front; eleven remain, rows 11 down to 1.
        marked.remove(0);

        BookmarkActivity bookmarks = bookmarks(home, "all");
        ListView shown = bookmarks.findViewById(R.id.lv_news);
        // Ten a page: rows 11 to 2 first, then row 1 after 查看更多.
        assertEquals(marked.subList(0, 10), titles(shown));
        more(shown);
        assertEquals(marked, titles(shown));
        more(shown);
        assertEquals("没有更多书签了!", ShadowToast.getTextOfLatestToast());

        // Deleting the first shown, row 11's quote, leaves rows 10 to 1.
        App.tapIn(row(shown, 1), "删除");
        assertEquals(marked.subList(1, 11), titles(shown));
        bookmarks.finish();
        App.tapIn(home.getWindow().getDecorView(), "刷新");
        more(list);
        // Back on the channel, row 11 has lost its mark and row 10 keeps it.
        assertEquals(R.drawable.cell_bookmark, background(row(list, 11).findViewById(R.id.buttonBookmark)));
        assertEquals(R.drawable.cell_bookmark_sel, background(row(list, 10).findViewById(R.id.buttonBookmark)));
    }

    @Test
    public void aBookmarkDeletedBeforePagingOnLeavesNoOtherOut() throws Exception {
        List<String> marked = new ArrayList<>();
        // Eleven bookmarks of channel all, ids 1 to 11, saved straight into the database; expected
        // newest first, 书签11 down to 书签1.
        for (int i = 1; i <= 11; i++) {
            Bookmark b = new Bookmark();
            b.news_id = b.tb_id = String.valueOf(i);
            b.title = "书签" + i;
            b.timeStr = "2026-11-22";
            b.cate_id = "all";
            x.getDb(Options.getDbOptions()).save(b);
            marked.add(0, b.title);
        }
        // Built with cateId as the channel passes it, so this screen lists the bookmarks of all.
        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class, new Intent().putExtra("cateId", "all")).setup().get();
        ListView shown = bookmarks.findViewById(R.id.lv_news);
        App.tapIn(row(shown, 1), "删除");
        more(shown);
        // After 书签11 is deleted, the next page still brings 书签1, so all ten others are shown.
        assertEquals(marked.subList(1, 11), titles(shown));
    }

    @Test
    public void aFailedRequestKeepsTheListAndSaysSo() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        ListView list = list(home);
        List<String> before = titles(list);
        // Restored in finally so requests after the block, and later tests, reach the server
        // again.
        String port = System.getProperty("http.proxyPort");
        // Port 1 makes the app's requests fail, while get() goes without a proxy and still works.
        System.setProperty("http.proxyPort", "1");
        try {
            App.tapIn(home.getWindow().getDecorView(), "刷新");
            assertTrue(App.until(() -> "网络连接失败!".equals(ShadowToast.getTextOfLatestToast())));
            // A failed refresh keeps the title.
            assertEquals("美图心语", text(home.getWindow().getDecorView(), R.id.categoryTitle));
            // Cleared so the next wait needs a new toast from the failed page request.
            ShadowToast.reset();
            more(list);
            assertTrue(App.until(() -> "网络连接失败!".equals(ShadowToast.getTextOfLatestToast())));
            // The footer reads 查看更多 again, ready for another try.
            assertEquals("查看更多", text(list, R.id.xlistview_footer_hint_textview));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(before, titles(list));
        more(list);
        // With the port restored, paging works again: the first two pages, 20 quotes.
        assertEquals(titles(quotes("all")).subList(0, 20), titles(list));
    }

    @Test
    public void pullingUpBeforeAnyQuoteCameAsksNothing() throws Exception {
        // Started before the port is changed.
        App.server();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        TabMainActivity home;
        try {
            home = Robolectric.buildActivity(TabMainActivity.class).setup().get();
            App.settle();
            // The library's pull-up asks for more on an empty list too (the stand-in's footer comes with the rows).
            channel(home).onLoadMore();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Once requests work, 刷新 still loads the first ten, so the early load-more left nothing in
        // the way.
        App.tapIn(home.getWindow().getDecorView(), "刷新");
        assertEquals(titles(quotes("all")).subList(0, 10), titles(list(home)));
    }

    @Test
    public void aReusedRowShowsThePictureOrThePlayerOfItsNewRow() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        // An adapter built on its own and fed three rows by hand, to test view reuse without the
        // list.
        MainListViewAdapter adapter = new MainListViewAdapter(home);
        // The checks below expect the first quote of all to have a picture and that of cid 1001 a
        // video.
        JSONObject picture = quotes("all").getJSONObject(0), video = quotes("1001").getJSONObject(0);
        adapter.rowsArray = new JSONArray().put(picture).put(video).put(picture);
        View cell = adapter.getView(0, null, null);
        // getView hands back the recycled cell for the video row instead of inflating a new one.
        assertSame(cell, adapter.getView(1, cell, null));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.videoplayer).getVisibility());
        adapter.getView(2, cell, null);
        // Reused again for a picture row, the cell shows the picture once more.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.postImage).getVisibility());
    }

    // ---- helpers, shared with FavoritesTest ----

    /** The list of the 首页 channel on show. */
    static ListView list(TabMainActivity home) {
        return channel(home).myListView;
    }

    /** The 首页 channel on show. */
    static MainFragment channel(TabMainActivity home) {
        // Looks for the 首页 fragment among those attached and asks its pager for the page on show;
        // fails if 首页 is absent.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainScrollFragment) {
                return (MainFragment) ((MainScrollFragment) f).pageAdaperAdapter.getCurrentFragment();
            }
        }
        throw new AssertionError("no 首页");
    }

    /** Opens 书签 from the bar, as the channel asks for it. */
    static BookmarkActivity bookmarks(TabMainActivity home, String cateId) {
        App.tapIn(home.getWindow().getDecorView(), "书签");
        // Peeked, not taken, so the start request stays queued for bookmarkAQuoteThenJumpBackToIt
        // to take.
        Intent started = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(cateId, started.getStringExtra("cateId"));
        // The started intent itself builds the screen, so cateId arrives as the channel sent it.
        BookmarkActivity b = Robolectric.buildActivity(BookmarkActivity.class, started).setup().get();
        App.settle();
        return b;
    }

    /** The row at this list position (the pull header is position 0), scrolled into view as a finger does. */
    static View row(ListView list, int position) {
        // Scrolls half a list height at a time, at most 200 steps each way, until the position is
        // on screen.
        for (int i = 0; i < 200 && position < list.getFirstVisiblePosition(); i++) {
            list.scrollListBy(-list.getHeight() / 2);
        }
        for (int i = 0; i < 200 && position > list.getLastVisiblePosition(); i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        // Children hold only visible rows, so the child index is the position less the first
        // visible one, e.g. position 12 with 9 first visible is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Scrolls to the footer and taps it. */
    static void more(ListView list) {
        // The footer is the last position of the list.
        App.tapIn(row(list, list.getCount() - 1), "查看更多");
    }

    /** Drags the list down from its top, past the pull header's height, and lets go. */
    static void pull(ListView list) {
        // Brings the header into view first so the drag starts at the top.
        row(list, 0);
        long t = SystemClock.uptimeMillis();
        // All events share one time; the finger goes down at y 50 and moves in 20px steps to 450,
        // a 400px drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 70; y <= 450; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
        // Lets the refresh request and its answer complete.
        App.settle();
    }

    /** The titles of every row of the list, read by scrolling through it. */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Positions 1 to count-2: the pull header at 0 and the footer at the end are skipped.
        for (int p = 1; p < list.getCount() - 1; p++) {
            out.add(text(row(list, p), R.id.postTitle));
        }
        return out;
    }

    static List<String> titles(JSONArray rows) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            out.add(rows.getJSONObject(i).getString("title"));
        }
        return out;
    }

    /** Every quote the server has for the channel, page by page. */
    static JSONArray quotes(String cid) throws Exception {
        // Page 1 is a JSON object holding rows; later pages come as bare arrays.
        JSONArray all = new JSONObject(get("/yulu/andriod30/index30.php?cid=" + cid)).getJSONArray("rows");
        for (int p = 2; ; p++) {
            JSONObject last = all.getJSONObject(all.length() - 1);
            // Each later page is asked for with p and the id of the last quote so far.
            String body = get("/yulu/andriod30/index30.php?cid=" + cid + "&lastId=" + last.getString("id") + "&p=" + p);
            // The server answers nodata once the channel has no more, which ends the loop.
            if (body.equals("nodata")) {
                return all;
            }
            JSONArray page = new JSONArray(body);
            for (int i = 0; i < page.length(); i++) {
                all.put(page.get(i));
            }
        }
    }

    /** A GET straight to the stand-in server. */
    static String get(String path) {
        try {
            URL url = new URL("http://127.0.0.1:" + App.server().port() + path);
            // NO_PROXY ignores http.proxyPort, so this works even while tests point that property
            // at port 1.
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            // A delimiter of \A reads the whole body as one token; an empty body gives an empty
            // string.
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            // Any failure fails the test at once.
            throw new AssertionError(e);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int background(View v) {
        // The drawable resource the background was made from, for comparing with R.drawable ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static float px(float value, int unit) {
        // Uses the app's display metrics, so expected sizes follow the screen qualifiers in force.
        return TypedValue.applyDimension(unit, value,
                InstrumentationRegistry.getInstrumentation().getTargetContext().getResources().getDisplayMetrics());
    }

}
