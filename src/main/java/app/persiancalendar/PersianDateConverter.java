/*
 * Converts between Persian calendar dates and Julian day numbers with plain arithmetic over
 * 2820-year cycles. persianToJulianDay counts days from a fixed epoch. julianDayToPersian finds
 * the cycle and the year, derives the month from the day of the year, and packs year, month and
 * day into one long. Both directions treat months as zero-based, which matches how
 * PersianDateHelper uses them.
 */
package app.persiancalendar;

public class PersianDateConverter {

    /*
     ** This class do not use external class and library
     */

    public static long mod(double a, double b) {
        // Floor-based modulo whose result takes the sign of b: mod(-5, 2820) is 2815, where %
        // would give -5.
        return (long) (a - b * Math.floor(a / b));
    }

    public static long persianToJulianDay(long year, int month, int day) {

        final long epochPersian = 1948320;

        final int PERSIAN_YEARS_WITHOUT_LEAP = 365;

        final double yearsSinceEpoch = year - 474L;
        // Maps the year into 474..3293 within its 2820-year cycle; year 1400 gives 926 + 474 =
        // 1400.
        final long cycleYear = mod(yearsSinceEpoch, 2820.0) + 474L;

        long julianDay = (cycleYear - 1L) * PERSIAN_YEARS_WITHOUT_LEAP;

        // leap days inside the 2820 year cycle
        final double leapDays = cycleYear * 682L - 110L;
        julianDay += (long) Math.floor(leapDays / 2816.0) + epochPersian;

        // whole 2820 year cycles
        julianDay += (long) Math.floor(yearsSinceEpoch / 2820.0) * 1029983L;

        // month: the first six months have 31 days, the others 30
        int monthOffset;
        // Month is zero-based: month 6 adds 6 * 31 = 186, and month 7 adds 7 * 30 + 6 = 216, which
        // is 186 + 30.
        if (month < 7)
            monthOffset = month * 31;
        else
            monthOffset = month * 30 + 6;

        julianDay += monthOffset;

        // day
        julianDay += day;

        return julianDay;
    }


    public static long julianDayToPersian(long julianDay) {

        long yearInCycle;

        final double depoch = julianDay - persianToJulianDay(475L, 0, 1);
        final long cycle = mod(depoch, 1029983.0);
        if (cycle != 1029982L)
            yearInCycle = (long) Math.floor((cycle * 2816.0 + 1031337.0) / 1028522.0);
        else
            yearInCycle = 2820L;

        final long year = (long) Math.floor(depoch / 1029983.0) * 2820L + 474L + yearInCycle;

        final long yearday = julianDay + 1L - persianToJulianDay(year, 0, 1);
        double days;
        double monthLength;
        // From day 187 on, 6 is subtracted so 30-day months divide evenly. Yearday 200 gives
        // ceil(194 / 30) - 1 = 6, the seventh month counted from zero.
        if (yearday > 186L) {
            days = yearday - 6L;
            monthLength = 30.0;
        } else {
            days = yearday;
            monthLength = 31.0;
        }
        final int month = (int) (Math.ceil(days / monthLength) - 1.0);
        // Day of the month counted from 1: yearday 200 falls 200 - 186 = 14 days into month 6.
        final int day = (int) (julianDay - (persianToJulianDay(year, month, 1) - 1L));

        // packed as year << 16 | month << 8 | day
        return day | (year << 16 | month << 8);
    }

}
