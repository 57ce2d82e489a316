// Stands in for the app server's lunar calendar: a table-based Chinese lunar date for the years 2020 to 2040.
package stubserver;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

final class Lunar {
    /**
     * One entry per lunar year from 2020. Bits 15..4: month 1..12 has 30 days when set, else 29.
     * Bits 3..0: the leap month (0 for none). Bit 16: the leap month has 30 days.
     */
    private static final int[] INFO = {
        0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
        0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
        0x0b5a0
    };
    /** The first day of lunar year 2020. */
    private static final LocalDate START = LocalDate.of(2020, 1, 25);
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private Lunar() {
    }

    /** For example "冬月初九" or "闰四月廿一"; null outside the table. */
    static String of(LocalDate date) {
        long offset = ChronoUnit.DAYS.between(START, date);
        if (offset < 0) {
            return null;
        }
        for (int info : INFO) {
            int leap = info & 0xf;
            for (int m = 1; m <= 12; m++) {
                int days = (info & (0x10000 >> m)) != 0 ? 30 : 29;
                if (offset < days) {
                    return MONTHS[m - 1] + "月" + dayName((int) offset + 1);
                }
                offset -= days;
                if (m == leap) {
                    days = (info & 0x10000) != 0 ? 30 : 29;
                    if (offset < days) {
                        return "闰" + MONTHS[m - 1] + "月" + dayName((int) offset + 1);
                    }
                    offset -= days;
                }
            }
        }
        return null;
    }

    private static String dayName(int d) {
        if (d <= 10) {
            return "初" + DIGITS[d - 1];
        }
        if (d < 20) {
            return "十" + DIGITS[d - 11];
        }
        if (d == 20) {
            return "二十";
        }
        if (d < 30) {
            return "廿" + DIGITS[d - 21];
        }
        return "三十";
    }
}
