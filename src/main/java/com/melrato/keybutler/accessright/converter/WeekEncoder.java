/*
 * Encodes the editor's parameter map for a weekly access right into an AccessData record. The
 * constructor takes BEGIN_DATE, BEGIN_TIME, END_TIME, UNTIL and SELECTED_DAYS from the map and
 * strips their unused fields in place. encode writes StartDate, StartTime and Duration from the
 * local begin date and clock. It writes EndDate, EndTime and WeekMark from UNTIL and the selected
 * weekdays. The weekday flags move by one day when the begin instant falls on a different weekday
 * in UTC than locally.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

@Deprecated
class WeekEncoder extends Base {
    private AccessData mResult;
    private Calendar mBeginDate;
    private Calendar mBeginTime;
    private Calendar mEndTime;
    private Calendar mUntil;
    private boolean[] mSelectedDays;

    WeekEncoder(AccessData data, Map<String, Object> params) {
        mResult = data;
        mBeginDate = (Calendar) params.get("BEGIN_DATE");
        mSelectedDays = (boolean[]) params.get("SELECTED_DAYS");
        mBeginTime = (Calendar) params.get("BEGIN_TIME");
        mEndTime = (Calendar) params.get("END_TIME");
        mUntil = (Calendar) params.get("UNTIL");
        cleanCalendarsRedundantValues();
    }

    AccessData encode() {
        encodeInitialPart();
        encodeRepeatPart();
        return mResult;
    }

    private void encodeInitialPart() {
        Calendar begin = getBeginDateTime();
        mResult.StartDate = toDays(begin.getTimeInMillis());
        // Subtracting the whole days, expressed in minutes, leaves the minutes past the start of
        // the StartDate day.
        mResult.StartTime = toMins(begin.getTimeInMillis()) - mResult.StartDate * Base.DAY_IN_MINS;
        mResult.Duration = getDuration();
    }

    private void encodeRepeatPart() {
        encodeWeeklyRepeat();
    }

    private void encodeWeeklyRepeat() {
        if (mUntil == null) {
            mResult.EndDate = getMaxEndDate();
            mResult.EndTime = 0; // 0:00, not 24:00
        } else {
            Calendar until = getWeeklyUntil();
            mResult.EndDate = toDays(until.getTimeInMillis());
            mResult.EndTime = toMins(until.getTimeInMillis()) - mResult.EndDate * Base.DAY_IN_MINS;
        }


        boolean[] weekMark;
        // The local selection is kept only when the begin instant has the same weekday locally and
        // in UTC; otherwise shift moves every flag by one day.
        if (localWeekdayEqualsUtcWeekday()) {
            weekMark = mSelectedDays;
        } else {
            weekMark = shift(mSelectedDays);
        }

        mResult.WeekMark = getWeekMark(weekMark);
        mResult.MonthMark = new byte[4];
    }

    private int getDuration() {
        long begin = mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 + mBeginTime.get(Calendar.MINUTE);
        long end = mEndTime.get(Calendar.HOUR_OF_DAY) * 60 + mEndTime.get(Calendar.MINUTE);
        // An overnight window wraps past midnight: 22:00 to 02:00 gives DAY_IN_MINS - 1320 + 120
        // minutes. Equal clocks give zero.
        return (int) (isOverNightInLocalTimeZone() ? (Base.DAY_IN_MINS - begin + end)
                : (end - begin));
    }

    private Calendar getWeeklyUntil() {
        Calendar until = (Calendar) mUntil.clone();

        // mSelectedDays is indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday
        // to 7 for Saturday, so the array needs at least eight entries.
        int dow = until.get(Calendar.DAY_OF_WEEK);
        if (mSelectedDays[dow]) {
            int h = mEndTime.get(Calendar.HOUR_OF_DAY);
            int m = mEndTime.get(Calendar.MINUTE);
            until.set(Calendar.HOUR_OF_DAY, h);
            until.set(Calendar.MINUTE, m);
            // An end clock of 00:00 means midnight at the close of the until day, so it moves to
            // the next day, as does an overnight window.
            if (h == 0 && m == 0) until.add(Calendar.DATE, 1);
            else if (isOverNightInLocalTimeZone()) until.add(Calendar.DATE, 1);
        } else {
            // 24:00 (local time)
            until.set(Calendar.HOUR_OF_DAY, 24);
            // In a lenient calendar, which is the default, the hour 24 set just above rolls to
            // 00:00 of the next day, so the whole until day stays open.
            until.set(Calendar.MINUTE, 0);
        }

        return until;
    }

    private Calendar getBeginDateTime() {
        Calendar result = (Calendar) mBeginDate.clone();
        result.set(Calendar.HOUR_OF_DAY, mBeginTime.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, mBeginTime.get(Calendar.MINUTE));
        return result;
    }

    private boolean localWeekdayEqualsUtcWeekday() {
        Calendar local = getBeginDateTime();
        int l = local.get(Calendar.DAY_OF_WEEK);

        // setTimeZone keeps the instant and recomputes the fields; for example, Monday 01:00 at
        // UTC+2 reads as Sunday 23:00 in UTC.
        local.setTimeZone(UTC_TIME_ZONE);
        int u = local.get(Calendar.DAY_OF_WEEK);

        return l == u;
    }

    private boolean isOverNightInLocalTimeZone() {
        long begin = mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 + mBeginTime.get(Calendar.MINUTE);
        long end = mEndTime.get(Calendar.HOUR_OF_DAY) * 60 + mEndTime.get(Calendar.MINUTE);
        return begin > end;
    }

    private boolean[] shift(boolean[] selectedDays) {
        int offset = Dates.getGmtOffsetInMillis(mBeginDate);
        // East of UTC a local weekday can run one day ahead of UTC, so the flags move back by one.
        // West of UTC they move forward, and a zero offset throws.
        if (offset > 0) {
            return shiftBySubtractOne(selectedDays);
        } else if (offset < 0) {
            return shiftByAddOne(selectedDays);
        } else {
            throw new IllegalArgumentException("Should not be here.");
        }
    }

    /**
     * Remove time in begin date.
     * <p/>
     * Remove date in begin time and end time.
     * <p/>
     * Remove time in until.
     */
    private void cleanCalendarsRedundantValues() {
        mBeginDate.clear(Calendar.HOUR_OF_DAY);
        mBeginDate.clear(Calendar.MINUTE);
        mBeginDate.clear(Calendar.SECOND);
        mBeginDate.clear(Calendar.MILLISECOND);

        // Only hour and minute remain on the two clock calendars, and these are what getDuration,
        // isOverNightInLocalTimeZone and getBeginDateTime read.
        mBeginTime.clear(Calendar.YEAR);
        mBeginTime.clear(Calendar.MONTH);
        mBeginTime.clear(Calendar.DATE);
        mBeginTime.clear(Calendar.SECOND);
        mBeginTime.clear(Calendar.MILLISECOND);

        mEndTime.clear(Calendar.YEAR);
        mEndTime.clear(Calendar.MONTH);
        mEndTime.clear(Calendar.DATE);
        mEndTime.clear(Calendar.SECOND);
        mEndTime.clear(Calendar.MILLISECOND);

        if (mUntil != null) {
            mUntil.clear(Calendar.HOUR_OF_DAY);
            mUntil.clear(Calendar.MINUTE);
            mUntil.clear(Calendar.SECOND);
            mUntil.clear(Calendar.MILLISECOND);
        }
    }
}
