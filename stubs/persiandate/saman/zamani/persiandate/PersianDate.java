package saman.zamani.persiandate;

import java.util.Calendar;

/**
 * Stand-in for the PersianDate library (saman.zamani.persiandate), which no registry here serves:
 * only the members the app calls. A moment in time with its Shamsi (Jalali) year, month and day in
 * the default time zone.
 */
public class PersianDate {
    private static final int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    private final long time;
    final int shYear, shMonth, shDay;

    public PersianDate() {
        this(System.currentTimeMillis());
    }

    public PersianDate(long time) {
        this.time = time;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int gy = calendar.get(Calendar.YEAR);
        int gm = calendar.get(Calendar.MONTH) + 1;
        int gd = calendar.get(Calendar.DAY_OF_MONTH);
        // days since a fixed start, then whole 33-year cycles (12053 days), 4-year groups (1461 days) and years
        int leapYear = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + gd + daysBeforeMonth[gm - 1];
        int year = -1595 + 33 * (days / 12053);
        days %= 12053;
        year += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            year += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        shYear = year;
        // the first six months have 31 days, the next ones 30
        shMonth = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        shDay = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
    }

    public long getTime() {
        return time;
    }
}
