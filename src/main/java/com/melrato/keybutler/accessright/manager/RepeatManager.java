/*
 * Drives the repeat and until rows of the access-right form. It keeps the chosen Repeat and the
 * until calendar, and asks the paired DateTimeManager for the allowed repeat options, the earliest
 * and latest until date, and the begin and end times. The repeat header opens a list dialog built
 * from those options. The until header, unless repeat is NEVER, opens a date-and-time dialog whose
 * listeners clamp picks to the bounds and commit them only on confirm. refreshUntilText is
 * package-visible so a date-time manager can redraw it after its times change.
 */
package com.melrato.keybutler.accessright.manager;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.List;

public class RepeatManager {

	/**
	 * The until text shows only the date unless the slot runs overnight; then it shows both
	 * date-times.
	 */
	public static final String DATE_FORMAT = "yyyy/MM/dd";
	public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";

	private AccessRightActivity mActivity;
	private Repeat mRepeat;
	/**
	 * May be null, which reset sets. Confirmed edits replace it with an edited clone instead of
	 * changing the calendar in place, so a calendar passed in, or one handed out by getUntil,
	 * keeps its value.
	 */
	private Calendar mUntil;
	private Dialog mDialog;
	private DateTimeManager mDateTimeManager;
	
	public RepeatManager(AccessRightActivity activity, Repeat repeat, Calendar until, DateTimeManager dateTimeManager) {
		// The fields must be set before the refresh calls, which read them; the until text already
		// needs the DateTimeManager.
		initData(activity, repeat, until, dateTimeManager);
		refreshRepeatText();
		refreshUntilText();
		listenForRepeatHeader();
		listenForUntilHeader();
	}

	private void initData(AccessRightActivity activity, Repeat repeat, Calendar until, DateTimeManager dateTimeManager) {
		mActivity = activity;
		mRepeat = repeat;
		mUntil = until;
		mDateTimeManager = dateTimeManager;
	}

	private void listenForRepeatHeader() {
		mActivity.ll.findViewById(R.id.repeat_header).setOnClickListener(onRepeatHeaderClicked);
	}
	
	private void listenForUntilHeader() {
		mActivity.ll.findViewById(R.id.until_header).setOnClickListener(onUntilHeaderClicked);
	}
	
	private View.OnClickListener onRepeatHeaderClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			showRepeatOptions();
		}
	};
	
	private View.OnClickListener onRepeatContentsClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The clicked row is mapped back to a Repeat by its label text, so this depends on the
			// labels written by getOptionByRepeat matching the strings getRepeatByOption checks.
			CharSequence message = ((TextView) v.findViewById(android.support.v4.R.id.text)).getText();
			Repeat newRepeat = getRepeatByOption(message);
			// Only a different choice marks the form modified; the dialog closes either way.
			if (mRepeat != newRepeat) {
				mRepeat = newRepeat;
				refreshRepeatText();
				mActivity.setModified();
			}
			mDialog.dismiss();
		}
	};
	
	private View.OnClickListener onUntilHeaderClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// NEVER has no end date, so the until dialog does not open.
			if (mRepeat != Repeat.NEVER) {
				showUntilOptions();
			}
		}
	};
	
	private void showRepeatOptions() {
		// The manager is told to rebuild its options before getRepeatOptions reads them below.
		mDateTimeManager.refreshRepeatOptions();
		// Kept in mDialog so the row click handler can dismiss it.
		Dialog dialog = mDialog = new Dialog(AccessRightActivity.fa, R.style.custom_dialog);
		dialog.setContentView(R.layout.access_right_options_layout);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		
		LinearLayout optionsContents = (LinearLayout) dialog.findViewById(R.id.options_contents);
		optionsContents.removeAllViews();
		List<Repeat> repeatOptions = mDateTimeManager.getRepeatOptions();
		for (Repeat optionMessage : repeatOptions) {
			// Inflating against the container without attaching gives the row that container's
			// layout params; addView then attaches it.
			View optionLayout = AccessRightActivity.fa.getLayoutInflater().inflate(R.layout.options_content, optionsContents, false);
			optionsContents.addView(optionLayout);
			TextView textView = (TextView) optionLayout.findViewById(R.id.text);
			Repeat repeat = optionMessage;
			textView.setText(getOptionByRepeat(repeat));
			optionLayout.setOnClickListener(onRepeatContentsClicked);
		}
	}
	
	private void showUntilOptions() {
		// One-element arrays let the anonymous listeners set flags held in final locals. Both
		// flags start false each time the dialog opens.
		final boolean[] dateChanged = { false };
		final boolean[] timeChanged = { false };
		// Both bounds are taken once, when the dialog opens; the maximum is a clone of the
		// manager's end date.
		final Calendar minimumUntilDate = mDateTimeManager.getMinimumUntilDate();
		final Calendar maximumUntilDate = (Calendar) mDateTimeManager.getmEndDate().clone();
		
		OnClickListener untilOptionsListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// On confirm the picked date and time are copied into a clone of mUntil. Confirm
				// and cancel both close the dialog and refresh the text.
				if (view.getId() == R.id.confirm) {
					DatePicker datePicker = (DatePicker) mDialog.findViewById(R.id.date_picker);
					// The date is applied only if the date listener fired. The time is then
					// applied onto the already updated clone, so both edits combine; set(year,
					// month, day) keeps the time fields.
					if (dateChanged[0]) {
						Calendar newUntilDate = (Calendar) mUntil.clone();
						newUntilDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						mUntil = newUntilDate;
					}
					if (timeChanged[0]) {
						TimePicker timePicker = (TimePicker) mDialog.findViewById(R.id.time_picker);
						Calendar newUntilTime = (Calendar) mUntil.clone();
						newUntilTime.set(HOUR_OF_DAY, timePicker.getCurrentHour());
						newUntilTime.set(MINUTE, timePicker.getCurrentMinute());
						mUntil = newUntilTime;
					}
					
					if (dateChanged[0] || timeChanged[0]) {
						mActivity.setModified();
					}
				}
				mDialog.dismiss();
				refreshUntilText();
			}
		};
		
		OnDateChangedListener onDateChangedListener = new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
				dateChanged[0] = true;
				// Clamps only within the minimum's own year and month. With the minimum on day 12,
				// picking day 9 of that month snaps back to day 12. Other dates rely on the
				// picker's own min and max; the corrected date no longer meets this condition.
				if (year == minimumUntilDate.get(YEAR) 
						&& month == minimumUntilDate.get(MONTH)
						&& day < minimumUntilDate.get(DATE)) {
					datePicker.updateDate(minimumUntilDate.get(YEAR), minimumUntilDate.get(MONTH), minimumUntilDate.get(DATE));
				}
				else if (year == maximumUntilDate.get(YEAR)
						&& month == maximumUntilDate.get(MONTH)
						&& day > maximumUntilDate.get(DATE)) {
					datePicker.updateDate(maximumUntilDate.get(YEAR), maximumUntilDate.get(MONTH), maximumUntilDate.get(DATE));
				}
			}
		};
		
		OnTimeChangedListener onTimeChangedListener = new OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
				timeChanged[0] = true;
				// The bound is chosen by the committed mUntil date, not the date shown in the
				// picker. On the minimum date, times before the begin time snap to it: with begin
				// 08:30, picking 07:45 gives 08:30. On the maximum date, times after its hour and
				// minute snap to those.
				Time beginTime = mDateTimeManager.getBeginTime();
				if (mUntil.get(YEAR) == minimumUntilDate.get(YEAR) 
						&& mUntil.get(MONTH) == minimumUntilDate.get(MONTH)
						&& mUntil.get(DATE) == minimumUntilDate.get(DATE)
						&& (hourOfDay < beginTime.hourOfDay 
								|| (hourOfDay == beginTime.hourOfDay && minute < beginTime.min))) {
					timePicker.setCurrentHour(beginTime.hourOfDay);
					timePicker.setCurrentMinute(beginTime.min);
				}
				else if (mUntil.get(YEAR) == maximumUntilDate.get(YEAR) 
						&& mUntil.get(MONTH) == maximumUntilDate.get(MONTH)
						&& mUntil.get(DATE) == maximumUntilDate.get(DATE)
						&& (hourOfDay > maximumUntilDate.get(HOUR_OF_DAY) 
								|| hourOfDay == maximumUntilDate.get(HOUR_OF_DAY) && minute > maximumUntilDate.get(MINUTE))) {
					timePicker.setCurrentHour(maximumUntilDate.get(HOUR_OF_DAY));
					timePicker.setCurrentMinute(maximumUntilDate.get(MINUTE));
				}
			}
		};
		
		mDialog = getUntilDialog(R.layout.access_right_until_header);
		mDialog.show();
		DatePicker datePicker = (DatePicker) mDialog.findViewById(R.id.date_picker);
		// Date and time are set before their listeners are attached, so the initial positioning
		// leaves both change flags false.
		updateDate(datePicker, mUntil, maximumUntilDate);
		datePicker.setOnDateChangedListener(onDateChangedListener);
		
		TimePicker timePicker = (TimePicker) mDialog.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(mUntil.get(HOUR_OF_DAY));
		timePicker.setCurrentMinute(mUntil.get(MINUTE));
		timePicker.setOnTimeChangedListener(onTimeChangedListener);
		
		mDialog.findViewById(R.id.confirm).setOnClickListener(untilOptionsListener);
		mDialog.findViewById(R.id.cancel).setOnClickListener(untilOptionsListener);
		refreshUntilText();
	}

	/**
	 * Positions the picker on the until date and sets its minimum. With an anchored end date, the
	 * maximum is simply that date. Otherwise a maximum is derived by scanning the first Spinner
	 * inside the picker.
	 */
	private void updateDate(DatePicker datePicker, Calendar until, Calendar maximumUntilDate) {
		datePicker.updateDate(until.get(YEAR), until.get(MONTH), until.get(DATE));
		datePicker.setMinDate(mDateTimeManager.getMinimumUntilDate().getTimeInMillis());
		if (mDateTimeManager.isAnchoredEndDate()) {
			datePicker.setMaxDate(maximumUntilDate.getTimeInMillis());
			return;
		}
		Spinner spinner = getSpinner(datePicker);
		if (spinner == null) {
			return;
		}
		for (int i = 0; i < spinner.getCount(); i++) {
			String item = (String) spinner.getItemAtPosition(i);
			// Only items starting with "20" are tried as years; any that fail to parse are
			// skipped.
			if (item.startsWith("20")) {
				try {
					int year = Integer.parseInt(item);
					for (int month = 1; month <= 12; month++) {
						// For each month number from 1 to 12, a candidate is built: January 1 of
						// the year, moved a week on and then to Sunday of that week, set back to
						// that year, moved forward by that many months and back one day.
						Calendar maxDate = Calendar.getInstance();
						maxDate.set(year, 0, 1, 0, 0);
						maxDate.set(DAY_OF_YEAR, 1);
						maxDate.add(WEEK_OF_YEAR, 1);
						maxDate.set(DAY_OF_WEEK, Calendar.SUNDAY);
						maxDate.set(YEAR, year);
						maxDate.add(MONTH, month);
						maxDate.add(DATE, -1);
						// The first candidate not after the maximum wins. quarterBegin holds the
						// first day of the candidate's month, and the candidate itself is moved
						// two months later with its time set to 23:59.
						if (maxDate.compareTo(maximumUntilDate) <= 0) {
							Calendar quarterBegin = ((Calendar) maxDate.clone());
							quarterBegin.set(DATE, 1);
							maxDate.add(MONTH, 2);
							maxDate.set(DATE, maxDate.get(DATE));
							maxDate.set(HOUR_OF_DAY, 23);
							maxDate.set(MINUTE, 59);
							// If the moved candidate equals the maximum exactly, or quarterBegin
							// is not after the minimum until date, it goes one month further,
							// reusing its day of month. The result becomes the picker's maximum
							// and the scan ends. If no candidate qualifies, or no Spinner is
							// found, no maximum is set.
							if (maxDate.compareTo(maximumUntilDate) == 0 
									|| quarterBegin.compareTo(mDateTimeManager.getMinimumUntilDate()) <= 0) {
								int lastDate = maxDate.get(DATE);
								maxDate.set(DATE, 1);
								maxDate.add(MONTH, 1);
								maxDate.set(DATE, lastDate);
							}
							datePicker.setMaxDate(maxDate.getTimeInMillis());
							return;
						}
					}
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
	}
	
	/**
	 * Depth-first search that returns the first Spinner found, or null when the tree holds none.
	 */
	private Spinner getSpinner(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof Spinner) {
				return (Spinner) view;
			} else if (view instanceof ViewGroup) {
				Spinner spinner = getSpinner((ViewGroup) view);
				if (spinner != null) {
					return spinner;
				}
			}
		}
		return null;
	}
	
	private Dialog getUntilDialog(int dialogLayout) {
		Dialog dialog = new Dialog(AccessRightActivity.fa, R.style.custom_dialog);
		dialog.setContentView(dialogLayout);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Back presses and outside touches cannot close it, so it closes only through confirm or
		// cancel, whose handler also redraws the until text.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
	
	/**
	 * Compares the label with equals against the localized strings; an unknown label throws
	 * IllegalArgumentException.
	 */
	private Repeat getRepeatByOption(CharSequence message) {
		if (message.equals(mActivity.getString(R.string.never_repeat))) {
			return Repeat.NEVER;
		} else if (message.equals(mActivity.getString(R.string.daily))) {
			return Repeat.DAILY;
		} else if (message.equals(mActivity.getString(R.string.weekly))) {
			return Repeat.WEEKLY;
		} else if (message.equals(mActivity.getString(R.string.monthly))) {
			return Repeat.MONTHLY;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Inverse of getRepeatByOption; any Repeat other than these four throws.
	 */
	private CharSequence getOptionByRepeat(Repeat repeat) {
		if (repeat == Repeat.NEVER) {
			return mActivity.getText(R.string.never_repeat);
		} else if (repeat == Repeat.DAILY) {
			return mActivity.getText(R.string.daily);
		} else if (repeat == Repeat.WEEKLY) {
			return mActivity.getText(R.string.weekly);
		} else if (repeat == Repeat.MONTHLY) {
			return mActivity.getText(R.string.monthly);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * A null until makes refreshUntilText return without touching the row.
	 */
	public void reset() {
		mRepeat = Repeat.NEVER;
		mUntil = null;
	}
	
	public void setUntilToMinimun() {
		// Stores the manager's calendar as returned; MonthManager builds a fresh clone on each
		// call.
		mUntil = mDateTimeManager.getMinimumUntilDate();
	}

	public Repeat getRepeat() {
		return mRepeat;
	}

	public Calendar getUntil() {
		return mUntil;
	}

	private void refreshRepeatText() {
		TextView repeatText = (TextView) mActivity.ll.findViewById(R.id.repeat_text);
		repeatText.setText(getOptionByRepeat(mRepeat));
	}
	
	/**
	 * Package-visible so MonthManager can call it after its times change. When mUntil is null it
	 * returns before touching the text or its visibility.
	 */
	void refreshUntilText() {
		TextView untilText = (TextView) mActivity.ll.findViewById(R.id.until_text);
		// No until yet (never repeat, or no day picked): nothing to show.
		if (mUntil == null)
			return;
		untilText.setVisibility(View.VISIBLE);
		Time beginTime = mDateTimeManager.getBeginTime();
		Time endTime = mDateTimeManager.getEndTime();
		String until;
		// Overnight slots show the begin and end date-times on two lines; others show only the
		// until date.
		if (isOverNight(beginTime, endTime)) {
			until = getUntilTextWhenOverNight(beginTime, endTime);
		} else {
			until = Dates.toString(mUntil, DATE_FORMAT);
		}
		untilText.setText(until);
	}
	
	private String getUntilTextWhenOverNight(Time beginTime, Time endTime) {
		// For begin 22:00 and end 06:00 on until day D, this gives "D 22:00" and then "~ D+1
		// 06:00" on the next line. add(DATE, 1) rolls into the next month or year as needed.
		Calendar beginDateTime = (Calendar) mUntil.clone();
		Calendar endDateTime = (Calendar) mUntil.clone();
		beginDateTime.set(HOUR_OF_DAY, beginTime.hourOfDay);
		beginDateTime.set(MINUTE, beginTime.min);
		endDateTime.set(HOUR_OF_DAY, endTime.hourOfDay);
		endDateTime.set(MINUTE, endTime.min);
		endDateTime.add(DATE, 1);
		String beginDateText = Dates.toString(beginDateTime, DATE_TIME_FORMAT);
		String endDateText = Dates.toString(endDateTime, DATE_TIME_FORMAT);
		return beginDateText + "\n~ " + endDateText;
	}

	private boolean isOverNight(Time beginTime, Time endTime) {
		// A begin at or after the end counts as overnight, including equal times. MonthManager
		// reports a midnight end as 24:00, so its all-day slot of 00:00 to 24:00 is not overnight.
		if (beginTime.hourOfDay > endTime.hourOfDay) {
			return true;
		} else if (beginTime.hourOfDay == endTime.hourOfDay) {
			return beginTime.min >= endTime.min;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unused")
	private boolean isSameDay(Calendar calendar, Calendar startDate) {
		return calendar.get(YEAR) == startDate.get(YEAR)
				&& calendar.get(MONTH) == startDate.get(MONTH)
				&& calendar.get(DATE) == startDate.get(DATE);
	}
}
