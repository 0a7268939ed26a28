/*
 * Drives the weekly access-right editor: it keeps a start date, a set of selected weekdays and a
 * begin/end time of day, shows them in the activity's layout, and edits them through three
 * dialogs. Each header click builds a dialog with getDialog and stores it in mDialog. The date
 * picker writes straight into mBeginDate. The weekday dialog toggles mSelectedDays and refreshes
 * the summary when dismissed. The time dialog copies both pickers into mBeginTime and mEndTime
 * only on dismiss. Edits call setModified on the activity, and getResult hands back the current
 * Calendars and day array.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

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

public class WeekManager extends DateTimeManager {

	public static final String TAG = "WeekManager";

	/**
	 * Start date as it was at construction; showStartDatePicker uses it as the picker's minimum,
	 * so the start can move later but never before this.
	 */
	private Calendar mInitialBeginDate;
	private Calendar mBeginDate;
	private Calendar mBeginTime;
	private Calendar mEndTime;
	/**
	 * Indexed 1 to 7, so the array needs at least eight slots; slot 0 is never read here. The
	 * caller's array is held as is, so toggles write into it.
	 */
	private boolean[] mSelectedDays;

	/**
	 * Most recently built dialog; the weekday and time listeners read their views through it, so
	 * they rely on it still being the dialog they belong to.
	 */
	private Dialog mDialog;

	public WeekManager(AccessRightActivity activity,
			boolean[] selectedDays,
			Calendar beginDate,
			Calendar beginTime,
			Calendar endTime) {
		super(activity, R.layout.access_right_week);

		// Must run first, because every refresh call below reads the fields it sets.
		initData(selectedDays, beginDate, beginTime, endTime);
		initGmtTexts();
		initListeners();
		refreshStartDateText();
		refreshWeekdaysTexts();
		refreshAllDaySwitch();
		refreshTimeText();
	}

	private void initData(boolean[] selectedDays, Calendar beginDate, Calendar beginTime, Calendar endTime) {
		mSelectedDays = selectedDays;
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
		mActivity.ll.findViewById(R.id.weekdays_header).setOnClickListener(onWeekdaysHeaderClick);
		mActivity.ll.findViewById(R.id.time_header).setOnClickListener(onTimeHeaderClick);
        mActivity.ll.findViewById(R.id.all_day_switch_layout).setOnClickListener(onAllDaySwitchClick);
	}

    private void refreshStartDateText() {
		String startDateText = Dates.toString(mBeginDate, "yyyy/MM/dd");
		TextView startDateTextView = (TextView) mActivity.ll.findViewById(R.id.start_date_text);
		startDateTextView.setText(startDateText);
	}

	private void refreshWeekdaysTexts() {
		String weekdayTexts = getWeekdayTexts();
		TextView weekdaysText = (TextView) mActivity.ll.findViewById(R.id.weekdays_text);
		weekdaysText.setText(weekdayTexts);
	}

	private void refreshTimeText() {
		String timeText = Dates.toString(mBeginTime, "HH:mm") + " ~ " + Dates.toString(mEndTime, "HH:mm");
		TextView timeTextView = (TextView) mActivity.ll.findViewById(R.id.time_text);
		timeTextView.setText(timeText);
		// The next-day marker follows isOverNight, for example 22:00 ~ 06:00.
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
		// compareTo compares whole instants, so the date parts carried in the two Calendars count
		// too; with equal dates, 22:00~06:00 and also 00:00~00:00 (equal) count as overnight.
		return mBeginTime.compareTo(mEndTime) >= 0;
	}

	private String getWeekdayTexts() {
		List<String> weekdays = new LinkedList<String>();
		String[] weekdayAbbrs = mActivity.getResources().getStringArray(R.array.weekdays_abbreviated);
		for (int i = 1; i <= 7; i++) {
			// Day i pairs with abbreviation i - 1 of the resource array.
			if (!mSelectedDays[i]) continue;
			weekdays.add(weekdayAbbrs[i - 1]);
		}

		if (weekdays.size() == 0) {
			return "";
		}

		// Three selected days give three abbreviations joined by single spaces.
		return Joiner.on(" ").join(weekdays);
	}

	private Dialog getDialog(int dialogId, DialogInterface.OnDismissListener onDismissListener) {

		final Dialog dialog = new Dialog(AccessRightActivity.fa, R.style.custom_dialog);
		dialog.setContentView(dialogId);

		Window window = dialog.getWindow();
		// Transparent window background so only the layout's own drawing shows around the content.
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dialog.setOnDismissListener(onDismissListener);

		return dialog;
	}


    //region Click Listeners
	private View.OnClickListener onStartDateHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showStartDatePicker();
		}
	};

	private DatePicker.OnDateChangedListener onStartDateChanged = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Writes the change at once; the date dialog has no dismiss listener, so nothing else
			// copies the value.
			mBeginDate.set(year, monthOfYear, dayOfMonth);
			refreshStartDateText();
			mActivity.setModified();
		}
	};

	private View.OnClickListener onWeekdaysHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showWeekdaysOptions();
		}
	};

	/**
	 * This listener is always called after mDialog is initialized.
	 */
	private View.OnClickListener onWeekdaysContentsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.setModified();
			for (int day = 1; day <= 7; day++) {
				String weekdayStringId = "day_" + day + "_section";
				// Resolves each day's section id by name and flips only the day whose section was
				// clicked.
				if (getId(weekdayStringId) == v.getId()) {
					mSelectedDays[day] = !mSelectedDays[day];
				}
				// Re-syncs all seven checkmarks after the toggle, not just the clicked one.
				int checkId = getId("day_" + day + "_check");
				int visibility = mSelectedDays[day] ? View.VISIBLE : View.INVISIBLE;
				mDialog.findViewById(checkId).setVisibility(visibility);
			}
		}
	};

	private DialogInterface.OnDismissListener onWeekdaysDialogDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			refreshWeekdaysTexts();
		}
	};

	private View.OnClickListener onTimeHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTimePickers();
		}
	};

	private TimePicker.OnTimeChangedListener onBeginTimeChanged = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Only marks the activity modified; the picked time is read from the pickers in
			// onTimePickersDialogDismiss.
			mActivity.setModified();
		}
	};

	private TimePicker.OnTimeChangedListener onEndTimeChanged = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			mActivity.setModified();
		}
	};

	private DialogInterface.OnDismissListener onTimePickersDialogDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Reads through mDialog, so this runs against whatever dialog was last stored there.
			TimePicker beginTimePicker = (TimePicker) mDialog.findViewById(R.id.begin_time_picker);
			TimePicker endTimePicker = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
			mBeginTime.set(Calendar.HOUR_OF_DAY, beginTimePicker.getCurrentHour());
			mBeginTime.set(Calendar.MINUTE, beginTimePicker.getCurrentMinute());
			mEndTime.set(Calendar.HOUR_OF_DAY, endTimePicker.getCurrentHour());
			mEndTime.set(Calendar.MINUTE, endTimePicker.getCurrentMinute());
			refreshTimeText();
            refreshAllDaySwitch();
			// Refreshes the repeat section's until text after the times change.
			mRepeatManager.refreshUntilText();
		}
	};

    private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between 08:00 ~ 20:00 and the all-day form 00:00 ~ 00:00.
            if (isAllDay()) {							//turn off all day
                mBeginTime.set(Calendar.HOUR_OF_DAY, 8);
                mBeginTime.set(Calendar.MINUTE, 0);
                mEndTime.set(Calendar.HOUR_OF_DAY, 20);
                mEndTime.set(Calendar.MINUTE, 0);
            } else {									//turn on all day
                mBeginTime.set(Calendar.HOUR_OF_DAY, 0);
                mBeginTime.set(Calendar.MINUTE, 0);
                mEndTime.set(Calendar.HOUR_OF_DAY, 0);
                mEndTime.set(Calendar.MINUTE, 0);
            }
            refreshTimeText();
            refreshAllDaySwitch();
            mActivity.setModified();
        }
    };
	//endregion

	private void showStartDatePicker() {
		mDialog = getDialog(R.layout.access_right_date_picker, null);
		mDialog.show();
		DatePicker datePicker = (DatePicker) mDialog.findViewById(R.id.date_picker);
		datePicker.init(mBeginDate.get(Calendar.YEAR), mBeginDate.get(Calendar.MONTH), mBeginDate.get(Calendar.DAY_OF_MONTH), onStartDateChanged);
		// Minimum is the construction-time start date held in mInitialBeginDate, not the current
		// mBeginDate.
		datePicker.setMinDate(mInitialBeginDate.getTimeInMillis());
		datePicker.setMaxDate(Base.getMaxCalendar().getTimeInMillis());
		datePicker.setCalendarViewShown(false);
		// Keeps the inner fields from taking focus, so values change only through the spinners.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	private void showWeekdaysOptions() {
		mDialog = getDialog(R.layout.access_right_week_contents, onWeekdaysDialogDismiss);
		mDialog.show();
		for (int day = 1; day <= 7; day++) {
			int checkId = getId("day_" + day + "_check");
			int sectionId = getId("day_" + day + "_section");

			View check = mDialog.findViewById(checkId);
			View section = mDialog.findViewById(sectionId);

			// Only selected days are set visible; unselected checkmarks keep the layout's own
			// visibility.
			if (mSelectedDays[day]) {
				check.setVisibility(View.VISIBLE);
			}

			section.setOnClickListener(onWeekdaysContentsClick);
		}
	}

	private void showTimePickers() {
		mDialog = getDialog(R.layout.access_right_two_time_pickers, onTimePickersDialogDismiss);
		mDialog.show();

		TimePicker beginTimePicker = (TimePicker) mDialog.findViewById(R.id.begin_time_picker);
		beginTimePicker.setIs24HourView(true);
		beginTimePicker.setCurrentHour(mBeginTime.get(Calendar.HOUR_OF_DAY));
		beginTimePicker.setCurrentMinute(mBeginTime.get(Calendar.MINUTE));
		beginTimePicker.setOnTimeChangedListener(onBeginTimeChanged);
		beginTimePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		TimePicker endTimePicker = (TimePicker) mDialog.findViewById(R.id.end_time_picker);
		endTimePicker.setIs24HourView(true);
		endTimePicker.setCurrentHour(mEndTime.get(Calendar.HOUR_OF_DAY));
		endTimePicker.setCurrentMinute(mEndTime.get(Calendar.MINUTE));
		endTimePicker.setOnTimeChangedListener(onEndTimeChanged);
		endTimePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	}

	private int getId(String id) {
		Resources resources = mActivity.getResources();
		// getIdentifier returns 0 when no id of that name exists.
		return resources.getIdentifier(id, "id", AccessRightActivity.fa.getPackageName());
	}

    private boolean isAllDay() {
        // All day means both times sit at exactly 00:00.
        return mBeginTime.get(Calendar.HOUR_OF_DAY) == 0
                && mBeginTime.get(Calendar.MINUTE) == 0
                && mEndTime.get(Calendar.HOUR_OF_DAY) == 0
                && mEndTime.get(Calendar.MINUTE) == 0;
    }

	@Override
	public Calendar getMinimumUntilDate() {
		Calendar date = (Calendar) mBeginDate.clone();
		// Moves one week ahead, then to the Sunday of that week; which Sunday that is depends on
		// the Calendar's first-day-of-week setting.
		date.add(Calendar.WEEK_OF_YEAR, 1);
		date.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return date;
	}

	@Override
	public Time getBeginTime() {
		Time time = new Time();
		time.hourOfDay = mBeginTime.get(Calendar.HOUR_OF_DAY);
		time.min = mBeginTime.get(Calendar.MINUTE);
		return time;
	}

	@Override
	public Time getEndTime() {
		Time time = new Time();
		time.hourOfDay = mEndTime.get(Calendar.HOUR_OF_DAY);
		time.min = mEndTime.get(Calendar.MINUTE);
		// Midnight as an end is sent as hour 24, so all-day 00:00 ~ 00:00 becomes 00:00 ~ 24:00.
		if (time.hourOfDay == 0 && time.min == 0) {
			time.hourOfDay = 24;
		}
		return time;
	}

	/**
	 * Of the four repeat kinds, only weekly returns true here.
	 */
	@Override
	public boolean isDailyRepeatable() {
		return false;
	}

	@Override
	public boolean isWeeklyRepeatable() {
		return true;
	}

	@Override
	public boolean isMonthlyRepeatable() {
		return false;
	}

	@Override
	public boolean isNeverRepeatable() {
		return false;
	}

	@Override
	public String check() {
		for (boolean selected : mSelectedDays) {
		}
		return null;
	}

	@Override
	public Map<String, Object> getResult() {
		// Values are the live field objects, so later edits on this manager show through a map
		// already returned.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("BEGIN_DATE", mBeginDate);
		result.put("SELECTED_DAYS", mSelectedDays);
		result.put("BEGIN_TIME", mBeginTime);
		result.put("END_TIME", mEndTime);
		return result;
	}
}
