/*
 * A Fragment that shows the detail page for one device, chosen by the "DID" argument: name, web
 * link, gateway and Wi‑Fi fields, battery, diagnosis, gateway duration, delete and firmware
 * update. onCreateView stores the host activity and DID in static fields and calls ReRun. In mode
 * 1, ReRun builds a list header through InitialSet, Setting and GetLockData, while Setting wires
 * the click listeners, sets visibility, calls NewBattery, registers Url_Recive and starts a
 * firmware query. Static state (fa, get_DID_Str, dlg, Duration_Result, tv_GW_Duration) is shared
 * with the static MyHandler_top and timer_ClearDiagnose, and worker threads reach the UI only
 * through StartGW_Diagnose message codes 1–3. onStop saves the edited name and scroll position,
 * and onDestroy unregisters the receiver.
 */
package com.melrato.quaretor.tabpage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.param.GetParam;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.GetParam_Parse;
import quaretor.wifi.comm.ParamList;
import quaretor.wifi.gateway.Gateway_Activity;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.cloud_centric.API_GetGW_Durations;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyEditText;
import com.melrato.ble.quaretor.MyTextView;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.SectionedListAdapter;
import com.melrato.ble.quaretor.UserInfoWrapper;
import com.melrato.change.form.ChangeGW_Form;
import com.melrato.change.form.Single_Form;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.API_FW_Query;
import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.Check_Background;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class a_DeleteableListInfo extends Fragment implements View.OnClickListener{
    private API_DBHelper helper;
    /**
     * Used only by UpdateBattery when the device's log table is empty, to show today's date as
     * yyyy/MM/dd.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    private static UserInfoWrapper.ClientDeleteList WrapeDelete = new UserInfoWrapper.ClientDeleteList();
    private ListView lv;
    private SectionedListAdapter mAdapter;
    private ArrayList<String> ClientList = new ArrayList<String>();
    private ArrayList<String> FID_StrList = new ArrayList<String>();
    private ArrayList<String> DID_StrList = new ArrayList<String>();
    private ArrayList<String> LockNM_List = new ArrayList<String>();
    /**
     * Static so that the static handler, the timeout runnable and the static helpers can reach the
     * activity; each onCreateView overwrites it, so it always holds the activity of the most
     * recently created instance.
     */
    private static FragmentActivity fa;
    private Infos mInfos;
    private int mode;
    //=============Layout setup===================
    private RelativeLayout RL_param,rl_name,rl_wifi_setup,rl_gateway_setup,rl_wifi_enable,rl_web_link,rl_GW_NM;
    private TextView edt_TimeZone,edt_DST_period,tv_Wifi_type,tv_SSID;
    private TextView tv_name;
    private ImageView cb_wifi_Img;
    private EditText Nick_name,tel,eMail;
    private LinearLayout ll;
    /**
     * Static copy of the "DID" argument, shared with the static members below; like fa, the last
     * created instance overwrites it, and every query and listener in this class reads it.
     */
    private static String get_DID_Str = "";
    private boolean IsClaim;
    private String Web_Link;//For web_link
    private TextView tv_GW_Model, tv_GW_FW,tv_GW_Code,tv_GW_ID,tv_GW_MAC,tv_GW_NM;
    /**
     * Static so that MyHandler_top case 3 can write the duration text; assigned in Setting, so a
     * message with code 3 must not arrive before Setting has run.
     */
    private static TextView tv_GW_Duration;
    private RelativeLayout rl_GW_Diagnose,rl_DeleteLock,rl_GW_Duration;
    /**
     * Written on the worker thread started by onGW_Duration and read on the handler thread in case
     * 3; the literal "None" is a sentinel that case 3 turns into a localized "no duration" string.
     */
    private static String Duration_Result;
    private MyEditText LockNM;
    /**
     * Pixel offset of the first visible row, saved in onStop together with MyApp.position_index
     * and restored by setSelectionFromTop in onResume.
     */
    private static int Top_y;
    /**
     * Dialog shared by handler cases 1 and 2 and dismissed by timer_ClearDiagnose; case 2 reuses
     * it if case 1 already created one.
     */
    private static a_CustomDialog dlg;
    /**
     * Index of this device in the MyApp.getParam lists; a negative value means the DID was not
     * found, and Setting then skips every per-index capability check.
     */
    private int LockIndex = -1;
    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class, and
     * StartGW_Diagnose relies on it to move results from worker threads onto that thread.
     */
    private static MyHandler_top mMsg = new MyHandler_top();

    /*================================================
  *OTA module
  *================================================*/
    public static Handler handler_Timing_Diagnose = new Handler();
    /**
     * Set in onResume: true when the Mimetype query finds this DID with the selected bit on.
     */
    private boolean IsOTA_Lock;
    /**
     * Timeout action for the gateway diagnosis: dismisses the shared dialog, clears the BLE
     * command globals, and then shows a timeout message built for the current activity and DID.
     */
    public static Runnable timer_ClearDiagnose = new Runnable() {
        @Override
        public void run()
        {
            if(dlg!=null)
            dlg.dismiss();

            // Also removes any other queued copy of this runnable, so a second post of it does not
            // show the timeout message twice.
            handler_Timing_Diagnose.removeCallbacks(timer_ClearDiagnose);
            // Clears the BLE command state before the message is shown.
            GlobalVar.ble_Comm = "";
            GlobalVar.ble_Comm_Scan = "";
            new MyHandler(fa,null,"",get_DID_Str);
            QuaretorMain_1.mMsg = MyHandler.getInstance(fa);
            MyHandler.ShowMsg(fa.getString(R.string.UI_Timeout_title),fa.getString(R.string.UI_Timeout_add_cont),fa.getString(R.string.close),true,fa);

        }
    };
    //--------------------FW Module--------------------
    private SimpleFirmware new_f=null;
    private MyTextView edt_FW_version;
    private ImageView Icon_sync;

    /**
     * Static nested handler that reads only static fields, so it holds no reference to a fragment
     * instance; code 1 opens the progress dialog, code 2 shows the signal result and code 3 shows
     * the gateway duration.
     */
    static class MyHandler_top extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Closes any message shown through MyHandler first, then always creates a fresh
                // dialog for the running diagnosis.
                case 1:
                    MyHandler.CloseMsgAnyWay();
                    dlg = new a_CustomDialog(fa);
                    dlg.show();
                    dlg.setMessageText(R.string.UI_DiagnoseGW_cont2);
                    dlg.setTitleText(R.string.UI_DiagnoseGW_title);
                    // Cancelling stops the pending timeout, so the timeout message does not follow
                    // a diagnosis the user has already dismissed.
                    dlg.setPositiveButton(R.string.cancel,
                            new a_CustomDialog.onPositiveClickListener() {
                                @Override
                                public void onClick(boolean check) {
                                    handler_Timing_Diagnose.removeCallbacks(timer_ClearDiagnose);
                                }
                            }, false, R.string.cancel);

                    break;
                case 2:
                    MyHandler.CloseMsgAnyWay();
                    // The result is read for GlobalVar.OpenLock_DID, not for get_DID_Str; when
                    // value "22" is null or empty, nothing is shown after the open message is
                    // closed.
                    if (new GetParam().GetValue(GlobalVar.OpenLock_DID, "22") != null && !new GetParam().GetValue(GlobalVar.OpenLock_DID, "22").equals(""))
                    {
                        int gwRSSI = Integer.parseInt(new GetParam().GetValue(GlobalVar.OpenLock_DID, "22"));
                        int lockRSSI = Integer.parseInt(new GetParam().GetValue(GlobalVar.OpenLock_DID, "36"));
                        String s1;
                        String s2;
                        // The stored gateway value is positive and is negated before grading; for
                        // example, a stored 72 becomes -72, which is below -70 but at least -75,
                        // so it grades Good.
                        gwRSSI*=-1;
                        // Shifts a value from the range 0..255 down by 256, so it becomes
                        // negative; for example, 180 becomes -76, which is at least -77, so the
                        // lock grades Good.
                        lockRSSI = lockRSSI-256;
                        // Gateway grades: -70 and above is Excellent, -75 to -71 is Good, -100 to
                        // -76 is Poor, and anything lower is None.
                        if(gwRSSI >= -70)//Excellent
                            s1 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Excellent);
                        else if(gwRSSI >= -75)//Good
                            s1 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Good);
                        else if(gwRSSI >= -100)//Poor
                            s1 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Poor);
                        else//None
                            s1 = MyApp.mContext.getString(R.string.UI_GW_RSSI_None);

                        // The lock uses stricter limits than the gateway: -67, -77 and -87 mark
                        // the Excellent, Good and Poor boundaries.
                        if(lockRSSI >= -67)//Excellent
                            s2 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Excellent);
                        else if(lockRSSI >= -77)//Good
                            s2 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Good);
                        else if(lockRSSI >= -87)//Poor
                            s2 = MyApp.mContext.getString(R.string.UI_GW_RSSI_Poor);
                        else//None
                            s2 = MyApp.mContext.getString(R.string.UI_GW_RSSI_None);

                        if(dlg == null)
                            dlg = new a_CustomDialog(fa);

                        dlg.show();
                        // The first format slot receives the gateway grade and the second the lock
                        // grade.
                        dlg.setMessageText(String.format(MyApp.mContext.getString(R.string.UI_DiagnoseGW_result_cont),s1,s2));
                        dlg.setTitleText(R.string.UI_DiagnoseGW_result_title);
                        dlg.setPositiveButton(R.string.__bu_ok, new a_CustomDialog.onPositiveClickListener() {
                            @Override
                            public void onClick(boolean check) {
                                handler_Timing_Diagnose.removeCallbacks(timer_ClearDiagnose);
                            }
                        }, false,R.string.__bu_ok);

                    }
                    break;
                case 3:
                    // Duration_Result holds either "None", the localized network-failure text, or
                    // a formatted end date set by onGW_Duration.
                    if(Duration_Result.equals("None"))
                        tv_GW_Duration.setText(fa.getString(R.string.GWDuration_none));
                    else
                        tv_GW_Duration.setText(Duration_Result);
                    break;
            }
            if(msg!=null)
                super.handleMessage(msg);
        }
    }

    //===============================
    private void NewBattery()
    {
        // The battery time is stored in seconds and multiplied by 1000 to get milliseconds; a
        // value of 0 or less means it is unknown, and the else branch then derives the date from
        // the log table through UpdateBattery.
        String Batt_text="";
        long BattInfo_Time = Infos.singleton().getBatt_Time(get_DID_Str)*1000L;

        if(BattInfo_Time > 0L)
        {
            // Older than 90 days, which is 60*60*24*90 = 7,776,000 seconds: the level is reset to
            // 0 both in GlobalVar and in the database, so a reading 100 days old ends up with the
            // battery_q icon.
            if((System.currentTimeMillis()- BattInfo_Time)/1000 > 60*60*24*90)
            {
                ContentValues cv = new ContentValues();
                GlobalVar.MK_lowBattery = 0;
                cv.put("LowBattery",0);//Battery status
                // Only rows whose SN_Str is '00' or '0000' are updated.
                Infos.singleton().W_db_Open("Update", "DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[]{get_DID_Str}, fa, false, cv, "tbDeviceList");
            }

            Batt_text = MyApp.mSDF_PureDate.format(new Date(BattInfo_Time));
            int lowBattery=0;
            // LowBattery is read after the possible reset, so a stale reading shows the reset
            // value rather than the old level.
            Cursor c1 = Infos.singleton().W_db_Open("Run", "SELECT LowBattery FROM tbDeviceList where DID_Str=? ", new String[]{get_DID_Str}, fa, true, null, "");
            if(c1.getCount()>0)
            {
                c1.moveToFirst();
                lowBattery = c1.getInt(0);
            }
            c1.close();

            TextView batt_time = (TextView) ll.findViewById(R.id.batt_time); //last update location
            ImageView icon_batt = (ImageView) ll.findViewById(R.id.icon_batt); //last update location

            batt_time.setText(Batt_text);
            // Levels 1 to 4 select their own icons; 0 and every other value show battery_q.
            if(lowBattery==4)
            {
                icon_batt.setImageResource(R.drawable.battery_4);
            }else if(lowBattery==3) {
                icon_batt.setImageResource(R.drawable.battery_3);
            }else if(lowBattery==2) {
                icon_batt.setImageResource(R.drawable.battery_2);
            }else if(lowBattery==1) {
                icon_batt.setImageResource(R.drawable.battery_1);
            }else
            {
                icon_batt.setImageResource(R.drawable.battery_q);
            }
        }else
        {
            UpdateBattery(get_DID_Str);
        }

    }
    private void UpdateBattery(String DID_Battery)
    {   String DID_Str = DID_Battery;
        // The log table name is built from the DID, for example tbLog_ followed by the DID string;
        // the rows come newest first.
        String TableNM = "tbLog_"+DID_Str;
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT EventTime FROM " + TableNM+" order by EventTime Desc", null, fa, true, null, "");
        String Batt_text="";

        if (c.getCount() > 0)
        {
            int senderID_index = 0;
            c.moveToFirst();
            long EventTime =0L;
            // Walks from the newest row and stops at the first EventTime at or above 1400000000;
            // when no row qualifies, EventTime keeps the oldest row's value.
            for (int i = 0; i < c.getCount(); i++)
            {
                EventTime = c.getLong(senderID_index);
                if(EventTime >=1400000000L)
                {
                    break;
                }
                c.moveToNext();
            }
            // Same 90-day rule as in NewBattery: the level is reset to 0 in GlobalVar and in the
            // database.
            if((System.currentTimeMillis()- EventTime)/1000 > 60*60*24*90)
            {
                ContentValues cv = new ContentValues();
                GlobalVar.MK_lowBattery = 0;
                cv.put("LowBattery",0);//Battery status
                Infos.singleton().W_db_Open("Update", "DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[]{DID_Str}, fa, false, cv, "tbDeviceList");
            }

            String M_DateTime = MyApp.mSDF.format(new Date(EventTime)).substring(0, 10);// Set Date
            String N_DateTime = MyApp.mSDF.format(new Date(System.currentTimeMillis())).substring(0, 10);// Now Date
            Batt_text = MyApp.mSDF_PureDate.format(new Date(EventTime));
            c.close();
        } else {
            // With no log rows, today's date is shown instead.
            Batt_text = df.format(new Date(System.currentTimeMillis()));
            c.close();
        }
        if (c != null) {
            c.close();
        }
        //Satus of battery
        int lowBattery=0;
        // Reads the level after the possible reset, then maps it to the same icons as NewBattery.
        Cursor c1 = Infos.singleton().W_db_Open("Run", "SELECT LowBattery FROM tbDeviceList where DID_Str=? ", new String[]{DID_Str}, fa, true, null, "");
        if(c1.getCount()>0)
        {
            c1.moveToFirst();
            lowBattery = c1.getInt(0);
        }
        c1.close();

        TextView batt_time = (TextView) ll.findViewById(R.id.batt_time); //last update location
        ImageView icon_batt = (ImageView) ll.findViewById(R.id.icon_batt); //last update location

        batt_time.setText(Batt_text);
        if(lowBattery==4)
        {
            icon_batt.setImageResource(R.drawable.battery_4);
        }else if(lowBattery==3) {
            icon_batt.setImageResource(R.drawable.battery_3);
        }else if(lowBattery==2) {
            icon_batt.setImageResource(R.drawable.battery_2);
        }else if(lowBattery==1) {
            icon_batt.setImageResource(R.drawable.battery_1);
        }else
        {
            icon_batt.setImageResource(R.drawable.battery_q);
        }
    }
    //Listener Functions
    View.OnClickListener onBackClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Finishes the whole host activity rather than popping just this fragment.
            fa.finish();
        }
    };

    View.OnClickListener ParamOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // CheckCodelock_Alarm acts as a gate: when it returns false, the parameter page is not
            // opened.
            if (!QuaretorActivity.CheckCodelock_Alarm(get_DID_Str))
                return;

            Bundle bundle = new Bundle();
            bundle.putString("DID", get_DID_Str);

            ParamActivity_1 thirdFragment = new ParamActivity_1();
            // ParamActivity_1 receives the DID and is added through Fragment_Initial with the tag
            // "ParamActivity_1Fragment".
            Fragment_Initial.Initial_FragParam(fa, thirdFragment, bundle, true, "ParamActivity_1Fragment");
        }
    };
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Measures the length in bytes of the platform default charset, not in characters;
            // Editable.delete fires the watcher again, so text pasted over 16 bytes is cut one
            // character at a time from the end until it fits, for example 20 ASCII characters end
            // as 16.
            if (s.toString().getBytes().length > 16)
                (s).delete(s.length() - 1, s.length());

        }
    };//End of watcher class

    View.OnClickListener onWebLink_Click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Web_Link is set in ReRun from ModalTypeTable; the link text may show a manufacturer
            // name, but the link always opens Web_Link.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(Web_Link));
            startActivity(it);
        }
    };

    View.OnClickListener onName_Click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!QuaretorActivity.CheckCodelock_Alarm(get_DID_Str))
                return;

            // Single_Form receives the name as currently shown in tv_name, the mode "UpdateLockNM"
            // and the DID.
            Bundle bundle = new Bundle();
            //Get title_String
            String title_string = tv_name.getText().toString().trim();

            bundle.putString("form_type", title_string);
            bundle.putString("ChangeForm", "UpdateLockNM");
            bundle.putString("DID", get_DID_Str);
            a_DeleteableListInfo thirdFragment = new a_DeleteableListInfo();
            Single_Form single_Form = new Single_Form();
            Fragment_Initial.Initial_FragParam(fa, single_Form, bundle, true, "Single_FormFragment");
        }
    };

    View.OnClickListener onGW_NM_Click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Unlike the other setup rows, this one opens ChangeGW_Form without the code-lock
            // check.
            Bundle bundle = new Bundle();
            bundle.putString("DID", get_DID_Str);
            ChangeGW_Form selectModal = new ChangeGW_Form();
            Fragment_Initial.Initial_FragParam(fa, selectModal, bundle, true, "ChangeGW_FormFragment");
        }
    };

    View.OnClickListener onWifiSetup_Click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!QuaretorActivity.CheckCodelock_Alarm(get_DID_Str))
                return;

            // Goes through the same gateway setup path that the gateway row uses.
            SetupWifi_Gateway("Wifi");
        }
    };

    View.OnClickListener onGW_Diagnose = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Stops at once when EnableBlueTooth returns false.
            if(!QuaretorMain_1.EnableBlueTooth())
                return;
            // Writes 1 into parameter "35", both as a blob and as the hex string "01", and marks
            // it ParamSync "1".
            ContentValues cv = new ContentValues();
            byte[] value = new byte[]{1};
            cv.put("Value",value);
            cv.put("Value_Str","01");
            cv.put("ParamSync","1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{get_DID_Str,"35"}, MyApp.mContext, false, cv, "tbModalParam");
            // Resets the shared global state and sets ManualLock before the scan starts.
            new ClearGlobal_Var();
            GlobalVar.ManualLock =true;
            // Picks the scanner class by API level: AutoScan_21 on Lollipop (API 21) and later,
            // AutoScan before that; both run in "Diagnose_Only" mode for this DID.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                new AutoScan_21(true,get_DID_Str,"Diagnose_Only");
            else
                new AutoScan(true,get_DID_Str,"Diagnose_Only");

            new MyHandler(fa,null,"","");
            QuaretorMain_1.mMsg = MyHandler.getInstance();
            // Shows a cancelable progress message while the diagnosis runs.
            MyHandler.ShowMsg(fa.getString(R.string.UI_DiagnoseGW_title),fa.getString(R.string.UI_DiagnoseGW_cont1),fa.getString(R.string.cancel),true,fa);
        }
    };

    View.OnClickListener onDeleteLock = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if(get_DID_Str!=null)
            {
                // This local dialog hides the static dlg field, so the diagnosis handler never
                // sees it.
                a_CustomDialog dlg = new a_CustomDialog(fa);
                dlg.show();
                dlg.setProgressBar(false);
                dlg.setTitleText(R.string.UI_DeleteLock);
                dlg.setMessageText(R.string.Tran_DeleteLock_cont1);
                dlg.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {
                    @Override
                    public void onClick(boolean check) {
                        // Runs only after the user confirms: the DID hex string is turned into
                        // bytes for DeleteClientLock, after the gateway pairing info is handled
                        // for the DID.
                        byte[] DID =String_Byte.HextoByteArray(get_DID_Str);
                        new GetParam_Parse(fa).LockPairedByOther_Info_Gateway(get_DID_Str);

                        API_General_Fun.DeleteClientLock(DID, true, -1, fa, true);
                        // Sets the list page back to "HomeLock" and posts a "Refresh" UI event, so
                        // the home list is redrawn without the deleted device.
                        MyApp.ListPage = "HomeLock";
                        CoreDB.RefreshUI RefreshUI = new CoreDB.RefreshUI("Refresh",true);
                        MyApp.handler_event_UI.post(RefreshUI);
                        MyApp.block_freshUI =false;
                    }
                }, true, R.string.cancel);

            }
        }
    };

    View.OnClickListener onWifiEnable_Click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ContentValues cv = new ContentValues();
            ContentValues cv_param = new ContentValues();
            // Toggles the flag. tbDeviceList stores WifiEnable as "1" for disable and "2" for
            // enable, while parameters "12" and "0e" receive 0 or 1 as a blob and as a hex string.
            if (enable_wifi)
            {
                enable_wifi = false;//To disable Wifi
                cv.put("WifiEnable", "1"); //1:Disable,2:Enable Wifi
                cv_param.put("Value",new byte[]{0});//Disable Wifi
                cv_param.put("Value_Str","00");
            }
            else
            {
                enable_wifi = true;//To Enable
                cv.put("WifiEnable", "2"); //1:Disable,2:Enable Wifi
                cv_param.put("Value",new byte[]{1});//Enable Wifi
                cv_param.put("Value_Str","01");
            }
            Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{get_DID_Str}, MyApp.mContext, false, cv, "tbDeviceList");
            cv_param.put("ParamSync","1");//To update Wifi
            // Both parameter rows are updated in one call and marked ParamSync "1".
            Infos.singleton().W_db_Open("Update", "DID_Str=? and (ParamID_Str=? or ParamID_Str=?)", new String[]{get_DID_Str,"12","0e"}, MyApp.mContext, false, cv_param, "tbModalParam");

            // Setting recomputes enable_wifi from IsGatewayPaired and redraws the page from the
            // database; it also unregisters and re-registers the firmware receiver and queries
            // firmware again.
            Setting();
        }
    };

    View.OnClickListener onGatewaySetup_Click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!QuaretorActivity.CheckCodelock_Alarm(get_DID_Str))
                return;

            // When ShowLeash returns true, nothing further happens.
            if(QuaretorMain_1.ShowLeash(get_DID_Str, true, fa))
                return;

            // Gateway setup opens only for a claimed device; otherwise a warning dialog is shown.
            if(Infos.singleton().IsCliam(get_DID_Str))
                SetupWifi_Gateway("Gateway");
            else
            {
                a_CustomDialog dlg = new a_CustomDialog(fa);
                dlg.show();
                dlg.setTitleText(R.string.Warning);
                dlg.setMessageText(R.string.UI_NotClaim_cont);

            }
        }
    };

    View.OnClickListener onGW_Duration = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Parameter "39" is read on the calling thread, before the worker thread starts.
            final String GW_ID = new GetParam().GetValue(get_DID_Str,"39");
            //request Gateway duration
            new Thread() {
                @Override
                public void run() {

                    // With no Wi‑Fi, the network-failure text goes to the UI through code 3 and no
                    // request is made.
                    if(!Check_Wifi.isWifiConnected(MyApp.mContext))
                    {
                        Duration_Result = fa.getString(R.string.Network_fail);
                        StartGW_Diagnose(3);
                        return;
                    }


                    String Message = API_GetGW_Durations.GetGW_Durations(GW_ID);
                    String GW_cmd="";
                    if(Message.contains("Success"))
                    {
                        // Expects the reply to hold ten-digit second values at characters 7–16 and
                        // 17–26; appending "000" turns each into milliseconds before it is parsed
                        // as a long.
                        String Begin = Message.substring(7,17)+"000";
                        String End = Message.substring(17,27)+"000";

                        // SimpleDateFormat is not thread-safe, so this worker thread formats with
                        // a clone rather than with the shared MyApp instance.
                        SimpleDateFormat mSDF_PureDate = (SimpleDateFormat) MyApp.mSDF_PureDate.clone();
                        Long begin_time = Long.parseLong(Begin);
                        Long end_time = Long.parseLong(End);
                        Date tmpNow_tor = new Date(begin_time);
                        Begin = mSDF_PureDate.format(tmpNow_tor);

                        tmpNow_tor = new Date(end_time);
                        End = mSDF_PureDate.format(tmpNow_tor);

                        // Only the end date is shown; the begin date is formatted but not
                        // displayed.
                        Duration_Result = End;
                        GW_cmd = "GetDuration_Result";
                        //================================
                    }else if(Message.equals("None"))
                    {
                        Duration_Result = "None";
                        GW_cmd = "GetDuration_Result";
                    }else
                    {
                        Duration_Result = "None";
                        GW_cmd = "ConnectFail";
                    }

                    // Views cannot be touched from this thread, so the result goes through code 3
                    // on mMsg, and a RefreshUI event with GW_cmd is also posted to
                    // MyApp.handler_event_UI.
                    StartGW_Diagnose(3);
                    CoreDB.RefreshUI RefreshUI = new CoreDB.RefreshUI(GW_cmd,true);
                    MyApp.handler_event_UI.post(RefreshUI);
                }
            }.start();

        }
    };

    View.OnClickListener onFWUpdate_Click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("DID",get_DID_Str);
            // new_f is set by Url_Recive, and this listener is attached only inside the branch
            // where new_f is non-null.
            bundle.putString("FW_Desc", new_f.description);
            bundle.putString("getFW", new_f.version);
            FW_UpdateForm selectModal = new FW_UpdateForm();
            Fragment_Initial.Initial_FragParam(fa, selectModal, bundle, true, "FW_UpdateFormFragment");
        }
    };
    View.OnClickListener onBackPress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pops this fragment and marks the home list as the current page.
            fa.getSupportFragmentManager().popBackStack();
            MyApp.ListPage = "HomeLock";
        }
    };

    //Button onClick event
    @Override
    public void onClick(View view) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fa must be set first, because ReRun and everything it calls read it.
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_only_list_page, container, false);
        // Callers must pass arguments that contain "DID".
        get_DID_Str = getArguments().getString("DID");
        // When DID_Denounce returns true, the fragment returns no view and ReRun never runs.
        if(QuaretorMain_1.DID_Denounce(get_DID_Str))
            return null;
        else
        {
            ReRun();
            return ll;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(lv!=null)
        {
            // The saved index is restored only while the list still has that many rows; otherwise
            // the list goes back to the top.
            if(lv.getCount()>MyApp.position_index)
                lv.setSelectionFromTop(MyApp.position_index, Top_y);
            else
                lv.setSelectionFromTop(0, 0);
        }

        // Marks this page as the current list page, but only when the home list was current.
        if(MyApp.ListPage.equals("HomeLock"))
            MyApp.ListPage ="a_DeleteableListInfo";
        mInfos = Infos.singleton(fa);
        IsClaim =false;
        //OTA-Query--Is Storage-FW
        String query2 = "SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList " +
                "where (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1" +
                " and  DID_Str= ?";//Select only when bit1 of Mimetype is set
        Cursor c_OTA = Infos.singleton().W_db_Open("Run", query2, new String[]{get_DID_Str}, fa, true, null, "");
        c_OTA.moveToFirst();

        if (c_OTA.getCount() >0){
            IsOTA_Lock = true;
            // Column 2 is Otp1; the value "1" marks the device as claimed.
            if(c_OTA.getString(2).equals("1"))
            IsClaim =true;
        } else {
            IsOTA_Lock = false;
        }
        if(c_OTA != null)
            c_OTA.close();

        new API_AllActivity(fa);

    }

    @Override
    public void onStop()
    {
        super.onStop();
        try {
            // Saves the name before the scroll position is recorded; an IOException is only
            // logged.
            SaveLockNM();
        } catch (IOException ex) {
            new LogException(ex);
        }


        // A position_index of -1 turns saving off; otherwise the first visible row and its top
        // offset are kept, with 0 when the list has no child views.
        if (MyApp.position_index !=-1 && lv != null)
        {
            MyApp.position_index = lv.getFirstVisiblePosition();
            View v = lv.getChildAt(0);
            Top_y=(v==null) ? 0:v.getTop();
        }
        // Sets Refresh when the app has left the foreground.
        if(!Check_Background.isApplicationInFront(fa))
            Refresh = true;

        // A pending "FW_Update" command is cleared when the page stops.
        if(GlobalVar.ble_Comm.equals("FW_Update"))
        {
            GlobalVar.ble_Comm ="";
            GlobalVar.ble_Comm_Scan = "";
        }

    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (myrecive != null)
        {
            // Unregisters the receiver registered by Setting, so it is not left registered after
            // the fragment is gone.
            fa.unregisterReceiver(myrecive);
            myrecive = null;
        }
        MyApp.block_freshUI = false;
        MyApp.ClosePage = "close";
        // Returns the list page to "HomeLock" if this page or nothing was recorded as current.
        if(MyApp.ListPage.equals("a_DeleteableListInfo") || MyApp.ListPage.equals(""))
            MyApp.ListPage = "HomeLock";
    }

    private boolean Refresh = false;//Check home menu need update data
    public void onBackPressed()
    {
        Refresh =false;//reset

        // Passes back to the activity, finishes it and plays the left_out exit animation.
        fa.onBackPressed();
        fa.finish();
        fa.overridePendingTransition(0, R.anim.left_out);
    }
    //============
    private String GetLockData()
    {
        String DeviceType = "";
        // Uses SELECT * with fixed column positions (54, 53, 27, 1), so it depends on the column
        // order of tbDeviceList.
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=?", new String[]{get_DID_Str}, fa, true, null, "");
        c.moveToFirst();

        if(c.getCount()>0 )
        {
            MyTextView tv = (MyTextView) ll.findViewById(R.id.edt_Wifi_Time);
            // Column 54 holds seconds, multiplied by 1000 for formatting; 0 shows a dashed
            // placeholder.
            if(c.getLong(54)!=0)
                tv.setText(MyApp.mSDF.format(c.getLong(54)*1000L));
            else
                tv.setText("----------");

            String IsWifi = c.getString(53);
        }
        // Only mode 1 fills the model, firmware and pairing-time fields, and only then is
        // DeviceType set; otherwise the empty string is returned.
        if(mode ==1)
        {
            Cursor c2 = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000') ", new String[]{get_DID_Str}, fa, true, null, "");
            c2.moveToFirst();

            MyTextView tv = (MyTextView) ll.findViewById(R.id.edt_modalNM);

            String FN = a_API_SetProperty.ModalTypeTable(get_DID_Str,"file");
            tv.setText(GlobalVar.ModalID_Str);

            if(c.getCount() >0 )
            {
                edt_FW_version = (MyTextView) ll.findViewById(R.id.edt_FW_version);
                edt_FW_version.setText(c.getString(27));
                DeviceType = c.getString(1);
            }

            if(c2.getCount()>0 )
                ((MyTextView) ll.findViewById(R.id.edt_Pair_Time)).setText(MyApp.mSDF.format(c2.getLong(7)));

            c.close();
            c2.close();

        }

        return DeviceType;
    }
    private void SaveLockNM() throws IOException {

        //==============
        ContentValues cv = new ContentValues();
        // Column 1 of the matching row is the stored name, which the trimmed text of the edit
        // field is compared against.
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[]{get_DID_Str}, fa, true, null, "");
        c.moveToFirst();

        if(c.getCount()>0)
        {
            String Lock_NM_old = c.getString(1);
            if(LockNM!= null && !LockNM.getText().toString().trim().equals(Lock_NM_old))//Only update when name changed
            {
                // An empty name is replaced by "NLock" before it is stored.
                if(LockNM.getText().toString().trim().equals(""))
                {
                    LockNM.setText("NLock");
                }
                cv.put("DeviceNM", LockNM.getText().toString().trim());
                // LockNM_Sync "1" marks the name as changed in the app.
                cv.put("LockNM_Sync","1");//Users actively modify the nickname on the app
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{get_DID_Str}, fa, false, cv, "tbDeviceList");
                file_stream.writeText_continue("Info1", "LockNM.txt", "SaveLockNM(): " + LockNM + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n", true);
            }

            Cursor c3 = Infos.singleton().W_db_Open("Run", "SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?", new String[]{LockNM.getText().toString().trim()}, fa, true, null, "");
            c3.moveToFirst();
            String nmString = LockNM.getText().toString().trim();
            if(c3.getCount()> 1)
                nmString = LockNM.getText().toString().trim();
            else
                nmString = LockNM.getText().toString().trim();

            if(!nmString.equals(Lock_NM_old))//Update tbDeviceList
            {
                cv.put("DeviceNM", nmString);
                cv.put("LockNM_Sync","1");//Users actively modify the nickname on the app
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{get_DID_Str}, fa, false, cv, "tbDeviceList");
                file_stream.writeText_continue("Info1", "LockNM.txt", "SaveLockNM(): " + nmString + LockNM + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n", true);
            }

            Cursor c5 = Infos.singleton().W_db_Open("Run", "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[]{get_DID_Str},fa,true, null,"");
            c5.moveToFirst();
            //-----Modify LockNM_Main at same time-------------
            String JoinTime = MyApp.mSDF.format(c5.getLong(0));
            String JoinTime_F = JoinTime.replace(" ","_");
            String LockNM_OldFile = Lock_NM_old.replace(" ", "") +"_"+JoinTime_F+".txt";
            String LockNM_NewFile = nmString.replace(" ", "")+"_"+JoinTime_F+".txt";

            // The rename, the log transfer and the State_ReStart flag run whenever the device row
            // exists, whether or not the name changed.
            file_stream.ChangeFileNM(GlobalVar.imagePhth+"Logs/",LockNM_OldFile,LockNM_NewFile);
            //Modify Log name
            new TransferDB(fa).TransferLog_LockNM(nmString, JoinTime,nmString);
            MyApp.State_ReStart = "true";
            c3.close();
            c5.close();
        }
        c.close();
    }

    private void ReRun() {
        // Bundle.getInt returns 0 when "input_mode" is missing, and only mode 1 builds the detail
        // header.
        if (fa.getIntent() != null)
            mode = getArguments().getInt("input_mode");

        ArrayList<SectionedListAdapter.SectionData> AM = new ArrayList<SectionedListAdapter.SectionData>();
        AM.clear();//Recycle
        lv = (ListView) ll.findViewById(R.id.dataList);

        if (mode ==1)//1:For Lock page to show
        {
            // The detail page lives entirely in this header view; the adapter below is given an
            // empty section list.
            View lder_view = fa.getLayoutInflater().inflate(R.layout.lock_detail_info, (ViewGroup) null);
            InitialSet();
            // Added before setAdapter, as older ListView versions require.
            lv.addHeaderView(lder_view);

            MyTextView tv = (MyTextView) ll.findViewById(R.id.mfg_link);
            Web_Link = a_API_SetProperty.ModalTypeTable(get_DID_Str,"web");
            String FileNM = Infos.singleton(fa).getLockNameByDID(get_DID_Str);
            tv.setText(Web_Link);
            int lock_index = new ParamConvert(fa).getIndexByDID(get_DID_Str);
            // When the manufacturer list has a non-empty entry at this device's index, that name
            // replaces the link text and is underlined; the click still opens Web_Link.
            if (lock_index >= 0 && MyApp.getParam.manufacturer_name != null && MyApp.getParam.manufacturer_name.size() > 0) {
                if (!MyApp.getParam.manufacturer_name.get(lock_index).equals("")) {
                    tv.setText(MyApp.getParam.manufacturer_name.get(lock_index));
                    //Underline start url
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            }

            // Setting assigns tv_name, which the name block below writes to, so that block relies
            // on the mode 1 branch having run first.
            Setting();
            GetLockData();
        }

        if (Nick_name != null)
            Nick_name.addTextChangedListener(watcher);
        //===============tv_name===============
        LockNM = (MyEditText) ll.findViewById(R.id.lock_name);

        if (LockNM != null) {
            // Fills both the title view and the edit field with the stored name; SaveLockNM later
            // compares against this value.
            Cursor c = Infos.singleton().W_db_Open("Run", "select DeviceNM, DID_Str from tbDeviceList where DID_Str=?", new String[]{get_DID_Str}, fa, true, null, "");
            c.moveToFirst();

            if (c.getCount() > 0) {
                tv_name.setText(c.getString(0));
                LockNM.setText(c.getString(0));
            }
            LockNM.addTextChangedListener(watcher);//To limit the name to 16 bytes
            c.close();
        }
        //================END=========================================
        mAdapter = new SectionedListAdapter(fa, "");
        // Action mode 1 and an empty AM list: the list shows only its header.
        mAdapter.setActionMode(1);
        mAdapter.setSectionList(AM);
        mAdapter.notifyDataSetChanged();
        lv.setAdapter(mAdapter);

    }

    public void Setting()
    {
        RL_param = (RelativeLayout) ll.findViewById(R.id.RL_param);
        RL_param.setOnClickListener(ParamOnClick);

        ParamList.Wifi_List wifi = new ParamList.Wifi_List();
        // CheckWifi_Param runs before the views are filled from the parameter values.
        a_API_SetProperty.CheckWifi_Param(get_DID_Str,fa);
        rl_name = (RelativeLayout) ll.findViewById(R.id.rl_name);
        rl_wifi_setup = (RelativeLayout) ll.findViewById(R.id.rl_wifi_setup);
        rl_gateway_setup = (RelativeLayout) ll.findViewById(R.id.rl_gateway_setup);
        rl_wifi_enable = (RelativeLayout) ll.findViewById(R.id.rl_wifi_enable);
        rl_GW_NM = (RelativeLayout) ll.findViewById(R.id.rl_GW_NM);
        tv_Wifi_type = (TextView) ll.findViewById(R.id.tv_Wifi_type);
        tv_SSID = (TextView) ll.findViewById(R.id.tv_SSID);
        rl_web_link = (RelativeLayout) ll.findViewById(R.id.rl_web_link);
        edt_TimeZone = (TextView) ll.findViewById(R.id.edt_TimeZone);
        edt_DST_period = (TextView) ll.findViewById(R.id.edt_DST_period);
        cb_wifi_Img = (ImageView) ll.findViewById(R.id.cb_wifi_Img);

        rl_wifi_setup.setOnClickListener(onWifiSetup_Click);
        rl_gateway_setup.setOnClickListener(onGatewaySetup_Click);
        rl_wifi_enable.setOnClickListener(onWifiEnable_Click);
        rl_web_link.setOnClickListener(onWebLink_Click);
        rl_GW_NM.setOnClickListener(onGW_NM_Click);
        rl_name.setOnClickListener(onName_Click);
        tv_name = (MyTextView) ll.findViewById(R.id.tv_name);
        //-----------------Gateway----------------------
        tv_GW_Model = (TextView) ll.findViewById(R.id.tv_GW_Model);
        tv_GW_FW = (TextView) ll.findViewById(R.id.tv_GW_FW);
        tv_GW_Code = (TextView) ll.findViewById(R.id.tv_GW_Code);
        tv_GW_ID = (TextView) ll.findViewById(R.id.tv_GW_ID);
        tv_GW_MAC = (TextView) ll.findViewById(R.id.tv_GW_MAC);
        tv_GW_NM = (TextView) ll.findViewById(R.id.tv_GW_NM);
        rl_GW_Diagnose = (RelativeLayout) ll.findViewById(R.id.rl_GW_Diagnose);
        //---------------Get_Data--------------------
        String Gateway_Model = new GetParam().GetValue(get_DID_Str,"37");
        tv_GW_Model.setText(Gateway_Model);
        tv_GW_FW.setText(new GetParam().GetValue(get_DID_Str,"3b"));
        tv_GW_Code.setText(new GetParam().GetValue(get_DID_Str,"38"));
        String GW_ID = new GetParam().GetValue(get_DID_Str,"39");
        tv_GW_ID.setText(GW_ID);

        tv_GW_MAC.setText(new GetParam().GetValue(get_DID_Str,"3a"));
        String GW_NM = Infos.singleton().getGatewayNM(new GetParam().GetValue(get_DID_Str,"39"));
        tv_GW_NM.setText(GW_NM);
        rl_GW_Diagnose.setOnClickListener(onGW_Diagnose);

        rl_DeleteLock = (RelativeLayout) ll.findViewById(R.id.rl_DeleteLock);
        rl_DeleteLock.setOnClickListener(onDeleteLock);

        edt_TimeZone.setText(new time_zone_handle().Show_TimeZone_SubName(get_DID_Str));
        rl_GW_Duration = (RelativeLayout) ll.findViewById(R.id.rl_GW_Duration);
        rl_GW_Duration.setOnClickListener(onGW_Duration);
        tv_GW_Duration = (TextView) ll.findViewById(R.id.tv_GW_Duration);

        // Only the model value "0000000a" starts the duration query at once; for every other model
        // the row is hidden.
        if(Gateway_Model.equals("0000000a"))
        {
            onGW_Duration.onClick(null);//Auto Query from GW
        }else
            rl_GW_Duration.setVisibility(View.GONE);


        // The Wi‑Fi enable row shows only when Wi‑Fi is available and either the gateway or Wi‑Fi
        // is paired; a paired gateway relabels it as gateway enable.
        if(Infos.singleton().IsWifiAvailable(get_DID_Str,false) && (Infos.singleton().IsGatewayPaired(get_DID_Str)|| Infos.singleton().IsWifiPaired(get_DID_Str)))
        {
            rl_wifi_enable.setVisibility(View.VISIBLE);
            if(Infos.singleton().IsGatewayPaired(get_DID_Str))
            {
                tv_Wifi_type.setText(R.string.Gateway_Enable);
            }
        }else
            rl_wifi_enable.setVisibility(View.GONE);

        // A paired gateway sets enable_wifi true and shows the SSID and gateway sections;
        // otherwise these, the Wi‑Fi time and type rows, and Wi‑Fi setup are hidden.
        if(Infos.singleton().IsGatewayPaired(get_DID_Str))
        {
            enable_wifi = true;
            cb_wifi_Img.setImageResource(R.drawable.check_button_c);
            ll.findViewById(R.id.rl_wifi_ssid).setVisibility(View.VISIBLE);
            ll.findViewById(R.id.ll_GW_All).setVisibility(View.VISIBLE);
            tv_SSID.setText(Infos.singleton().getSSID(get_DID_Str));
            //==========
            rl_gateway_setup.setVisibility(View.VISIBLE);
            rl_wifi_setup.setVisibility(View.VISIBLE);

        }else
        {
            enable_wifi = false;
            cb_wifi_Img.setImageResource(R.drawable.check_button_n);
            ll.findViewById(R.id.ll_wifi_time).setVisibility(View.GONE);
            ll.findViewById(R.id.rl_wifi_ssid).setVisibility(View.GONE);
            ll.findViewById(R.id.rl_wifi_type).setVisibility(View.GONE);
            ll.findViewById(R.id.ll_GW_All).setVisibility(View.GONE);
            rl_wifi_setup.setVisibility(View.GONE);
        }

        LockIndex = new ParamConvert(MyApp.mContext).getIndexByDID(get_DID_Str);
        // The capability flags at this index are applied after the pairing checks and override
        // their visibility: Wi‑Fi enable needs IsWifi or IsGateWay, gateway setup needs IsGateWay
        // or IsMany_GateWay, and Wi‑Fi setup needs IsWifi.
        if(LockIndex >= 0)
        {
            boolean IsWifi = false;

            if (MyApp.getParam.IsWifi.get(LockIndex).equals("1")||MyApp.getParam.IsGateWay.get(LockIndex).equals("1"))
                IsWifi = true;

            if(!IsWifi)
            rl_wifi_enable.setVisibility(View.GONE);
            //========================================
            boolean IsGateway =false;
            if((LockIndex >= 0 && MyApp.getParam.IsGateWay.get(LockIndex) != null) || (MyApp.getParam.IsMany_GateWay.get(LockIndex) != null))
                if(MyApp.getParam.IsGateWay.get(LockIndex).equals("1") || MyApp.getParam.IsMany_GateWay.get(LockIndex).equals("1"))
                    IsGateway = true;

            if(IsGateway)
                rl_gateway_setup.setVisibility(View.VISIBLE);
            else
                rl_gateway_setup.setVisibility(View.GONE);

            if(MyApp.getParam.IsWifi.get(LockIndex).equals("1"))
                rl_wifi_setup.setVisibility(View.VISIBLE);
            else
                rl_wifi_setup.setVisibility(View.GONE);
        }

        TextView tv_wifi_enable = (TextView) ll.findViewById(R.id.tvShow_wifi_enable);
        // The Wi‑Fi enable label turns red when IsWifiEnableSync returns true.
        if(Infos.singleton().IsWifiEnableSync(get_DID_Str))
            tv_wifi_enable.setTextColor(Color.RED);
        NewBattery();

        /*================================================
          *OTA module
          *================================================*/
        IntentFilter intentFilter = new IntentFilter(
                "com.android.http");
        // Any earlier receiver is unregistered first, so repeated Setting calls leave only one
        // registered.
        if (myrecive != null)
            fa.unregisterReceiver(myrecive);
        myrecive = new Url_Recive();
        StopReceiver = false;
        fa.registerReceiver(myrecive, intentFilter);

        //----------------Query New FW------------------
        String version = Infos.singleton().getFW_Version(get_DID_Str);
        // The model passed to the firmware query is the first four characters of the DID, so the
        // DID must have at least four characters.
        new API_FW_Query(fa,get_DID_Str.substring(0,4), version,false);

    }
    /**
     * Toggled by onWifiEnable_Click and reassigned by every Setting call from IsGatewayPaired.
     */
    private boolean enable_wifi =false;
    //====================================
    private void SetupWifi_Gateway(String type)
    {

        // Both branches open Gateway_Activity with the DID, whether or not the gateway is paired.
        if(Infos.singleton().IsGatewayPaired(get_DID_Str))
        {

            Bundle bundle = new Bundle();
            bundle.putString("DID",get_DID_Str);
            Gateway_Activity thirdFragment = new Gateway_Activity();
            Fragment_Initial.Initial_FragParam(fa, thirdFragment, bundle, true,"Gateway_ActivityFragment");


        }else
        {
            Bundle bundle = new Bundle();
            bundle.putString("DID",get_DID_Str);
            Gateway_Activity thirdFragment = new Gateway_Activity();
            Fragment_Initial.Initial_FragParam(fa, thirdFragment, bundle, true,"Gateway_ActivityFragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK reply with the "com.android.FragActivity" extra sets
        // QuaretorMain_1.StatusPage.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String state = data.getStringExtra("com.android.FragActivity");
                if (state != null)
                    QuaretorMain_1.StatusPage = state;
            }
        }
    }

    /**
     * Registered in Setting and unregistered both in onDestroy and before any re-registration.
     */
    private BroadcastReceiver myrecive;
    private boolean StopReceiver = false;
    /**
     * Handles "com.android.http" broadcasts: "Url_info" carries firmware JSON and
     * "Url_info_status" a status. A parsed result that is not "default" is checked against the
     * device's firmware version, and otherwise StopReceiver is set.
     */
    private class Url_Recive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String New_Firmware_Info = intent.getStringExtra("Url_info");
            String status = intent.getStringExtra("Url_info_status");

            Json.toObject(New_Firmware_Info, SimpleFirmware.class);

            new_f = Json.toObject(New_Firmware_Info, SimpleFirmware.class);

            if(new_f!= null && !New_Firmware_Info.equals("default"))
            {
                // The local firmware folder is named after the first four characters of the DID.
                String file_version = GlobalVar.imagePhth + "FW/" + get_DID_Str.substring(0, 4);
                String File_NM = a_API_SetProperty.ModalTypeTable(get_DID_Str, "file");
                String UI_version =Infos.singleton().getFW_Version(get_DID_Str);
                boolean CheckNet_Newer = false;
                boolean CheckLocalFW = false;

                if (new_f != null) {
                    // The update row is offered when either a local firmware file or the network
                    // version is newer than the version shown.
                    CheckLocalFW = file_stream.CheckVersion(file_version, File_NM, UI_version, false);
                    CheckNet_Newer = file_stream.CompareVersion(new_f.version, UI_version, false);
                }

                // All of these must hold: the status is not "NOT FOUND", the firmware model equals
                // the first four characters of the DID, and one of the two version checks passed.
                if(!status.equals("NOT FOUND") && get_DID_Str.subSequence(0, 4).equals(new_f.model)  && (CheckLocalFW || CheckNet_Newer))
                {

                    edt_FW_version.setText(UI_version);
                    RelativeLayout rl_FW = (RelativeLayout) ll.findViewById(R.id.rl_FW); // OTA visible layout
                    FrameLayout fl_fw = (FrameLayout) ll.findViewById(R.id.fram_fw); // OTA visible layout
                    // Hides the plain version row and shows the clickable update row rl_FW_1 in
                    // its place, both showing the current version.
                    rl_FW.setVisibility(View.GONE);
                    fl_fw.setVisibility(View.GONE);
                    ((TextView) ll.findViewById(R.id.edt_FW_version_1)).setText(UI_version);

                    RelativeLayout rl_FW_1 = (RelativeLayout) ll.findViewById(R.id.rl_FW_1); // OTA visible layout
                    FrameLayout fl_fw_1 = (FrameLayout) ll.findViewById(R.id.fram_fw_1); // OTA visible layout
                    fl_fw_1.setVisibility(View.VISIBLE);
                    rl_FW_1.setVisibility(View.VISIBLE);
                    rl_FW_1.setOnClickListener(onFWUpdate_Click);
                }
            }else
            {
                boolean Receiver_NM = StopReceiver;
                StopReceiver = true;

            }



        }
    }
    //Initial main-layout
    private void InitialSet()
    {
        // Hides the shared main header in QuaretorMain_1, so this page's own header with a back
        // button takes its place.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        RelativeLayout rl_head = (RelativeLayout) ll.findViewById(R.id.list_head);

        ImageButton rightButton = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        // INVISIBLE keeps the button's space, so the title stays where it is.
        rightButton.setVisibility(View.INVISIBLE);//Hide button
        rl_head.setVisibility(View.VISIBLE);

        ImageButton leftButton = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        leftButton.setImageResource(R.drawable.a_back_n);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(onBackPress);
        TextView tv_head = (TextView) ll.findViewById(R.id.titleText);

        // The title is set only for a non-empty DID.
        if(get_DID_Str != null && !get_DID_Str.equals(""))
        {
            tv_head.setText(Infos.singleton().getLockNameByDID(get_DID_Str));

        }
    }

    public static void IsDID_Available()
    {
        // Runs DID_Denounce again for the last shown DID; the result is not returned.
        QuaretorMain_1.DID_Denounce(get_DID_Str);
    }

    //-----------------------------------------------------------------------------------------------------
    public static void StartGW_Diagnose(int num)
    {
        // Safe to call from any thread: it wraps the code in a Message for mMsg, so the handling
        // runs on that handler's thread; codes other than 1–3 reach only the base handler.
        Message m = new Message();
        m.what = num;
        mMsg.sendMessage(m);
        new LogShow().Log_Show_Warm("StartGW_Pair()", "mMsg.sendMessage(m)");
    }
}
