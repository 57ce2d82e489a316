// Stand-in for CalendarView (com.othershe.calendarview): told when the shown month changes.
package com.othershe.calendarview.listener;

public interface OnPagerChangeListener {
    /** date is {year, month}, month from 1. */
    void onPagerChanged(int[] date);
}
