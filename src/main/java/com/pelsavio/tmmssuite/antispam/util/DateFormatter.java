/*
 * Turns a Date into display text with Android DateUtils. All three methods share the abbreviation,
 * no-noon, no-midnight and capital AM/PM flags, and differ in which parts they show.
 * formatSmartDate picks those parts by comparing the date with the current time, while the other
 * two always use a fixed numeric layout.
 */
package com.pelsavio.tmmssuite.antispam.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Date;

/** *
* DateFormatter handles date format.
*/
public class DateFormatter {

    // Date and year for other years, date for other days of this year, time for today.
    public static String formatSmartDate(Context context, Date date) {
        Time then = new Time();
        // Time uses the device's default time zone, so "today" and "this year" are judged by local
        // time.
        then.set(date.getTime());
        Time now = new Time();
        now.setToNow();
        
        int formatFlags = DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_NO_MIDNIGHT
                | DateUtils.FORMAT_NO_NOON
                | DateUtils.FORMAT_CAP_AMPM;
        // Comparing the year first matters: 31 December and 1 January of the next year differ in
        // yearDay but fall into the year branch, so the year is shown.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR;
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }
        
        return DateUtils.formatDateTime(context, date.getTime(), formatFlags);
    }
    
    public static String formatDate(Context context, Date date) {
        // Always shows date, year and time in numeric form, whatever the date is.
        final int formatFlags = DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_NO_MIDNIGHT
                | DateUtils.FORMAT_NO_NOON
                | DateUtils.FORMAT_CAP_AMPM
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, date.getTime(), formatFlags);
    }
    
    public static String formatDateTime(Context context, Date date) {
        // Numeric, abbreviated output with the year flag, but without the explicit show-date or
        // show-time flags.
        final int formatFlags = DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_NO_MIDNIGHT
                | DateUtils.FORMAT_NO_NOON
                | DateUtils.FORMAT_CAP_AMPM
                | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, date.getTime(), formatFlags);
    }
}
