/*
 * Checks the logged-in 我的 screens for a user's own comments and for the likes and replies other
 * users gave them, through Robolectric. Each test logs in and writes comments, likes and replies
 * straight to the test server with App.post, acting as seeded users. It then taps through the
 * screens and compares the texts shown, the count rows and the badges with what the server
 * reports. Screens opened by a tap are built with TopicsTest.open. back() drives the lifecycle by
 * hand so the screen below resumes and shows fresh counts.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.widget.ListView;

import com.luck.xinyu.tool.ACache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;

import static com.luck.xinyu.App.get;
import static com.luck.xinyu.TopicsTest.open;
import static com.luck.xinyu.App.post;
import static com.luck.xinyu.TopicsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 我的 → 我的评论 and 消息提醒 (点赞, 回复), logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h8000dp")
public class NoticesTest {
    /**
     * Shared with TopicsTest so both tests refer to the same seeded user.
     */
    private static final String SEED_1 = TopicsTest.SEED_1;
    /**
     * A second seeded user, the other side of the likes and replies below.
     */
    private static final String SEED_2 = "5eed0002-0000-4000-8000-000000000002";

    @Test
    public void myCommentsPageAndOpenTheirTopic() throws Exception {
        TabMainActivity tab = App.login();
        // Read only after login, which leaves the user's uuid in ACache.
        String me = ACache.get(tab).getAsString("user_uuid");
        // The oldest of eleven own comments (this one, the reply below and nine notes), so it
        // falls off the first page.
        comment(me, "10", "第一本是小王子");
        // Another user's comment on the same topic; its id is the target of the reply.
        String theirs = comment(SEED_1, "10", "推荐《活着》");
        // The reply carries the replied-to name and text, which the list shows as
        // reply_uname：reply_con.
        post("/yulu/andriod20/topic/topic_comm.php", "topic_id", "10", "uid", me, "con", "我也是",
                "reply_id", theirs, "reply_uid", SEED_1, "reply_uname", "晴天", "reply_con", "推荐《活着》");
        for (int i = 1; i <= 9; i++) {
            comment(me, "10", "读书笔记" + i);
        }
        App.tap("我的");
        App.tap("我的评论");
        Activity comms = open(tab).get();
        // The newest note and the reply are on the first page, the reply with its quoted comment
        // under it.
        assertTrue(texts(comms).containsAll(Arrays.asList("读书笔记9", "我也是", "晴天：推荐《活着》")));
        assertFalse(texts(comms).contains("第一本是小王子"));
        App.tap("查看更多");
        assertTrue(texts(comms).contains("第一本是小王子"));
        // With every comment loaded the footer no longer offers more.
        assertFalse(texts(comms).contains("查看更多"));

        // Tapping a comment opens its topic, here topic 10, whose text is then on screen.
        App.tap("第一本是小王子");
        assertTrue(texts(open(comms).get()).contains("推荐一本让你受益的书"));
    }

    @Test
    public void likesReceivedClearTheirCount() throws Exception {
        TabMainActivity first = App.login();
        String me = ACache.get(first).getAsString("user_uuid");
        // Six own comments on topic 7: SEED_2 likes all six and SEED_1 the first five, eleven
        // likes in all.
        for (int i = 0; i < 6; i++) {
            String id = comment(me, "7", "一见钟情" + i);
            like(SEED_2, id);
            if (i < 5) {
                like(SEED_1, id);
            }
        }
        // A fresh start makes the app ask for unread counts; the badge shows only once that answer
        // arrives, so it is polled.
        ActivityController<TabMainActivity> tab = relaunch();
        assertTrue(App.until(() -> tab.get().tabMyTextview.isShowBadge()));
        App.tap("我的");
        assertTrue(((BGABadgeLinearLayout) tab.get().findViewById(R.id.lyNotice)).isShowBadge());
        App.tap("消息提醒");
        ActivityController<? extends Activity> notice = open(tab.get());
        // The 点赞 row shows 11; 回复 has no count because nobody replied.
        assertEquals(Arrays.asList("点赞", "11", "›", "回复", "›"), rows(notice.get()));

        App.tap("点赞");
        ActivityController<? extends Activity> zans = open(notice.get());
        // Just opening the likes list has already cleared the server's like count.
        assertEquals(0, unread(me).getInt("zan_num"));
        // Only part of the eleven likes is on the first page; 查看更多 brings SEED_2's sixth, beside
        // SEED_1's five.
        assertEquals(5, Collections.frequency(texts(zans.get()), "木子"));
        App.tap("查看更多");
        assertEquals(6, Collections.frequency(texts(zans.get()), "木子"));
        assertEquals(5, Collections.frequency(texts(zans.get()), "晴天"));

        // Tapping a liker opens the topic of the liked comment, topic 7.
        App.tap("木子");
        assertTrue(texts(open(zans.get()).get()).contains("你相信一见钟情吗？"));
        // Back on 消息提醒, the like count has gone.
        back(zans, notice);
        assertEquals(Arrays.asList("点赞", "›", "回复", "›"), rows(notice.get()));
    }

    @Test
    public void repliesReceivedAndCountsClearedTakeTheBadgesAway() throws Exception {
        TabMainActivity first = App.login();
        String me = ACache.get(first).getAsString("user_uuid");
        String id = comment(me, "6", "今年学会游泳");
        // Eleven replies by SEED_2 to my comment, 加油0 to 加油10, with 加油0 the oldest.
        for (int i = 0; i <= 10; i++) {
            post("/yulu/andriod20/topic/topic_comm.php", "topic_id", "6", "uid", SEED_2, "con", "加油" + i,
                    "reply_id", id, "reply_uid", me, "reply_uname", "我", "reply_con", "今年学会游泳");
        }
        // One like, so 点赞 shows 1 beside the 11 replies.
        like(SEED_2, id);
        ActivityController<TabMainActivity> tab = relaunch();
        assertTrue(App.until(() -> tab.get().tabMyTextview.isShowBadge()));
        App.tap("我的");
        App.tap("消息提醒");
        ActivityController<? extends Activity> notice = open(tab.get());
        assertEquals(Arrays.asList("点赞", "1", "›", "回复", "11", "›"), rows(notice.get()));

        App.tap("回复");
        ActivityController<? extends Activity> replies = open(notice.get());
        // Opening the replies list clears the server's reply count.
        assertEquals(0, unread(me).getInt("comm_num"));
        assertTrue(texts(replies.get()).containsAll(Arrays.asList("木子", "加油10", "我：今年学会游泳")));
        // The oldest reply lies past the first page until 查看更多 is tapped.
        assertFalse(texts(replies.get()).contains("加油0"));
        App.tap("查看更多");
        assertTrue(texts(replies.get()).contains("加油0"));
        App.tap("加油0");
        assertTrue(texts(open(replies.get()).get()).contains("说说你的小目标"));
        back(replies, notice);
        // Only the reply count is gone; the like count stays until its own list is opened.
        assertEquals(Arrays.asList("点赞", "1", "›", "回复", "›"), rows(notice.get()));

        App.tap("点赞");
        // Opening and leaving the likes list clears that count too.
        back(open(notice.get()), notice);
        assertEquals(Arrays.asList("点赞", "›", "回复", "›"), rows(notice.get()));
        back(notice, tab);
        // With both counts at zero, the badges on 消息提醒 and on the 我的 tab are gone once the tab
        // resumes.
        assertFalse(((BGABadgeLinearLayout) tab.get().findViewById(R.id.lyNotice)).isShowBadge());
        assertFalse(tab.get().tabMyTextview.isShowBadge());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void failedRefreshKeepsTheRepliesShown() throws Exception {
        TabMainActivity tab = App.login();
        String me = ACache.get(tab).getAsString("user_uuid");
        for (int i = 0; i < 10; i++) {
            // Ten replies to me with no replied-to comment, 加油0 the oldest.
            post("/yulu/andriod20/topic/topic_comm.php", "topic_id", "6", "uid", SEED_2, "con", "加油" + i, "reply_uid", me);
        }
        App.tap("我的");
        App.tap("消息提醒");
        Activity notice = open(tab).get();
        App.tap("回复");
        Activity replies = open(notice).get();
        ListView list = (ListView) replies.findViewById(R.id.lv_news);
        // Proxy port 1 makes the app's requests fail, so the pull-to-refresh below fails.
        System.setProperty("http.proxyPort", "1");
        QuotesTest.pull(list);
        assertTrue(App.until(() -> "网络连接失败!".equals(ShadowToast.getTextOfLatestToast())));
        App.server();
        // Scroll near the end, where the oldest reply sits, and give the list time to settle.
        list.setSelection(list.getCount() - 2);
        App.advance(100);
        // The failed refresh left the loaded replies in place; on failure the message lists the
        // texts on screen.
        assertTrue(texts(replies).toString(), texts(replies).contains("加油0"));
    }

    @Test
    public void emptyListsSaySo() {
        TabMainActivity tab = App.login();
        App.tap("我的");
        App.tap("我的评论");
        ActivityController<? extends Activity> comms = open(tab);
        assertTrue(texts(comms.get()).contains("您还没有评论过"));
        comms.pause().stop().destroy();

        App.tap("消息提醒");
        ActivityController<? extends Activity> notice = open(tab);
        // With nothing received, neither row has a count.
        assertEquals(Arrays.asList("点赞", "›", "回复", "›"), rows(notice.get()));
        App.tap("点赞");
        ActivityController<? extends Activity> zans = open(notice.get());
        assertTrue(texts(zans.get()).contains("暂时没有收到赞"));
        back(zans, notice);
        App.tap("回复");
        assertTrue(texts(open(notice.get()).get()).contains("暂时没有收到回复"));
    }

    /** My comment, written on the server as the app writes it; gives its id. */
    private static String comment(String me, String topic, String text) throws Exception {
        // The server answers with the new comment as JSON; its id is what likes and replies point
        // at.
        return new JSONObject(post("/yulu/andriod20/topic/topic_comm.php", "topic_id", topic, "uid", me, "con", text))
                .getString("id");
    }

    /** Another user likes that comment. */
    private static void like(String who, String commentId) throws Exception {
        post("/yulu/andriod20/topic/topic_comm_zan.php", "uid", who, "zan_id", commentId);
    }

    /**
     * The server's unread counts for the user: zan_num for likes, comm_num for replies.
     */
    private static JSONObject unread(String me) throws Exception {
        return new JSONObject(get("/yulu/andriod20/notice/checkNotice.php?uid=" + me));
    }

    /** The app started again by its user (still logged in). */
    private static ActivityController<TabMainActivity> relaunch() {
        // setup() creates, starts and resumes the activity; settle lets its start-up requests
        // finish.
        ActivityController<TabMainActivity> c = Robolectric.buildActivity(TabMainActivity.class).setup();
        App.settle();
        return c;
    }

    /** Back from the top activity to the one under it. */
    private static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> under) {
        // Mirrors Android's order: the lower activity is stopped and the top one destroyed. Only a
        // stopped activity can restart, so the lower screen then passes through onRestart and
        // onResume as on a device.
        under.pause().stop();
        top.pause().stop().destroy();
        under.restart().resume();
        App.settle();
    }

    /** NoticeActivity's rows as shown: 点赞 and 回复, each with its count when it has one. */
    private static List<String> rows(Activity notice) {
        List<String> t = texts(notice);
        // Everything from 点赞 to the end, dropping the texts above it. A count appears only when it
        // is above zero, e.g. 点赞, 11, ›, 回复, ›.
        return t.subList(t.indexOf("点赞"), t.size());
    }
}
