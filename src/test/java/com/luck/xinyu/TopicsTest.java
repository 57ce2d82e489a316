/*
 * Robolectric tests that drive the topic list (发现 → 话题讨论) and a topic's comment screen by tapping
 * visible text through the App helpers, then check the shown texts, toasts, window counts, the
 * local xUtils database and the server's own answers. Each test reaches a screen through topics()
 * or topic(), which chain activity starts with open(): every tap that starts an activity is
 * followed by building that activity from the recorded Intent. row(), top() and edit() find views
 * inside the current windows, and send() posts a comment through the dialog that the comment field
 * opens. The default very tall screen lets the lists lay out many rows at once, so texts() and
 * App.find can see them without scrolling.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.xinyu.entities.TopicCommJubao;
import com.luck.xinyu.entities.TopicCommZan;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.Options;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.util.Arrays;
import java.util.List;

import static com.luck.xinyu.QuotesTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 发现 → 话题讨论: the topic list, a topic's comments, commenting, replying, liking, reporting, deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h8000dp")
public class TopicsTest {

    @Test
    public void listPagesReloadsAndOpensATopic() {
        TabMainActivity tab = App.launch(TabMainActivity.class);
        // The topic list is the activity that the tab screen started after the two taps.
        Activity list = topics(tab);
        final ListView rows = (ListView) list.findViewById(R.id.lv_news);
        assertTrue(texts(list).containsAll(Arrays.asList("今年你最大的收获是什么？", "2026-12-14", "已有3人参与")));
        final ImageView pic = (ImageView) rows.findViewById(R.id.book_icon);
        // The topic picture loads asynchronously, so this polls with App.until instead of checking
        // once.
        assertTrue("topic picture", App.until(() -> pic.getDrawable() != null));

        // The first 查看更多 appends page 2; a second tap finds no further page and only shows the
        // last-page toast.
        App.tap("查看更多");
        assertTrue(texts(list).contains("你最想对十年前的自己说什么？"));
        App.tap("查看更多");
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());

        // A pull-to-refresh reloads from page 1, so the page-2 topic must no longer be among the
        // texts.
        pull(rows);
        assertFalse("reload drops page 2", texts(list).contains("你最想对十年前的自己说什么？"));

        App.tap("用一句话形容今天的心情");
        Activity detail = open(list).get();
        assertTrue(texts(detail).containsAll(Arrays.asList("用一句话形容今天的心情", "2026-12-15", "热门评论", "最新评论",
                "有点累，但还想再努力一下。", "同意楼上，今天也很满足。", "晴天：平静，但很满足。")));
        // The text appears before this only inside the quoted reply "晴天：平静，但很满足。", which is a
        // different string, so it is absent until 查看更多 loads the comment itself.
        assertFalse(texts(detail).contains("平静，但很满足。"));
        App.tap("查看更多");
        assertTrue(texts(detail).contains("平静，但很满足。"));
        App.tap("返回");
        assertTrue(list.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void failedRefreshKeepsTheCommentsShown() {
        Activity detail = topic(App.launch(TabMainActivity.class), "用一句话形容今天的心情");
        ListView list = (ListView) detail.findViewById(R.id.lv_news);
        // With the JVM proxy port set to 1, the pull's request fails and the network-error toast
        // is awaited.
        System.setProperty("http.proxyPort", "1");
        pull(list);
        assertTrue(App.until(() -> "网络连接失败!".equals(ShadowToast.getTextOfLatestToast())));
        App.server();
        // Scrolling to the second-to-last row lays out the rows further down, where the expected
        // comment must still be found after the failed refresh.
        list.setSelection(list.getCount() - 2);
        App.advance(100);
        assertTrue(texts(detail).toString(), texts(detail).contains("像一杯温水。"));
    }

    @Test
    public void firstCommentOnATopicShowsAtOnce() {
        Activity detail = topic(App.login(), "晒晒你窗外的风景");
        // 快来抢沙发吧~ is the placeholder of a topic with no comments; the first comment must replace
        // it without a reload.
        assertTrue(texts(detail).contains("快来抢沙发吧~"));
        send(detail, "窗外有棵树");
        assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(detail).containsAll(Arrays.asList("最新评论", "窗外有棵树")));
        assertFalse(texts(detail).contains("快来抢沙发吧~"));
    }

    /** A topic whose newest part is left empty (its only, liked, comment deleted) shows the next comment. */
    @Test
    public void commentAfterTheNewestPartIsEmptiedShowsAtOnce() {
        Activity detail = topic(App.login(), "失眠的时候你会想什么？");
        send(detail, "数羊");
        // Liking the own comment and then pulling makes it appear under 热门评论, so deleting it
        // leaves the newest part with nothing in it.
        row("数羊").findViewById(R.id.buttonZanContainer).performClick();
        App.settle();
        pull(detail.findViewById(R.id.lv_news));
        assertTrue(texts(detail).contains("热门评论"));
        App.tap("数羊");
        App.tapItem("删除");
        assertFalse(texts(detail).contains("数羊"));

        send(detail, "听雨");
        assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(detail).contains("听雨"));
    }

    @Test
    public void replyNamesWhomItAnswersAndTellsThem() throws Exception {
        Activity detail = topic(App.login(), "用一句话形容今天的心情");
        // SEED_1 is the uid whose comm_num this reads before and after the reply; the reply must
        // raise it by exactly 1.
        int before = new JSONObject(App.get("/yulu/andriod20/notice/checkNotice.php?uid=" + SEED_1)).getInt("comm_num");
        App.tap("早上的咖啡特别好喝。");
        // top() is the newest window, here the menu for another user's comment, which offers reply
        // and report but not delete.
        assertEquals(Arrays.asList("回复", "举报"), App.texts(top()));
        App.tapItem("回复");
        // The field's hint names the author of the comment being answered.
        assertEquals("回复 晴天", edit().getHint().toString());
        edit().setText("我也爱咖啡");
        App.tap("发送");

        assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
        List<String> reply = App.texts(row("我也爱咖啡"));
        // The reply row quotes the answered comment as "author：text".
        assertTrue(reply.toString(), reply.contains("晴天：早上的咖啡特别好喝。"));
        int after = new JSONObject(App.get("/yulu/andriod20/notice/checkNotice.php?uid=" + SEED_1)).getInt("comm_num");
        assertEquals(before + 1, after);
    }

    @Test
    public void likeRaisesTheCountOnceAndIsRemembered() throws Exception {
        TabMainActivity tab = App.login();
        String me = ACache.get(tab).getAsString("user_uuid");
        // Liking comment 6 straight through the server before opening the topic gives it a 热门评论
        // part, which the next assertion relies on.
        App.post("/yulu/andriod20/topic/topic_comm_zan.php", "topic_id", "15", "uid", me, "zan_id", "6");
        Activity detail = topic(tab, "用一句话形容今天的心情");
        assertTrue(texts(detail).contains("热门评论"));

        View row = row("想放个长假。");
        TextView count = (TextView) row.findViewById(R.id.zanNumText);
        int before = Integer.parseInt(count.getText().toString());
        row.findViewById(R.id.buttonZanContainer).performClick();
        App.settle();
        assertEquals(String.valueOf(before + 1), count.getText().toString());
        assertEquals(R.drawable.zan_already,
                shadowOf(row.findViewById(R.id.buttonZan).getBackground()).getCreatedFromResId());
        // The like is remembered in the local table keyed by comment id and uid; the second click
        // is refused with 已经赞过了！ and the count stays at before + 1.
        assertNotNull(x.getDb(Options.getDbOptions()).selector(TopicCommZan.class)
                .where("comm_id", "=", "10").and("uid", "=", me).findFirst());
        row.findViewById(R.id.buttonZanContainer).performClick();
        App.settle();
        assertEquals("已经赞过了！", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(before + 1), count.getText().toString());

        // This row's like is refused with a different toast from the remembered case above, and
        // its count text must not change.
        View liked = row("晴转多云。");
        String already = ((TextView) liked.findViewById(R.id.zanNumText)).getText().toString();
        liked.findViewById(R.id.buttonZanContainer).performClick();
        App.settle();
        assertEquals("你已经赞过了", ShadowToast.getTextOfLatestToast());
        assertEquals(already, ((TextView) liked.findViewById(R.id.zanNumText)).getText().toString());
    }

    @Test
    public void reportIsSentOnceAndRemembered() throws Exception {
        TabMainActivity tab = App.login();
        String me = ACache.get(tab).getAsString("user_uuid");
        topic(tab, "用一句话形容今天的心情");
        App.tap("像一杯温水。");
        App.tapItem("举报");
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        // The report is stored locally under comment id 4 and this uid; the second attempt is
        // refused with its own toast.
        assertNotNull(x.getDb(Options.getDbOptions()).selector(TopicCommJubao.class)
                .where("comm_id", "=", "4").and("uid", "=", me).findFirst());
        App.tap("像一杯温水。");
        App.tapItem("举报");
        assertEquals("您已经举报过这条评论了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownCommentOffersOnlyDeleteAndGoes() throws Exception {
        Activity detail = topic(App.login(), "你有多久没有给父母打电话了？");
        send(detail, "今晚就打");
        App.tap("今晚就打");
        // On the user's own comment the menu holds only 删除.
        assertEquals(Arrays.asList("删除"), App.texts(top()));
        App.tapItem("删除");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(detail).contains("今晚就打"));
        // Deleting the only comment brings the empty-topic placeholder back.
        assertTrue(texts(detail).contains("快来抢沙发吧~"));
        // The server's comment list for topic 11 answers nodata, so the delete reached the server,
        // not just the screen.
        assertEquals("nodata", App.get("/yulu/andriod20/topic/topic_comm_list.php?id=11"));
    }

    @Test
    public void loggedOutIsAskedToLogIn() {
        Activity detail = topic(App.launch(TabMainActivity.class), "用一句话形容今天的心情");
        // The window count is kept so each logged-out action can be shown to open no dialog, only
        // a toast.
        int windows = App.windows().size();
        detail.findViewById(R.id.tv_comment_fake_button).performClick();
        App.settle();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(windows, App.windows().size());

        View row = row("晴转多云。");
        String count = ((TextView) row.findViewById(R.id.zanNumText)).getText().toString();
        // Clearing the toasts stops the earlier 请先登录！ from satisfying the next check.
        ShadowToast.reset();
        row.findViewById(R.id.buttonZanContainer).performClick();
        App.settle();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(count, ((TextView) row.findViewById(R.id.zanNumText)).getText().toString());

        // Reply and report from the comment menu must both stop at the login toast without opening
        // a window.
        for (String item : new String[]{"回复", "举报"}) {
            ShadowToast.reset();
            App.tap("晴转多云。");
            App.tapItem(item);
            assertEquals(item, "请先登录！", ShadowToast.getTextOfLatestToast());
            assertEquals(item, windows, App.windows().size());
        }
    }

    /**
     * The uid whose notice count the reply test reads; its comment is the one that test answers.
     */
    static final String SEED_1 = "5eed0001-0000-4000-8000-000000000001";

    /** 发现 → 话题讨论. */
    static Activity topics(TabMainActivity tab) {
        App.tap("发现");
        App.tap("话题讨论");
        // open(tab) is used because the tab activity is the one that started the list.
        return open(tab).get();
    }

    /** 发现 → 话题讨论 → the topic with this title. */
    static Activity topic(TabMainActivity tab, String title) {
        Activity list = topics(tab);
        App.tap(title);
        return open(list).get();
    }

    /** Brings up the activity that this one started, as the host would. */
    static ActivityController<? extends Activity> open(Activity from) {
        // The shadow records the Intent of the last startActivity call; it is null when the tap
        // started nothing, which fails with the source activity named.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened from " + from, next);
        try {
            // The target class comes from the Intent's component name, so the activity is built as
            // the app itself asked for it.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, and settle()
            // then lets its queued work, such as the first load, finish.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, next).setup();
            App.settle();
            return c;
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test as an assertion error rather than a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static List<String> texts(Activity a) {
        return App.texts(a.getWindow().getDecorView());
    }

    static View top() {
        List<View> ws = App.windows();
        // The last window is the one added most recently, such as an open menu or dialog.
        return ws.get(ws.size() - 1);
    }

    /** The comment row that shows this text. */
    private static View row(String text) {
        View v = App.find(text);
        assertNotNull(text, v);
        // Climbs parents from the matched text up to the first view that holds a like button
        // container, which is the whole comment row; the text must lie inside a row for this to
        // stop.
        while (v.findViewById(R.id.buttonZanContainer) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static EditText edit() {
        return edit(top());
    }

    private static EditText edit(View v) {
        // Depth-first search in child order; it returns the first EditText found, or null when the
        // tree has none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Writes a comment through the comment field and its dialog. */
    private static void send(Activity detail, String text) {
        // The fake button opens the comment dialog, whose field edit() finds in the topmost window
        // once settle() has shown it.
        detail.findViewById(R.id.tv_comment_fake_button).performClick();
        App.settle();
        edit().setText(text);
        App.tap("发送");
    }

}
