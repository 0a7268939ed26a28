/*
 * Converts between Calendar, Date and formatted strings with SimpleDateFormat. Also reports minute
 * differences, the number of weeks in a year, and the default time zone's raw GMT offset in
 * milliseconds, quarter hours, hours or as a GMT string. Every call builds a new formatter, and a
 * parse failure is logged and returns null.
 */
package com.melrato.keybutler.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import nfc.api.general_fun.LogException;

public class Dates {

    private Dates() { }

    public static String toString(Calendar input, String formatPattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());
        return sdf.format(input.getTimeInMillis());
    }

    public static String toString(Date input, String formatPattern, TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());
        sdf.setTimeZone(timeZone);
        return sdf.format(input.getTime());
    }

    public static String toString(Date input, String formatPattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());
        return sdf.format(input.getTime());
    }

    public static Calendar toCalendar(String input, String formatPattern) {
        Calendar result = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());

        try {
            result.setTime(sdf.parse(input));
        } catch (ParseException e) {
            new LogException(e);
            return null;
        }

        return result;
    }

    public static Date toDate(String input, String formatPattern) {
        Calendar result = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());

        try {
            result.setTime(sdf.parse(input));
        } catch (ParseException e) {
            new LogException(e);
            return null;
        }

        return result.getTime();
    }

    public static Date toDate(String input, String formatPattern, TimeZone timeZone) {
        // This parser reads the text in the given time zone instead of the default one, so the
        // same text can give different instants.
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);
        sdf.setTimeZone(timeZone);

        try {
            return sdf.parse(input);
        } catch (ParseException e) {
            new LogException(e);
            return null;
        }
    }

    public static int diffInMinutes(Calendar start, Calendar end) {
        return diffInMinutes(start.getTime(), end.getTime());
    }

    public static int diffInMinutes(Date start, Date end) {
        // Integer division truncates toward zero: 90 seconds gives 1 and minus 90 seconds gives
        // -1.
        return (int) ((end.getTime() - start.getTime()) / (1000 * 60));
    }

    public static int getWeekCountByYear(int year){
        // last day of the given year
        Calendar c = Calendar.getInstance();
        // Setting year+1, January 1 and then stepping back one day lands on December 31 of year.
        // The week maximum then follows the default locale's week rules.
        c.set(Calendar.YEAR, year + 1);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DATE, 1);
        c.add(Calendar.DAY_OF_YEAR, -1);
        return c.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }

    public static int getGmtOffsetInMillis() {
        return getGmtOffsetInMillis(new GregorianCalendar());
    }

    public static int getGmtOffsetInMillis(Calendar calendar) {
        // The raw offset leaves daylight saving time out.
        return calendar.getTimeZone().getRawOffset();
    }

    public static int getGmtOffsetInQuarter() {
        // One quarter hour is 900,000 ms, so an offset of +5:30 (19,800,000 ms) gives 22.
        return getGmtOffsetInMillis(new GregorianCalendar()) / 1000 / 60 / 15;
    }

    public static int getGmtOffsetInQuarter(Calendar calendar) {
        return getGmtOffsetInMillis(calendar) / 1000 / 60 / 15;
    }

    public static int getGmtOffsetInHours() {
        return getGmtOffsetInHours(new GregorianCalendar());
    }

    public static int getGmtOffsetInHours(Calendar calendar) {
        int gmtOffsetInMillis = getGmtOffsetInMillis(calendar);
        // The conversion truncates toward zero, so +5:30 gives 5 and -3:30 gives -3.
        return (int) TimeUnit.HOURS.convert(gmtOffsetInMillis, TimeUnit.MILLISECONDS);
    }

    public static String getGmtString() {
        int offsetInMinutes = getGmtOffsetInMillis() / 1000 / 60;
        int offset = getGmtOffsetInHours();
        int minutes = Math.abs(offsetInMinutes) % 60;

        String result;
        // The sign comes from the minute offset because the hour value loses it for offsets under
        // one hour: -0:30 has hours 0 but still yields "GMT-0:30".
        if (offsetInMinutes >= 0)
            result = "GMT+" + offset;
        else
            result = "GMT-" + Math.abs(offset);

        // Minutes are appended only when non-zero: -3:30 gives "GMT-3:30" and +8:00 gives "GMT+8".
        if (minutes != 0)
            result += String.format(Locale.US, ":%02d", minutes);

        return result;
    }
}
