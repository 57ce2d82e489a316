/*
 * Drives the favourites screen (FavoActivity) through the app's real tabs and checks both what it
 * shows and what the server keeps. Each test favourites rows on another screen, opens 我的 → 我的收藏
 * with the private open helper, and then inspects the list built from the intent the home activity
 * started. Every test starts from an empty local database because of the @Before method, so only
 * the favourites a test adds are listed. Order matters: newest favourites come first, pages hold
 * ten rows, and a cancelled row must be gone from the screen, the server and the database.
 */
package com.luck.xinyu;

import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.view.MainContainerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.luck.xinyu.QuotesTest.get;
import static com.luck.xinyu.QuotesTest.list;
import static com.luck.xinyu.QuotesTest.more;
import static com.luck.xinyu.QuotesTest.px;
import static com.luck.xinyu.QuotesTest.row;
import static com.luck.xinyu.App.tapIn;
import static com.luck.xinyu.QuotesTest.text;
import static com.luck.xinyu.QuotesTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 我的收藏 (FavoActivity). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Runs before each test. Touch mode makes taps behave like a finger, and the database is
     * emptied so that favourites left by earlier tests, which would shift rows and pages, are not
     * counted.
     */
    @Before
    public void fingers() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        QuotesTest.freshDatabase();
    }

    @Test
    public void myFavouritesShowNewestFirstAndCancelTakesOneOut() throws Exception {
        // A logged-in user is needed so that cancelling a favourite can be checked against the
        // server's copy for this user_uuid.
        TabMainActivity home = App.login();
        String user = ACache.get(home).getAsString("user_uuid");
        // Choosing 较小 is what makes the title size asserted below 16 sp.
        App.tap("字体大小");
        App.tapItem("较小");
        App.tap("首页");
        List<String> favourites = new ArrayList<>();
        // Rows 1 and 2 are favourited in turn, and each title is put at the front of the list, so
        // the list ends as [row 2, row 1]. That is the newest-first order the favourites screen
        // must show.
        for (int p = 1; p <= 2; p++) {
            View row = row(list(home), p);
            tapIn(row, "收藏");
            favourites.add(0, text(row, R.id.postTitle));
        }
        // Row 2 was favourited last, so it is the top favourite, and its picture size gives the
        // expected height below.
        JSONObject newest = ((MainContainerView) row(list(home), 2)).rowInfo;

        FavoActivity favo = open(home);
        ListView shown = favo.findViewById(R.id.lv_news);
        assertEquals("收藏", text(favo.getWindow().getDecorView(), R.id.categoryTitle));
        assertEquals(favourites, titles(shown));
        View first = row(shown, 1);
        // The date shown is expected to be today's date in yyyy-MM-dd form, not the date of the
        // quote.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(first, R.id.postDate));
        assertEquals(px(16, TypedValue.COMPLEX_UNIT_SP), ((TextView) first.findViewById(R.id.postTitle)).getTextSize(), 0.01);
        // The picture spans the screen width less 16 dp, rounded to whole pixels. For example,
        // with a 480 px wide screen at density 1, 480 − 16 gives 464.
        int width = favo.getResources().getDisplayMetrics().widthPixels - (int) (px(16, TypedValue.COMPLEX_UNIT_DIP) + 0.5f);
        View picture = first.findViewById(R.id.postImageContainer);
        assertEquals(width, picture.getWidth());
        // The height keeps the picture's aspect ratio. For example, with a width of 464 and a 640
        // × 480 picture, 464 / 640 × 480 rounds to 348.
        assertEquals(Math.round((float) width / newest.getInt("pic_w") * newest.getInt("pic_h")), picture.getHeight());
        assertEquals(View.VISIBLE, first.findViewById(R.id.postImage).getVisibility());

        // Cancelling the top (newest) row leaves only the row that was favourited first.
        tapIn(first, "取消");
        assertEquals(favourites.subList(1, 2), titles(shown));
        // The one that stays is row 1 on the home list, the first one favourited. Its weibo_id is
        // what the server must still hold.
        String kept = ((MainContainerView) row(list(home), 1)).rowInfo.getString("weibo_id");
        // The server copy is updated asynchronously, so the check is repeated through App.until
        // until the list equals exactly the remaining id.
        assertTrue(App.until(() -> serverFavourites(user).equals(Collections.singletonList(kept))));
        tapIn(favo.getWindow().getDecorView(), "返回");
        assertTrue(favo.isFinishing());
        // Gone from the database too: the screen opened again no longer lists it.
        assertEquals(favourites.subList(1, 2), titles(open(home).<ListView>findViewById(R.id.lv_news)));
    }

    @Test
    public void favouritesComeTenAPageAndSaySoWhenThereAreNoneOrNoMore() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        App.tap("我的");
        // A logged-out user with an empty database sees the empty hint in the list footer.
        FavoActivity none = open(home);
        assertEquals("暂无收藏数据", text(none.findViewById(R.id.lv_news), R.id.xlistview_footer_hint_textview));
        none.finish();

        App.tap("首页");
        ListView quotes = list(home);
        // more loads a second page of quotes on the home list, so that twelve rows exist to
        // favourite.
        more(quotes);
        List<String> favourites = new ArrayList<>();
        // Twelve favourites are one more than a full page of ten. The list is built newest first,
        // as on the favourites screen.
        for (int p = 1; p <= 12; p++) {
            View row = row(quotes, p);
            tapIn(row, "收藏");
            favourites.add(0, text(row, R.id.postTitle));
        }
        App.tap("我的");
        FavoActivity favo = open(home);
        ListView shown = favo.findViewById(R.id.lv_news);
        // Only the ten newest favourites are on the first page.
        assertEquals(favourites.subList(0, 10), titles(shown));
        more(shown);
        // The next page adds the two oldest, so all twelve are shown in order.
        assertEquals(favourites, titles(shown));
        more(shown);
        // A third request finds nothing, says so in a toast, and leaves the list unchanged.
        assertEquals("没有更多收藏了!", ShadowToast.getTextOfLatestToast());
        assertEquals(favourites, titles(shown));
    }

    @Test
    public void aVideoFavouriteShowsItsPlayer() throws Exception {
        TabMainActivity home = App.launch(TabMainActivity.class);
        // The channel screen is opened directly with the category extras for 视频 (id 1001), so its
        // first row is a video quote.
        Intent channel = new Intent(home, MainActivity.class).putExtra("cateId", "1001").putExtra("cateName", "视频");
        MainActivity videos = Robolectric.buildActivity(MainActivity.class, channel).setup().get();
        App.settle();
        View video = row((ListView) videos.findViewById(R.id.lv_news), 1);
        JSONObject quote = ((MainContainerView) video).rowInfo;
        tapIn(video, "收藏");
        videos.finish();

        App.tap("我的");
        FavoActivity favo = open(home);
        View row = row((ListView) favo.findViewById(R.id.lv_news), 1);
        assertEquals(Collections.singletonList(quote.getString("title")), titles((ListView) favo.findViewById(R.id.lv_news)));
        // A video favourite hides the still picture and shows the player instead.
        assertEquals(View.GONE, row.findViewById(R.id.postImage).getVisibility());
        View player = row.findViewById(R.id.videoplayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        player.performClick();
        // A click on the player starts an activity whose data is the quote's web_url.
        assertEquals(quote.getString("web_url"), shadowOf(favo).getNextStartedActivity().getDataString());

        // No video is full screen, so the back key leaves.
        favo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        favo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(favo.isFinishing());
    }

    @Test
    public void aVideoFavouriteOffersNoCardOrPoster() {
        TabMainActivity home = App.launch(TabMainActivity.class);
        Intent channel = new Intent(home, MainActivity.class).putExtra("cateId", "1001").putExtra("cateName", "视频");
        MainActivity videos = Robolectric.buildActivity(MainActivity.class, channel).setup().get();
        App.settle();
        tapIn(row((ListView) videos.findViewById(R.id.lv_news), 1), "收藏");
        videos.finish();

        App.tap("我的");
        // The share panel of a video favourite is checked for the copy-text entry. The card and
        // poster entries must be absent.
        tapIn(row((ListView) open(home).findViewById(R.id.lv_news), 1), "分享");
        List<String> panel = App.screenTexts();
        assertTrue(panel.contains("复制文字"));
        assertFalse(panel.contains("心语日历") || panel.contains("心语海报"));
    }

    /** The news_id of each favourite the server keeps for the user. */
    private static List<String> serverFavourites(String user) {
        try {
            // The server answers with a JSON array of favourite rows. A body that does not parse
            // fails the test as an AssertionError.
            JSONArray rows = new JSONArray(get("/xinyu_favo/serverToLocal.php?user_uuid=" + user));
            List<String> out = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                out.add(rows.getJSONObject(i).getString("news_id"));
            }
            return out;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** 我的 → 我的收藏, as the user taps it. */
    private static FavoActivity open(TabMainActivity home) {
        // This tap starts FavoActivity only as an intent. The activity is built from that intent
        // and allowed to settle, so its list is loaded before it is returned.
        App.tap("我的收藏");
        FavoActivity favo = Robolectric.buildActivity(FavoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        App.settle();
        return favo;
    }
}
