/*
 * Encodes the editor's parameter map for a monthly access right into an AccessData record. The
 * constructor pulls BEGIN_DATE, BEGIN_TIME, END_TIME, UNTIL, REPEAT and SELECTED_DAYS from the map
 * and strips their unused fields in place. encode then fills StartDate, StartTime and Duration in
 * encodeInitialPart, and EndDate, EndTime, WeekMark and MonthMark in encodeRepeatPart. Before
 * being turned into days and minutes, both instants are shifted by the GMT offset that Dates
 * reports for the begin date.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

@Deprecated
class MonthEncoder extends Base {

    private AccessData mResult;
    private Calendar mBeginDate;
    private Calendar mBeginTime;
    private Calendar mEndTime;
    private Calendar mUntil;
    private Repeat mRepeat;
    private boolean[] mSelectedDays;

    MonthEncoder(AccessData data, Map<String, Object> params) {
        mResult = data;
        mBeginDate = (Calendar) params.get("BEGIN_DATE");
        mSelectedDays = (boolean[]) params.get("SELECTED_DAYS");
        mBeginTime = (Calendar) params.get("BEGIN_TIME");
        mEndTime = (Calendar) params.get("END_TIME");
        mRepeat = (Repeat) params.get("REPEAT");
        mUntil = (Calendar) params.get("UNTIL");
        // The calendars are the same objects held in the map, so this clearing is visible to the
        // caller too.
        cleanCalendars();
    }

    AccessData encode() {
        encodeInitialPart();
        encodeRepeatPart();
        return mResult;
    }

    private void encodeInitialPart() {
        Calendar bc = (Calendar) mBeginDate.clone();
        bc.set(Calendar.HOUR_OF_DAY, mBeginTime.get(Calendar.HOUR_OF_DAY));
        bc.set(Calendar.MINUTE, mBeginTime.get(Calendar.MINUTE));

        // The end starts on the begin date. When the end clock is earlier than the begin clock,
        // e.g. 22:00 to 02:00, it moves to the next day, so end minus begin gives 240 minutes
        // rather than a negative span.
        Calendar ec = (Calendar) mBeginDate.clone();
        ec.set(Calendar.HOUR_OF_DAY, mEndTime.get(Calendar.HOUR_OF_DAY));
        ec.set(Calendar.MINUTE, mEndTime.get(Calendar.MINUTE));
        if (isOverNightInLocalTimeZone()) ec.add(Calendar.DATE, 1);

        long begin = bc.getTimeInMillis(), end = ec.getTimeInMillis();
        long offset = Dates.getGmtOffsetInMillis(mBeginDate);
        begin += offset;
        end += offset;

        mResult.StartDate = toDays(begin);
        // The remainder keeps only the minutes past the day start, so StartDate and StartTime
        // together describe the same shifted instant.
        mResult.StartTime = toMins(begin) % Base.DAY_IN_MINS;

        if (mRepeat == Repeat.NEVER) {
            mResult.Duration = 0;
        } else {
            mResult.Duration = toMins(end - begin);
        }
    }

    private void encodeRepeatPart() {
        if (mRepeat == Repeat.MONTHLY) {
            handleMonthlyRepeat();
        } else {
            // Any repeat other than MONTHLY, including a null REPEAT, is rejected here.
            throw new IllegalArgumentException();
        }
    }

    private void handleMonthlyRepeat() {
        if (mUntil == null) {
            mResult.EndDate = getMaxEndDate();
            mResult.EndTime = 0; // 0:00, not 24:00
        } else {
            Calendar until = getMonthlyUntil();
            mResult.EndDate = toDays(until.getTimeInMillis());
            mResult.EndTime = toMins(until.getTimeInMillis()) % Base.DAY_IN_MINS;
        }

        mResult.WeekMark = 0;
        mResult.MonthMark = getMonthMark(mSelectedDays);
    }

    /**
     * Compares minutes of the day only. Equal begin and end clocks count as same-day, so they
     * yield a zero Duration.
     */
    private boolean isOverNightInLocalTimeZone() {
        long begin = mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 + mBeginTime.get(Calendar.MINUTE);
        long end = mEndTime.get(Calendar.HOUR_OF_DAY) * 60 + mEndTime.get(Calendar.MINUTE);
        return begin > end;
    }

    private Calendar getMonthlyUntil() {
        // Cloned so mUntil keeps its cleared time. The until date gets the end clock and, for an
        // overnight window, the following day, in the same way encodeInitialPart builds the end.
        Calendar until = (Calendar) mUntil.clone();
        until.set(Calendar.HOUR_OF_DAY, mEndTime.get(Calendar.HOUR_OF_DAY));
        until.set(Calendar.MINUTE, mEndTime.get(Calendar.MINUTE));
        if (isOverNightInLocalTimeZone()) until.add(Calendar.DATE, 1);

        // Shift by the GMT offset of the begin date
        until.add(Calendar.MILLISECOND, Dates.getGmtOffsetInMillis(mBeginDate));

        return until;
    }


    /**
     * Remove time in begin date.
     * <p/>
     * Remove seconds and milliseconds in begin time and end time.
     * <p/>
     * Remove time in until.
     */
    private void cleanCalendars() {
        mBeginDate.clear(Calendar.HOUR_OF_DAY);
        mBeginDate.clear(Calendar.MINUTE);
        mBeginDate.clear(Calendar.SECOND);
        mBeginDate.clear(Calendar.MILLISECOND);

        mBeginTime.clear(Calendar.SECOND);
        mBeginTime.clear(Calendar.MILLISECOND);

        mEndTime.clear(Calendar.SECOND);
        mEndTime.clear(Calendar.MILLISECOND);

        // A null UNTIL means no end date, which handleMonthlyRepeat turns into getMaxEndDate.
        if (mUntil != null) {
            mUntil.clear(Calendar.HOUR_OF_DAY);
            mUntil.clear(Calendar.MINUTE);
            mUntil.clear(Calendar.SECOND);
            mUntil.clear(Calendar.MILLISECOND);
        }
    }
}
