package com.luck.xinyu.tool;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The Chinese lunar calendar for 1900 to 2100, computed from the standard lunar data table.
 * getWeek and getWeekShort give the weekday of the date last passed to getLunarString (today
 * before any call).
 */
public class LunarCalender {

    /*
     * One entry per lunar year from 1900. Bits 15..4: months 1..12, set for a 30-day month (else 29).
     * Bits 3..0: the leap month (0 = none). Bit 16: set when the leap month has 30 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
            0x0d520 // 2100
    };

    /** Minutes from the start of the year to each of the 24 solar terms, starting with 小寒. */
    private static final int[] TERM_MINUTES = {
            0, 21208, 42467, 63836, 85337, 107014, 128867, 150921, 173149, 195551, 218072, 240693,
            263343, 285989, 308563, 331033, 353350, 375494, 397447, 419210, 440795, 462224, 483532, 504758
    };

    private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] ANIMALS = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    /** Days from 1970-01-01 to 1900-01-31, the first day of lunar year 1900. */
    private static final long LUNAR_BASE = epochDay(1900, 1, 31);

    private int weekDay;

    public LunarCalender() {
        Calendar c = Calendar.getInstance();
        weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** The lunar month and day of a Gregorian date (month 1-12), e.g. 冬月初八 or 闰四月十五. */
    public String getLunarString(int year, int month, int day) {
        weekDay = (int) Math.floorMod(epochDay(year, month, day) + 4, 7L);
        int[] lunar = toLunar(year, month, day);
        if (lunar == null) {
            return "";
        }
        String monthName = (lunar[3] == 1 ? "闰" : "") + MONTH_NAMES[lunar[1] - 1] + "月";
        return monthName + dayName(lunar[2]);
    }

    /** The weekday, e.g. 星期三. */
    public String getWeek() {
        return "星期" + WEEK[weekDay];
    }

    /** The weekday, e.g. 周三. */
    public String getWeekShort() {
        return "周" + WEEK[weekDay];
    }

    /** The stem and branch of the lunar year the date falls in, e.g. 丙午. */
    public String cyclical(int year, int month, int day) {
        int[] lunar = toLunar(year, month, day);
        int lunarYear = lunar == null ? year : lunar[0];
        return ganZhi(lunarYear - 1864);
    }

    /** The zodiac animal of a year, e.g. 马 for 2026. */
    public String animalsYear(int year) {
        return ANIMALS[Math.floorMod(year - 4, 12)];
    }

    /** The stems and branches of the month (by solar terms) and the day, e.g. 庚子月 甲子日. */
    public String cyclicalMonthAndDay(int year, int month, int day) {
        int monthIndex = (year - 1900) * 12 + month + 11;
        if (day >= termDay(year, (month - 1) * 2)) {
            monthIndex++;
        }
        long dayIndex = epochDay(year, month, day) - epochDay(1900, 1, 1) + 10;
        return ganZhi(monthIndex) + "月 " + ganZhi(dayIndex) + "日";
    }

    /** {lunar year, lunar month 1-12, lunar day, 1 if leap month else 0}, or null outside 1900-2100. */
    private static int[] toLunar(int year, int month, int day) {
        long offset = epochDay(year, month, day) - LUNAR_BASE;
        if (offset < 0) {
            return null;
        }
        int lunarYear = 1900;
        while (true) {
            if (lunarYear - 1900 >= LUNAR_INFO.length) {
                return null;
            }
            int days = yearDays(lunarYear);
            if (offset < days) {
                break;
            }
            offset -= days;
            lunarYear++;
        }
        int leap = LUNAR_INFO[lunarYear - 1900] & 0xf;
        for (int m = 1; m <= 12; m++) {
            int days = monthDays(lunarYear, m);
            if (offset < days) {
                return new int[]{lunarYear, m, (int) offset + 1, 0};
            }
            offset -= days;
            if (m == leap) {
                days = leapDays(lunarYear);
                if (offset < days) {
                    return new int[]{lunarYear, m, (int) offset + 1, 1};
                }
                offset -= days;
            }
        }
        return null;
    }

    private static int yearDays(int lunarYear) {
        int sum = 348;
        for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
            if ((LUNAR_INFO[lunarYear - 1900] & bit) != 0) {
                sum++;
            }
        }
        return sum + leapDays(lunarYear);
    }

    private static int leapDays(int lunarYear) {
        int info = LUNAR_INFO[lunarYear - 1900];
        if ((info & 0xf) == 0) {
            return 0;
        }
        return (info & 0x10000) != 0 ? 30 : 29;
    }

    private static int monthDays(int lunarYear, int month) {
        return (LUNAR_INFO[lunarYear - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static String dayName(int day) {
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TENS[day / 10] + DIGITS[day % 10 - 1];
    }

    /** Day of the month on which solar term n (0 = 小寒) of the year falls, by the usual approximation. */
    private static int termDay(int year, int n) {
        long base = epochDay(1900, 1, 6) * 86400000L + (2 * 60 + 5) * 60000L;
        long millis = (long) (31556925974.7 * (year - 1900)) + TERM_MINUTES[n] * 60000L + base;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    private static String ganZhi(long index) {
        return GAN[(int) Math.floorMod(index, 10L)] + ZHI[(int) Math.floorMod(index, 12L)];
    }

    /** Days from 1970-01-01 to a Gregorian date (month 1-12). */
    private static long epochDay(int year, int month, int day) {
        long y = month <= 2 ? year - 1 : year;
        long era = Math.floorDiv(y, 400L);
        long yoe = y - era * 400;
        long mp = (month + 9) % 12;
        long doy = (153 * mp + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }
}
