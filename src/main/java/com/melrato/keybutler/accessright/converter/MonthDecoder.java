/*
 * Decodes a stored AccessData record into the editor's parameter map for the monthly mode.
 * canHandle decides from MonthMark and Duration whether this decoder applies. decodeTo keeps the
 * map in mParams and writes MODE and REPEAT. It then calls decodeInitialPart, which rebuilds the
 * window from StartDate, StartTime and Duration and stores BEGIN_DATE, BEGIN_TIME and END_TIME.
 * decodeTo must run before the private helpers, since they write through mParams.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

@Deprecated
public class MonthDecoder extends Base {

    private AccessData mData;
    private Map<String, Object> mParams;

    MonthDecoder(AccessData data) {
        mData = data;
    }

    /**
     * With exactly one selected month day, the window must fit within DAY_IN_MINS minutes. With
     * two or more days any duration is accepted, and with none this decoder declines.
     */
    boolean canHandle() {
        int count = getSelectedMonthdayCount(mData.MonthMark);
        if (count == 1) {
            int duration = mData.Duration;
            return duration <= Base.DAY_IN_MINS;
        } else {
            return count > 1;
        }
    }

    void decodeTo(Map<String, Object> params) {
        mParams = params;
        params.put("MODE", Mode.BY_MONTH);
        params.put("REPEAT", Repeat.MONTHLY);

        decodeInitialPart();
        decodeRepeatPart();
    }

    private void decodeInitialPart() {
        // PatternNO is stored in 15-minute units
        int minutes = mData.PatternNO * Base.QUARTER_IN_MINS;
        // Both instants are built first and then moved back by the same pattern offset, so the gap
        // between them stays equal to Duration.
        Calendar begin = getBegin();
        Calendar end = getEnd(begin);

        begin.add(Calendar.MINUTE, -1 * minutes);
        end.add(Calendar.MINUTE, -1 * minutes);

        isOverNightInLocalTimeZone(begin, end);
        // Two separate clones let the date and the clock be stripped independently; clearing both
        // sets of fields on one shared object would lose both parts.
        Calendar beginDate = (Calendar) begin.clone();
        Calendar beginTime = (Calendar) begin.clone();

        clearInitialCalendars(beginDate, beginTime, end);

        mParams.put("BEGIN_DATE", beginDate);
        mParams.put("BEGIN_TIME", beginTime);
        mParams.put("END_TIME", end);
    }

    private Calendar getBegin() {
        Calendar c = new GregorianCalendar();
        clearRedundantValues(c);

        // DAY_IN_MILLIS is long, so the product is computed in long; StartDate counts whole days
        // from the epoch, e.g. 2 gives 172800000 ms, then StartTime minutes are added.
        c.setTimeInMillis(mData.StartDate * Base.DAY_IN_MILLIS);
        c.add(Calendar.MINUTE, mData.StartTime);

        return c;
    }

    /**
     * Works on a clone so the caller's begin is left unchanged; the end is begin plus Duration
     * minutes.
     */
    private Calendar getEnd(Calendar begin) {
        Calendar c = (Calendar) begin.clone();
        c.add(Calendar.MINUTE, mData.Duration);
        return c;
    }

    private boolean isOverNightInLocalTimeZone(Calendar begin, Calendar end) {
        return begin.get(Calendar.DAY_OF_YEAR) != end.get(Calendar.DAY_OF_YEAR);
    }

    private void clearRedundantValues(Calendar... calendars) {
        for (Calendar c : calendars) {
            c.clear(Calendar.SECOND);
            c.clear(Calendar.MILLISECOND);
        }
    }

    /**
     * beginDate keeps only year, month and day, while beginTime and end keep only hour and minute,
     * so each map key carries one part of the window.
     */
    private void clearInitialCalendars(Calendar beginDate, Calendar beginTime, Calendar end) {
        beginDate.clear(Calendar.HOUR_OF_DAY);
        beginDate.clear(Calendar.HOUR);
        beginDate.clear(Calendar.AM_PM);
        beginDate.clear(Calendar.MINUTE);
        beginDate.clear(Calendar.SECOND);
        beginDate.clear(Calendar.MILLISECOND);

        beginTime.clear(Calendar.YEAR);
        beginTime.clear(Calendar.MONTH);
        beginTime.clear(Calendar.DATE);
        beginTime.clear(Calendar.SECOND);
        beginTime.clear(Calendar.MILLISECOND);

        end.clear(Calendar.YEAR);
        end.clear(Calendar.MONTH);
        end.clear(Calendar.DATE);
        end.clear(Calendar.SECOND);
        end.clear(Calendar.MILLISECOND);
    }


    private void decodeRepeatPart() {
    }
}
