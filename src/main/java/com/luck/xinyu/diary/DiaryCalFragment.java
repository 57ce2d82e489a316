/*
 * Shows a month calendar of the user's diary moods and opens diary screens from it. Each month's
 * rows come from the server and are merged into rowsArray, which holds rows from every month
 * fetched. refreshCalView rebuilds moodMap from rowsArray, and the calendar view reads that map.
 * Page changes, becoming visible and a finished post all call getDiaryCalMoodFormServer; a static
 * per-month flag in Options.calYmGetCache blocks repeat requests until the view is destroyed.
 * Results from the detail screen edit rowsArray in place rather than fetching again.
 */
package com.luck.xinyu.diary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.xinyu.R;
import com.luck.xinyu.tool.ACache;
import com.luck.xinyu.tool.DateUtils;
import com.luck.xinyu.tool.MyTool;
import com.luck.xinyu.tool.Options;
import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.listener.OnPagerChangeListener;
import com.othershe.calendarview.listener.OnSingleChooseListener;
import com.othershe.calendarview.utils.CalendarUtil;
import com.othershe.calendarview.weiget.CalendarView;
import com.shizhefei.fragment.LazyFragment;
import com.wangchen.simplehud.SimpleHUD;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DiaryCalFragment extends LazyFragment {

    private CalendarView calendarView;
    /**
     * Starts as today's date; cDate[0] and cDate[1] are used as year and month in the title and in
     * every month string, and the pager listener replaces the array whenever the page changes.
     */
    private int[] cDate = CalendarUtil.getCurrentDate();

    /**
     * The month string, uid and pd query values are appended to this, e.g. year 2020 month 3 gives
     * "...cal.php?ym=2020-3&uid=...&pd=...".
     */
    protected static final String kGetCalMoodsUrl = "http://api.example/yulu/andriod20/diary/cal.php?ym=";

    // 日历领域
    HashMap<String, String> moodMap;

    // JsonArray
    JSONArray rowsArray;

    // 用户uuid
    String userUuid;
    String userPd;

    /**
     * Set from the tapped date's getSolarYmd and matched against row "ymd" values; it is also
     * parsed with the pattern "yyyy-MM-dd".
     */
    String clickDay;
    /**
     * Empty means no deletion is pending; a non-empty value makes the next refreshCalView drop
     * that key from moodMap and then reset it to empty.
     */
    String delYmd ="";

    /**
     * Set true after any completed request, success or error, so later visibility re-runs the
     * fetch.
     */
    boolean isAlreayGetCalMoodFromServer = false;
    /**
     * Set when no user uuid is cached and cleared only after a fetch returns real data, so the
     * fetch is retried each time the page becomes visible.
     */
    boolean isNoDiaryTipVisible = false;

    @Override
    protected View getPreviewLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.layout_preview, container, false);
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
        // Clearing the static month flags lets a recreated view fetch every month again.
        Options.calYmGetCache.clear();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.d("DiaryCalFragment setUserVisibleHint");
        if (isVisibleToUser) {
            LogUtil.d("calcal onResume isNoDiaryTipVisible " + isNoDiaryTipVisible);
            LogUtil.d("calcal onResume isAlreayGetCalMoodFromServer " + isAlreayGetCalMoodFromServer);
            // Either flag leads to a fetch; that fetch still returns early for a month already
            // flagged in calYmGetCache.
            if (isNoDiaryTipVisible == true) {
                getDiaryCalMoodFormServer();
            }
            if (isAlreayGetCalMoodFromServer == true) {
                getDiaryCalMoodFormServer();
            }
            if (Options.diaryLoginStatus.equals("logout")) {
                calendarView.refreshCurrentPreNextMonthView();
            }
            // The "login" status is consumed by resetting it to "", so the redraw happens once per
            // login; "logout" is left as it is and redraws on every visible call.
            if (Options.diaryLoginStatus.equals("login")) {
                calendarView.refreshCurrentPreNextMonthView();
                Options.diaryLoginStatus ="";
            }
        } else {
            LogUtil.d("calcal onPause");
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        LogUtil.d("calcal onCreateViewLazy");
        // goDetailView and its dialog start activities through this static reference, so their
        // results arrive in this fragment's onActivityResult.
        Options.global_diary_cal_fragment = this;
        setContentView(R.layout.activity_diary_cal);

        final TextView title = (TextView) findViewById(R.id.title);
        title.setText(cDate[0] + "年" + cDate[1] + "月");

        ((ImageView) findViewById(R.id.last_month)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.lastMonth();
            }
        });

        ((ImageView) findViewById(R.id.next_month)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.nextMonth();
            }
        });

        calendarView = (CalendarView) findViewById(R.id.calendar);
        moodMap = new HashMap<String, String>();
        // moodMap must be created before this call, because the calendar keeps the map given to
        // setSpecifyMap.
        calendarView
                .setSpecifyMap(moodMap)
                .setStartEndDate("2019.01", "2029.12")
                .setDisableStartEndDate("2016.01.01", "2029.12.31")
                .setInitDate(cDate[0] + "." + cDate[1])
                .setSingleDate(cDate[0] + "." + cDate[1] + "." + cDate[2])
                .init();
        calendarView
                .setOnPagerChangeListener(new OnPagerChangeListener() {
                    @Override
                    public void onPagerChanged(int[] date) {

                        // cDate has to be updated before fetching, because
                        // getDiaryCalMoodFormServer builds its month string from cDate.
                        cDate = date;
                        title.setText(date[0] + "年" + date[1] + "月");
                        getDiaryCalMoodFormServer();
                    }
                });

        calendarView.setOnSingleChooseListener(new OnSingleChooseListener() {
            @Override
            public void onSingleChoose(View view, DateBean date) {
                // Only dates whose getType is 1 react to a tap; clickDay is set before
                // goDetailView, which reads it.
                if (date.getType() == 1) {
                    clickDay = date.getSolarYmd();
                    goDetailView();
                }
            }
        });

        FButton chartBtn = (FButton) findViewById(R.id.chart_btn);
        chartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goChartView();
            }
        });

        getDiaryCalMoodFormServer();

        MyTool.xinyuTongji("open_diary_cal");


    }

    public void goChartView() {
        // userUuid is only filled by a fetch, so before the first fetch this shows the login
        // prompt.
        if (userUuid == null) {
            Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (rowsArray == null) {
            SimpleHUD.showInfoMessage(getActivity(), "本月需要至少两个心情才可以生成曲线哦~");
            return;
        }
        ArrayList<String> dateArrayList = new ArrayList<>();
        ArrayList<Integer> moodArrayList = new ArrayList<>();
        String curMonthTitle = cDate[0] + "年" + cDate[1] + "月";
        // No zero padding is added, e.g. "2020-3"; the trailing "-" added in the check below keeps
        // month 1 from matching "2020-11-…" keys.
        String curMonthString = cDate[0] + "-" + cDate[1];
        try {
            for (int i = 0; i < rowsArray.length(); i++) {
                JSONObject diaryInfo = rowsArray.getJSONObject(i);
                if (diaryInfo.getString("ymd").contains(curMonthString + "-")) {
                    dateArrayList.add(diaryInfo.getString("md"));
                    // Moods map to 1 (awful) through 5 (happy) for the chart, e.g. rows good, bad
                    // give moodArrayList [4, 2] beside their "md" labels.
                    if (diaryInfo.getString("mood").equals("awful")) {
                        moodArrayList.add(1);
                    }
                    if (diaryInfo.getString("mood").equals("bad")) {
                        moodArrayList.add(2);
                    }
                    if (diaryInfo.getString("mood").equals("normal")) {
                        moodArrayList.add(3);
                    }
                    if (diaryInfo.getString("mood").equals("good")) {
                        moodArrayList.add(4);
                    }
                    if (diaryInfo.getString("mood").equals("happy")) {
                        moodArrayList.add(5);
                    }
                }
            }
        } catch (JSONException e) {
        }
        // At least two dated entries in the displayed month are needed to draw a curve, even when
        // rowsArray holds other months.
        if (dateArrayList.size() < 2) {
            SimpleHUD.showInfoMessage(getActivity(), "本月需要至少两个心情才可以生成曲线哦~");
            return;
        }
        Intent intent = new Intent(getActivity(), DiaryChartActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("dateArrayList", dateArrayList);
        bundle.putIntegerArrayList("moodArrayList", moodArrayList);
        bundle.putString("curMonthTitle", curMonthTitle);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    // 得到日历心情
    public void getDiaryCalMoodFormServer() {
        LogUtil.d("getDiaryCalMoodFormServer");
        ACache mACache = ACache.get(getActivity());
        userUuid = mACache.getAsString("user_uuid");
        userPd = mACache.getAsString("plat_uid");
        // Without a cached uuid no request is sent; the flag makes the next visible call try
        // again.
        if (userUuid == null) {
            isNoDiaryTipVisible = true;
            return;
        }
        final String curMonthString = cDate[0] + "-" + cDate[1];
        // 防止频繁连续请求
        String isGetCalYm = Options.calYmGetCache.get(curMonthString);
        // A month is flagged "on" only after a successful response, so failed requests can be
        // retried while finished ones are not repeated.
        if (isGetCalYm != null && isGetCalYm.equals("on")) {
            return;
        }
        String getCalMoodUrl = kGetCalMoodsUrl + curMonthString + "&uid=" + userUuid + "&pd=" + userPd;
        LogUtil.d("getCalMoodUrl " + getCalMoodUrl);

        String userAgent = Options.getAppUserAgent();

        RequestParams params = new RequestParams(getCalMoodUrl);
        params.setHeader("User-Agent", userAgent);
        // Connect timeout in milliseconds; a timeout arrives through onError.
        params.setConnectTimeout(5000);
        SimpleHUD.showLoadingMessage(getActivity(), "载入中...", true);


        // 发送请求
        x.http().get(params, new Callback.CommonCallback<String>() {
            //成功时调用
            @Override
            public void onSuccess(String result) {
                LogUtil.d("getCalMoodUrl web onSuccess " + result);
                isAlreayGetCalMoodFromServer = true;
                try {
                    // The month is flagged before parsing, so even a JSON error below blocks
                    // refetching that month until the view is destroyed.
                    Options.calYmGetCache.put(curMonthString, "on");
                    SimpleHUD.dismiss();
                    // 删掉moodMap 里面的这个月份
                    Iterator<Map.Entry<String, String>> moodIterator = moodMap.entrySet().iterator();
                    while (moodIterator.hasNext()) {
                        Map.Entry<String, String> item = moodIterator.next();
                        if (item.getKey().contains(curMonthString + "-")) {
                            moodIterator.remove();
                        }
                    }

                    if (rowsArray != null) {
                        // 删掉rowsArray 里面原来的这个月份数据
                        JSONArray newRowsArray = new JSONArray();
                        for (int i = 0; i < rowsArray.length(); i++) {
                            JSONObject jsonObject = rowsArray.getJSONObject(i);
                            if (!jsonObject.getString("ymd").contains(curMonthString + "-")) {
                                newRowsArray.put(jsonObject);
                            }
                        }
                        rowsArray = newRowsArray;

                    }
                    // The literal reply "nodata" means the month is empty; the view is redrawn
                    // with this month's entries already cleared.
                    if (result.equals("nodata")) {
                        calendarView.setSpecifyMap(moodMap).refreshCurrentMonthView();
                        return;
                    }
                    isNoDiaryTipVisible = false;

                    JSONArray responseJsonArray = new JSONArray(result);
                    // The first response becomes rowsArray itself; later responses are appended
                    // one row at a time after the old rows of that month were filtered out.
                    if (rowsArray == null) {
                        rowsArray = responseJsonArray;
                    } else {
                        for (int i = 0; i < responseJsonArray.length(); i++) {
                            JSONObject jsonObject = responseJsonArray.getJSONObject(i);
                            rowsArray.put(jsonObject);
                        }
                    }

                    refreshCalView();
                } catch (JSONException e) {
                    // The error message is shown here only for JSON parse failures; network
                    // failures go to onError.
                    SimpleHUD.showErrorMessage(getActivity(), "获取本月日记心情失败,请稍后再试!");
                }
            }

            //失败时调用
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("getCalMoodUrlweb onFailure " + ex.getMessage());
                isAlreayGetCalMoodFromServer = true;
                SimpleHUD.showErrorMessage(getActivity(), "网络连接失败!");
            }

            //取消请求时调用
            @Override
            public void onCancelled(CancelledException cex) {

            }

            //请求完成时调用（onError、onCancelled时也会调用）
            @Override
            public void onFinished() {

            }
        });

    }

    public void refreshCalView() {
        // 填充新数据
        try {
            // Puts only add or overwrite, and a later row with the same ymd wins, so entries of
            // removed rows stay in moodMap unless handled below.
            for (int i = 0; i < rowsArray.length(); i++) {
                JSONObject diaryInfo = rowsArray.getJSONObject(i);
                moodMap.put(diaryInfo.getString("ymd"), diaryInfo.getString("mood"));
            }
            // A deletion from the detail screen is removed here, because rebuilding from rowsArray
            // alone cannot remove a key.
            if (!delYmd.equals("")) {
                Iterator<Map.Entry<String, String>> moodIterator = moodMap.entrySet().iterator();
                while (moodIterator.hasNext()) {
                    Map.Entry<String, String> item =  moodIterator.next();
                    if (item.getKey().equals(delYmd)) {
                        moodIterator.remove();
                    }
                }
                delYmd = "";
            }
            LogUtil.d("moodMap "+ moodMap);
            // A JSON error skips this redraw, leaving any entries already put in moodMap.
            calendarView.setSpecifyMap(moodMap).refreshCurrentMonthView();
        } catch (JSONException e) {

        }
    }


    public void goDetailView() {
        LogUtil.d("onSingleChoose clickDay goDetailView " + clickDay);
        if (userUuid == null) {
            Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            boolean isCurDiaryExists = false;
            if (rowsArray != null) {
                // Scans every row, not only the displayed month, so any day whose ymd equals
                // clickDay is found.
                for (int i = 0; i< rowsArray.length(); i++) {
                    JSONObject diaryInfo = rowsArray.getJSONObject(i);
                    LogUtil.d("onSingleChoose diaryInfo " + diaryInfo);
                    if (diaryInfo.getString("ymd").equals(clickDay)) {
                        String id = diaryInfo.getString("id");
                        String mood = diaryInfo.getString("mood");
                        String con_short = diaryInfo.getString("con_short");
                        String day = diaryInfo.getString("day");
                        isCurDiaryExists = true;

                        Intent intent = new Intent(getActivity(), DiaryDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("diaryId", id);
                        bundle.putString("day", day);
                        bundle.putString("mood", mood);
                        bundle.putString("conShort", con_short);
                        intent.putExtras(bundle);
                        LogUtil.d("startActivityForResult conShort " + con_short);
                        // Request code 200 marks a detail screen; onActivityResult edits or
                        // deletes the row by id when it returns.
                        Options.global_diary_cal_fragment.startActivityForResult(intent, 200);
                    }
                }
            }
            if (isCurDiaryExists == false) {
                // Both dates are compared as times parsed with "yyyy-MM-dd"; an empty day later
                // than now does nothing, while today and past days offer the dialog.
                if (DateUtils.getTimeLong("yyyy-MM-dd", clickDay) > DateUtils.getTimeLong("yyyy-MM-dd", DateUtils.getNowTime())) {
                    return;
                }
                new AlertDialog.Builder(getActivity()).setCancelable(false).setMessage("这一天没有写过日记，是否现在写一篇？")
                        .setPositiveButton("是的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(), DiaryPostActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("clickDay", clickDay);
                                intent.putExtras(bundle);
                                // Request code 100 marks a new post; on success the calendar asks
                                // the server again.
                                Options.global_diary_cal_fragment.startActivityForResult(intent, 100);
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        } catch(JSONException e) {
            LogUtil.d("onSingleChoose clickDay goDetailView JSONException");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("cal onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                getDiaryCalMoodFormServer();
            }
            if (resultCode == Activity.RESULT_CANCELED)
            {
                LogUtil.d("diary post onActivityResult RESULT_CANCELED");
            }
        }
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                LogUtil.d("diary detail onActivityResult RESULT_OK");
                // The returned extras carry the row's id with its updated day, mood and con_short;
                // the row's ymd is kept, so its moodMap key stays the same.
                String curId = data.getStringExtra("id");
                String curDay = data.getStringExtra("day");
                String curMood = data.getStringExtra("mood");
                String curConShort = data.getStringExtra("con_short");
                try {
                    // 更新原来的rowsArray
                    JSONArray newRowsArray = new JSONArray();
                    // Rows are copied in their original order, so only the matching row's fields
                    // change.
                    for (int i = 0; i < rowsArray.length(); i++) {
                        JSONObject jsonObject = rowsArray.getJSONObject(i);
                        if (jsonObject.getString("id").equals(curId)) {
                            jsonObject.put("day", curDay);
                            jsonObject.put("mood", curMood);
                            jsonObject.put("con_short", curConShort);
                        }
                        newRowsArray.put(jsonObject);
                    }
                    rowsArray = newRowsArray;
                    refreshCalView();
                } catch(JSONException e) {

                }

            }
            // RESULT_FIRST_USER is treated as a deletion: the matching row is dropped and its ymd
            // is kept in delYmd so refreshCalView removes that day from moodMap.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                LogUtil.d("diary detail onActivityResult RESULT_FIRST_USER");
                // 刷新日历
                String curId = data.getStringExtra("id");
                try {
                    JSONArray newRowsArray = new JSONArray();
                    for (int i = 0; i < rowsArray.length(); i++) {
                        JSONObject jsonObject = rowsArray.getJSONObject(i);
                        if (jsonObject.getString("id").equals(curId)) {
                            delYmd = jsonObject.getString("ymd");
                        } else {
                            newRowsArray.put(jsonObject);
                        }
                    }
                    rowsArray = newRowsArray;
                    refreshCalView();
                } catch(JSONException e) {

                }

            }
            if (resultCode == Activity.RESULT_CANCELED)
            {
                LogUtil.d("diary detail onActivityResult RESULT_CANCELED");
            }
        }
    }
}
