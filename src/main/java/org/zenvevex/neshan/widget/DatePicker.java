/*
 * Builds a three-wheel Persian calendar picker from the date_picker layout and returns the chosen
 * date as text. Each constructor runs initPickers. It inflates the layout into this view, caps the
 * year wheel at the current Persian year from PersianDateHelper, shows names on the month wheel
 * and starts all three wheels on today's date. A listener on the month wheel keeps the day wheel's
 * upper bound in step with the chosen month, and formatDate reads the three wheels into a pattern.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.persiancalendar.PersianDateHelper;

import org.zenvevex.neshan.traffic.tehran.R;

public class DatePicker extends LinearLayout {
    public NumberPicker monthPicker,yearPicker,dayPicker;

    public DatePicker(Context context) {
        super(context);
        initPickers(context);
    }

    public final void initPickers(Context context) {
        View view = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflating with this as the root attaches the layout's views directly to this
            // LinearLayout.
            view = inflater.inflate(R.layout.date_picker, this);
        }
        // Without an inflater the three picker fields stay null, and formatDate cannot be used.
        if (view == null) return;

        final String[] PERSIAN_MONTHS = new String[]{"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

        yearPicker = view.findViewById(R.id.year);
        monthPicker = view.findViewById(R.id.month);
        dayPicker = view.findViewById(R.id.day);

        PersianDateHelper pdh = new PersianDateHelper();
        int year = pdh.year;
        int month = pdh.getMonth();
        int day = pdh.getDay();
        // Years run from 1300 up to the current year, and the wheel starts on the current year.
        yearPicker.setMinValue(1300);
        yearPicker.setMaxValue(year);
        yearPicker.setValue(year);
        yearPicker.setWrapSelectorWheel(true);

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);

        // The twelve names map in order onto values 1 to 12, so getValue still returns the month
        // number.
        monthPicker.setDisplayedValues(PERSIAN_MONTHS);
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setValue(month);
        // The first six months have 31 days, the rest 30
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (newVal > 6) {
                // When the maximum drops below the current day, NumberPicker pulls the day down to
                // the new maximum, so day 31 becomes 30 on a switch to month 7.
                dayPicker.setMaxValue(30);
            } else {
                dayPicker.setMaxValue(31);
            }
        });

        dayPicker.setMinValue(1);
        // Applies the same bound once for the starting month, because the month listener is only
        // attached after the month value is set.
        if (month > 6) {
            dayPicker.setMaxValue(30);
        }else{
            dayPicker.setMaxValue(31);
        }
        dayPicker.setValue(day);
        dayPicker.setWrapSelectorWheel(true);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPickers(context);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPickers(context);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPickers(context);
    }

    /**
     * Replaces every yyyy, mm and dd in the pattern, in that order, with the year, a two-digit
     * month and a two-digit day. Month 7 becomes "07", while day 12 stays "12". A token missing
     * from the pattern leaves that value out.
     */
    public String formatDate(String pattern){
        String yearStr = yearPicker.getValue()+"";
        String monthStr = monthPicker.getValue()+"";
        if(monthPicker.getValue() < 10){
            monthStr = "0"+monthPicker.getValue();
        }
        String dayStr = dayPicker.getValue()+"";
        if(dayPicker.getValue() < 10){
            dayStr = "0"+dayPicker.getValue();
        }
        return pattern.replace("yyyy",yearStr).replace("mm",monthStr).replace("dd",dayStr);
    }
}
