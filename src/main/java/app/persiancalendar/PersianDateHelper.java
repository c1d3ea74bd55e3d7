/*
 * Extends GregorianCalendar so that each time change also recomputes a Persian date.
 * setTimeInMillis, setTimeZone and the two-argument set all call updateFields. updateFields turns
 * the zone-adjusted instant into a day number, converts it with PersianDateConverter, and unpacks
 * year, zero-based month and day into the fields. The format methods combine those fields with the
 * Gregorian hour, minute and second.
 */
package app.persiancalendar;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PersianDateHelper extends GregorianCalendar {

    public int year;
    public int month;
    public int day;

    public String separator = "/";

    /**
     * Pads single digits only: 7 gives 07, and 1402 stays 1402.
     */
    public final String formatTwoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    public String formatDate() {
        return formatTwoDigits(year) + separator + formatTwoDigits(getMonth())
                + separator + formatTwoDigits(day);
    }

    public String formatDateTime() {
        return formatTwoDigits(year) + separator + formatTwoDigits(getMonth())
                + separator + formatTwoDigits(day) + " " +
                formatTwoDigits(get(HOUR_OF_DAY)) + ":" + formatTwoDigits(get(MINUTE)) + ":"
                + formatTwoDigits(get(SECOND));
    }

    public PersianDateHelper() {
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Uses the default zone inherited from the superclass constructor and computes the Persian
     * fields for the given instant.
     */
    public PersianDateHelper(long milis) {
        setTimeInMillis(milis);
    }

    public int getDay() {
        return day;
    }

    /**
     * Turns the stored zero-based month into 1..12; getYear and getDay return their fields
     * unchanged.
     */
    public int getMonth() {
        return month + 1;
    }

    @Override
    public String toString() {
        String str = super.toString();
        // Drops the closing bracket of the calendar's own string so the Persian date can be
        // appended inside it.
        str = str.substring(0, str.length() - 1);
        return str + ",PersianDate=" + formatDate() + "]";
    }

    @Override
    public void setTimeZone(TimeZone zone) {
        super.setTimeZone(zone);
        updateFields();
    }

    @Override
    public void setTimeInMillis(long milis) {
        super.setTimeInMillis(milis);
        updateFields();
    }

    @Override
    public void set(int i, int i1) {
        // The recompute reads getTimeInMillis, so the calendar works out its instant from the
        // newly set field first.
        super.set(i, i1);
        updateFields();
    }

    public int getYear() {
        return year;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Uses the millisecond instant shifted by the zone offset, so the Persian date matches the
     * local day shown by formatDateTime.
     */
    public void updateFields() {
        final long epochMillis = -210866803200000L;
        final long instant = getTimeInMillis();
        final long millis = (instant + getTimeZone().getOffset(instant) - epochMillis);
        // Whole days from that base. The long cast below truncates, so 2.5 days' worth of millis
        // becomes day 2.
        final double daysDouble = Math.floor(millis) / 86400000;

        final long persianDate = PersianDateConverter.julianDayToPersian((long) daysDouble);

        int year = (int) (persianDate >> 16);
        // A non-positive year is shifted down by one, so no year 0 is produced: 0 becomes -1.
        if (year <= 0)
            year -= 1;
        // Month and day take one byte each, matching the converter's packing; month stays
        // zero-based.
        final int month = (int) ((persianDate & 0xff00) >> 8);
        final int day = (int) (persianDate & 0xff);

        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

}
