/*
 * Fragment screen that builds one Wi-Fi unlock request for the device whose DID arrives in the
 * fragment arguments. initData seeds the shared mBegin and mEnd fields with now and ten minutes
 * later, or with the last stored request when cancel_able is true. Taps on the headers open
 * DateTimeDialog pickers whose callbacks overwrite those fields, and validateEnd keeps the end
 * after the begin. The send button passes both as epoch milliseconds to comm_request.Wifi_Comm,
 * starts PendingRequestService, empties the back stack and posts a UI refresh. The static
 * CheckRemoteUnlock separately reports the seconds left of a 120-second window for a device's
 * latest request.
 */
package quaretor.wifi.comm;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.melrato.quaretor.showMsg.a_CustomDialog;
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

public class Wifi_Unlock extends Fragment {
    /**
     * initData clears its seconds and milliseconds; after that, the begin dialog callback replaces
     * it with the Calendar the dialog returns.
     */
    private Calendar mBegin;
    private Calendar mEnd;

    private String get_DID_Str = "";
    TimePicker timepicker;
    DatePicker datepicker;
    Button btn1,btn2;
    private TextView begin_date_text,end_date_text;
    Calendar currentCalendar;
    private FragmentActivity activity;
    private LinearLayout rootLayout;
    /**
     * When true, initData loads the last matching stored row, and the send button skips the
     * request and only navigates back.
     */
    private boolean cancel_able = false;
    private MyButton wifi_send_unlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        rootLayout = (LinearLayout) inflater.inflate(R.layout.a_activity_wifi_unlock, container, false);
        rootLayout.findViewById(R.id.all_day_header).setVisibility(View.GONE);

        wifi_send_unlock = (MyButton) rootLayout.findViewById(R.id.wifi_send_unlock);
        wifi_send_unlock.setOnClickListener(onSendKeyClicked);

        begin_date_text=(TextView)rootLayout.findViewById(R.id.begin_date_text);
        end_date_text=(TextView)rootLayout.findViewById(R.id.end_date_text);

        // getArguments() must return a bundle holding a DID string; without a bundle this line
        // throws NullPointerException.
        get_DID_Str = this.getArguments().getString("DID");
        rootLayout.findViewById(R.id.begin_header).setOnClickListener(onBeginHeaderClicked);
        rootLayout.findViewById(R.id.end_header).setOnClickListener(onEndHeaderClicked);

        QuaretorMain_1.StatusPage = "Wifi_Page";
        initData();

        return rootLayout;
    }

    @Override
    public void onResume(){
        super.onResume();
        API_AllActivity API = new API_AllActivity(activity);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Clears the app-wide block_freshUI flag once this page stops.
        MyApp.block_freshUI=false;
    }

    private  void initData(){

        // Selects rows with CommCode '03' whose Flag is not '3' for this device; the cursor is
        // read only when cancel_able is true, but it is closed below in either case.
        Cursor cursor= Infos.singleton().W_db_Open("Run", "select * from tbWifi_Request where CommCode='03' and Flag <>'3' and DID_Str= ?",
                new String[]{get_DID_Str},activity,true, null, "");
        currentCalendar = Calendar.getInstance();
        int year = currentCalendar.get(Calendar.YEAR);
        int month = currentCalendar.get(Calendar.MONTH);
        int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int min = currentCalendar.get(Calendar.MINUTE);
        
        // Starts from the current instant, so seconds and milliseconds carry over until mBegin and
        // mEnd clear them.
        Calendar begin = new GregorianCalendar();
        begin.set(Calendar.YEAR, year);
        begin.set(Calendar.MONTH, month);
        begin.set(Calendar.DAY_OF_MONTH,day);
        begin.set(Calendar.HOUR_OF_DAY,hour);
        begin.set(Calendar.MINUTE,min);

        Calendar end = (Calendar) begin.clone();
        // Calendar is lenient by default, so a minute past 59 rolls forward: at 14:55 the minute
        // becomes 65, which gives 15:05, and at 23:55 the end lands at 00:05 on the next day.
        end.set(Calendar.MINUTE,min+10);

        if(cancel_able) {
            // Uses the latest matching row; columns 13 and 14 are read as epoch milliseconds for
            // the begin and the end, and are copied field by field down to the minute.
            cursor.moveToLast();

            long begin_long = cursor.getLong(13);
            long End_long = cursor.getLong(14);

            currentCalendar.setTimeInMillis(begin_long);

            begin.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
            begin.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
            begin.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH));
            begin.set(Calendar.HOUR_OF_DAY, currentCalendar.get(Calendar.HOUR_OF_DAY));
            begin.set(Calendar.MINUTE, currentCalendar.get(Calendar.MINUTE));

            currentCalendar.setTimeInMillis(End_long);

            end.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
            end.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
            end.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH));
            end.set(Calendar.HOUR_OF_DAY, currentCalendar.get(Calendar.HOUR_OF_DAY));
            end.set(Calendar.MINUTE, currentCalendar.get(Calendar.MINUTE));
        }
        cursor.close();

        // Working copies with seconds and milliseconds cleared, so the window starts and ends on
        // whole minutes.
        mBegin = (Calendar) begin.clone();
        mBegin.clear(Calendar.SECOND);
        mBegin.clear(Calendar.MILLISECOND);

        mEnd = (Calendar) end.clone();
        mEnd.clear(Calendar.SECOND);
        mEnd.clear(Calendar.MILLISECOND);

        begin_date_text.setText(Dates.toString(mBegin,"yyyy/MM/dd HH:mm"));
        Calendar e = (Calendar) mEnd.clone();
        e.add(Calendar.DATE, 0);
        end_date_text.setText(Dates.toString(e,"yyyy/MM/dd HH:mm"));
    }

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

    private void showBeginPickers() {
        try {
            // The earliest selectable begin is midnight today, so a begin earlier today is still
            // allowed; the latest comes from Base.getMaxCalendar.
            Calendar minBegin = Calendar.getInstance();
            minBegin.set(Calendar.HOUR_OF_DAY, 0);
            minBegin.set(Calendar.MINUTE, 0);
            minBegin.clear(Calendar.SECOND);
            minBegin.clear(Calendar.MILLISECOND);
            new DateTimeDialog.Builder(activity)
                    .initialDate(mBegin)
                    .initialTime(mBegin)
                    .minDate(minBegin)
                    .maxDate(Base.getMaxCalendar())
                    .isAllDay(false)
                    .title(activity.getString(R.string.start))
                    .callback(onBeginDialogConfirm)
                    .build()
                    .show();
        }catch (Exception e){ new LogException(e); };
    }
    private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar c) {
            // Acts only on a changed value; validateEnd runs before the texts are redrawn, so the
            // end shown already reflects any shift.
            if (!mBegin.equals(c)) {
                mBegin = c;
                validateEnd();
                refreshDateTimeTexts();
            }
        }
    };


    private void showEndPickers() {
        try {
            // The end must be at least one minute after the begin.
            Calendar minEnd = (Calendar) mBegin.clone();
            minEnd.add(Calendar.MINUTE, 1);
            // When the end sits exactly on that minimum, it is pushed ten seconds later before it
            // seeds the dialog.
            if (mEnd.equals(minEnd)) {
                mEnd.add(Calendar.SECOND, 10);
            }
            new DateTimeDialog.Builder(activity)
                    .initialDate(mEnd)
                    .initialTime(mEnd)
                    .minDate(minEnd)
                    .maxDate(Base.getMaxCalendar())
                    .isAllDay(false)
                    .title(activity.getString(R.string.end))
                    .callback(onEndDialogConfirm)
                    .build()
                    .show();
        }catch (Exception e){new LogException(e);}
    }

    private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {
        @Override
        public void onConfirm(Calendar c) {
            // Only a changed end is stored and redrawn; the begin is left as it is.
            if (!mEnd.equals(c)) {
                mEnd = c;
                refreshDateTimeTexts();
            }
        }
    };

    // Moves the end one day past the begin when the begin was set at or after it
    private void validateEnd() {
        Calendar min;
            min = mBegin;
        // compareTo returns 0 for equal instants, so an end equal to the begin is moved too; for
        // example, setting the begin to 18:00 while the end is 17:30 leaves the end at 18:00 on
        // the following day.
        if (mBegin.compareTo(mEnd) >= 0) {
            mEnd = (Calendar) min.clone();
            mEnd.add(Calendar.DATE, +1);
            mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY) );
            mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE) );

        }
    }

    private void refreshDateTimeTexts() {
        begin_date_text.setText( Dates.toString(mBegin,"yyyy/MM/dd HH:mm") );
        Calendar e = (Calendar) mEnd.clone();
        e.add(Calendar.DATE, 0);
        end_date_text.setText( Dates.toString(e,"yyyy/MM/dd HH:mm") );
    }

    private View.OnClickListener onSendKeyClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!cancel_able) {
                // These epoch-millisecond bounds are what Wifi_Comm receives as the unlock window.
                long begin_long = mBegin.getTime().getTime();
                long Send_long = mEnd.getTime().getTime();
                comm_request.Wifi_Comm(get_DID_Str, "", "Unlock", begin_long, Send_long, null, null, activity, "");
                new MyHandler(activity, new a_CustomDialog(activity), "", get_DID_Str);
                MyHandler.ShowMsg(activity.getString(R.string.success),activity.getString(R.string.success),activity.getString(R.string.close), false, activity);
                PendingRequestService.start(activity);
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            // popBackStack is queued rather than run at once, so the entry count stays fixed
            // during the loop and one pop is queued for each entry, which empties the back stack.
            for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }
            // ListPage is set before the RefreshUI task is posted to the app handler, so the
            // refresh runs with HomeLock already in place.
            MyApp.ListPage="HomeLock";
            CoreDB.RefreshUI RUI = new CoreDB.RefreshUI("Refresh",true);
            MyApp.handler_event_UI.post(RUI);
        }
    };

    // Seconds left of the 120-second remote unlock window, 0 when expired, -2 when no request exists
    public static int CheckRemoteUnlock(String DID){
        // Matches requests with CommCode '03', '1b' or '1c' whose Flag is not '3', and uses the
        // application context, so it works without an instance of this fragment.
        Cursor cursor=Infos.singleton().W_db_Open("Run", "select * from tbWifi_Request where  (CommCode='03' or CommCode='1b' or CommCode='1c') and Flag <>'3' and DID_Str= ?",
                new String[]{DID},MyApp.mContext,true, null, "");

        int remain_count = 0;
        if(cursor.getCount() > 0) {
            cursor.moveToLast();
            // Column 7 of the latest row is read as the epoch-millisecond start of the window.
            long bg_long = cursor.getLong(7);

            long current = System.currentTimeMillis();

            // Integer division truncates: a start 45,500 ms ago gives 45, so 75 is returned; at
            // exactly 120 seconds the else branch returns 0; a start ahead of the clock gives a
            // negative difference and a result above 120.
            int diff_second = (int)( (current - bg_long) / 1000);

            if(diff_second>120){
                remain_count = 0;
            }else{
                remain_count = 120 - diff_second;
            }
        }else{
            // -2 tells callers that no matching request exists, distinct from 0 for an expired
            // window.
            remain_count=-2;
        }
        cursor.close();
        return remain_count;
    }
}
