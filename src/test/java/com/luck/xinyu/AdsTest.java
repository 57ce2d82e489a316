/*
 * Robolectric tests of the ads in the home quote list and under articles, steered by the stub
 * server's nativeAd and banner_ad settings. Each test sets a kind and launches TabMainActivity
 * through App. It reaches list rows with row(), which scrolls a position into view first, and taps
 * with tapIn, which clicks the nearest clickable ancestor of a shown text. The @After method sets
 * both settings back to off, because the server sits in a static field and keeps its settings for
 * later tests.
 */
package com.luck.xinyu;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.xinyu.view.MainContainerView;
import com.luck.xinyu.view.NativePostContainerView;
import com.luck.xinyu.view.NullPostContainerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ads in the quote lists (nativeAd) and the banner below an article (banner_ad). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void resetServer() {
        App.server().setting("nativeAd", "off");
        App.server().setting("banner_ad", "off");
    }

    @Test
    public void quoteListShowsTheAdsOfEachKind() {
        MainFragment list = homeList("qq_u");
        // Positions 4 and 9 are expected to hold the first and second ad, so n is 1 then 2 and the
        // download count reads 12000 then 24000.
        for (int position : new int[]{4, 9}) {
            int n = position == 4 ? 1 : 2;
            NativePostContainerView ad = (NativePostContainerView) row(list.myListView, position);
            assertEquals("示例应用 " + n, text(ad, R.id.postHeader));
            assertEquals("这是第 " + n + " 条示例广告，点击了解详情", text(ad, R.id.postTitle));
            assertEquals("已有" + 12000 * n + "人下载", text(ad, R.id.downCount));
            assertEquals("下载", text(ad, R.id.downBtnText));
            assertEquals(R.drawable.native_rate_star_ff,
                    shadowOf(((ImageView) ad.findViewById(R.id.appStarImg)).getDrawable()).getCreatedFromResId());
            final ImageView picture = (ImageView) ad.findViewById(R.id.postImage);
            // The picture arrives asynchronously; until() idles the main looper for up to 15
            // seconds until a drawable is set.
            assertTrue(App.until(() -> picture.getDrawable() != null));
            // The user icon must have been replaced, no longer showing the tab_user resource.
            assertTrue(shadowOf(((ImageView) ad.findViewById(R.id.userIcon)).getDrawable()).getCreatedFromResId()
                    != R.drawable.tab_user);
        }

        for (String kind : new String[]{"qq_e", "bu_e"}) {
            list = homeList(kind);
            for (int position : new int[]{4, 9}) {
                // The express kinds render into the iv_listitem_express slot, which must hold
                // exactly one child showing 广告.
                ViewGroup slot = (ViewGroup) row(list.myListView, position).findViewById(R.id.iv_listitem_express);
                assertEquals(kind, 1, slot.getChildCount());
                assertTrue(kind, App.texts(slot).contains("广告"));
            }
        }

        list = homeList("off");
        // With ads off, every row from position 1 to the number of loaded rows is an ordinary
        // MainContainerView.
        for (int position = 1; position <= list.rowsArray.length(); position++) {
            assertTrue(row(list.myListView, position) instanceof MainContainerView);
        }
    }

    @Test
    public void adsAreLoadedAgainWithEachPage() {
        MainFragment list = homeList("qq_u");
        Object before = ((NativePostContainerView) row(list.myListView, 4)).adInfo;
        ListView lv = list.myListView;
        // Selecting near the end and then scrolling by 3000 pixels brings the 查看更多 footer into
        // view; each advance lets the list lay out and requests answer.
        lv.setSelection(lv.getCount() - 2);
        App.advance(100);
        lv.scrollListBy(3000);
        App.advance(100);
        tapIn(lv, "查看更多");
        // The extra page brings the list to 22 rows, and row 4 must carry a new ad object that
        // still shows the first ad.
        assertEquals(22, list.rowsArray.length());
        NativePostContainerView after = (NativePostContainerView) row(lv, 4);
        assertNotSame(before, after.adInfo);
        assertEquals("示例应用 1", text(after, R.id.postHeader));
    }

    @Test
    public void dislikingAPangleAdTakesTheAdRowsAway() {
        MainFragment list = homeList("bu_e");
        View ad = row(list.myListView, 4);
        // Tapping × on the Pangle ad at row 4 must empty both ad positions, 4 and 9, not only the
        // tapped one.
        tapIn(ad, "×");
        App.advance(100);
        assertTrue(row(list.myListView, 4) instanceof NullPostContainerView);
        assertTrue(row(list.myListView, 9) instanceof NullPostContainerView);
    }

    @Test
    public void articleBannerFollowsTheOnlineConfig() {
        for (String kind : new String[]{"qq", "bu"}) {
            WebviewActivity web = openArticle(kind);
            View page = web.findViewById(R.id.helpWebView);
            ViewGroup banner = (ViewGroup) web.findViewById(R.id.bannerContainer);
            // full is the height of the WebView's parent; with a 50-pixel banner the page must
            // measure full - 50 and the banner's top sit there, so 800 would give 750 for both.
            int full = ((View) page.getParent()).getHeight();
            assertEquals(kind, 50, banner.getHeight());
            assertTrue(kind, App.texts(banner).contains("广告"));
            assertEquals(kind, full - 50, page.getMeasuredHeight());
            assertEquals(kind, full - 50, banner.getTop());

            // Closing the banner with × and waiting 500 ms must clear it and give the page the
            // whole height back.
            tapIn(banner, "×");
            App.advance(500);
            assertEquals(kind, 0, banner.getChildCount());
            assertEquals(kind, full, page.getMeasuredHeight());
        }

        WebviewActivity web = openArticle("off");
        ViewGroup banner = (ViewGroup) web.findViewById(R.id.bannerContainer);
        assertEquals(0, banner.getChildCount());
        assertEquals(((View) banner.getParent()).getHeight(), web.findViewById(R.id.helpWebView).getMeasuredHeight());
    }

    // ---- helpers ----

    /** Starts the app with the server's nativeAd set to kind and returns the 推荐 page. */
    private static MainFragment homeList(String kind) {
        // The setting must be in place before launch; the assertion checks that the fragment
        // picked up this kind as its nativeAdType.
        App.server().setting("nativeAd", kind);
        TabMainActivity home = App.launch(TabMainActivity.class);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // The 推荐 page is the MainFragment whose p_cateId is all.
            if (f instanceof MainFragment && "all".equals(((MainFragment) f).p_cateId)) {
                assertEquals(kind, ((MainFragment) f).nativeAdType);
                return (MainFragment) f;
            }
        }
        throw new AssertionError("no 推荐 page");
    }

    /** Starts the app with banner_ad set to kind, opens 美文 and taps its second article. */
    private static WebviewActivity openArticle(String kind) {
        App.server().setting("banner_ad", kind);
        TabMainActivity home = App.launch(TabMainActivity.class);
        tapIn(home.getWindow().getDecorView(), "美文");
        ArticleFragment articles = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ArticleFragment) {
                articles = (ArticleFragment) f;
            }
        }
        row(articles.myListView, 2).findViewById(R.id.book_full_layout).performClick();
        // Robolectric only records the Intent of a started activity, so WebviewActivity is built
        // from it, then 500 ms are advanced for its loads.
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        App.advance(500);
        return web;
    }

    private static View row(ListView lv, int position) {
        lv.setSelection(position);
        App.advance(100);
        // getChildAt counts from the first visible row, so position 9 with first visible row 7 is
        // child 2.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static void tapIn(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, text, found);
        if (found.isEmpty()) {
            throw new AssertionError("nothing reads " + text + ": " + App.texts(root));
        }
        // The first match in depth-first order is taken, then the walk climbs to the nearest
        // clickable ancestor before clicking and settling.
        View v = found.get(0);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        App.settle();
    }

    private static void collect(View v, String text, List<View> out) {
        // Hidden or gone subtrees are skipped whole, so their texts are never matched.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, out);
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
