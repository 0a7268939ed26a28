/*
 * Edits an access right that runs from one begin date-time to one end date-time, kept as private
 * minute-precision copies. Tapping a header opens a date-time dialog; its confirm callback
 * replaces begin or end, pushes the end forward when begin overtakes it, redraws the texts and the
 * all-day toggle, and marks the activity modified. The toggle itself rewrites both times. All-day
 * means both values sit at midnight, with the end being the start of the day after the last day
 * shown. The repeat predicates and the until date derive from the span, and getResult returns both
 * values under two keys.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.View;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogException;

public class DurationManager extends DateTimeManager {
    public static final String TAG = "DurationManager";

    public DurationManager(AccessRightActivity activity, Calendar begin, Calendar end){
        super(activity, R.layout.access_right_duration);
        // initData has to run before the refresh calls, which read mBegin and mEnd.
        initData(begin, end);
        initGmtTexts();
        initListeners();
        refreshDateTimeTexts();
        refreshAllDaySwitch();
    }

    @Override
    public boolean isDailyRepeatable() {
        // A span of at most 1440 minutes, as measured by Dates.diffInMinutes, fits in one day. For
        // example, 08:00 to 20:00 (720) qualifies, but an all-day range covering two days (2880)
        // does not.
        return Dates.diffInMinutes(mBegin, mEnd) <= 24 * 60;
    }

    @Override
    public boolean isWeeklyRepeatable() {
        return Dates.diffInMinutes(mBegin, mEnd) <= 7 * 24 * 60;
    }

    @Override
    public boolean isMonthlyRepeatable() {
        // The span must be strictly under 28 days and inside the same month field. For example,
        // 09:00 on the 30th to 09:00 on the 2nd of the next month is short enough but fails the
        // month test.
        boolean inAMonthOrLess = Dates.diffInMinutes(mBegin, mEnd) < 28 * 24 * 60;
        boolean sameMonth = mBegin.get(Calendar.MONTH) == mEnd.get(Calendar.MONTH);
        return inAMonthOrLess && sameMonth;
    }

    @Override
    public boolean isNeverRepeatable() {
        return true;
    }

    @Override
    public Calendar getMinimumUntilDate() {
        Calendar ret = (Calendar)mEnd.clone();
        int hourOfDay = ret.get(Calendar.HOUR_OF_DAY);
        int min = ret.get(Calendar.MINUTE);
        // A midnight end is returned as is. Otherwise a range that stays within one day moves to
        // the next day: 08:00 to 20:00 on day D gives 20:00 on D+1. An overnight 22:00 to 06:00
        // range keeps its end on the second day.
        if(hourOfDay != 0 || min != 0) {
            boolean overNight = isOverNightInLocalTimeZone();
            if (!overNight)
                ret.add(Calendar.DAY_OF_MONTH, 1);
        }
        return ret;
    }

    @Override
    public Time getBeginTime() {
        Time time = new Time();
        time.hourOfDay = mBegin.get(Calendar.HOUR_OF_DAY);
        time.min = mBegin.get(Calendar.MINUTE);
        return time;
    }

    @Override
    public Time getEndTime() {
        Time time = new Time();
        time.hourOfDay = mEnd.get(Calendar.HOUR_OF_DAY);
        time.min = mEnd.get(Calendar.MINUTE);
        // A midnight end becomes hour 24, so an all-day range yields 0:00 to 24:00 rather than
        // 0:00 to 0:00.
        if(time.hourOfDay == 0 && time.min == 0)
            time.hourOfDay = 24;
        return time;
    }

    @Override
    public Map<String, Object> getResult() {
        Map<String, Object> result = new HashMap<>();
        result.put("BEGIN_DATE_TIME", mBegin);
        result.put("END_DATE_TIME", mEnd);
        return result;
    }

    @Override
    public String check() {
        return null;
    }

    private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(isAllDay()){
               // 00~23:59 to 08:00~20:00
                mBegin.set(Calendar.HOUR_OF_DAY, 8);
                mBegin.set(Calendar.MINUTE, 0);
                mEnd.set(Calendar.HOUR_OF_DAY, 20);
                mEnd.set(Calendar.MINUTE, 0);
                // Stepping the end back one day keeps the last day shown. An all-day range from
                // day D up to midnight of D+3 becomes 08:00 on D to 20:00 on D+2.
                mEnd.add(Calendar.DAY_OF_MONTH, -1);
            }
            else{
                // 08:00~20:00 to 00~23:59
                mBegin.set(Calendar.HOUR_OF_DAY, 0);
                mBegin.set(Calendar.MINUTE, 0);
                // An end already at midnight stays put. Any other end moves to the midnight after
                // its own day, so 20:00 on D+2 becomes 00:00 on D+3 and D+2 remains the last day
                // shown.
                if(!(mEnd.get(Calendar.HOUR_OF_DAY) == 0 && mEnd.get(Calendar.MINUTE) == 0)) {
                    mEnd.set(Calendar.HOUR_OF_DAY, 0);
                    mEnd.set(Calendar.MINUTE, 0);
                    mEnd.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            refreshDateTimeTexts();
            refreshAllDaySwitch();
            mActivity.setModified();
        }
    };

    private void initData(Calendar begin, Calendar end){
        mBegin = (Calendar)begin.clone();
        // Cloning leaves the caller's calendars untouched, and clearing seconds and milliseconds
        // leaves only date, hour and minute to tell values apart.
        mBegin.clear(Calendar.SECOND);
        mBegin.clear(Calendar.MILLISECOND);
        mEnd = (Calendar)end.clone();
        mEnd.clear(Calendar.SECOND);
        mEnd.clear(Calendar.MILLISECOND);
    }

    private void initListeners(){
        mActivity.ll.findViewById(R.id.begin_header).setOnClickListener(onBeginHeaderClicked);
        mActivity.ll.findViewById(R.id.end_header).setOnClickListener(onEndHeaderClicked);
        mActivity.ll.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);
    }

    private void initGmtTexts(){
        TextView beginGmtText = (TextView)mActivity.ll.findViewById(R.id.begin_date_gmt);
        TextView endGmtText = (TextView)mActivity.ll.findViewById(R.id.end_date_gmt);
        beginGmtText.setText(Dates.getGmtString());
        endGmtText.setText(Dates.getGmtString());
    }

    private View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginPickers();
        }
    };

    private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar calendar) {
            // An equal calendar from the dialog changes nothing, so confirming without an edit
            // does not mark the activity modified.
            if(!mBegin.equals(calendar)){
                mBegin = calendar;
                // validateEnd must come before the redraw so the texts and the toggle show the
                // corrected end.
                validateEnd();
                validateRepeat();
                refreshDateTimeTexts();
                refreshAllDaySwitch();
                mActivity.setModified();
            }
        }
    };

    private void refreshDateTimeTexts(){
        TextView beginDateText = (TextView)mActivity.ll.findViewById(R.id.begin_date_text);
        TextView endDateText = (TextView)mActivity.ll.findViewById(R.id.end_date_text);

        // In all-day mode the exclusive midnight end is shown as the day before it, without times.
        // A begin of D and an end at midnight of D+2 display as D and D+1.
        if(isAllDay()){
            beginDateText.setText(Dates.toString(mBegin, DATE_FORMAT));
            Calendar lastDayOfAllDay = (Calendar)mEnd.clone();
            lastDayOfAllDay.add(Calendar.DAY_OF_MONTH, -1);
            endDateText.setText(Dates.toString(lastDayOfAllDay, DATE_FORMAT));
        }
        else {
            beginDateText.setText(Dates.toString(mBegin, DATE_TIME_FORMAT));
            endDateText.setText(Dates.toString(mEnd, DATE_TIME_FORMAT));
        }
    }

    private void refreshAllDaySwitch(){
        if(isAllDay())
            turnOnAllDaySwitch();
        else
            turnOffAllDaySwitch();
    }

    private View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndPickers();
        }
    };

    private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar calendar) {
            if(!mEnd.equals(calendar)) {
                mEnd = calendar;
                validateRepeat();
                refreshDateTimeTexts();
                refreshAllDaySwitch();
                mActivity.setModified();
            }
        }
    };

    private void showBeginPickers(){
        try {
            Calendar minBegin = Calendar.getInstance();
            // The begin's lower bound is midnight today, so a begin earlier than today cannot be
            // picked.
            minBegin.set(Calendar.HOUR_OF_DAY, 0);
            minBegin.set(Calendar.MINUTE, 0);
            minBegin.clear(Calendar.SECOND);
            minBegin.clear(Calendar.MILLISECOND);
            new DateTimeDialog.Builder(AccessRightActivity.fa)
                    .initialDate(mBegin)
                    .initialTime(mBegin)
                    .minDate(minBegin)
                    .maxDate(Base.getMaxCalendar())
                    .isAllDay(isAllDay())
                    .title(mActivity.getString(R.string.start))
                    .callback(onBeginDialogConfirm)
                    .build()
                    .show();
        }
        catch(Exception e){
            // Any failure while building or showing the dialog is only logged, and begin and end
            // keep their values.
            new LogException(e);
        }
    }

    private void showEndPickers(){
        try {
            Calendar minEnd = (Calendar)mBegin.clone();
            minEnd.add(Calendar.MINUTE, 1);
            Calendar initialEnd = (Calendar)mEnd.clone();
            // An end exactly at the one-minute minimum is offered 10 seconds later, so the
            // dialog's initial value differs from its minimum.
            if(initialEnd.equals(minEnd))
                initialEnd.add(Calendar.SECOND, 10);
            new DateTimeDialog.Builder(AccessRightActivity.fa)
                    .initialDate(initialEnd)
                    .initialTime(initialEnd)
                    .minDate(minEnd)
                    .maxDate(Base.getMaxCalendar())
                    .isAllDay(isAllDay())
                    .title(mActivity.getString(R.string.end))
                    .callback(onEndDialogConfirm)
                    .build()
                    .show();
        }
        catch(Exception e){
            new LogException(e);
        }
    }

    private boolean isOverNightInLocalTimeZone(){
        return mBegin.get(Calendar.DAY_OF_YEAR) != mEnd.get(Calendar.DAY_OF_YEAR);
    }

    private void validateEnd(){
        // When the new begin is at or after the end, the end becomes the same time one day after
        // the begin. A begin of 10:00 on D+3 against an end of 20:00 on D+1 gives an end of 10:00
        // on D+4.
        if(mBegin.compareTo(mEnd) >= 0){
            mEnd = (Calendar)mBegin.clone();
            mEnd.add(Calendar.DAY_OF_MONTH, 1);
            mEnd.set(Calendar.HOUR_OF_DAY,mEnd.get(Calendar.HOUR_OF_DAY));
            mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
        }
    }

    private void validateRepeat(){
    }

    private boolean isAllDay(){
        boolean ret = mBegin.get(Calendar.HOUR_OF_DAY) == 0 &&
                mBegin.get(Calendar.MINUTE) == 0 &&
                mEnd.get(Calendar.HOUR_OF_DAY) == 0 &&
                mEnd.get(Calendar.MINUTE) == 0;
        return ret;
    }

    /**for use duration**/
    private Calendar mBegin;
    private Calendar mEnd;
}
