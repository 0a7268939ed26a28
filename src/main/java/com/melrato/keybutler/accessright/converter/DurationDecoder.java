/*
 * Rebuilds the BEGIN_DATE_TIME, END_DATE_TIME, REPEAT and UNTIL calendars from a duration-style
 * AccessData. The marks choose the repeat form: seven weekday bits mean daily, one weekday means
 * weekly, one monthday with no weekday means monthly, and anything else means never. Day counts
 * since epoch plus minutes become calendars in the default zone. The maximum end date maps to a
 * null UNTIL, and an UNTIL that lands on midnight is moved back a day to undo DurationEncoder's
 * forward step. Monthly values are shifted back by PatternNO quarter-hours.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

@Deprecated
public class DurationDecoder extends Base {

    private AccessData mData;

    private Map<String, Object> mParams;

    DurationDecoder(AccessData data) {
        mData = data;
    }

    /**
     * Weekdays are checked before monthdays. A WeekMark of 0xFF (7 days) or one with a single
     * weekday bit is accepted; 2 to 6 weekdays are rejected even when monthday bits are set.
     */
    boolean canHandle() {
        int weekdayCount = getSelectedWeekdayCount(mData.WeekMark);
        int monthdayCount = getSelectedMonthdayCount(mData.MonthMark);

        if (weekdayCount == 0 && monthdayCount == 0) {
            return true;

        } else if (weekdayCount > 0) {
            if (weekdayCount == 7) {
                return true;

            } else if (weekdayCount == 1) {
                return true;
            }

        } else if (monthdayCount > 0) {
            if (monthdayCount == 1) {
                return true;
            }

        } else {
            throw new RuntimeException("Should not be here.");
        }

        return false;
    }

    /**
     * The repeat form follows the marks, as in canHandle; never-repeat results have UNTIL null.
     */
    void decodeTo(Map<String, Object> params) {
        mParams = params;
        mParams.put("MODE", Mode.BY_DURATION);

        int weekdayCount = getSelectedWeekdayCount(mData.WeekMark);
        int monthdayCount = getSelectedMonthdayCount(mData.MonthMark);

        // The same priority as canHandle applies, so one weekday plus monthday bits decodes as
        // weekly.
        if (weekdayCount == 7) {
            decodeDailyRepeat();
        } else if (weekdayCount == 1) {
            decodeWeeklyRepeat();
        } else if (weekdayCount == 0 && monthdayCount == 1) {
            decodeMonthlyRepeat();
        } else {
            decodeNeverRepeat();
        }
    }

    private void decodeNeverRepeat() {
        // The end of a never-repeat record comes from EndDate and EndTime; Duration is not read.
        Calendar begin = getBegin();
        Calendar end = new GregorianCalendar();

        clearRedundantValues(end);

        // EndDate is int times long, so the product is long. An EndDate of 1 gives 86,400,000 ms.
        end.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
        end.add(Calendar.MINUTE, mData.EndTime);

        putParams(begin, end, Repeat.NEVER, null);
    }

    private void decodeDailyRepeat() {
        Calendar begin = getBegin();

        Calendar end = getEnd(begin);

        // An end that falls on another local day than begin means getDailyUntil must step back one
        // day to match the encoder.
        Calendar dailyUntil = getDailyUntil(isOverNightInLocalTimeZone(begin, end));

        putParams(begin, end, Repeat.DAILY, dailyUntil);
    }

    private void decodeWeeklyRepeat() {
        Calendar begin = getBegin();

        Calendar end = getEnd(begin);

        Calendar weeklyUntil = getWeeklyUntil();

        putParams(begin, end, Repeat.WEEKLY, weeklyUntil);
    }

    private void decodeMonthlyRepeat() {
        // PatternNO counts quarter-hours; for example, 36 gives 540 minutes, moving begin, end and
        // until back 9 hours.
        int offset = mData.PatternNO * Base.QUARTER_IN_MINS;

        // Begin will simply adopt
        Calendar begin = getBegin();

        // End yes adopt
        Calendar end = getEnd(begin);

        // Shift in reverse
        begin.add(Calendar.MINUTE, -offset);
        end.add(Calendar.MINUTE, -offset);

        // Until adopt and shift in reverse
        Calendar monthlyUntil = getMonthlyUntil(offset);

        putParams(begin, end, Repeat.MONTHLY, monthlyUntil);
    }

    /**
     * StartDate is days since epoch and StartTime is minutes; StartDate 2 with StartTime 90 gives
     * 172,800,000 ms plus 90 minutes.
     */
    private Calendar getBegin() {
        Calendar begin = new GregorianCalendar();
        clearRedundantValues(begin);

        begin.setTimeInMillis(mData.StartDate * Base.DAY_IN_MILLIS);
        begin.add(Calendar.MINUTE, mData.StartTime);

        return begin;
    }

    private Calendar getEnd(Calendar begin) {
        // The clone keeps begin unchanged; Duration is in minutes.
        Calendar end = (Calendar) begin.clone();
        end.add(Calendar.MINUTE, mData.Duration);

        return end;
    }

    /**
     * A local-midnight until, or an overnight daily slot, was pushed to the next day by
     * DurationEncoder.getDailyUntil, so one day is taken back here.
     */
    private Calendar getDailyUntil(boolean isOverNightRepeat) {
        // Simply adopt
        if (mData.EndDate == getMaxEndDate()) {
            return null;
        }

        Calendar dailyUntil = new GregorianCalendar();
        clearRedundantValues(dailyUntil);

        dailyUntil.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
        dailyUntil.add(Calendar.MINUTE, mData.EndTime);

        if (isZeroHourZeroMinute(dailyUntil)) {
            dailyUntil.add(Calendar.DAY_OF_MONTH, -1);

        } else if (isOverNightRepeat) {
            dailyUntil.add(Calendar.DAY_OF_MONTH, -1);
        }

        return dailyUntil;
    }

    /**
     * The encoder writes HOUR_OF_DAY 24 when the until's weekday differs from end's, which lands
     * on next midnight; this method steps back one day for that.
     */
    private Calendar getWeeklyUntil() {
        // Simply adopt
        if (mData.EndDate == getMaxEndDate()) {
            return null;
        }

        Calendar weeklyUntil = new GregorianCalendar();
        clearRedundantValues(weeklyUntil);

        weeklyUntil.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
        weeklyUntil.add(Calendar.MINUTE, mData.EndTime);

        if (isZeroHourZeroMinute(weeklyUntil)) {
            weeklyUntil.add(Calendar.DAY_OF_MONTH, -1);
        }

        return weeklyUntil;
    }

    /**
     * The offset is removed before the midnight test, because the encoder added it after choosing
     * the time.
     */
    private Calendar getMonthlyUntil(int offset) {
        // Simply adopt
        if (mData.EndDate == getMaxEndDate()) {
            return null;
        }

        Calendar monthlyUntil = new GregorianCalendar();
        clearRedundantValues(monthlyUntil);

        monthlyUntil.setTimeInMillis(mData.EndDate * Base.DAY_IN_MILLIS);
        monthlyUntil.add(Calendar.MINUTE, mData.EndTime);

        // shift in reverse
        monthlyUntil.add(Calendar.MINUTE, -offset);

        if (isZeroHourZeroMinute(monthlyUntil)) {
            monthlyUntil.add(Calendar.DAY_OF_MONTH, -1);
        }

        return monthlyUntil;
    }

    private void putParams(Calendar begin, Calendar end, Repeat repeat, Calendar until) {
        mParams.put("BEGIN_DATE_TIME", begin);
        mParams.put("END_DATE_TIME", end);
        mParams.put("REPEAT", repeat);
        mParams.put("UNTIL", until);
    }

    private boolean isOverNightInLocalTimeZone(Calendar begin, Calendar end) {
        // Day-of-year is read in each calendar's zone; 31 December against 1 January still
        // differs.
        return begin.get(Calendar.DAY_OF_YEAR) != end.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isZeroHourZeroMinute(Calendar dateTime) {
        return dateTime.get(Calendar.HOUR_OF_DAY) == 0 && dateTime.get(Calendar.MINUTE) == 0;
    }

    private void clearRedundantValues(Calendar... calendars) {
        for (Calendar c : calendars) {
            c.clear(Calendar.SECOND);
            c.clear(Calendar.MILLISECOND);
        }
    }
}
