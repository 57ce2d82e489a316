/*
 * Robolectric tests of the 美文 article channel in TabMainActivity, of WebviewActivity's loaded page
 * and share link, and of the separate ArticleActivity list, all run against the stub server. Tests
 * reach rows with row() and load further pages with more(), which scrolls to the 查看更多 footer and
 * taps it; pull and text are borrowed from QuotesTest. Activities the app starts are rebuilt from
 * their recorded Intents. The @After method restores the two share-domain settings that one test
 * changes on the shared server.
 */
package com.luck.xinyu;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.luck.xinyu.tool.ACache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import me.maxwin.view.XListView;

import java.util.HashSet;
import java.util.Set;

import static com.luck.xinyu.QuotesTest.pull;
import static com.luck.xinyu.QuotesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 美文 channel, WebviewActivity and the older ArticleActivity. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    @After
    public void resetServer() {
        App.server().setting("domain_t_20", "def");
        App.server().setting("domain_u_20", "");
    }

    @Test
    public void articleChannelPagesReloadsAndBookmarks() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        ArticleFragment af = openArticles(home);
        XListView lv = af.myListView;
        View first = row(lv, 1);
        assertEquals("把平凡的日子过好", text(first, R.id.book_name));
        assertEquals("2026-12-14", text(first, R.id.book_time));
        assertNotNull(((ImageView) first.findViewById(R.id.book_icon)).getDrawable());

        // The footer loads the pages after the last row until the server answers nodata.
        more(lv);
        more(lv);
        // Two extra pages bring the list to 25 rows; the id set also holding 25 shows that no
        // article repeats across pages.
        assertEquals(25, af.rowsArray.length());
        assertEquals(25, ids(af.rowsArray).size());
        more(lv);
        // A request past the last page only shows the toast and adds nothing.
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
        assertEquals(25, af.rowsArray.length());

        // Tapping the 美图心语 text must scroll the list back to its top.
        App.tapIn(home.getWindow().getDecorView(), "美图心语");
        App.advance(200);
        assertTrue(lv.getFirstVisiblePosition() <= 1);

        // After 刷新 only the first 10 rows remain, and the title still reads 美图心语.
        App.tapIn(home.getWindow().getDecorView(), "刷新");
        assertEquals(10, af.rowsArray.length());
        assertEquals("美图心语", af.navTitleTextView.getText().toString());

        // Bookmark the second article, find it under 书签 and jump back to it.
        View second = row(lv, 2);
        second.findViewById(R.id.buttonBookmark).performClick();
        // The button's background switches to cell_bookmark_sel once the article is bookmarked.
        assertEquals(R.drawable.cell_bookmark_sel,
                shadowOf(second.findViewById(R.id.buttonBookmark).getBackground()).getCreatedFromResId());
        BookmarkActivity bookmarks = openBookmarks(home);
        assertTrue(App.texts(bookmarks.getWindow().getDecorView()).contains("我在图书馆遇见的人"));
        App.tapIn(bookmarks.getWindow().getDecorView(), "跳到这里");
        // BookmarkActivity was built apart from home, so its result is handed back by hand with
        // receiveResult before settling.
        shadowOf(home).receiveResult(bookmarks.getIntent(), shadowOf(bookmarks).getResultCode(),
                shadowOf(bookmarks).getResultIntent());
        App.settle();
        // Jumping puts the bookmarked article at the head of the rows.
        assertEquals("我在图书馆遇见的人", af.rowsArray.getJSONObject(0).getString("title"));
        assertEquals("我在图书馆遇见的人", text(row(lv, 1), R.id.book_name));

        // A pull-down goes back to the latest list; a second tap on the button removes the bookmark.
        pull(lv);
        assertEquals("把平凡的日子过好", af.rowsArray.getJSONObject(0).getString("title"));
        // Tapping the button of the bookmarked row 2 again removes the bookmark, so 书签 no longer
        // lists it.
        row(lv, 2).findViewById(R.id.buttonBookmark).performClick();
        assertEquals(R.drawable.cell_bookmark,
                shadowOf(row(lv, 2).findViewById(R.id.buttonBookmark).getBackground()).getCreatedFromResId());
        bookmarks = openBookmarks(home);
        assertFalse(App.texts(bookmarks.getWindow().getDecorView()).contains("我在图书馆遇见的人"));
    }

    @Test
    public void articleOpensInWebViewAndSharesWithTheConfiguredHost() throws Exception {
        // With domain_t_20 mine and domain_u_20 my.example, the share link's host becomes
        // share.my.example, while the page itself still loads from articles.example.
        App.server().setting("domain_t_20", "mine");
        App.server().setting("domain_u_20", "my.example");
        TabMainActivity home = App.launch(TabMainActivity.class);
        ArticleFragment af = openArticles(home);
        row(af.myListView, 2).findViewById(R.id.book_full_layout).performClick();
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        App.settle();
        WebView page = (WebView) web.findViewById(R.id.helpWebView);
        assertEquals("https://articles.example/yulu/andriod10/articleDetail.php?id=324",
                shadowOf(page).getLastLoadedUrl());

        assertEquals("https://share.my.example/yulu/andriod10/articleDetail.php?id=324&share=1", share(web));
    }

    @Test
    public void shareHostIsRewrittenOnlyForMine() throws Exception {
        // WebviewActivity is built straight from an Intent with id, title and pic, and the cache
        // values are changed between the two shares without restarting it.
        Intent open = new Intent().putExtra("id", "324").putExtra("title", "我在图书馆遇见的人").putExtra("pic", "p");
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, open).setup().get();
        ACache cache = ACache.get(web);
        cache.put("domain_t_20", "def");
        cache.put("domain_u_20", "my.example");
        // With def the host is firstsite.example even though domain_u_20 is set; MINE with an
        // empty domain gives secondsite.example.
        assertEquals("https://share.firstsite.example/yulu/andriod10/articleDetail.php?id=324&share=1", share(web));
        cache.put("domain_t_20", "MINE");
        cache.put("domain_u_20", "");
        assertEquals("https://share.secondsite.example/yulu/andriod10/articleDetail.php?id=324&share=1", share(web));
    }

    @Test
    public void olderArticleListRefreshesPagesAndOpensArticles() throws Exception {
        // Starting the server first points the JVM's HTTP proxy at it before ArticleActivity sends
        // its first request.
        App.server();
        ArticleActivity older = Robolectric.buildActivity(ArticleActivity.class).setup().get();
        App.settle();
        XListView lv = older.myListView;
        assertEquals("把平凡的日子过好", text(row(lv, 1), R.id.book_name).trim());
        more(lv);
        // One extra page gives 20 rows, all with distinct ids.
        assertEquals(20, older.rowsArray.length());
        assertEquals(20, ids(older.rowsArray).size());

        App.tapIn(older.getWindow().getDecorView(), "刷新");
        assertEquals(10, older.rowsArray.length());
        assertEquals("美文美段", older.navTitleTextView.getText().toString());

        row(lv, 2).findViewById(R.id.book_full_layout).performClick();
        // A row tap must start WebviewActivity with that article's id and title as extras.
        Intent started = shadowOf(older).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("324", started.getStringExtra("id"));
        assertEquals("我在图书馆遇见的人", started.getStringExtra("title"));
    }

    // ---- helpers ----

    private static ArticleFragment openArticles(TabMainActivity home) {
        App.tap("美文");
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ArticleFragment) {
                return (ArticleFragment) f;
            }
        }
        throw new AssertionError("no 美文 page");
    }

    private static BookmarkActivity openBookmarks(TabMainActivity home) {
        App.tapIn(home.getWindow().getDecorView(), "书签");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("article", started.getStringExtra("cateId"));
        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class, started).setup().get();
        App.settle();
        return bookmarks;
    }

    /** Calls the page's JavaScript bridge, picks 新浪微博 and returns the link that was shared. */
    private static String share(WebviewActivity web) throws Exception {
        // The object the page reaches as Android is fetched from the WebView shadow, and
        // showAndroidShare is called on it by reflection, as page JavaScript would call it.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.helpWebView)).getJavascriptInterface("Android");
        bridge.getClass().getMethod("showAndroidShare").invoke(bridge);
        App.settle();
        // Clearing the log makes the first OnekeyShare entry the one from this share.
        ShadowLog.clear();
        App.tap("新浪微博");
        String log = ShadowLog.getLogsForTag("OnekeyShare").get(0).msg;
        // The link is cut between " url=" and " imageUrl="; the +5 skips the five characters of "
        // url=", so a message reading a url=X imageUrl=Y gives X.
        return log.substring(log.indexOf(" url=") + 5, log.indexOf(" imageUrl="));
    }

    private static View row(ListView lv, int position) {
        lv.setSelection(position);
        App.advance(100);
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static void more(ListView lv) {
        // Selecting the second-to-last row and then scrolling 3000 pixels brings the footer into
        // view; the advances let layout and requests finish.
        lv.setSelection(lv.getCount() - 2);
        App.advance(100);
        lv.scrollListBy(3000);
        App.advance(100);
        App.tapIn(lv, "查看更多");
    }

    private static Set<String> ids(org.json.JSONArray rows) throws Exception {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            // Comparing this set's size with the row count shows whether any id repeats.
            out.add(((JSONObject) rows.get(i)).getString("id"));
        }
        return out;
    }
}
