// Stand-in for CalendarView (com.othershe.calendarview): one day cell of the month grid.
package com.othershe.calendarview.bean;

public class DateBean {
    private final int year;
    private final int month;
    private final int day;
    private final int type;

    /** type: 0 a day of the month before the shown one, 1 of the shown month, 2 of the month after. */
    public DateBean(int year, int month, int day, int type) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The day as "Y-M-D" without zero padding, e.g. "2024-3-5". */
    public String getSolarYmd() {
        return year + "-" + month + "-" + day;
    }
}
