/*
 * Drives the diary end to end under Robolectric: the list, writing, the detail screen, the month
 * calendar, the mood chart and the logged-out case. Test data is written and checked over HTTP
 * through seed(), get() and uid(), acting for the logged-in user with the ids in ACache. Screens
 * are linked by hand: next() takes the last start request the application recorded, builds that
 * activity, and keeps its controller in controllers and its intent in request. back() destroys the
 * finished child and delivers its result to the parent. Dates come from today and prev, one month
 * before, so the checks hold in any month.
 */
package com.luck.xinyu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.luck.xinyu.diary.DiaryChartActivity;
import com.luck.xinyu.diary.DiaryDetailActivity;
import com.luck.xinyu.diary.DiaryPostActivity;
import com.luck.xinyu.diary.DiaryScrollActivity;
import com.luck.xinyu.tool.ACache;
import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.weiget.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 心情日记: the list, writing, the detail screen, the month calendar and the mood chart. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    /**
     * The empty-list text is matched whole, including its line break.
     */
    private static final String TIP = "还没有日记\n点下面的「写日记」，记下今天的心情吧";
    private static final String OFFER = "这一天没有写过日记，是否现在写一篇？";
    private static final String TOO_FEW = "本月需要至少两个心情才可以生成曲线哦~";

    /**
     * JUnit makes a new instance for each test, so today and prev are fixed once per test;
     * minusMonths clamps to the month's end, and tests use prev only with withDayOfMonth.
     */
    private final LocalDate today = LocalDate.now();
    private final LocalDate prev = today.minusMonths(1);
    /**
     * Every built activity is kept with its controller so a later step can pause, stop and destroy
     * it.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * Set by login() or by launching; uid() reads the cache through it, so seed and get work only
     * after login.
     */
    private TabMainActivity main;
    /**
     * Overwritten by each next(), so tests copy it into a local when another screen opens before
     * back().
     */
    private Intent request;

    @Test
    public void writeTodaysDiaryAndSeeItInTheList() {
        login();
        Activity diary = openDiary();
        assertTrue(App.texts(diary.getWindow().getDecorView()).contains(TIP));

        App.tap("写日记");
        Activity post = next(DiaryPostActivity.class);
        Intent postRequest = request;
        assertEquals(postTitle(today), title(post));
        App.tap("高兴");
        type(post, "今天去公园散步，天气很好。");
        save(post);
        back(diary, post, postRequest);

        List<String> list = App.texts(diary.getWindow().getDecorView());
        assertFalse(list.contains(TIP));
        // The header shows the month without zero padding, then the day label with the weekday in
        // Chinese, then the full short text.
        assertTrue(list.toString(), list.containsAll(Arrays.asList(today.getYear() + "年" + today.getMonthValue() + "月",
                format("MM月dd日（EE）", today), "今天去公园散步，天气很好。")));
        // icon() gives the resource the drawable was made from; the 高兴 mood shows mood_good.
        assertEquals(R.drawable.mood_good, icon((ImageView) diary.findViewById(R.id.diaryIcon)));
    }

    @Test
    public void readEditShareAndDeleteADiary() throws Exception {
        login();
        String whole = "早上下了一场小雨，路上的行人都撑着伞匆匆走过，我在窗前喝着热茶，看着雨滴顺着玻璃慢慢滑下来，心里很安静。";
        LocalDate day = today.minusDays(3);
        seed(day, "good", whole);
        Activity diary = openDiary();

        // The text is longer than 40 characters, so the list shows it cut by shortOf().
        App.tap(shortOf(whole));
        Activity detail = next(DiaryDetailActivity.class);
        Intent detailRequest = request;
        assertTrue(App.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList(format("yy/MM/dd", day), "高兴")));
        assertEquals(R.drawable.mood_good, icon((ImageView) detail.findViewById(R.id.diaryIcon)));

        detail.findViewById(R.id.diary_edit).performClick();
        Activity edit = next(DiaryPostActivity.class);
        Intent editRequest = request;
        assertEquals(whole, ((EditText) edit.findViewById(R.id.add_diary_text)).getText().toString());
        App.tap("不爽");
        String changed = "傍晚雨停了，天边出现了一道彩虹，我和朋友在楼下的小店吃了一碗热腾腾的面，聊了很久很久才回家。";
        type(edit, changed);
        save(edit);
        // The edit's result goes back to the detail screen, which must show the new mood, its icon
        // and the new text.
        back(detail, edit, editRequest);
        assertTrue(App.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("不爽", changed)));
        assertEquals(R.drawable.mood_bad, icon((ImageView) detail.findViewById(R.id.diaryIcon)));

        detail.findViewById(R.id.diary_share).performClick();
        App.advance(100);
        App.tap("QQ");
        // Sharing writes the picture to aiXinYu/diary.jpg on external storage, which needs the
        // permission granted in login().
        assertTrue(new File(Environment.getExternalStorageDirectory(), "aiXinYu/diary.jpg").length() > 0);

        detail.findViewById(R.id.diary_back).performClick();
        back(diary, detail, detailRequest);
        assertTrue(App.texts(diary.getWindow().getDecorView()).contains(shortOf(changed)));

        App.tap(shortOf(changed));
        detail = next(DiaryDetailActivity.class);
        detail.findViewById(R.id.diary_del).performClick();
        App.settle();
        App.tap("确定");
        // request is still the detail's start here, since no screen opened after it.
        back(diary, detail, request);
        assertFalse(App.texts(diary.getWindow().getDecorView()).contains(shortOf(changed)));
        // The server answers "nodata" once the user has no diary left, so the delete reached the
        // server.
        assertEquals("nodata", get("http://api.example/yulu/andriod20/diary/list.php?uid=" + uid()));
    }

    @Test
    public void calendarShowsTheMonthsMoodsAndOpensItsDays() throws Exception {
        login();
        seed(prev.withDayOfMonth(11), "bad", "十一号的日记");
        Activity diary = openDiary();
        App.tap("日历");
        CalendarView cal = (CalendarView) diary.findViewById(R.id.calendar);
        TextView title = (TextView) diary.findViewById(R.id.title);
        // The calendar starts on the current month.
        assertEquals(month(today), title.getText().toString());

        diary.findViewById(R.id.last_month).performClick();
        App.settle();
        assertEquals(month(prev), title.getText().toString());
        assertEquals(R.drawable.mood_bad, mood(cal, prev.withDayOfMonth(11)));

        // A day that has a diary opens its detail screen directly.
        day(cal, prev.withDayOfMonth(11)).performClick();
        Activity detail = next(DiaryDetailActivity.class);
        assertTrue(App.texts(detail.getWindow().getDecorView()).contains("十一号的日记"));
        detail.findViewById(R.id.diary_back).performClick();
        back(diary, detail, request);

        // A day without a diary asks whether to write one; 是的 opens the writing screen for that
        // date.
        day(cal, prev.withDayOfMonth(2)).performClick();
        App.settle();
        App.tap("是的");
        Activity post = next(DiaryPostActivity.class);
        Intent postRequest = request;
        assertEquals(postTitle(prev.withDayOfMonth(2)), title(post));
        App.tap("狂喜");
        type(post, "补写的日记");
        save(post);
        back(diary, post, postRequest);
        assertEquals(R.drawable.mood_happy, mood(cal, prev.withDayOfMonth(2)));

        // From prev, two clicks go to this month and then the next one.
        diary.findViewById(R.id.next_month).performClick();
        diary.findViewById(R.id.next_month).performClick();
        App.settle();
        LocalDate next = today.plusMonths(1);
        assertEquals(month(next), title.getText().toString());
        day(cal, next.withDayOfMonth(15)).performClick();
        App.settle();
        // A future day starts nothing and offers nothing; peek leaves the recorded starts in
        // place.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertNull(App.find(OFFER));

        // A swipe to the right goes back one month.
        swipe(cal, true);
        assertEquals(month(today), title.getText().toString());
    }

    @Test
    public void editingOrDeletingADayChangesOnlyThatDay() throws Exception {
        login();
        seed(prev.withDayOfMonth(1), "good", "一号的日记");
        seed(prev.withDayOfMonth(11), "bad", "十一号的日记");
        seed(prev.withDayOfMonth(12), "happy", "十二号的日记");
        Activity diary = openDiary();
        App.tap("日历");
        CalendarView cal = (CalendarView) diary.findViewById(R.id.calendar);
        diary.findViewById(R.id.last_month).performClick();
        App.settle();

        day(cal, prev.withDayOfMonth(11)).performClick();
        Activity detail = next(DiaryDetailActivity.class);
        Intent detailRequest = request;
        detail.findViewById(R.id.diary_edit).performClick();
        Activity edit = next(DiaryPostActivity.class);
        Intent editRequest = request;
        // Only the mood changes; the text stays as loaded.
        App.tap("一般");
        save(edit);
        back(detail, edit, editRequest);
        detail.findViewById(R.id.diary_back).performClick();
        back(diary, detail, detailRequest);
        assertEquals(R.drawable.mood_normal, mood(cal, prev.withDayOfMonth(11)));

        day(cal, prev.withDayOfMonth(1)).performClick();
        detail = next(DiaryDetailActivity.class);
        detail.findViewById(R.id.diary_del).performClick();
        App.settle();
        App.tap("确定");
        back(diary, detail, request);
        // 0 means the day's mood picture is hidden, so only day 1 lost its mood.
        assertEquals(0, mood(cal, prev.withDayOfMonth(1)));
        assertEquals(R.drawable.mood_normal, mood(cal, prev.withDayOfMonth(11)));
        assertEquals(R.drawable.mood_happy, mood(cal, prev.withDayOfMonth(12)));
    }

    @Test
    public void chartDrawsTheMonthsMoodsAndShares() throws Exception {
        login();
        seed(today, "good", "今天的日记");
        seed(prev.withDayOfMonth(11), "bad", "十一号的日记");
        seed(prev.withDayOfMonth(12), "happy", "十二号的日记");
        Activity diary = openDiary();
        App.tap("日历");
        App.tap("本月心情走势");
        // This month has one mood, fewer than two, so the chart refuses and starts nothing.
        assertTrue(App.screenTexts().contains(TOO_FEW));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        App.advance(2000);

        // prev has two moods, 11 and 12, so the chart opens for it.
        diary.findViewById(R.id.last_month).performClick();
        App.settle();
        App.tap("本月心情走势");
        Activity chart = next(DiaryChartActivity.class);
        // The moods bad and happy go in date order as 2 and 5, and each date is month.day with the
        // month unpadded.
        assertEquals(Arrays.asList(2, 5), chart.getIntent().getIntegerArrayListExtra("moodArrayList"));
        assertEquals(Arrays.asList(prev.getMonthValue() + ".11", prev.getMonthValue() + ".12"),
                chart.getIntent().getStringArrayListExtra("dateArrayList"));
        assertEquals(month(prev), ((TextView) chart.findViewById(R.id.monthTitle)).getText().toString());

        chart.findViewById(R.id.diary_share).performClick();
        App.tap("QQ");
        // Sharing the chart writes aiXinYu/chart.jpg.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "aiXinYu/chart.jpg").length() > 0);
    }

    @Test
    public void reopenedDiaryShowsTheMonthAgain() throws Exception {
        login();
        seed(prev.withDayOfMonth(11), "bad", "十一号的日记");
        seed(prev.withDayOfMonth(12), "happy", "十二号的日记");
        Activity diary = openDiary();
        App.tap("日历");
        diary.findViewById(R.id.last_month).performClick();
        App.settle();
        // Refresh finishes the diary screen; it is destroyed before reopening, so the moods must
        // load again.
        diary.findViewById(R.id.buttonFunnyRefresh).performClick();
        assertTrue(diary.isFinishing());
        controllers.get(diary).pause().stop().destroy();
        App.settle();

        diary = openDiary();
        App.tap("日历");
        CalendarView cal = (CalendarView) diary.findViewById(R.id.calendar);
        diary.findViewById(R.id.last_month).performClick();
        App.settle();
        assertEquals(R.drawable.mood_bad, mood(cal, prev.withDayOfMonth(11)));
        day(cal, prev.withDayOfMonth(11)).performClick();
        App.settle();
        // The day has a diary, so no offer shows and the detail screen opens.
        assertNull(App.find(OFFER));
        Activity detail = next(DiaryDetailActivity.class);
        detail.findViewById(R.id.diary_back).performClick();
        back(diary, detail, request);
        App.tap("本月心情走势");
        assertNotNull(next(DiaryChartActivity.class));
    }

    @Test
    public void loggedOutTheDiaryAsksToLogIn() {
        main = App.launch(TabMainActivity.class);
        App.advance(6000);
        App.lastStarted(); // the start's permission request
        Activity diary = openDiary();
        assertTrue(App.texts(diary.getWindow().getDecorView()).contains(TIP));
        App.tap("写日记");
        // Logged out, writing only shows a toast.
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());

        App.tap("日历");
        // The toast is cleared before each step so an earlier toast cannot satisfy the next check.
        ShadowToast.reset();
        day((CalendarView) diary.findViewById(R.id.calendar), today).performClick();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        App.tap("本月心情走势");
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void writingChecksTheDayTheMoodAndTheText() throws Exception {
        login();
        seed(today, "good", "今天的日记");
        openDiary();
        App.tap("写日记");
        Activity post = next(DiaryPostActivity.class);
        // Today already has a diary, so the writing screen loads its text.
        assertEquals("今天的日记", ((EditText) post.findViewById(R.id.add_diary_text)).getText().toString());
        App.tap("我知道了");
        post.findViewById(R.id.diary_save).performClick();
        App.settle();
        // Saving the unchanged text refuses with a message.
        assertTrue(App.screenTexts().contains("没有修改日记哦"));
        post.findViewById(R.id.diary_back).performClick();
        App.settle();
        // Leaving unsaved asks first; 取消 keeps the screen open.
        assertTrue(App.screenTexts().contains("您还没有保存日记，是否现在退出？"));
        App.tap("取消");
        assertFalse(post.isFinishing());

        // The title bar opens the month picker.
        post.findViewById(R.id.centerBar).performClick();
        App.settle();
        CompactCalendarView picker = (CompactCalendarView) post.findViewById(R.id.compactcalendar_view);
        assertTrue(picker.isShown());
        // A swipe to the left shows next month, and a future day is refused.
        swipe(picker, false);
        tapDay(picker, today.plusMonths(1).withDayOfMonth(1));
        assertTrue(App.screenTexts().contains("只能选择今天或者今天之前的日期哦~"));
        App.advance(2000);
        swipe(picker, true);
        swipe(picker, true);
        // Two swipes to the right return to prev, whose first day is chosen; 是的 confirms the
        // switch and loads it empty.
        tapDay(picker, prev.withDayOfMonth(1));
        App.tap("是的");
        assertEquals(postTitle(prev.withDayOfMonth(1)), title(post));
        assertEquals("", ((EditText) post.findViewById(R.id.add_diary_text)).getText().toString());
        post.findViewById(R.id.diary_save).performClick();
        App.settle();
        // The mood is checked before the text, so the text message appears only once a mood is
        // set.
        assertTrue(App.screenTexts().contains("请选择一个心情"));
        App.tap("一般");
        post.findViewById(R.id.diary_save).performClick();
        App.settle();
        assertTrue(App.screenTexts().contains("请输入今天的日记"));
        type(post, "月初的日记");
        save(post);
        // The new entry is stored under prev's first day.
        assertTrue(get("http://diary-api.example/yulu/andriod20/diary/detail.php?day=" + prev.withDayOfMonth(1) + "&uid=" + uid())
                .contains("月初的日记"));
        // Destroying this screen lets the next writing screen be tested fresh.
        controllers.get(post).pause().stop().destroy();

        App.tap("写日记");
        next(DiaryPostActivity.class);
        assertNull(App.find("我知道了"));
    }

    @Test
    public void dayWhoseDiaryFailedToLoadIsSavedAsThatDay() throws Exception {
        login();
        seed(today, "good", "今天的日记");
        openDiary();
        App.tap("写日记");
        Activity post = next(DiaryPostActivity.class);
        App.tap("我知道了");
        post.findViewById(R.id.centerBar).performClick();
        CompactCalendarView picker = (CompactCalendarView) post.findViewById(R.id.compactcalendar_view);
        swipe(picker, true);
        tapDay(picker, prev.withDayOfMonth(1));
        // The system property changes the HTTP proxy port, so the chosen day's load ends in
        // 网络连接失败; App.server() is called before saving.
        System.setProperty("http.proxyPort", "1");
        App.tap("是的");
        assertTrue(App.until(() -> App.screenTexts().toString().contains("网络连接失败")));
        App.server();
        App.tap("一般");
        type(post, "月初的日记");
        save(post);
        // After saving, today's diary must still hold its own text.
        assertTrue(get("http://diary-api.example/yulu/andriod20/diary/detail.php?day=" + today + "&uid=" + uid()).contains("今天的日记"));
    }

    @Test
    public void leavingBeforeTheNextPageAnswersStillSaysSo() throws Exception {
        login();
        seed(today, "good", "今天的日记");
        Activity diary = openDiary();
        View more = App.find("查看更多");
        // The found text may not be clickable itself, so parents are climbed until one is.
        while (!more.isClickable()) {
            more = (View) more.getParent();
        }
        more.performClick();
        // The screen is destroyed right after the click, before the page's answer is handled; the
        // toast must still appear.
        controllers.get(diary).pause().stop().destroy();
        App.settle();
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listPagesOlderDiariesWithMonthHeaders() throws Exception {
        login();
        LocalDate older = today.minusMonths(2);
        // Eleven entries two months back and one last month make 12, listed newest first with a
        // month header whenever the month changes.
        for (int i = 1; i <= 11; i++) {
            seed(older.withDayOfMonth(i), "normal", "第" + i + "篇");
        }
        seed(prev.withDayOfMonth(1), "normal", "第12篇");
        Activity diary = openDiary();
        List<String> rows = App.texts(diary.getWindow().getDecorView());
        int top = rows.indexOf(month(prev));
        assertEquals(Arrays.asList(month(prev), format("MM月dd日（EE）", prev.withDayOfMonth(1)), "第12篇",
                month(older), format("MM月dd日（EE）", older.withDayOfMonth(11)), "第11篇"), rows.subList(top, top + 6));

        ListView list = (ListView) diary.findViewById(R.id.lv_news);
        list.setSelection(list.getCount() - 2);
        App.advance(100);
        // A page holds 10 entries, 第12篇 down to 第3篇, so 第2篇 is not loaded yet.
        assertTrue(App.texts(diary.getWindow().getDecorView()).contains("第3篇"));
        assertFalse(App.texts(diary.getWindow().getDecorView()).contains("第2篇"));
        App.tap("查看更多");
        list.setSelection(list.getCount() - 2);
        App.advance(100);
        assertTrue(App.texts(diary.getWindow().getDecorView()).containsAll(Arrays.asList("第2篇", "第1篇")));
        App.tap("查看更多");
        // With all 12 loaded, one more page request only shows the last-page toast.
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
    }

    // ---- the user's steps ----

    /** Logs in, having allowed storage when the app asked at its start. */
    private void login() {
        // The permission is granted before launch so the storage request at the start is already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        main = App.login();
        App.advance(6000);
        App.lastStarted(); // the start's permission request
    }

    private Activity openDiary() {
        // The diary is reached from the 发现 tab through its 心情日记 entry.
        App.tap("发现");
        App.tap("心情日记");
        return next(DiaryScrollActivity.class);
    }

    /** Starts the activity the app asked for last, as the system would, and remembers its request. */
    private Activity next(Class<? extends Activity> type) {
        // The request is taken from the application, so a start from any activity ends up here;
        // the assertion shows the screen's texts when nothing started.
        request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started: " + App.screenTexts(), request);
        assertEquals(type.getName(), request.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, request).setup();
        controllers.put(c.get(), c);
        App.settle();
        return c.get();
    }

    /** The finished child goes and its result reaches the activity that started it. */
    private void back(Activity parent, Activity child, Intent childRequest) {
        assertTrue(child.isFinishing());
        controllers.get(child).pause().stop().destroy();
        // The child's result code and data reach the parent, as onActivityResult would on a
        // device.
        shadowOf(parent).receiveResult(childRequest, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        App.settle();
    }

    private static void type(Activity post, String text) {
        ((EditText) post.findViewById(R.id.add_diary_text)).setText(text);
    }

    private static void save(Activity post) {
        post.findViewById(R.id.diary_save).performClick();
        App.settle();
        // A save must show 保存成功！; 1500 ms then pass before the next step.
        assertTrue(App.screenTexts().toString(), App.screenTexts().contains("保存成功！"));
        App.advance(1500);
    }

    private static String title(Activity post) {
        return ((TextView) post.findViewById(R.id.categoryTitle)).getText().toString();
    }

    /** The month calendar's cell of that day in the shown month. */
    private static View day(CalendarView cal, LocalDate date) {
        // Built without zero padding, so day 5 of month 3 gives "…-3-5", the form compared with
        // getSolarYmd.
        String ymd = date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth();
        for (int i = 0; i < cal.getChildCount(); i++) {
            DateBean bean = (DateBean) cal.getChildAt(i).getTag();
            // Cells are matched by their DateBean tag, and one whose type is not 1 is skipped even
            // when its date matches.
            if (bean.getType() == 1 && bean.getSolarYmd().equals(ymd)) {
                return cal.getChildAt(i);
            }
        }
        throw new AssertionError("no " + ymd + " in the shown month");
    }

    /** The mood picture shown on that day, 0 for none. */
    private static int mood(CalendarView cal, LocalDate date) {
        // The cell's second child is taken as the mood picture; a hidden picture reads as 0.
        ImageView picture = (ImageView) ((ViewGroup) day(cal, date)).getChildAt(1);
        return picture.getVisibility() == View.VISIBLE ? icon(picture) : 0;
    }

    private static int icon(ImageView view) {
        // 0 when the view has no drawable.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A finger drawn across the view: to the right shows the month before. */
    private static void swipe(View v, boolean toRight) {
        // Drawn along the middle height from 20% to 80% of the width, or back, with two moves over
        // 60 ms; one second then passes and a frame is drawn.
        float y = v.getHeight() / 2f;
        float from = v.getWidth() * (toRight ? 0.2f : 0.8f);
        float to = v.getWidth() * (toRight ? 0.8f : 0.2f);
        long t = App.now();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        App.advance(1000);
        frame(v);
    }

    /** Taps a day of the picker's shown month: a grid of 7 rows (the weekday header first), Monday first. */
    private static void tapDay(CompactCalendarView picker, LocalDate date) {
        frame(picker);
        // The month's first day sits at its weekday's offset from Monday. Example: a month
        // starting on a Wednesday has offset 2, so day 10 gets index 11, column 4, grid row 1.
        int index = (date.withDayOfMonth(1).getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()) + date.getDayOfMonth() - 1;
        // The cell width is int division; index 11 gives x = 4.5 cells across and y = 2.5 rows
        // down, since row 0 is the weekday header.
        float x = (index % 7 + 0.5f) * (picker.getWidth() / 7);
        float y = (index / 7 + 1.5f) * (picker.getHeight() / 7);
        long t = App.now();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.settle();
    }

    /** Draws the screen once, as a frame on a device does. */
    private static void frame(View v) {
        View root = v.getRootView();
        // The root must be laid out with a non-zero size, since createBitmap rejects a zero width
        // or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The start of a long text, as the list shows it. */
    private static String shortOf(String text) {
        // The text must have at least 40 characters, or substring throws.
        return text.substring(0, 40) + "…";
    }

    private static String postTitle(LocalDate date) {
        // Formatted with the Chinese locale, so the weekday is in Chinese.
        return format("yyyy/MM/dd EE", date);
    }

    private static String month(LocalDate date) {
        return date.getYear() + "年" + date.getMonthValue() + "月";
    }

    private static String format(String pattern, LocalDate date) {
        // The date is taken at the start of its day in the system zone and formatted as a Date.
        return new SimpleDateFormat(pattern, Locale.CHINESE).format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    // ---- the server, as another client of the same user ----

    private String uid() throws Exception {
        ACache cache = ACache.get(main);
        // Gives user_uuid followed by the encoded pd parameter, so callers append it right after
        // "uid=".
        return cache.getAsString("user_uuid") + "&pd=" + URLEncoder.encode(cache.getAsString("plat_uid"), "UTF-8");
    }

    private void seed(LocalDate date, String mood, String con) throws Exception {
        // The date is sent in ISO form, year-month-day; the text is URL-encoded for the form body.
        String body = "uid=" + uid() + "&mood=" + mood + "&con=" + URLEncoder.encode(con, "UTF-8") + "&date=" + date;
        HttpURLConnection c = (HttpURLConnection) new URL("http://diary-api.example/yulu/andriod20/diary/doPost.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // A successful post answers with an "id" key.
        assertTrue(read(c).contains("\"id\""));
    }

    private static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole body as one token; an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
