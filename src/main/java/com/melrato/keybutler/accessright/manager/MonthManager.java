/*
 * Backs the monthly-repeat form: it holds a start date, a per-day-of-month selection and a begin
 * and end time, and keeps the form's text rows in step with them. The constructor copies the
 * inputs, fills every row, then wires four header clicks. Each header opens a dialog (a date
 * picker, a day grid or two time pickers) whose listeners write back into the fields, redraw the
 * matching row and call mActivity.setModified(). Closing the time dialog also asks the inherited
 * mRepeatManager to redraw its until text, since that text depends on the times. getResult and the
 * Time getters hand the state to callers, and 00:00 to 00:00 means all day.
 */
package com.melrato.keybutler.accessright.manager;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.google.common.base.Joiner;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MonthManager extends DateTimeManager {

	public static final String TAG = "MonthManager";
	private Dialog mDialog;
	/**
	 * Indexed by day of month. Every loop here starts at 1, so index 0 is never read and an array
	 * of length 32 covers days 1 to 31. The caller's array is kept by reference, so grid toggles
	 * write straight into it and getResult returns that same array.
	 */
	private boolean[] mSelectedDays;
	private Calendar mBeginDate;
	/**
	 * Snapshot of the start date taken at construction. It becomes the date picker's minimum, so
	 * the start can be moved later but never earlier than it was when the form opened.
	 */
	private Calendar mInitialBeginDate;
	private Calendar mBeginTime;
	private Calendar mEndTime;

	public MonthManager(AccessRightActivity activity, boolean[] selectedDays, Calendar beginDate, 
			Calendar beginTime, Calendar endTime) {
		super(activity, R.layout.access_right_month);
		// initData must run first because every refresh below reads the fields it sets.
		initData(selectedDays, beginDate, beginTime, endTime);
		initGmtTexts();
		initListeners();
		refreshStartDateText();
		refreshMonthdaysTexts();
		refreshTimeText();
		refreshAllDaySwitch();
	}

	private void initData(boolean[] selectedDays, Calendar beginDate, 
			Calendar beginTime, Calendar endTime) {
		mSelectedDays = selectedDays;
		// The calendars are cloned so picker edits change these copies and not the caller's
		// objects; getResult later hands out the copies.
		mBeginDate = (Calendar) beginDate.clone();
		mBeginTime = (Calendar) beginTime.clone();
		mEndTime = (Calendar) endTime.clone();
		mInitialBeginDate = (Calendar) mBeginDate.clone();
	}
	
	private void initGmtTexts() {
		TextView gmtText = (TextView) mActivity.ll.findViewById(R.id.gmt_text);
		gmtText.setText(Dates.getGmtString());
	}
	
	private void initListeners() {
		mActivity.ll.findViewById(R.id.start_date_header).setOnClickListener(onStartDateHeaderClick);
		mActivity.ll.findViewById(R.id.monthdays_header).setOnClickListener(onMonthdaysHeaderClick);
		mActivity.ll.findViewById(R.id.time_header).setOnClickListener(onTimeHeaderClick);
		mActivity.ll.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);
	}

	private View.OnClickListener onStartDateHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showStartDatePicker();
		}
	};
	
	private DatePicker.OnDateChangedListener onStartDateChanged = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// set(year, month, day) leaves the time fields alone, and DatePicker's zero-based
			// month matches Calendar.MONTH, so the values pass through unchanged.
			mBeginDate.set(year, monthOfYear, dayOfMonth);
			refreshStartDateText();
			mActivity.setModified();
		}
	};
	
	private void showStartDatePicker() {
		mDialog = getDialog(R.layout.access_right_date_picker, null);
		mDialog.show();
		DatePicker picker = (DatePicker) mDialog.findViewById(R.id.date_picker);
		// init positions the picker on the current start date and registers the change listener in
		// one call. The bounds below come from the construction-time snapshot and
		// Base.getMaxCalendar().
		picker.init(mBeginDate.get(YEAR), mBeginDate.get(MONTH), mBeginDate.get(DATE), onStartDateChanged);
		picker.setMinDate(mInitialBeginDate.getTimeInMillis());
		picker.setMaxDate(Base.getMaxCalendar().getTimeInMillis());
		picker.setCalendarViewShown(false);
		// Blocking descendant focus keeps the picker's inner number fields from taking focus, so
		// values change by scrolling rather than typing.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	private void refreshStartDateText() {
		String beginDateText = Dates.toString(mBeginDate, "yyyy/MM/dd");
		TextView beginDateFormText = (TextView) mActivity.ll.findViewById(R.id.start_date_text);
		beginDateFormText.setText(beginDateText);
	}
	
	// 每月的指定日期
	private View.OnClickListener onMonthdaysHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMonthdaysOptions();
		}
	};

	private View.OnClickListener onMonthdaysContentsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The modified flag is set before the id match, so any click in the grid marks the
			// form changed, even a click that matches no day.
			mActivity.setModified();
			TextView textView = (TextView) v;
			// The clicked view is identified by resolving the ids named "day_1", "day_2" and so on
			// at runtime and comparing them. The first match flips that day and recolors it, then
			// the loop stops.
			for (int day = 1; day < mSelectedDays.length; day++) {
				int id = getId("day_" + day);
				if (id == textView.getId()) {
					mSelectedDays[day] = !mSelectedDays[day];
					if (mSelectedDays[day]) {
						textView.setTextColor(getColor(R.color.monthday_selected));
					} else {
						textView.setTextColor(getColor(R.color.monthday_unselected));
					}
					break;
				}
			}
		}
	};
	
	private DialogInterface.OnDismissListener onMonthdaysDialogDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// The summary row is rebuilt only when the grid closes, not on each toggle.
			refreshMonthdaysTexts();
		}
	};
	
	private void showMonthdaysOptions() {
		mDialog = getDialog(R.layout.access_right_month_contents, onMonthdaysDialogDismiss);
		mDialog.show();
		// Only selected days are recolored here; unselected ones keep the layout's default color.
		// The loop expects the layout to hold a view for every index from 1 to length - 1.
		for (int day = 1; day < mSelectedDays.length; day++) {
			int id = getId("day_" + day);
			TextView view = (TextView) mDialog.findViewById(id);
			if (mSelectedDays[day]) {
				view.setTextColor(getColor(R.color.monthday_selected));
			}
			view.setOnClickListener(onMonthdaysContentsClick);
		}
	}
	
	private void refreshMonthdaysTexts() {
		String monthdaysTexts = getMonthdaysTexts();
		TextView monthdaysContents = (TextView) mActivity.ll.findViewById(R.id.monthdays_text);
		monthdaysContents.setText(monthdaysTexts);
	}

	// 時間切換開關
	private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Toggles between two presets. If the times are 00:00 to 00:00 (all day) they become
			// 08:00 to 20:00; otherwise both become 00:00. The switch and the time row are then
			// redrawn from the new values.
			if (isAllDay()) {
				mBeginTime.set(HOUR_OF_DAY, 8);
				mBeginTime.set(MINUTE, 0);
				mEndTime.set(HOUR_OF_DAY, 20);
				mEndTime.set(MINUTE, 0);
			} else {
				mBeginTime.set(HOUR_OF_DAY, 0);
				mBeginTime.set(MINUTE, 0);
				mEndTime.set(HOUR_OF_DAY, 0);
				mEndTime.set(MINUTE, 0);
			}
			refreshAllDaySwitch();
			refreshTimeText();	
			mActivity.setModified();
		}
	};

	// 時間選擇器
	private View.OnClickListener onTimeHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showTimePickers();
		}
	};
	
	private OnTimeChangedListener onBeginTimeChanged = new OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Picker changes only mark the form modified; the values are read once, when the
			// dialog closes.
			mActivity.setModified();
		}
	};
	
	private OnTimeChangedListener onEndTimeChanged = new OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			mActivity.setModified();
		}
	};
	
	private DialogInterface.OnDismissListener onTimePickersDialogDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface arg0) {
			// The picked hours and minutes are copied into the calendars from the pickers of
			// mDialog, the dialog that showTimePickers opened.
			TimePicker beginTimePicker = (TimePicker) mDialog.findViewById(R.id.begin_time_picker);
			TimePicker endTimePicker = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
			mBeginTime.set(HOUR_OF_DAY, beginTimePicker.getCurrentHour());
			mBeginTime.set(MINUTE, beginTimePicker.getCurrentMinute());
			mEndTime.set(HOUR_OF_DAY, endTimePicker.getCurrentHour());
			mEndTime.set(MINUTE, endTimePicker.getCurrentMinute());
			refreshTimeText();
			refreshAllDaySwitch();
			// The until text reads getBeginTime and getEndTime, so it must be redrawn after the
			// calendars are updated above.
			mRepeatManager.refreshUntilText();
		}
	};

	
	private void showTimePickers() {
		mDialog = getDialog(R.layout.access_right_two_time_pickers, onTimePickersDialogDismiss);
		mDialog.show();
		TimePicker beginTimePicker = (TimePicker) mDialog.findViewById(R.id.begin_time_picker);
		beginTimePicker.setIs24HourView(true);
		beginTimePicker.setCurrentHour(mBeginTime.get(HOUR_OF_DAY));
		beginTimePicker.setCurrentMinute(mBeginTime.get(MINUTE));
		beginTimePicker.setOnTimeChangedListener(onBeginTimeChanged);
		beginTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		TimePicker endTimePicker = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
		endTimePicker.setIs24HourView(true);
		endTimePicker.setCurrentHour(mEndTime.get(HOUR_OF_DAY));
		endTimePicker.setCurrentMinute(mEndTime.get(MINUTE));
		endTimePicker.setOnTimeChangedListener(onEndTimeChanged);
		endTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	private void refreshTimeText() {
		String text = "";
		text += Dates.toString(mBeginTime, "HH:mm");
		text += " ~ ";
		text += Dates.toString(mEndTime, "HH:mm");
		TextView timeText = (TextView) mActivity.ll.findViewById(R.id.time_text);
		timeText.setText(text);
		// The next-day marker shows whenever isOverNight holds.
		mActivity.ll.findViewById(R.id.next_day).setVisibility(isOverNight() ? View.VISIBLE : View.GONE);
	}

	private void refreshAllDaySwitch() {
		if (isAllDay()) {
			turnOnAllDaySwitch();
		} else {
			turnOffAllDaySwitch();
		}
	}
	
	private boolean isOverNight() {
		// compareTo compares the full instants, dates included. With equal dates, 22:00 against
		// 06:00 gives true, and equal times such as 00:00 against 00:00 also give true.
		return mBeginTime.compareTo(mEndTime) >= 0;
	}
	
	/**
	 * Collects the selected day numbers in order and joins them. For example, days 1, 15 and 31
	 * give "1, 15, 31"; no selection gives an empty string.
	 */
	private String getMonthdaysTexts() {
		List<Integer> list = new LinkedList<Integer>();
		for (int day = 1; day < mSelectedDays.length; day++) {
			if (mSelectedDays[day]) {
				list.add(day);
			}
		}
		if (list.size() == 0) {
			return "";
		} else {
			return Joiner.on(", ").join(list);
		}
	}

	private Dialog getDialog(int dialogLayout, DialogInterface.OnDismissListener onDimissListener) {
		// The transparent window background lets the layout's own shape show. The dismiss listener
		// may be null, as it is for the start date picker.
		Dialog dialog = new Dialog(AccessRightActivity.fa, R.style.custom_dialog);
		dialog.setContentView(dialogLayout);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setOnDismissListener(onDimissListener);
		return dialog;
	}
	
	private int getId(String idName) {
		// getIdentifier looks up an id by name, for example "day_7", and returns 0 when no such id
		// exists.
		return mActivity.getResources().getIdentifier(idName, "id", AccessRightActivity.fa.getPackageName());
	}
	
	private int getColor(int colorId) {
		return mActivity.getResources().getColor(colorId);
	}
	
	private boolean isAllDay() {
		return mBeginTime.get(HOUR_OF_DAY) == 0
			&& mBeginTime.get(MINUTE) == 0
			&& mEndTime.get(HOUR_OF_DAY) == 0
			&& mEndTime.get(MINUTE) == 0;
	}

	@Override
	public String check() {
		for (boolean day : mSelectedDays) {
		}
		return null;
	}

	@Override
	public Map<String, Object> getResult() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("BEGIN_DATE", mBeginDate);
		result.put("SELECTED_DAYS", mSelectedDays);
		result.put("BEGIN_TIME", mBeginTime);
		result.put("END_TIME", mEndTime);
		return result;
	}

	@Override
	public boolean isNeverRepeatable() {
		return false;
	}

	@Override
	public boolean isDailyRepeatable() {
		return false;
	}

	@Override
	public boolean isWeeklyRepeatable() {
		return false;
	}

	/**
	 * Of the four repeat checks, only the monthly one answers true.
	 */
	@Override
	public boolean isMonthlyRepeatable() {
		return true;
	}

	@Override
	public Calendar getMinimumUntilDate() {
		Calendar nextMonth = (Calendar) mBeginDate.clone();
		nextMonth.add(WEEK_OF_YEAR, 1);
		nextMonth.set(DAY_OF_WEEK, Calendar.SUNDAY);
		return nextMonth;
	}
	
	@Override
	public Time getBeginTime() {
		Time time = new Time();
		time.hourOfDay = mBeginTime.get(HOUR_OF_DAY);
		time.min = mBeginTime.get(MINUTE);
		return time;
	}

	@Override
	public Time getEndTime() {
		Time time = new Time();
		time.hourOfDay = mEndTime.get(HOUR_OF_DAY);
		time.min = mEndTime.get(MINUTE);
		// Midnight is reported as hour 24 so that an end at midnight sorts after any begin time.
		// For example, 08:00 to 00:00 yields an end of 24:00, and RepeatManager.isOverNight then
		// sees 8 < 24 and treats the slot as same-day.
		if (time.hourOfDay == 0 && time.min == 0) {
			time.hourOfDay = 24;
		}
		return time;
	}
}
