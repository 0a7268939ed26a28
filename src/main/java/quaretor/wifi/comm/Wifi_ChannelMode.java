/*
 * Lets the user pick a begin and an end date-time for one device and queue a Wi-Fi unlock request
 * for that window. onCreateView inflates the layout, reads the device ID from the "DID" argument,
 * wires up the header and send buttons and calls initData, which sets defaults of now and ten
 * minutes later. Clicking a header opens a DateTimeDialog whose callback replaces mBegin or mEnd,
 * with validateEnd keeping the end after the begin. refreshDateTimeTexts then redraws both labels.
 */
package quaretor.wifi.comm;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import quaretor.wifi.comm.wifi_prepare.comm_request;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.manager.Base;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.LogException;

public class Wifi_ChannelMode extends Fragment {
	Button btn1, btn2;
	Calendar now;
	DatePicker datepicker;
	TimePicker timepicker;
	private FragmentActivity fa;
	private LinearLayout ll;
	/**
	 * Device ID taken from the fragment arguments; it stays empty until onCreateView runs.
	 */
	private String get_DID_Str = "";
	private MyButton wifi_send_unlock;
	/**
	 * While this is true, initData loads the window from the stored request and the send button
	 * does nothing; it starts as false.
	 */
	private boolean cancel_able = false;
	private TextView begin_date_text, end_date_text;
	private Calendar mBegin;
	private Calendar mEnd;
	private View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBeginPickers();
		}
	};
	private View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEndPickers();
		}
	};
	private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
		@Override
		public void onConfirm(Calendar value) {
			// A changed begin runs validateEnd before the labels are redrawn, so an end at or
			// before the new begin is moved first.
			if (!mBegin.equals(value)) {
				mBegin = value;
				validateEnd();
				refreshDateTimeTexts();
			}
		}

	};
	private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {
		@Override
		public void onConfirm(Calendar value) {
			// The end is not checked against the begin here; only the picker's minimum of begin
			// plus one minute limits it.
			if (!mEnd.equals(value)) {
				mEnd = value;
				refreshDateTimeTexts();
			}
		}

	};
	private View.OnClickListener onSendKeyClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both times are sent as epoch milliseconds. The success message appears as soon as
			// Wifi_Comm returns, and then PendingRequestService is started and a "Refresh" event
			// is posted to the UI handler.
			if (!cancel_able) {
				long Begin_long = mBegin.getTime().getTime();
				long End_long = mEnd.getTime().getTime();
				comm_request.Wifi_Comm(get_DID_Str, "", "Unlock", Begin_long,
						End_long, null, null, fa, "");
				MyHandler.ShowMsg(fa.getString(R.string.CodeSuccess_title),
						fa.getString(R.string.CodeSuccess_cont),
						fa.getString(R.string.close), false, fa);
				PendingRequestService.start(fa);
				CoreDB.RefreshUI myData = new CoreDB.RefreshUI("Refresh", true);
				MyApp.handler_event_UI.post(myData);
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(
				R.layout.a_activity_wifi_unlock, container,
				false);
		// The all-day header is hidden, and both pickers are built with isAllDay(false).
		ll.findViewById(R.id.all_day_header).setVisibility(View.GONE);
		wifi_send_unlock = (MyButton) ll.findViewById(R.id.wifi_send_unlock);
		wifi_send_unlock.setOnClickListener(onSendKeyClicked);
		begin_date_text = (TextView) ll.findViewById(R.id.begin_date_text);
		end_date_text = (TextView) ll.findViewById(R.id.end_date_text);
		// The fragment must be created with arguments, since a null bundle throws
		// NullPointerException here; a missing "DID" key leaves get_DID_Str null.
		get_DID_Str = this.getArguments().getString("DID");
		ll.findViewById(R.id.begin_header).setOnClickListener(
				onBeginHeaderClicked);
		ll.findViewById(R.id.end_header).setOnClickListener(onEndHeaderClicked);
		QuaretorMain_1.StatusPage = "Wifi_Page";
		initData();
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void initData() {
		// Selects this device's requests with CommCode '03' and Flag other than '3'. The cursor is
		// read only when cancel_able is true, taking start and expiry millis from columns 13 and
		// 14 of its last row.
		Cursor cur_Req = Infos
				.singleton()
				.W_db_Open(
						"Run",
						"select * from tbWifi_Request where CommCode='03' and Flag <>'3' and DID_Str= ?",
						new String[] { get_DID_Str }, fa, true, null, "");

		now = java.util.Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		Calendar begin = new GregorianCalendar();
		begin.set(Calendar.YEAR, year);
		begin.set(Calendar.MONTH, month);
		begin.set(Calendar.DAY_OF_MONTH, day);
		begin.set(Calendar.HOUR_OF_DAY, hour);
		begin.set(Calendar.MINUTE, minute);

		Calendar end = (Calendar) begin.clone();
		// Calendar is lenient, so the minute rolls over: at 23:55 it becomes 65, which gives 00:05
		// on the next day.
		end.set(Calendar.MINUTE, minute + 10);
		if (cancel_able) {
			cur_Req.moveToLast();
			long start = cur_Req.getLong(13);
			long expire = cur_Req.getLong(14);

			now.setTimeInMillis(start);
			begin.set(Calendar.YEAR, now.get(Calendar.YEAR));
			begin.set(Calendar.MONTH, now.get(Calendar.MONTH));
			begin.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
			begin.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
			begin.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
			now.setTimeInMillis(expire);
			end.set(Calendar.YEAR, now.get(Calendar.YEAR));
			end.set(Calendar.MONTH, now.get(Calendar.MONTH));
			end.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
			end.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
			end.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		}

		cur_Req.close();
		mBegin = (Calendar) begin.clone();
		// Clearing seconds and milliseconds makes both defaults whole minutes, e.g. 14:07:42.310
		// becomes 14:07:00.000.
		mBegin.clear(Calendar.SECOND);
		mBegin.clear(Calendar.MILLISECOND);

		mEnd = (Calendar) end.clone();
		mEnd.clear(Calendar.SECOND);
		mEnd.clear(Calendar.MILLISECOND);

		this.begin_date_text.setText(Dates.toString(mBegin,
				"yyyy/MM/dd HH:mm"));
		Calendar temp = (Calendar) mEnd.clone();
		temp.add(Calendar.DAY_OF_MONTH, (0));
		end_date_text.setText(Dates.toString(temp, "yyyy/MM/dd HH:mm"));
	}

	private void showBeginPickers() {
		try {
			// The earliest selectable begin is midnight today, so past days are blocked but
			// earlier times today can still be picked.
			Calendar min = Calendar.getInstance();
			min.set(Calendar.HOUR_OF_DAY, 0);
			min.set(Calendar.MINUTE, 0);
			min.clear(Calendar.SECOND);
			min.clear(Calendar.MILLISECOND);

			new DateTimeDialog.Builder(fa)
					.initialDate(mBegin)
					.initialTime(mBegin)
					.minDate(min).maxDate(Base.getMaxCalendar())
					.isAllDay(false).title(fa.getString(R.string.start))
					.callback(onBeginDialogConfirm).build().show();

		} catch (Exception e) {
			// Any exception while building or showing the dialog is logged, and no picker appears.
			new LogException(e);
		}
	}

	private void showEndPickers() {
		try {
			Calendar min = (Calendar) mBegin.clone();
			// The end must be at least one minute after the begin. If the end sits exactly on that
			// minimum it is moved 10 seconds later: begin 10:00 gives a minimum of 10:01, and an
			// end of 10:01:00 becomes 10:01:10.
			min.add(Calendar.MINUTE, 1);

			if (mEnd.equals(min)) {
				mEnd.add(Calendar.SECOND, 10);
			}

			new DateTimeDialog.Builder(fa)
					.initialDate(mEnd)
					.initialTime(mEnd)
					.minDate(min)
					.maxDate(Base.getMaxCalendar()).isAllDay(false).
					title(fa.getString(R.string.end))
					.callback(onEndDialogConfirm).build().show();
		} catch (Exception e) {
			new LogException(e);
		}
	}

	private void validateEnd() {
		// If the begin is at or after the end, the end becomes the begin plus one day at the same
		// time. For example, begin 14:30 with end 14:20 gives an end of 14:30 the next day.
		if (mBegin.compareTo(mEnd) >= 0) {
			Calendar temp_End = (Calendar) mBegin.clone();
			mEnd = temp_End;
			mEnd.add(Calendar.DAY_OF_MONTH, 1);
			mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
			mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
		}
	}

	private void refreshDateTimeTexts() {

		this.begin_date_text.setText(Dates.toString(mBegin,
				"yyyy/MM/dd HH:mm"));
		// The 24-hour pattern shows minutes only, so the 10 seconds added in showEndPickers never
		// show in the label.
		Calendar temp = (Calendar) mEnd.clone();
		temp.add(Calendar.DAY_OF_MONTH, (0));
		end_date_text.setText(Dates.toString(temp, "yyyy/MM/dd HH:mm"));
	}
}
