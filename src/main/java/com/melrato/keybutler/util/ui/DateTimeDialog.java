/*
 * Shows a modal date-and-time picker configured by Builder and hands the chosen moment to a
 * Callback on confirm. The constructor wires a DatePicker with its year spinner hidden, a 24-hour
 * TimePicker, a year text with plus and minus buttons, and confirm and cancel buttons. The date
 * and time listeners share mMinDateTime and mLastHour. On the minimum date, a time earlier than
 * the minimum is pushed up to it. Scrolling the hour across midnight moves the date by one day.
 * Confirm builds a Calendar from both pickers, passes it to the callback if one is set, and closes
 * the dialog.
 */
package com.melrato.keybutler.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.util.debug.MyLog;

import java.lang.reflect.Field;
import java.util.Calendar;

import nfc.api.general_fun.LogException;

public class DateTimeDialog {
    private static final String TAG="DateTimeDialog";
    private Dialog            mDialog;
    /**
     * Lower bound taken from the builder, or null when there is none; currentDateIsMinDate,
     * isValidTime and changeTimeToMinimum read it.
     */
    private Calendar          mMinDateTime;
    private DatePicker        mDatePicker;
    private TimePicker        mTimePicker;
    private Callback          mCallback;
    /**
     * Hour from the last time change that passed isValidTime, starting at the initial hour;
     * changeDateIfNeeded compares against it to spot a wrap between 23 and 0.
     */
    private int               mLastHour;

    /**
     * Everything is built in the constructor, so show only puts the finished dialog on screen.
     */
    public void show(){
        mDialog.show();
    }
    // -------------------------------------------------------------- //
    // --------------------          init             --------------- //
    // -------------------------------------------------------------- //
    private DateTimeDialog(Builder builder){
        mCallback    = builder.callback;
        mMinDateTime = builder.minDate;

        // The order matters. Every later step looks views up in mDialog's content, initYear reads
        // mDatePicker through refreshYearText, and hideTimePickerIfNeeded needs mTimePicker to be
        // set already.
        initDialog(builder.context);
        initDatePicker(builder.initialDate, builder.minDate, builder.maxDate);
        initTimePicker(builder.initialTime);
        initTitle(builder.title);
        initYear();
        initConfirmAndCancel();
        hideTimePickerIfNeeded(builder.isAllDay);
    }

    private void initDialog(Context context){
        mDialog=new Dialog(context,R.style.custom_dialog);
        mDialog.setContentView(R.layout.access_right_date_time_pickers);
        // Color value 0 is fully transparent, so only the layout's own background is visible.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Neither the back key nor a touch outside closes the dialog; only the confirm and cancel
        // listeners call dismiss.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    private void initTitle(String title){
        // The title view is found by android.support.v4.R.id.title, so the inflated layout must
        // contain a TextView with that id.
        TextView titleTextView = (TextView)mDialog.findViewById(android.support.v4.R.id.title);
        titleTextView.setText(title);
    }

    private void initYear(){
        refreshYearText();
        // Listen to the button that makes the year text plus one.
        mDialog.findViewById(R.id.addYear).setOnClickListener(onAddYear);
        // Listen to the button that makes the year text subtract one.
        mDialog.findViewById(R.id.subYear).setOnClickListener(onSubYear);
    }

    private void initDatePicker(Calendar initialDate, Calendar minDate, Calendar maxDate){
        DatePicker datePicker = (DatePicker)mDialog.findViewById(R.id.date_picker);
        // OnDateChangedListener takes effect after datePicker.init().
        datePicker.init(
            initialDate.get(Calendar.YEAR),
            initialDate.get(Calendar.MONTH),
            initialDate.get(Calendar.DAY_OF_MONTH),
            onDateChanged
        );
        // Set the minimum date of the datePicker to 0:00am of that day so that an earlier time on that day can still be picked.
        if(minDate!=null){
            // Working on a clone leaves mMinDateTime at its full time, for example 14:30, which
            // isValidTime still needs, while the picker's floor becomes 00:00 of that same day.
            Calendar minDateClone = (Calendar)minDate.clone();
            minDateClone.set(Calendar.HOUR_OF_DAY,0);
            minDateClone.set(Calendar.MINUTE,0);
            minDateClone.clear(Calendar.SECOND);
            minDateClone.clear(Calendar.MILLISECOND);
            datePicker.setMinDate(minDateClone.getTimeInMillis());
        }
        // The maximum is passed on as given, including its time of day.
        if(maxDate!=null){datePicker.setMaxDate(maxDate.getTimeInMillis());}
        datePicker.setCalendarViewShown(false);
        // Stops the inner number fields from taking focus, so the date changes by scrolling or
        // through the year buttons rather than by typing.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        hideYearPicker(datePicker);
        // Assigned only here, after init has already registered onDateChanged; until this line
        // refreshYearText would find mDatePicker null.
        mDatePicker=datePicker;
    }

    private void initTimePicker(Calendar calendar){
        int hour   = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePicker timePicker = (TimePicker)mDialog.findViewById(R.id.time_picker);
        // Hours therefore run from 0 to 23, which is the range changeDateIfNeeded checks for its
        // 23 and 0 wrap.
        timePicker.setIs24HourView(true);
        // The initial hour and minute are set before the listener is attached two lines below, so
        // setting them does not run the validity check.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(onTimeChangedListener);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mLastHour = hour;
        mTimePicker = timePicker;
    }

    private void initConfirmAndCancel(){
        mDialog.findViewById(R.id.confirm).setOnClickListener(onConfirmClick);
        mDialog.findViewById(R.id.cancel).setOnClickListener(onCancelClick);
    }

    // Hide the year spinner of the datePicker by looking up its internal field via reflection.
    private void hideYearPicker(DatePicker datePicker){
        try {
            // getDeclaredFields returns only the fields declared by the runtime class itself, not
            // those inherited from its superclasses.
            Class<?> superclass = datePicker.getClass();
            Field[   ] declaredFields=superclass.getDeclaredFields();
            for(Field field: declaredFields){
                // Either field name is accepted; if no field matches, nothing is hidden and no
                // error is raised.
                if(field.getName().equals("mYearPicker")||field.getName().equals("mYearSpinner")){
                    field.setAccessible(true);
                    View   yearPicker   = (View)field.get(datePicker);
                    yearPicker.setVisibility(View.GONE);
                }
            }
        } catch (Exception nfe) {
            // Any reflection failure, such as an access error, is handed to LogException and the
            // picker keeps its year spinner.
            new LogException(nfe);
        }
    }
    /**
     * Looks up the platform id "year" inside the picker; getIdentifier gives 0 when no such id
     * exists, so that step is skipped, but the R.id.ar_picker_year layout is hidden in every case.
     */
    public void hideYearPicker() {
        DatePicker datePicker=(DatePicker)mDialog.findViewById(R.id.date_picker);
        Resources system = Resources.getSystem();
        int        resId = system.getIdentifier("year", "id", "android");
        View yearSpinner = null;
        if (resId != 0) { yearSpinner = datePicker.findViewById(resId); }
        if (yearSpinner != null) { yearSpinner.setVisibility(View.GONE); }
        ((RelativeLayout) mDialog.findViewById(R.id.ar_picker_year)).setVisibility(View.GONE);
    }

    // Hide the TimePicker for the date-only schedule.
    public void hideTimePickerIfNeeded(boolean isAllDay){
        if(isAllDay){
            mTimePicker.setVisibility(View.GONE);
        }
    }

    // -------------------------------------------------------------- //
    // --------------------          refresh          --------------- //
    // -------------------------------------------------------------- //
    private void addOneDay(){
        // getInstance carries the current time of day, but only year, month and day are set and
        // read back; Calendar.add rolls over month and year ends, so the last day of a year
        // becomes the first day of the next.
        Calendar calendar = Calendar.getInstance();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        calendar.add(Calendar.DATE,1);
        mDatePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    private void subtractOneDay(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        // Mirrors addOneDay; the first day of a month or year steps back to the last day of the
        // previous one.
        calendar.add(Calendar.DATE,-1);
        mDatePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    private void refreshYearText(){
        TextView tv = (TextView)mDialog.findViewById(R.id.year);
        tv.setText(mDatePicker.getYear() + "");
    }

    // -------------------------------------------------------------- //
    // --------------------    formatting and check     -------------- //
    // -------------------------------------------------------------- //
    // When the hour wraps from 23 to 0, the date moves forward one day;
    // when it wraps from 0 to 23, the date moves back one day.
    private void changeDateIfNeeded(int hour,int minute){
        // Example: scrolling the hour from 23:59 to 00:59 gives hour 0 with mLastHour 23, so the
        // date moves forward one day. A change from 10 to 11 leaves the date alone.
        if(mLastHour==23&&hour==0){
            addOneDay();
        }
        else if(mLastHour==0&&hour==23){
            subtractOneDay();
        }
        mLastHour = hour;
    }

    // Check if today's time is valid. It is not valid if it is earlier than the minimum time.
    private boolean isValidTime(){
        // The time is checked only on the minimum date; any other date always passes.
        if(currentDateIsMinDate()){
            int hour   = mTimePicker.getCurrentHour();
            int minute = mTimePicker.getCurrentMinute();
            int minHour   = mMinDateTime.get(Calendar.HOUR_OF_DAY);
            int minMinute = mMinDateTime.get(Calendar.MINUTE);
            // Example with a minimum of 14:30 on the shown date: 13:50 fails on the hour, 14:15
            // fails on the minute, and 14:30 and 15:00 pass.
            if(    hour  < minHour ) { return false; }
            else if(hour==minHour &&minute<minMinute) { return false; }
        }
        return true;
    }

    private boolean currentDateIsMinDate(){
        // Compares year, month and day only. It is false whenever no minimum was given, which
        // makes isValidTime always true in that case.
        return mMinDateTime != null
            &&mDatePicker.getYear()        == mMinDateTime.get(Calendar.YEAR)
            &&mDatePicker.getMonth()     ==mMinDateTime.get(Calendar.MONTH)
            &&mDatePicker.getDayOfMonth()==mMinDateTime.get(Calendar.DAY_OF_MONTH);
    }

    // Set the time picker to the minimum time.
    private void changeTimeToMinimum(){
        // Reached only after isValidTime has failed, which requires currentDateIsMinDate to be
        // true, so mMinDateTime is non-null here.
        int hour   = mMinDateTime.get(Calendar.HOUR_OF_DAY);
        int minute = mMinDateTime.get(Calendar.MINUTE);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
    }
    // -------------------------------------------------------------- //
    // --------------------      Listeners         ------------------ //
    // -------------------------------------------------------------- //
    private DatePicker.OnDateChangedListener onDateChanged = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
            // The listener is registered before mDatePicker and mTimePicker are assigned, so a
            // change reported during construction would reach null fields; the catch logs that
            // NullPointerException instead of failing.
            try {
                refreshYearText();
                // When the date moves onto the minimum date while the clock shows an earlier time,
                // the time is raised to the minimum.
                if(!isValidTime()){
                    changeTimeToMinimum();
                }
            }
            catch(NullPointerException npe){
                new LogException(npe);
                Log.d(TAG, "Catch exception for refreshYearText() on onDateChanged");
            }
        }
    };

    private TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            // An invalid time is reset before the wrap check, so neither the date nor mLastHour
            // changes for that event.
            if(!isValidTime()){
                changeTimeToMinimum();
            }
            else {
                changeDateIfNeeded(hour, minute);
                // changeDateIfNeeded may have moved the date across a year boundary, so the year
                // text is refreshed afterwards.
                refreshYearText();
            }
        }
    };

    private View.OnClickListener onAddYear = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Adds one to the year and keeps the month and day, then shows the new year in the
            // text view.
            int year  = mDatePicker.getYear()+1;
            int month = mDatePicker.getMonth();
            int day   = mDatePicker.getDayOfMonth();
            mDatePicker.updateDate(year,month,day);
            refreshYearText();
        }
    };

    private View.OnClickListener onSubYear = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int year  = mDatePicker.getYear()-1;
            int month = mDatePicker.getMonth();
            int day   = mDatePicker.getDayOfMonth();
            mDatePicker.updateDate(year,month,day);
            refreshYearText();
        }
    };

    private View.OnClickListener onConfirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mCallback!=null){
                // Starts from the current moment and overwrites date, hour and minute, then clears
                // seconds and milliseconds, so picking 14:30 yields exactly 14:30:00.000 on the
                // chosen day. When the time picker is hidden for all-day, the hour and minute
                // still come from it and hold the initial time.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR,mDatePicker.getYear());
                calendar.set(Calendar.MONTH,mDatePicker.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH,mDatePicker.getDayOfMonth());
                calendar.set(Calendar.HOUR_OF_DAY,mTimePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE,mTimePicker.getCurrentMinute());
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                mCallback.onConfirm(calendar);
            }
            // Closes the dialog whether or not a callback was set.
            mDialog.dismiss();
        }
    };

    private View.OnClickListener onCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel only closes the dialog; the callback is not called.
            mDialog.dismiss();
        }
    };

    // ==============================================================
    // ---------------------    Callbacks        -----------------
    // ==============================================================
    public interface Callback{
        /**
         * Receives a newly built Calendar on each confirm.
         */
        void onConfirm(Calendar date);
    }

    // -------------------------------------------------------------- //
    // --------------------    builder class    --------------------- //
    // -------------------------------------------------------------- //
    public static class Builder{
        private Context  context;
        private Calendar initialDate;
        private Calendar initialTime;
        private Calendar minDate;
        private Calendar maxDate;
        private boolean  isAllDay;
        private String   title;
        private Callback callback;

        /**
         * Defaults are now for both the initial date and time, no minimum or maximum, a visible
         * time picker, the TAG text as title and no callback.
         */
        public Builder(Context context){
            this.initialDate    = Calendar.getInstance();
            this.initialTime    = Calendar.getInstance();
            this.minDate        = null;
            this.maxDate        = null;
            this.isAllDay       = false;
            this.title          = TAG;
            this.callback       = null;
            this.context        = context;
        }
        public Builder initialDate(Calendar initialDate){
            // Clones the argument, so later changes to the caller's Calendar don't reach the
            // dialog; a null argument throws NullPointerException at clone.
            this.initialDate = (Calendar)initialDate.clone();
            return this;
        }
        public Builder initialTime(Calendar initialTime){
            this.initialTime = (Calendar)initialTime.clone();
            return this;
        }
        public Builder minDate(Calendar minDate){
            this.minDate = (Calendar)minDate.clone();
            return this;
        }
        public Builder maxDate(Calendar maxDate){
            this.maxDate = (Calendar)maxDate.clone();
            return this;
        }
        public Builder isAllDay(boolean isAllDay){
            this.isAllDay = isAllDay;
            return this;
        }
        public Builder title(String title){
            this.title = title;
            return this;
        }
        public Builder callback(Callback callback){
            this.callback = callback;
            return this;
        }
        public DateTimeDialog build(){
            // If the minDate is after the initialDate, reset minDate to the initialDate at 0:00.
            if(this.minDate!=null && this.minDate.compareTo(this.initialDate)==1){
                // minDate now refers to the same Calendar as initialDate, so both are set to 0:00;
                // the date picker reads only year, month and day from initialDate.
                this.minDate = this.initialDate;
                this.minDate.set(Calendar.HOUR_OF_DAY,0);
                this.minDate.set(Calendar.MINUTE,0);
                MyLog.w(TAG,"'minDate' is later than 'initialDate', 'minDate' has been adjusted.");
            }
            return new DateTimeDialog(this);
        }
    }
}
