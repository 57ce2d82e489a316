/*
 * Runs a screen for writing or editing one diary entry per day: the user taps one of five mood
 * layouts, types text, may pick a past day from a calendar panel, and saves to a server. init
 * reads the intent extras and picks one of three modes. A "clickDay" extra opens a fixed date.
 * Other extras open an existing entry with the calendar hidden. No extras opens today and asks the
 * server for any existing entry. The fetch and the save are asynchronous xUtils requests whose
 * callbacks rewrite the shared selection fields, the edit flags and the views, and a successful
 * save finishes with a result intent after a short delay.
 */
package com.luck.xinyu.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.leon.statusbar.utils.StatusBarUtils;
import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.DateUtils;
import com.luck.xinyu.tool.Options;
import com.wangchen.simplehud.SimpleHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DiaryPostActivity extends Activity {

    /**
     * Save endpoint; diaryPost sends the entry fields as POST body parameters.
     */
    public static final String kDiaryPostUrl = "http://diary-api.example/yulu/andriod20/diary/doPost.php";
    /**
     * Detail query; getDiaryConFormServer appends the yyyy-MM-dd day, then the uid and pd
     * parameters.
     */
    protected static final String kGetDiaryDetailUrl = "http://diary-api.example/yulu/andriod20/diary/detail.php?day=";
    ImageView arrow;
    EditText diaryEditor;
    String url = "";
    LinearLayout awfulLayout;
    LinearLayout badLayout;
    LinearLayout normalLayout;
    LinearLayout goodLayout;
    LinearLayout happyLayout;
    /**
     * Mood layout that currently shows the border; its background is cleared before another is
     * highlighted, so at most one mood looks selected.
     */
    View curMoodView;
    RelativeLayout calView;
    /**
     * Whether the calendar panel is open; the centre bar toggles between calViewShow and
     * calViewHide using this flag.
     */
    boolean calViewIsShow;
    private CompactCalendarView mCompactCalendarView;
    /**
     * Day tapped in the calendar, kept in a field because diaryChangeDate only applies it later,
     * from a dialog callback.
     */
    Date globalDateClicked;
    /**
     * Title format with the weekday; also used while the calendar scrolls months.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd EE", Locale.CHINESE);
    /**
     * Day format used for the server query, the posted "date" and the no-change comparison in
     * diaryPost.
     */
    private SimpleDateFormat dateFormatShort = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
    /**
     * Year and unpadded month, used as the key into Options.calYmGetCache when a save invalidates
     * that month.
     */
    private SimpleDateFormat dateFormatForCal = new SimpleDateFormat("yyyy-M", Locale.CHINESE);

    /**
     * Current mood and text; an empty string means not chosen, and diaryPost refuses to save in
     * that case.
     */
    String diaryMoodSelect = "";
    String diaryConSelect = "";
    /**
     * Day the entry belongs to, assigned only through setCurrentDate; calViewHide,
     * getDiaryConFormServer and diaryPost all format it, so it must be set first.
     */
    Date diaryDateSelect;
    /**
     * Becomes true only after a successful save; until then leaving or switching days asks for
     * confirmation.
     */
    boolean diaryAlreadySave = false;
    Context _context = this;

    /**
     * Entry day in milliseconds; the server's "day" value is in seconds and is multiplied by 1000.
     */
    long dayLong = 0;
    /**
     * True once an existing entry is loaded; diaryPost then sends diary_id and checks for
     * unchanged content.
     */
    boolean isEdit = false;
    /**
     * Set when the screen is opened with an entry's extras; this hides the calendar so the date
     * can't change.
     */
    boolean isDetailEdit = false;
    /**
     * Set only in today mode; it decides whether setEditViews shows the one-diary-per-day tip.
     */
    boolean isTodayEdit = false;

    /**
     * Values of the loaded entry, kept as the baseline for the no-change check in diaryPost.
     */
    String diaryId;
    String diaryDay;
    String diaryDateShortStr;
    String diaryMood;
    String diaryCon;
    /**
     * Filled from the save response in edit mode and handed back to the caller in the result
     * intent.
     */
    String diaryDayAfterEdit;
    String diaryConShortAfterEdit;
    /**
     * Fixed day as yyyy-MM-dd from the extras; a non-null value selects fixed-date mode.
     */
    String clickDay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and status bar colour are applied before setContentView so the inflated layout
        // uses them.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        StatusBarUtils.setWindowStatusBarColor(this, R.color.navColor);
        setContentView(R.layout.activity_diary_post);
        init();
    }

    public void init() {

        // Mode selection: extras without clickDay are read as a complete entry, so "day" must be a
        // numeric seconds string or parseLong throws; for example "day" of 1000 gives dayLong
        // 1000000.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            clickDay = bundle.getString("clickDay");
            if(clickDay ==null){
                diaryId = bundle.getString("diaryId");
                diaryDay = bundle.getString("day");
                diaryMood = bundle.getString("mood");
                diaryCon = bundle.getString("con");
                dayLong = Long.parseLong(diaryDay) * 1000L;
                diaryDateShortStr = dateFormatShort.format(new Date(dayLong));
                isEdit = true;
                isDetailEdit = true;
            }

        }

        ImageButton backBt = (ImageButton) findViewById(R.id.diary_back);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaryCancelPost();
            }
        });


        ImageButton saveBt = (ImageButton) findViewById(R.id.diary_save);
        saveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diaryPost();
            }
        });

        RelativeLayout centerLayout = (RelativeLayout) findViewById(R.id.centerBar);
        arrow = (ImageView) findViewById(R.id.date_picker_arrow);
        centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (calViewIsShow) {
                    calViewHide();
                } else {
                    calViewShow();
                }
            }
        });

        calView = (RelativeLayout) findViewById(R.id.cal_view);
        // The calendar panel starts hidden and the arrow starts unrotated, matching calViewIsShow.
        calView.setVisibility(View.INVISIBLE);
        calViewIsShow = false;

        mCompactCalendarView = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        // The calendar shows Chinese day headers in the device's default time zone.
        mCompactCalendarView.setLocale(TimeZone.getDefault(), Locale.CHINESE);
        mCompactCalendarView.setShouldDrawDaysHeader(true);
        mCompactCalendarView.setUseThreeLetterAbbreviation(true);
        mCompactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                globalDateClicked = dateClicked;
                diaryChangeDate();
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Scrolling months shows the new month's first day in the title; calViewHide puts
                // the selected date back.
                setTitle(dateFormat.format(firstDayOfNewMonth));
            }
        });

        // One listener serves all five moods; each tag is the mood value that is posted and that
        // setEditViews matches against diaryMood.
        OnMoodButtonClickListener moodListener = new OnMoodButtonClickListener();
        awfulLayout = (LinearLayout) findViewById(R.id.mood_awful_view);
        awfulLayout.setTag("awful");
        awfulLayout.setOnClickListener(moodListener);

        badLayout = (LinearLayout) findViewById(R.id.mood_bad_view);
        badLayout.setTag("bad");
        badLayout.setOnClickListener(moodListener);

        normalLayout = (LinearLayout) findViewById(R.id.mood_normal_view);
        normalLayout.setTag("normal");
        normalLayout.setOnClickListener(moodListener);

        goodLayout = (LinearLayout) findViewById(R.id.mood_good_view);
        goodLayout.setTag("good");
        goodLayout.setOnClickListener(moodListener);

        happyLayout = (LinearLayout) findViewById(R.id.mood_happy_view);
        happyLayout.setTag("happy");
        happyLayout.setOnClickListener(moodListener);

        diaryEditor = (EditText) findViewById(R.id.add_diary_text);
        // This branch must come after the mood layouts and the editor are looked up, because
        // setEditViews clicks a layout and fills the editor.
        if (isEdit) {
            if (isDetailEdit) {
                arrow.setVisibility(View.GONE);
                calView.setVisibility(View.GONE);
                mCompactCalendarView.setVisibility(View.GONE);
            }
            setEditViews();
        } else if (clickDay != null) {

            arrow.setVisibility(View.GONE);
            calView.setVisibility(View.GONE);
            mCompactCalendarView.setVisibility(View.GONE);
            // A clickDay that doesn't parse as yyyy-MM-dd only prints a stack trace, and no date
            // is set.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date clickDate = sdf.parse(clickDay);
                setCurrentDate(clickDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Today mode: shows today's date, then loads today's entry if the server has one.
            isTodayEdit = true;
            setCurrentDate(new Date());
            getDiaryConFormServer();

        }


    }

    /**
     * Closes the panel, turns the arrow back and restores the title, which month scrolling may
     * have replaced.
     */
    public void calViewHide() {
        ViewCompat.animate(arrow).rotation(0.0f).start();
        calView.setVisibility(View.INVISIBLE);
        calViewIsShow = false;
        setTitle(dateFormat.format(diaryDateSelect));

    }

    public void calViewShow() {
        // A half turn of the arrow marks the panel as open.
        ViewCompat.animate(arrow).rotation(180.0f).start();
        calView.setVisibility(View.VISIBLE);
        calViewIsShow = true;
    }

    /**
     * Loads the entry for diaryDateSelect using the cached user ids. A "nodata" reply resets the
     * screen to a new entry; a JSON reply becomes the edit baseline and is shown through
     * setEditViews.
     */
    public void getDiaryConFormServer() {

        String dateShortStr = dateFormatShort.format(diaryDateSelect);

        ACache mCache = ACache.get(this);
        String user_uuid = mCache.getAsString("user_uuid");
        String plat_uid = mCache.getAsString("plat_uid");
        String getDetailUrl = kGetDiaryDetailUrl + dateShortStr + "&uid=" + user_uuid + "&pd=" + plat_uid;
        LogUtil.d("getDetailUrl " + getDetailUrl);
        String useragent = Options.getAppUserAgent();
        RequestParams urlParams = new RequestParams(getDetailUrl);
        urlParams.setHeader("User-Agent", useragent); // 设置user-agent
        // The connection attempt gives up after 5000 ms and then goes to onError.
        urlParams.setConnectTimeout(5000);


        // The loading HUD is dismissed in onSuccess; onError shows an error message in its place.
        SimpleHUD.showLoadingMessage(DiaryPostActivity.this, "载入中...", true);

        x.http().get(urlParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("getDiaryConFormServer web onSuccess " + result);

                SimpleHUD.dismiss();

                // "nodata" means the day has no entry: the highlight, text and selection are
                // cleared, and isEdit is reset so a save creates an entry without diary_id.
                if (result.equals("nodata")) {
                    if (curMoodView != null) {
                        curMoodView.setBackgroundResource(0);
                    }
                    diaryEditor.setText("");
                    diaryMoodSelect = "";
                    diaryConSelect = "";
                    isEdit = false;
                    return;
                }

                // If the reply isn't valid JSON, the earlier state stays and the user is warned
                // that saving may overwrite the earlier entry.
                try {
                    JSONObject jobj = new JSONObject(result);

                    diaryId = jobj.getString("id");
                    diaryDay = jobj.getString("day");
                    diaryMood = jobj.getString("mood");
                    diaryCon = jobj.getString("con");

                    // Converts the server's seconds to milliseconds, as init does for extras.
                    dayLong = Long.parseLong(diaryDay) * 1000L;
                    diaryDateShortStr = dateFormatShort.format(new Date(dayLong));
                    isEdit = true;
                    setEditViews();


                } catch (JSONException e) {
                    SimpleHUD.showErrorMessage(_context, "获取日记内容失败,直接保存有可能覆盖之前的日记内容，请返回重新再试!");
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("web onFailure");
                SimpleHUD.showErrorMessage(_context, "网络连接失败,直接保存有可能覆盖之前的日记内容，请返回重新再试!！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * Shows the loaded entry. performClick runs OnMoodButtonClickListener, so it both highlights
     * the mood and sets diaryMoodSelect; a mood matching no tag leaves the selection as it was.
     * dayLong, diaryMood and diaryCon must be set beforehand.
     */
    public void setEditViews() {
        setCurrentDate(new Date(dayLong));
        if (diaryMood.equals("awful")) {
            awfulLayout.performClick();
        }
        if (diaryMood.equals("bad")) {
            badLayout.performClick();
        }
        if (diaryMood.equals("normal")) {
            normalLayout.performClick();
        }
        if (diaryMood.equals("good")) {
            goodLayout.performClick();
        }
        if (diaryMood.equals("happy")) {
            happyLayout.performClick();
        }

        diaryEditor.setText(diaryCon);

        // The tip appears only when today's existing entry was loaded in today mode.
        if (isTodayEdit) {
            showOneDayOneDiaryTip();
        }

    }

    /**
     * The tip shows unless the cache holds exactly "yes" under showOneDayOneDiaryTip; a missing
     * value or any other value shows it.
     */
    public void showOneDayOneDiaryTip() {

        final ACache mCache = ACache.get(this);
        String onePerDay = mCache.getAsString("showOneDayOneDiaryTip");
        Boolean showOneDayOneDiaryTip = true;
        if (onePerDay != null) {
            if (onePerDay.equals("yes")) {
                showOneDayOneDiaryTip = false;
            }
        }

        if (showOneDayOneDiaryTip) {
            new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText("提示")
                    .setContentText("为了更好记录每天的心情和生成心情曲线，一天只能写一篇哦，所以现在进入的是今天日记的编辑页面。")
                    .setCancelText(null)
                    .setConfirmText("我知道了")
                    .setCustomImageUrl(null)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The dismissal stores the flag for 315360000 seconds, which is 3650
                            // days × 86400 s.
                            sDialog.dismiss();
                            // remember for ten years
                            mCache.put("showOneDayOneDiaryTip","yes",315360000);
                        }
                    })
                    .show();
        }

    }

    /**
     * The single place that keeps the selected date, the title and the calendar position in step.
     */
    public void setCurrentDate(Date currentDate) {
        diaryDateSelect = currentDate;
        setTitle(dateFormat.format(currentDate));
        mCompactCalendarView.setCurrentDate(currentDate);
    }

    /**
     * Overridden so titles go to the layout's categoryTitle view and not the window title; both
     * calendar callbacks and setCurrentDate rely on this.
     */
    @Override
    public void setTitle(CharSequence title) {
        final TextView textViewToChange = (TextView) findViewById(R.id.categoryTitle);
        textViewToChange.setText(title);
    }


    /**
     * Before a save, asks first: "是的" returns RESULT_CANCELED and finishes, "取消" keeps editing.
     * After a save it finishes at once and leaves the result set by diaryPost.
     */
    public void diaryCancelPost() {
        if (!diaryAlreadySave) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("您还没有保存日记，是否现在退出？")
                    .setPositiveButton("是的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setNegativeButton("取消", null).show();
        } else {
            finish();
        }

    }

    /**
     * Both the tapped day and the current time from DateUtils are parsed with the yyyy-MM-dd
     * pattern, and a tapped day later than today is refused with a message.
     */
    public void diaryChangeDate() {
        String globalDateClickedStr = dateFormatShort.format(globalDateClicked);
        long globalDateClickedLong = DateUtils.getTimeLong("yyyy-MM-dd", globalDateClickedStr);
        String todayString = DateUtils.getNowTime();
        long todayLong = DateUtils.getTimeLong("yyyy-MM-dd", todayString);
        LogUtil.d("diaryChangeDate globalDateClickedStr " + globalDateClickedStr);
        LogUtil.d("diaryChangeDate todayString " + todayString);
        if (globalDateClickedLong > todayLong) {
            SimpleHUD.showInfoMessage(_context, "只能选择今天或者今天之前的日期哦~");
            return;
        }

        // Switching needs confirmation while unsaved; on confirm the edit flags are cleared before
        // the new day loads, so it counts as new unless the server returns an entry.
        if (!diaryAlreadySave) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("您还没有保存日记，切换日期可能造成当前内容丢失，确定继续切换吗？")
                    .setPositiveButton("是的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            calViewHide();
                            isTodayEdit = false;
                            isEdit = false;
                            setCurrentDate(globalDateClicked);

                            getDiaryConFormServer();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            // After a save, tapping a day closes the screen.
            finish();
        }

    }

    /**
     * Consumes every back key event. Only the first ACTION_DOWN with no repeats opens the exit
     * dialog, so holding the key opens no extra dialogs, and returning true stops the default
     * finish.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                diaryCancelPost();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Checks run in this order: mood chosen, text not empty, then, in edit mode, that something
     * changed. Only then does it post.
     */
    public void diaryPost() {

        LogUtil.d("diary post diaryPost");

        diaryConSelect = diaryEditor.getText().toString();
        String diaryDateShortStrNow = dateFormatShort.format(diaryDateSelect);

        if (diaryMoodSelect.equalsIgnoreCase("")) {
            SimpleHUD.showInfoMessage(DiaryPostActivity.this, "请选择一个心情");
            return;
        }
        if (diaryConSelect.equalsIgnoreCase("")) {
            SimpleHUD.showInfoMessage(DiaryPostActivity.this, "请输入今天的日记");
            return;
        }
        if (isEdit) {

            // Unchanged means the same day string, mood and text as the loaded entry; an edit with
            // all three equal is not sent.
            if (diaryDateShortStrNow.equals(diaryDateShortStr) &&
                    diaryMoodSelect.equals(diaryMood) &&
                    diaryConSelect.equals(diaryCon)) {
                SimpleHUD.showInfoMessage(DiaryPostActivity.this, "没有修改日记哦");
                return;
            }
        }

        LogUtil.d("diary post mood " + diaryMoodSelect);
        LogUtil.d("diary post con " + diaryConSelect);
        LogUtil.d("diary post date " + diaryDateSelect);

        RequestParams requestParams = new RequestParams(kDiaryPostUrl);


        ACache mCache = ACache.get(this);
        String user_uuid = mCache.getAsString("user_uuid");
        String plat_uid = mCache.getAsString("plat_uid");
        String nick_name = mCache.getAsString("nick_name");
        String profile_img = mCache.getAsString("profile_img");

        // diary_id is sent only in edit mode; the other fields come from the user cache and the
        // current selection.
        if(isEdit){
            requestParams.addBodyParameter("diary_id",diaryId);
        }
        requestParams.addBodyParameter("uid", user_uuid);
        requestParams.addBodyParameter("pd", plat_uid);
        requestParams.addBodyParameter("uname", nick_name);
        requestParams.addBodyParameter("upic", profile_img);
        requestParams.addBodyParameter("mood", diaryMoodSelect);
        requestParams.addBodyParameter("con", diaryConSelect);
        requestParams.addBodyParameter("date", diaryDateShortStrNow);

        // The loading HUD stays until a callback replaces it with a message.
        SimpleHUD.showLoadingMessage(DiaryPostActivity.this, "保存中...", true);

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d("diary post web onSuccess");
                LogUtil.d("diary post result " + result);

                JSONObject jobj;
                try {
                    jobj = new JSONObject(result);

                    // A reply with an "err" key shows the server's "info" text and leaves the
                    // screen open for another try.
                    if (jobj.has("err")) {
                        String errmsg = jobj.getString("info");
                        SimpleHUD.showInfoMessage(_context, errmsg);

                    } else {
                        diaryAlreadySave = true;
                        SimpleHUD.showSuccessMessage(_context, "保存成功！");

                        // Removes the cached month of the saved day from Options.calYmGetCache.
                        String calKey = dateFormatForCal.format(diaryDateSelect);
                        Options.calYmGetCache.remove(calKey);

                        // An edit reply must also carry "day" and "con_short"; if either is
                        // missing, getString throws and the catch below shows the failure message.
                        if(isEdit){
                            diaryDayAfterEdit = jobj.getString("day");
                            diaryConShortAfterEdit = jobj.getString("con_short");
                        }

                        // Waits 1500 ms so the success message is seen, then returns RESULT_OK:
                        // with the edited fields in edit mode, with no data otherwise.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(isEdit){
                                    Intent i = new Intent();
                                    i.putExtra("day",diaryDayAfterEdit);
                                    i.putExtra("mood",diaryMoodSelect);
                                    i.putExtra("con",diaryConSelect);
                                    i.putExtra("con_short",diaryConShortAfterEdit);
                                    setResult(Activity.RESULT_OK, i);
                                }else{
                                    setResult(Activity.RESULT_OK, null);
                                }

                                finish();
                            }
                        }, 1500);   //1.5秒
                    }


                } catch (JSONException e) {
                    // A reply that isn't valid JSON counts as a failed save; diaryAlreadySave
                    // stays false.
                    SimpleHUD.showErrorMessage(_context, "保存失败！");

                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("diary post web onFailure");
                SimpleHUD.showErrorMessage(_context, "保存失败！");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.d("diary post web onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("diary post web onFinished");
            }
        });

    }

    /**
     * Moves the border to the tapped layout and takes the layout's tag as the selected mood.
     */
    protected class OnMoodButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears the previous highlight first so only one mood keeps the border.
            if (curMoodView != null) {
                curMoodView.setBackgroundResource(0);
            }
            curMoodView = v;
            curMoodView.setBackgroundResource(R.drawable.mood_border);

            // The tag set in init becomes the posted mood value, one of awful, bad, normal, good
            // or happy.
            diaryMoodSelect = (String) v.getTag();
            LogUtil.d("set mood " + diaryMoodSelect);
        }
    }

}
