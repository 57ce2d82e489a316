// Stand-in for CalendarView (com.othershe.calendarview): a month grid showing a mood picture on the days of a map.
package com.othershe.calendarview.weiget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.listener.OnPagerChangeListener;
import com.othershe.calendarview.listener.OnSingleChooseListener;
import com.othershe.calendarview.utils.CalendarUtil;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The library's CalendarView pages months with a ViewPager. This stub instead lays out one 7 by 6
 * grid itself, detects horizontal swipes itself and rebinds that grid for each month.
 */
public class CalendarView extends ViewGroup implements View.OnClickListener {
    private static final int COLUMNS = 7;
    private static final int ROWS = 6;

    private HashMap<String, String> specifyMap;
    // months are counted as year * 12 + month - 1
    private int startMonth = 0;
    private int endMonth = Integer.MAX_VALUE;
    private int shownMonth = -1;
    // days are compared as yyyymmdd; days outside [disableStart, disableEnd] cannot be chosen
    private int disableStart = 0;
    private int disableEnd = Integer.MAX_VALUE;
    private String chosenYmd;
    private OnPagerChangeListener pagerChangeListener;
    private OnSingleChooseListener singleChooseListener;

    private final LinearLayout[] cells = new LinearLayout[COLUMNS * ROWS];
    private final TextView[] dayTexts = new TextView[COLUMNS * ROWS];
    private final ImageView[] moodImages = new ImageView[COLUMNS * ROWS];
    private final GradientDrawable chosenBackground = new GradientDrawable();
    private final int touchSlop;
    private float downX;
    private float downY;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        chosenBackground.setShape(GradientDrawable.OVAL);
        chosenBackground.setColor(0x22000000);
    }

    /** Moods keyed "Y-M-D" without zero padding; each day shows the drawable mood_&lt;value&gt;. */
    public CalendarView setSpecifyMap(HashMap<String, String> specifyMap) {
        this.specifyMap = specifyMap;
        return this;
    }

    /** The months that can be shown, as "Y.M". */
    public CalendarView setStartEndDate(String start, String end) {
        int[] s = parse(start);
        int[] e = parse(end);
        startMonth = s[0] * 12 + s[1] - 1;
        endMonth = e[0] * 12 + e[1] - 1;
        return this;
    }

    /** The days that can be chosen, as "Y.M.D"; the others are shown faded. */
    public CalendarView setDisableStartEndDate(String start, String end) {
        int[] s = parse(start);
        int[] e = parse(end);
        disableStart = s[0] * 10000 + s[1] * 100 + s[2];
        disableEnd = e[0] * 10000 + e[1] * 100 + e[2];
        return this;
    }

    /** The month shown first, as "Y.M". */
    public CalendarView setInitDate(String date) {
        int[] d = parse(date);
        shownMonth = d[0] * 12 + d[1] - 1;
        return this;
    }

    /** The day shown as chosen, as "Y.M.D". */
    public CalendarView setSingleDate(String date) {
        int[] d = parse(date);
        chosenYmd = d[0] + "-" + d[1] + "-" + d[2];
        return this;
    }

    public void init() {
        if (cells[0] == null) {
            buildCells();
        }
        if (shownMonth < 0) {
            int[] today = CalendarUtil.getCurrentDate();
            shownMonth = today[0] * 12 + today[1] - 1;
        }
        shownMonth = Math.max(startMonth, Math.min(endMonth, shownMonth));
        bindMonth();
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        pagerChangeListener = listener;
    }

    public void setOnSingleChooseListener(OnSingleChooseListener listener) {
        singleChooseListener = listener;
    }

    public void lastMonth() {
        if (shownMonth > startMonth) {
            showMonth(shownMonth - 1);
        }
    }

    public void nextMonth() {
        if (shownMonth < endMonth) {
            showMonth(shownMonth + 1);
        }
    }

    /** Redraws the shown month from the map. */
    public void refreshCurrentMonthView() {
        bindMonth();
    }

    /** Redraws the shown month; the months beside it are drawn afresh whenever they are shown. */
    public void refreshCurrentPreNextMonthView() {
        bindMonth();
    }

    private void showMonth(int month) {
        shownMonth = month;
        bindMonth();
        if (pagerChangeListener != null) {
            pagerChangeListener.onPagerChanged(new int[]{month / 12, month % 12 + 1});
        }
    }

    private static int[] parse(String date) {
        String[] parts = date.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    private void buildCells() {
        Context context = getContext();
        int pad = (int) (2 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < cells.length; i++) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(pad, pad, pad, pad);
            cell.setOnClickListener(this);
            TextView dayText = new TextView(context);
            dayText.setGravity(Gravity.CENTER);
            dayText.setTextSize(13);
            dayText.setTextColor(0xFF333333);
            cell.addView(dayText, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            ImageView moodImage = new ImageView(context);
            moodImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(moodImage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            cells[i] = cell;
            dayTexts[i] = dayText;
            moodImages[i] = moodImage;
            addView(cell);
        }
    }

    private void bindMonth() {
        if (cells[0] == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(shownMonth / 12, shownMonth % 12, 1);
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        for (int i = 0; i < cells.length; i++) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int monthIndex = year * 12 + month - 1;
            int type = monthIndex < shownMonth ? 0 : monthIndex == shownMonth ? 1 : 2;
            int ymdNumber = year * 10000 + month * 100 + day;
            bindCell(i, new DateBean(year, month, day, type), ymdNumber >= disableStart && ymdNumber <= disableEnd);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void bindCell(int i, DateBean bean, boolean enabled) {
        String ymd = bean.getSolarYmd();
        String mood = specifyMap == null ? null : specifyMap.get(ymd);
        int moodRes = mood == null ? 0 : getResources().getIdentifier("mood_" + mood, "drawable",
                getContext().getPackageName());
        String day = ymd.substring(ymd.lastIndexOf('-') + 1);
        // a mood with no picture is shown as its word
        dayTexts[i].setText(mood != null && moodRes == 0 ? day + "\n" + mood : day);
        if (moodRes != 0) {
            moodImages[i].setImageResource(moodRes);
            moodImages[i].setVisibility(View.VISIBLE);
        } else {
            moodImages[i].setImageDrawable(null);
            moodImages[i].setVisibility(View.GONE);
        }
        LinearLayout cell = cells[i];
        cell.setTag(bean);
        cell.setEnabled(enabled);
        cell.setAlpha(enabled && bean.getType() == 1 ? 1f : 0.35f);
        cell.setBackground(bean.getType() == 1 && ymd.equals(chosenYmd) ? chosenBackground : null);
    }

    @Override
    public void onClick(View v) {
        DateBean bean = (DateBean) v.getTag();
        if (bean.getType() == 1) {
            chosenYmd = bean.getSolarYmd();
            bindMonth();
        }
        if (singleChooseListener != null) {
            singleChooseListener.onSingleChoose(v, bean);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellWidth = width / COLUMNS;
        int height = resolveSize(cellWidth * ROWS, heightMeasureSpec);
        int cellHeight = height / ROWS;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = (i % COLUMNS) * child.getMeasuredWidth();
            int top = (i / COLUMNS) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /** A containing pager leaves horizontal swipes to this view while there is a month that way. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? shownMonth > startMonth : shownMonth < endMonth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isHorizontalSwipe(ev)) {
            if (ev.getX() < downX) {
                nextMonth();
            } else {
                lastMonth();
            }
        }
        return true;
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }
}
