/*
 * Edits one client's access right for a lock and passes the result on to the next step. Arguments
 * set the lock (DID), the client (FID) and a command string that picks where the saved data goes.
 * Managers for mode, date-time, repeat and count are held in static fields, so the static save
 * listeners can read them after onCreateView has built them. Saving validates, converts the choice
 * to bytes, and then does one of these: stores the bytes for the caller, updates the cloud
 * (optionally after a suspend), or encrypts a credential and opens SummaryController. Code locks
 * use a 4-byte-per-entry editor and their own credential layout.
 */
package com.melrato.keybutler.accessright;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.quaretor.cloud_centric.API_Suspend_Client;
import com.melrato.quaretor.cloud_centric.API_Update_Client;
import com.melrato.quaretor.cloud_centric.Data_Add_Client;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.controller.SummaryController;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.EditUserLockInfo;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.manager.CountingManager;
import com.melrato.keybutler.accessright.manager.DateTimeManager;
import com.melrato.keybutler.accessright.manager.DurationManager;
import com.melrato.keybutler.accessright.manager.ModeManager;
import com.melrato.keybutler.accessright.manager.MonthManager;
import com.melrato.keybutler.accessright.manager.RepeatManager;
import com.melrato.keybutler.accessright.manager.WeekManager;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.Dialogs;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.API_OTA_Prepare;

/**
 * Fragment whose statics (fa, the managers, the DID and FID strings, the command) stay alive
 * between instances; each onCreateView overwrites them, and onConfirm and everything it reaches
 * rely on them.
 */
public class AccessRightActivity extends Fragment {
    public static final String TAG = AccessRightActivity.class.getSimpleName();
    private TextView tv_AR_pattern,tv_AR_Type;
    /**
     * Client type sent with the credential, parsed as an integer in Pass_to_Message; "0" is used
     * when the code-lock data has no type.
     */
    private static String AR_Type = "0";
    /**
     * The value 4 always shows the save button and switches the caption to the OTA title.
     */
    private static int mAccessMode;
    private boolean mIsModified;
    public LinearLayout modes_header;
    public LinearLayout ll;
    private static ModeManager mModeManager;
    private static DateTimeManager mDateTimeManager;
    private static RepeatManager mRepeatManager;
    private static CountingManager mCountingManager;
    private static ParamConvert getParam_Obj;
    private static boolean Is07 = true;
    private static String UserNM = "";
    /**
     * Set to "kic" only when the lock's netcode_schedule entry says so; it is never cleared here,
     * so it carries over to later instances.
     */
    private static String codelock_kic = "";
    private static String get_DID_Str ="", get_FID_Str = "";
    /**
     * Command from the arguments: Add_Client, ChannelMode_16, AR_Update or one of the IPA
     * commands; it picks the save branch in saveAndFinish and the status page in onResume.
     */
    private static String GetIPA_Command = "";
    private static a_CustomDialog dlg_wait;
    private static String Account="", Message = "";
    /**
     * True only between a successful cloud suspend and the save it re-enters; see saveAndFinish.
     */
    private static boolean HasDone=false;
    /**
     * Host activity kept statically so the static listeners and helpers can reach the fragment
     * manager, strings and context.
     */
    public static FragmentActivity fa ;
    private  LinearLayout rl_AccessPattern,rl_AR_Type;
    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // fa must be set before anything below, because the manager constructors and the static
        // helpers all use it.
        fa =super.getActivity();
            LayoutInflater inflater_main = li;
            ll = (LinearLayout) inflater_main.inflate(R.layout.access_right, container, false);
            modes_header = (LinearLayout) ll.findViewById(R.id.modes_header);

                Intent intent=fa.getIntent();
                Bundle data= super.getArguments();
                if (intent!=null) {
                    mAccessMode = data.getInt("access_mode", 0);
                    MyLog.d(TAG, "access mode = " + mAccessMode);
                    get_DID_Str = data.getString("DID");
                    get_FID_Str = data.getString("FID_Str");
                    // The argument key ends with a space, and the listeners that open other
                    // fragments use the same spelled key.
                    GetIPA_Command = data.getString("Command_OTA_IPA ");
                    if(GetIPA_Command.equals("Add_Client")) {
                        Account = data.getString("email_mode");
                        UserNM = data.getString("ClientNM");
                        Message = data.getString("MESSAGE");
                    }
                    else if(GetIPA_Command.equals("ChannelMode_16"))
                    {
                        modes_header.setVisibility(View.GONE);
                    }
                    ParamConvert ParamConvert_Obj = new ParamConvert(MyApp.mContext);
                    // Per-lock settings are lists indexed by the lock's position, which
                    // getIndexByDID finds from the DID string.
                    int ll_index = ParamConvert_Obj.getIndexByDID(get_DID_Str);
                    String vol_code = MyApp.getParam.netcode_schedule.get(ll_index);
                    if(vol_code.equals("kic"))
                        codelock_kic="kic";
                }

                AccessData accessData;

                // Pending data from AccessRight.temp_AccessData wins over the ACCESS_DATA
                // argument, but only when it is longer than 16 bytes; shorter or null falls
                // through to the argument, and with no argument the default is all-time.
                if (AccessRight.temp_AccessData != null&&AccessRight.temp_AccessData.length>16){
                    accessData=AccessRight.ToAccessData(new AccessRight(fa).AR_PortionToAR(AccessRight.temp_AccessData,false));
                    initManagersWith(accessData);
                }
                else
                {
                    if ((accessData = (AccessData) data.getSerializable("ACCESS_DATA")) == null)
                        resetManagersWith(Mode.ALL_TIME);
                    else
                        initManagersWith(accessData);

                }


            // Outside mode 4, the save button is shown only for the listed commands; for any other
            // command, initCaptionBar leaves it hidden on this first layout.
            if (mAccessMode != 4) {


                if (GetIPA_Command != null && GetIPA_Command.equals("Command_IPA_Pass"))
                    showSaveButton();
                else if (GetIPA_Command != null && GetIPA_Command.equals("Command_IPA"))
                    showSaveButton();
                else if (GetIPA_Command != null && GetIPA_Command.equals("ChooseCard"))
                    showSaveButton();
                else if (GetIPA_Command != null && GetIPA_Command.equals("AR_Update"))
                      showSaveButton();
                else if (GetIPA_Command != null && GetIPA_Command.equals("Add_Client"))
                    showSaveButton();
            }
            else
                showSaveButton();


         // Kept statically because onConfirm uses it to choose between the normal and the
         // code-lock save.
         getParam_Obj = new ParamConvert(fa);
         if(getParam_Obj.IsCodeLock(get_DID_Str)) {
             // A code lock replaces ll with the access_right_07 layout. The caption and container
             // settings made above applied to the discarded view, so InitialSet runs after this
             // swap to wire the save and back buttons on the view that is actually returned.
             ll = (LinearLayout) inflater_main.inflate(R.layout.access_right_07, container, false);
             rl_AccessPattern = (LinearLayout) ll.findViewById(R.id.rl_AccessPattern);
             rl_AR_Type = (LinearLayout) ll.findViewById(R.id.rl_AR_Type);
             rl_AccessPattern.setOnClickListener(onCodeLock_Click);
             rl_AR_Type.setOnClickListener(OnAR_Type);
             tv_AR_pattern = (TextView) ll.findViewById(R.id.tv_AR_pattern);
             tv_AR_Type = (TextView) ll.findViewById(R.id.tv_AR_Type);
             // Setting also fills AccessRight_4byte.temp_AccessData with a default when it is
             // null, which the code-lock save reads later.
             Setting();
         }

            InitialSet();

            // Shared statically so the cloud update threads can dismiss it.
            dlg_wait = new a_CustomDialog(AccessRightActivity.this.getActivity());
            v = ll;



        return v;
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // StatusPage tells QuaretorMain_1 which flow is on screen, based on the command this
        // fragment was opened with.
        if(GetIPA_Command.equals("AR_Update"))
            QuaretorMain_1.StatusPage ="Client_Access_Update";
        else if(GetIPA_Command.equals("Command_IPA")||GetIPA_Command.equals("Command_IPA_Pass")||GetIPA_Command.equals("ChooseCard"))
            QuaretorMain_1.StatusPage ="Client_Access_IPA";
        else
            QuaretorMain_1.StatusPage ="Client_Access";
    }
    @Override
    public void onStop() {
        super.onStop();
        // Clears the global BLE command strings whenever this screen stops.
        GlobalVar.ble_Comm = "";
        GlobalVar.ble_Comm_Scan = "";
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    private void initCaptionBar() {


            // Both menu buttons start hidden; showSaveButton or InitialSet makes the right one
            // visible again.
            ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
            ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);

        TextView name = (TextView) ll.findViewById(R.id.titleText);
        if (mAccessMode == 4)
            name.setText(getString(R.string.UI_OTA_access_2));
        else
            name.setText(getString(R.string.access_right));
    }
    /**
     * Starts a fresh choice for the given mode. All-time and one-time build only the mode manager,
     * leaving the other static managers as they were. The timed modes get defaults of 08:00 to
     * 20:00 with no count limit, and any other mode throws IllegalArgumentException.
     */
    public void resetManagersWith(Mode mode) {
        initCaptionBar();
        mIsModified = false;

        mModeManager = new ModeManager(this, mode, get_DID_Str);

        if (mode != Mode.ALL_TIME && mode != Mode.ONE_TIME) {

            switch (mode) {
                case BY_DURATION:
                    mDateTimeManager = getDefaultDurationManager();
                    // The repeat manager takes the date-time manager in its constructor, and
                    // setRepeatManager below links the other way, so the pair can be used from
                    // either side.
                    mRepeatManager = new RepeatManager(this, Repeat.NEVER, null, mDateTimeManager);
                    break;
                case BY_WEEK:
                    mDateTimeManager = getDefaultWeekManager();
                    mRepeatManager = new RepeatManager(this, Repeat.WEEKLY, null, mDateTimeManager);
                    break;
                case BY_MONTH:
                    mDateTimeManager = getDefaultMonthManager();
                    mRepeatManager = new RepeatManager(this, Repeat.MONTHLY, null, mDateTimeManager);
                    break;
                default:
                    throw new IllegalArgumentException("No such mode!");
            }


            mCountingManager = new CountingManager(this, Count.NO_LIMIT);

            mDateTimeManager.setRepeatManager(mRepeatManager);
        }

        refreshContainers();
    }

    /**
     * Restores managers from saved data. NDK_Convert2AccessData turns the data into a map keyed
     * MODE, BEGIN_DATE_TIME, END_DATE_TIME, REPEAT, UNTIL and COUNT.
     */
    private void initManagersWith(AccessData accessData) {

        initCaptionBar();

        mIsModified = false;

        NDK_Convert2AccessData ndk_convert2accessData = new NDK_Convert2AccessData();
        Map<String, Object> params = ndk_convert2accessData.AccessData2Param(accessData);
        Mode mode = (Mode) params.get("MODE");

        mModeManager = new ModeManager(this, mode, get_DID_Str);

        if (mode != Mode.ALL_TIME && mode != Mode.ONE_TIME) {

            // Only a duration mode builds a new date-time manager here, from the stored begin and
            // end.
            if (mode == Mode.BY_DURATION) {
                Calendar beginDateTime = (Calendar) params.get("BEGIN_DATE_TIME");
                Calendar endDateTime = (Calendar) params.get("END_DATE_TIME");
                mDateTimeManager = new DurationManager(this, beginDateTime, endDateTime);
            }

            Repeat repeat = (Repeat) params.get("REPEAT");
            // With no REPEAT in the map, no repeat or counting manager is created and none is
            // linked.
            if (repeat != null) {
                Calendar until = (Calendar) params.get("UNTIL");
                mRepeatManager = new RepeatManager(this, repeat, until, mDateTimeManager);
                mDateTimeManager.setRepeatManager(mRepeatManager);

                Count count = (Count) params.get("COUNT");
                mCountingManager = new CountingManager(this, count);
            }
        }

        refreshContainers();
    }

    /**
     * Today from 08:00 to 20:00. The end is cloned from the start, so both share the date, and the
     * seconds and milliseconds keep the current time's values.
     */
    private DurationManager getDefaultDurationManager() {
        Calendar startDate = new GregorianCalendar();
        startDate.set(Calendar.HOUR_OF_DAY, 8);
        startDate.set(Calendar.MINUTE, 0);

        Calendar endDate = (Calendar) startDate.clone();
        endDate.set(Calendar.HOUR_OF_DAY, 20);
        endDate.set(Calendar.MINUTE, 0);

        return new DurationManager(this, startDate, endDate);
    }

    private WeekManager getDefaultWeekManager() {

        // Eight slots, with indices 1 through 5 marked and indices 0, 6 and 7 left false.
        boolean[] markMap = new boolean[8];
        markMap[1] = true;
        markMap[2] = true;
        markMap[3] = true;
        markMap[4] = true;
        markMap[5] = true;

        Calendar startDate = new GregorianCalendar();

        Calendar beginDateTime = new GregorianCalendar();
        beginDateTime.set(Calendar.HOUR_OF_DAY, 8);
        beginDateTime.set(Calendar.MINUTE, 0);

        Calendar endDateTime = (Calendar) beginDateTime.clone();
        endDateTime.set(Calendar.HOUR_OF_DAY, 20);
        endDateTime.set(Calendar.MINUTE, 0);

        return new WeekManager(this, markMap, startDate, beginDateTime, endDateTime);
    }

    private MonthManager getDefaultMonthManager() {

        // Thirty-two slots, with indices 1, 3 and 5 marked.
        boolean[] markMap = new boolean[32];
        markMap[1] = true;
        markMap[3] = true;
        markMap[5] = true;

        Calendar startDate = new GregorianCalendar();

        Calendar beginDateTime = (Calendar) startDate.clone();
        beginDateTime.set(Calendar.HOUR_OF_DAY, 8);
        beginDateTime.set(Calendar.MINUTE, 0);

        Calendar endDateTime = (Calendar) beginDateTime.clone();
        endDateTime.set(Calendar.HOUR_OF_DAY, 20);
        endDateTime.set(Calendar.MINUTE, 0);

        return new MonthManager(this, markMap, startDate, beginDateTime, endDateTime);
    }

    /**
     * Returns the device's default time-zone ID string from java.util.TimeZone.
     */
    private static String getCountryId() {
        return TimeZone.getDefault().getID();
    }

    private void refreshContainers() {
        Mode mode = mModeManager.getMode();

        // INVISIBLE hides these containers but keeps their space in the layout; for timed modes
        // only the date-time container is shown again, and the repeat container is not touched
        // here.
        if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
            ll.findViewById(R.id.date_time_container).setVisibility(View.INVISIBLE);
            ll.findViewById(R.id.repeat_container).setVisibility(View.INVISIBLE);
        } else {
            ll.findViewById(R.id.date_time_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Map read by NDK_Convert2AccessData.getAccessData in onConfirmClick: MODE always, plus the
     * date-time manager's result and COUNTRY_ID for timed modes. REPEAT, UNTIL and COUNT are not
     * included.
     */
    public static Map<String, Object> collectAllData( ) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("MODE", mModeManager.getMode());

        Mode mode = mModeManager.getMode();
        if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
            // do nothing
        } else {
            params.putAll(mDateTimeManager.getResult());

            params.put("COUNTRY_ID", getCountryId());
        }

        return params;
    }

    /**
     * Same map as collectAllData, with the repeat manager's REPEAT and UNTIL and the counting
     * manager's COUNT added for timed modes.
     */
    private static Map<String, Object> collectAllData_NDK( ) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("MODE", mModeManager.getMode());

        Mode mode = mModeManager.getMode();
        if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
            // do nothing
        } else {
            params.putAll(mDateTimeManager.getResult());

            params.put("REPEAT", mRepeatManager.getRepeat());
            params.put("UNTIL", mRepeatManager.getUntil());

            params.put("COUNT", mCountingManager.getCount());

            params.put("COUNTRY_ID", getCountryId());
        }

        return params;
    }

    private static void saveAndFinish(AccessData accessData) {
        // Every command except Add_Client leaves this screen before the data is converted.
        // Add_Client pops just before Pass_to_Message opens the summary.
        if(GetIPA_Command!=null&&!GetIPA_Command.equals("Add_Client")&&!HasDone)
            fa.getSupportFragmentManager().popBackStack();

        NDK_Convert2AccessData ndk_convert2accessData = new NDK_Convert2AccessData();
        // return_result is the plain access-right byte form; mask_result is AR_Portion_mask's
        // version of it, which only the Add_Client branch uses.
        byte[] return_result = ndk_convert2accessData.AccessData2Byte(accessData);

        AccessRight access = new AccessRight(fa);
        byte[] mask_result = access.AR_Portion_mask(return_result);

        if(GetIPA_Command.equals("AR_Update")) {
            // When ShowLeash returns true, the save stops with no data stored.
            if(QuaretorMain_1.ShowLeash(get_DID_Str,true, fa)) //Check Leash Lost
                return;

            {
                AccessRight.temp_AccessData = return_result;
                // Only client types M and O count as authorized for the cloud path; any other type
                // goes through EditUserLockInfo.
                int Auth_status=1;
                String Auth_level = Infos.singleton().getClientType(get_DID_Str,get_FID_Str);

                if(Auth_level.equals("M")||Auth_level.equals("O"))
                    Auth_status=1;
                else
                    Auth_status=0;

                    if(Infos.singleton().IsCloudCentri()&& Auth_status==1) {

                        // HasDone is true only while the save is entered again after a successful
                        // suspend, so that pass skips the wait dialog already shown and the
                        // suspend step.
                        if(!HasDone)
                        {   dlg_wait.show();
                            dlg_wait.setTitleText(R.string.please_wait);
                            dlg_wait.setMessageText(R.string.please_wait);
                        }

                        ParamConvert ParamConvert_Obj = new ParamConvert(MyApp.mContext);
                        int ll_index = ParamConvert_Obj.getIndexByDID(get_DID_Str);
                        String ar_update_with_restore = MyApp.getParam.ar_update_with_restore.get(ll_index);
                        // With restore set to "1", the client is first suspended on the cloud in a
                        // background thread. On "Success", HasDone is set and this method is
                        // entered again. That second pass skips the back-stack pop, the wait
                        // dialog and this suspend, and goes to the else branch. Wifi_ClientSuspend
                        // runs after every suspend result, once the re-entered save has returned.
                        if(ar_update_with_restore.equals("1")&&!HasDone) { //ar_update_with_restore=1
                            final AccessData AccessData_Tmp = accessData;
                            new  Thread(){
                                @Override
                                public void run(){
                                    String Suspend_Ret_Str = API_Suspend_Client.SuspendClient_V2_Post(get_DID_Str,get_FID_Str,false);
                                    if(Suspend_Ret_Str.equals("Success")) {
                                        HasDone=true;
                                        saveAndFinish(AccessData_Tmp);
                                    }
                                    else if(Suspend_Ret_Str.contains("NOT FOUND")){
                                        String error_name = "NOT FOUND_"+Infos.singleton().getUserNameByFID(get_FID_Str);
                                        dlg_wait.dismiss();
                                        MyApp.handler_event_UI.post(new CoreDB.RefreshUI("ConnectFail",true));
                                    }else if(!Suspend_Ret_Str.contains("You are not the admin")){//ConnectFail
                                        LogShow.Log_Show("Auth Check", "Suspend ConnectFail :");
                                        dlg_wait.dismiss();
                                        MyApp.handler_event_UI.post(new CoreDB.RefreshUI("ConnectFail",true));
                                    }

                                    Wifi_Sync Wifi_Sync_temp1 = new Wifi_Sync();
                                    Wifi_Sync_temp1.Wifi_ClientSuspend(get_DID_Str, get_FID_Str, fa,"0");
                                }
                            }.start();
                            return;
                        }
                        else { //ar_update_with_restore=0
                            // Resets the flag so the next save goes through the suspend step
                            // again. An exception from the local SaveAccessRight is ignored, so
                            // the cloud update still runs.
                            HasDone=false;
                            try {
                                AccessRight.SaveAccessRight(accessData,get_DID_Str,get_FID_Str,"");
                            } catch (Exception e) {
                            }
                            CloudCentric_Handle(return_result, dlg_wait);
                            return;
                        }

                    }
                    else
                    {
                        // Not cloud-centric, or not authorized: the data goes back to the
                        // user-lock edit screen.
                        EditUserLockInfo.BackFromAccess(accessData);
                   }
            }
        }
        else if (GetIPA_Command.equals("Add_Client")) {
            if(QuaretorMain_1.ShowLeash(get_DID_Str,true, fa)) //Check Leash Lost
                return;
            // Keeps mask_result[4..25], the 22-byte portion behind the marker, in temp_AccessData,
            // which the new-client page finds empty.
            AccessRight.temp_AccessData=Arrays.copyOfRange(mask_result, 4, 26);

            fa.getSupportFragmentManager().popBackStack();
            // The client type comes from AccessRight.AR_Type. The masked bytes are sent as the
            // credential and the plain bytes as its readable form.
            AR_Type = AccessRight.AR_Type;
            Pass_to_Message(mask_result,return_result);
        } else if (GetIPA_Command.equals("ChannelMode_16")){
            if(QuaretorMain_1.ShowLeash(get_DID_Str,true, fa)) //Check Leash Lost
                return;

            // ChannelMode_16 hands the plain bytes to ParamActivity_1 through its static fields
            // before calling it back.
            ParamActivity_1.bypass = true;
            ParamActivity_1.pass_AccessData = return_result;
            ParamActivity_1.BackFromAccess();
        }

        // The IPA commands only leave the plain bytes in AccessRight.temp_AccessData for the
        // screen that reads them next. The cloud AR_Update path returns before reaching here.
        if(GetIPA_Command.equals("Command_IPA_Pass"))
        {
            AccessRight.temp_AccessData = return_result;
        }
        else if(GetIPA_Command.equals("Command_IPA"))
        {
            AccessRight.temp_AccessData = return_result;
        }
        else if(GetIPA_Command.equals("ChooseCard"))
        {
            AccessRight.temp_AccessData = return_result;
        }
    }

    /**
     * Writes the converted fields and their summary text to the debug log; onConfirmClick calls it
     * after saveAndFinish, so it still uses fa after the pop.
     */
    private static void log(Map<String, Object> params, AccessData accessTempObj) {
        AccessData ld = accessTempObj;

        MyLog.d("StartDate",""+ld.StartDate);
        MyLog.d("StartTime",""+ld.StartTime);
        MyLog.d("Duration",""+ld.Duration);
        MyLog.d("EndDate",""+ld.EndDate);
        MyLog.d("EndTime",""+ld.EndTime);
        MyLog.d("WeekMark",""+(int)ld.WeekMark);
        MyLog.d("MonthMark[0]",""+(int)ld.MonthMark[0]);
        MyLog.d("MonthMark[1]",""+(int)ld.MonthMark[1]);
        MyLog.d("MonthMark[2]",""+(int)ld.MonthMark[2]);
        MyLog.d("MonthMark[3]",""+(int)ld.MonthMark[3]);
        MyLog.d("PatternNO",""+ld.PatternNO);
        MyLog.d("Summary", new SummaryMaker(fa.getApplicationContext(), ld).make());
    }

    /**
     * Returns null when the choice is valid: there is no mode manager yet, the mode is all-time or
     * one-time, or the date-time manager's check passes. Otherwise returns that manager's warning
     * text.
     */
    public static String checkAllManagers( ) {
        if (mModeManager == null) {
            return null;
        }
        Mode mode = mModeManager.getMode();
        if (mode == Mode.ALL_TIME || mode == Mode.ONE_TIME) {
            return null;
        }

        String msg;
        if ((msg = mDateTimeManager.check()) != null) {
            return msg;
        }

        return null;
    }

    public void showSaveButton( ) {

            ImageButton rightMenu = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
            rightMenu.setVisibility(View.VISIBLE);
            // The listener calls the static onConfirm, so the save uses the static state and not
            // this instance.
            rightMenu.setOnClickListener(v -> onConfirm());

        if(GetIPA_Command!=null&&!GetIPA_Command.equals("Command_IPA_Pass"))
            GetIPA_Command.equals("Command_IPA");
    }

    public boolean isModified( ) {
        return mIsModified;
    }

    public void setModified( ) {
        // Any edit marks the screen as changed and makes sure the save button is showing.
        mIsModified = true;
        showSaveButton();
    }

    /**
     * Requires getParam_Obj, which onCreateView sets, and picks the code-lock save when the lock's
     * DID marks it as a code lock.
     */
    public static void onConfirm() {
        if (!getParam_Obj.IsCodeLock(get_DID_Str))
            onConfirmClick.onClick(null);
        else
            onConfirmClick_CodeLock.onClick(null);
    }

    /**
     * Normal save: validate, build the parameter map, convert it to AccessData, then save and log.
     * A failed check shows the message in a warning dialog and saves nothing.
     */
    private static View.OnClickListener onConfirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String msg;
            if ((msg = checkAllManagers()) == null) {
                Map<String, Object> params = collectAllData();
                NDK_Convert2AccessData ndk_convert2accessData = new NDK_Convert2AccessData();

                AccessData accData = ndk_convert2accessData.getAccessData(params);

                saveAndFinish(accData);
                log(params, accData);



            } else {
                Dialogs.showConfirmDialog(fa,
                        fa.getString(R.string.Warning), msg, null);
            }
        }
    };
    private static View.OnClickListener onConfirmClick_CodeLock = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String msg;
            if ((msg = checkAllManagers()) == null) {
                // The code-lock credential is a 4-byte header followed by the AuthData. The access
                // area holds one 4-byte entry per slot: 40 bytes fit 10 entries, and the kic sizes
                // of 24 and 12 fit 3. Entries beyond what fits in camp_access are not written.
                byte[] CredentialData = new byte[52];
                byte[] camp_access = new byte[40];

                if (codelock_kic.equals("kic")) {
                    CredentialData = new byte[24];
                    camp_access = new byte[12];
                }
                byte[] client_type= {0};
                // Header bytes start at 0x80 for status and repeat. Type "1" adds 0x02 to both,
                // giving a header of 82 82 00 00. Type "2" sets MissHit and client type to 0x04,
                // giving 80 80 04 04. Any other type leaves 80 80 00 00.
                byte[] Status = {(byte) 0x80};
                byte[] Repeat = {(byte) 0x80};
                byte[] MissHit = {(byte) 0};

                if (AccessRight_4byte.temp_AccessData.AR_Type != null && AccessRight_4byte.temp_AccessData.AR_Type.equals("1")) {
                    Status[0] = (byte) (Status[0] + (byte) 0x02);
                    Repeat[0] = (byte) (Repeat[0] + (byte) 0x02);
                }else if (AccessRight_4byte.temp_AccessData.AR_Type != null && AccessRight_4byte.temp_AccessData.AR_Type.equals("2")) {
                    client_type[0] = (byte) (client_type[0] + (byte) 0x04);
                    MissHit[0] = (byte) (MissHit[0] + (byte) 0x04);
                }

                AR_Type =  AccessRight_4byte.temp_AccessData.AR_Type;
                if (AR_Type == null || AR_Type.equals(""))
                    AR_Type = "0";
                // The header order is repeat, status, miss-hit, client type.
                CredentialData[0] = Repeat[0];
                CredentialData[1] = Status[0];
                CredentialData[2] = MissHit[0];
                CredentialData[3] = client_type[0];

                AccessRight_4byte AR_4byte_tmp = new AccessRight_4byte();
                // Entry i fills camp_access[4i..4i+3], and the loop stops at whichever is smaller:
                // the entries or the space. For example, 10 entries in a 12-byte kic area copy
                // only entries 0 to 2.
                for (int i = 0; i < AccessRight_4byte.temp_AccessData.AR_4byte.size() && (i + 1) * 4 <= camp_access.length; i++) {
                    for (int j = 0; j < 4; j++)
                        camp_access[i * 4 + j] = AccessRight_4byte.temp_AccessData.AR_4byte.get(i)[j];
                }
                byte[] AuthData = AR_4byte_tmp.AR_Portion(get_DID_Str, "", camp_access);
                // AuthData goes in after the 4-byte header, so it must be no longer than 48 bytes
                // (20 for kic) or the copy runs past the array.
                for (int i = 0; i < AuthData.length; i++) {
                    CredentialData[i + 4] = AuthData[i];
                }
                // For code locks, the unencrypted bytes passed on are the raw 4-byte entries, not
                // an AccessData byte form.
                Pass_to_Message(CredentialData, camp_access);

            } else {
                Dialogs.showConfirmDialog(fa,
                        fa.getString(R.string.Warning), msg, null);
            }
        }
    };

    /**
     * Builds the encrypted client credential and opens SummaryController with it. It assembles a
     * readable DID+TID+credential block, reads the TID key and serial from tbPRC_TID, and derives
     * the lock's AES key from tbDeviceList. It then encrypts the credential and fills a Credential
     * object and a Bundle. Clears the code-lock data when done.
     */
    private static void Pass_to_Message(byte[] CredentialData,byte[] UnCredentialData) {

        byte[] CredentialData_temp = null,UnCredentialData_temp = null;
        Infos in = Infos.singleton(fa);

        try {
            UnCredentialData_temp = API_OTA_Prepare.Pass_OTA_TID_toClient(get_DID_Str, in, CredentialData, fa);  //TID Append to CredentialData

            // Only byte 48 of the returned array is kept, as the TID serial. The buffer is then
            // rebuilt as 16 DID bytes, that serial and the credential; for example, a 52-byte
            // credential gives 69 bytes.
            byte TID_SN = UnCredentialData_temp[48];
            UnCredentialData_temp = new byte[CredentialData.length + 17];
            byte[] DID_Byte = String_Byte.HextoByteArray(get_DID_Str);
            for (int i = 0; i < 16; i++)
                UnCredentialData_temp[i] = DID_Byte[i];
            UnCredentialData_temp[16] = TID_SN;
            for (int i = 0; i < CredentialData.length; i++)
                UnCredentialData_temp[i + 17] = CredentialData[i];

        } catch (Exception e) {
            new LogException(e,"Pass_to_Message");
        }

        // The second argument, 1, is passed to getAddCommSN along with the DID, and the resulting
        // number is sent as seq_number.
        int CommSN = Infos.singleton(fa).getAddCommSN(get_DID_Str, 1);
        String proto_ver = Infos.singleton(fa).getMimeType(get_DID_Str);

        byte[]Client_TID_Key=null,TID_SN=null;
        Cursor CurCard = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? ", new String[]{get_DID_Str},
                MyApp.mContext, true, null, "");
        CurCard.moveToFirst();
        if(CurCard.getCount() > 0) {
            Client_TID_Key = CurCard.getBlob(2);
            byte TID_tmp[]= CurCard.getBlob(4);
            // A 2-byte stored TID keeps only its second byte as the serial; any other length is
            // used as is. With no row, both key and serial stay null.
            if(TID_tmp.length==2)
            {
                TID_SN=new byte[1];
                TID_SN[0]=TID_tmp[1];
            }
            else
                TID_SN=TID_tmp;
        }
        CurCard.close();

        CurCard = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ", new String[]{get_DID_Str},
                MyApp.mContext, true, null, "");
        CurCard.moveToFirst();

        if(CurCard.getCount() > 0) {

            byte[] CardBlob = CurCard.getBlob(7);
            byte[] SID = null;
            try {
                // The SID is the first 16 bytes of what GetSID returns for the SIM number and the
                // device blob in column 7. It decrypts column 8 into the AES key used below.
                SID= Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, CardBlob),16);
             } catch (Exception e) {
                new LogException(e,"Pass_to_Message");
              }
            byte [] aesk =null;
            try {
                aesk = AESencrypt.AES_Decrypt(SID, CurCard.getBlob(8));
            } catch (Exception e) {
                new LogException(e,"Pass_to_Message");
            }
            try {
                NDKactivity.CallAesEncrypt(CredentialData, aesk);
            } catch (Exception e) {
                new LogException(e,"Pass_to_Message");
            }
            // The TID key is stored encrypted and is decrypted with the lock key before
            // P2P_Activity.CredentialData uses it.
            Client_TID_Key = NDKactivity.CallAesDecrypt(aesk, Client_TID_Key);
            CredentialData_temp= P2P_Activity.CredentialData(CredentialData,Client_TID_Key, null,get_DID_Str,in);
            int Len =CredentialData_temp.length;
            try {
                // The encrypted output is cut back to the length it had before encryption.
                CredentialData_temp = Arrays.copyOf(NDKactivity.CallAesEncrypt(CredentialData_temp, aesk),Len);
            } catch (Exception e) {
                new LogException(e,"Pass_to_Message");
            }
            SecureRandom rand = new SecureRandom();
            byte Rolling_Num[] = new byte[16];
            rand.nextBytes(Rolling_Num);
        }
        CurCard.close();



        int AdminRollingNO = in.getAdminRollingNO(get_DID_Str);
        Credential cre_phone = new Credential();

        cre_phone.DID = get_DID_Str;
        cre_phone.S2_DID_TID_Key = String_Byte.bytArrayToHex(Client_TID_Key);
        cre_phone.DID_TID_SN = String_Byte.bytArrayToHex(TID_SN);
        cre_phone.rolling_number = Integer.toString(AdminRollingNO);
        cre_phone.seq_number = Integer.toString(CommSN);
        cre_phone.enc_access_right = String_Byte.bytArrayToHex(CredentialData_temp);
        cre_phone.dec_access_right = String_Byte.bytArrayToHex(UnCredentialData);
        cre_phone.message = "";

        // An empty or null type is sent as 0; a non-numeric type would make parseInt throw.
        if (AR_Type != null && !AR_Type.equals(""))
            cre_phone.client_type=Integer.parseInt(AR_Type);
        else
            cre_phone.client_type=0;
        ParamConvert ParamConvert_Obj = new ParamConvert(fa);
        int LockVerInt = ParamConvert_Obj.getLockVersion(get_DID_Str);
        // Lock version 7 or higher gives credential version "2", lower gives "1", and a kic code
        // lock overrides either to "3".
        if (LockVerInt >= 7)
            cre_phone.version = "2";
        else
            cre_phone.version = "1";

        ParamConvert_Obj = new ParamConvert(MyApp.mContext);
        if(ParamConvert_Obj.IsCodeLock_KIC(get_DID_Str).equals("kic"))
            cre_phone.version="3";

        // Human-readable summary of the unencrypted bytes, shown by SummaryController.
        String AR_Str = GetAR_Str(UnCredentialData);

        Bundle bndl = new Bundle();
        bndl.putString("DID", get_DID_Str);
        bndl.putString("Account", Account);
        bndl.putByteArray("CredentialData",null);
        bndl.putString("ProtocolVer", proto_ver);
        bndl.putByteArray("UnCredentialData", UnCredentialData_temp);
        bndl.putString("AccessRight", AR_Str);
        bndl.putString("MESSAGE", Message);
        bndl.putInt("CommSN", CommSN);
        bndl.putString("FID_Str", get_FID_Str);
        bndl.putString("ClientNM", UserNM);
        bndl.putInt("access_mode",mAccessMode);
        bndl.putSerializable("CredentialStr", cre_phone);
        bndl.putSerializable("AR_Type",AR_Type);
        // Opens the summary screen with the bundle built above.
        Fragment_Initial.Initial_FragParam(fa, new SummaryController(), bndl, true, "SummaryController");

        // Cleared so the next code-lock session starts from the default made in Setting or
        // onCodeLock_Click.
        AccessRight_4byte.temp_AccessData=null;
    }

    /**
     * Decodes the bytes into AccessData with Byte2AccessData and returns SummaryMaker's text for
     * it.
     */
    private static String GetAR_Str(byte[] UnCredentialData)
    {
        String Des = "";
        AccessData quickSetData = new AccessData();
        NDK_Convert2AccessData ndk_convert2accessData = new NDK_Convert2AccessData();
        quickSetData = ndk_convert2accessData.Byte2AccessData(UnCredentialData);
        SummaryMaker maker = new SummaryMaker(fa, quickSetData);
        Des = maker.make();

        return Des;
    }



    /**
     * Fills the two code-lock rows. The pattern row shows how many entries have a SuspendFlag
     * other than "1": flags "0","1","0" give 2 and the text "2" plus the Access_ActivateQty
     * string. With no entries counted, it shows "All Time". When the data is null, a 10-entry
     * default is created, so the count is 0.
     */
    private  void Setting() {

        int activateQty = 0;

        if (AccessRight_4byte.temp_AccessData != null) {
            for (int i = 0; i < AccessRight_4byte.temp_AccessData.SuspendFlag.size(); i++) {

                if (!AccessRight_4byte.temp_AccessData.SuspendFlag.get(i).equals("1"))
                    activateQty++;
            }
        }
        else
            AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(10);

        if (activateQty > 0) {
            tv_AR_pattern.setText(Integer.toString(activateQty) + " " + fa.getString(R.string.Access_ActivateQty));
        }
        else {
            tv_AR_pattern.setText("All Time");
        }

        if (AccessRight_4byte.temp_AccessData.AR_Type != null) {
            // Type "1" is the one-time label and hides the pattern row; "2" shows the technician
            // label; any other value shows standard; a null type leaves the text as it is in the
            // layout.
            if (AccessRight_4byte.temp_AccessData.AR_Type.equals("1")) {
                tv_AR_Type.setText(R.string.one_time);
                rl_AccessPattern.setVisibility(View.INVISIBLE);
            }
            else
            {
                if (AccessRight_4byte.temp_AccessData.AR_Type.equals("2")) {
                    tv_AR_Type.setText(R.string.AR_Technician);
                }
                else {
                    tv_AR_Type.setText(R.string.AR_Standard);
                }
            }
        }
    }

    // Initial set
    private  void InitialSet() {

        // Hides the main activity header while this screen is shown.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ImageButton right = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        right.setVisibility(View.VISIBLE);
        right.setImageResource(R.drawable.a_save_n);
        right.setOnClickListener(v -> onConfirm());


        ImageButton left = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        left.setImageResource(R.drawable.a_back_n);
        left.setVisibility(View.VISIBLE);

        left.setOnClickListener(onBackPress);

        TextView tv = (TextView) ll.findViewById(R.id.titleText);



    }

    //-------------------------------------------onClick
    View.OnClickListener onCodeLock_Click = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            // The data is put into the bundle and the static is then cleared, so Code_FreeMode
            // works on the data handed over in the bundle.
            if(AccessRight_4byte.temp_AccessData == null)
                AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(10);

            Bundle bnd = new Bundle();
            bnd.putSerializable("4byte_AR_Data",AccessRight_4byte.temp_AccessData);
            bnd.putString("Command_OTA_IPA ","Add_Client");
            AccessRight_4byte.temp_AccessData = null;

            Code_FreeMode CodeLock_AR_Confi = new Code_FreeMode();
            Fragment_Initial.Initial_FragParam(fa,CodeLock_AR_Confi,bnd,true,"Code_FreeModeFragmentFragment");
        }
    };
    View.OnClickListener OnAR_Type = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the standard/one-time type picker for the same lock in Add_Client mode.
            Bundle bnd = new Bundle();
            bnd.putString("DID",get_DID_Str);
            bnd.putString("Command_OTA_IPA ","Add_Client");

            AR_Standard_Onece AR_Standard= new AR_Standard_Onece();

            Fragment_Initial.Initial_FragParam(fa,AR_Standard,bnd,true,"AR_Standard_OneceFragment");

        }
    };

    //-------------------------------------------onBackPress
    View.OnClickListener onBackPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Back only pops the fragment; nothing is saved.
            fa.getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Marks the client and both access-right tables as synced for this DID and FID, then posts the
     * new access right to the cloud in a background thread. Only mode 2 (neither standard nor
     * once) sends start and end, each joined as year_month_day_hour_minute; count is always 0.
     */
    private static void CloudCentric_Handle(byte[] return_result,a_CustomDialog dlg_wait)
    {
        ContentValues values = new ContentValues();
        values.put("AccessSync","1");
        Infos.singleton().W_db_Open("Update",  "DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, false, values, "tbClientList");

        ContentValues values_4byte = new ContentValues();
        values_4byte.put("Access_Sync","1");
        Infos.singleton().W_db_Open("Update",  "DID_Str=? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, false, values_4byte, "tbAccessRight_4byte");
        Infos.singleton().W_db_Open("Update",  "DID_Str=? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, false, values_4byte, "tbAccessRight");


        final Data_Add_Client.Add_Client_V2_Data cloud_data_pass = new Data_Add_Client.Add_Client_V2_Data();

        cloud_data_pass.DID_Str = get_DID_Str;
        cloud_data_pass.FID_Str = get_FID_Str;

        Data_Add_Client.AccessRight_Data_PK AccessRight_Data_PK_temp = new Data_Add_Client.AccessRight_Data_PK();

        NDK_Convert16 ndk_convert2accessData = new NDK_Convert16();
        // NDK_Convert16.Byte2Desc splits the plain bytes into the date and time fields used for
        // start and end.
        NDK_AR_Data CM_AccessRightTemp = ndk_convert2accessData.Byte2Desc(return_result);

        AccessRight_Data_PK_temp.mode = getAccessMode(return_result);

        if(AccessRight_Data_PK_temp.mode==2)
        {
            AccessRight_Data_PK_temp.count=0;
            AccessRight_Data_PK_temp.start = Integer.toString(CM_AccessRightTemp.StartYear)+"_"+Integer.toString(CM_AccessRightTemp.Month_Start)+"_"+Integer.toString(CM_AccessRightTemp.Day_Start)+"_"+Integer.toString(CM_AccessRightTemp.Hr_Start)+"_"+Integer.toString(CM_AccessRightTemp.Min_Start);
            AccessRight_Data_PK_temp.end = Integer.toString(CM_AccessRightTemp.EndYear)+"_"+Integer.toString(CM_AccessRightTemp.Month_End)+"_"+Integer.toString(CM_AccessRightTemp.Day_End)+"_"+Integer.toString(CM_AccessRightTemp.Hr_End)+"_"+Integer.toString(CM_AccessRightTemp.Min_End);
        }
        else{
            AccessRight_Data_PK_temp.start = "";
            AccessRight_Data_PK_temp.end = "";
            AccessRight_Data_PK_temp.count =0;
        }
        cloud_data_pass.AR_Data_PK=AccessRight_Data_PK_temp;



        new Thread(){
            @Override
            public void run(){
                // Runs off the main thread; the dialog is dismissed and the UI refreshed through
                // MyApp.handler_event_UI.
                String result_temp = API_Update_Client.AddClient_V2_Post(cloud_data_pass,"melrato");

                dlg_wait.dismiss();

                String tmp="";
                // "Success" and "CONFLICT" both report AddClient_Result; a conflict first fetches
                // the client from the cloud with "add". Any other reply reports ConnectFail.
                if (result_temp.equals("Success"))
                    tmp="AddClient_Result";
                else
                if(result_temp.equals("CONFLICT"))
                {
                    API_GetBPSClient.GetBPSClient_V2_Post(cloud_data_pass.DID_Str,get_FID_Str,"add");
                    tmp="AddClient_Result";
                }
                else
                    tmp="ConnectFail";

                CoreDB.RefreshUI RefreshUI_temp = new CoreDB.RefreshUI(tmp,true);
                MyApp.handler_event_UI.post(RefreshUI_temp);
            }
        }.start();

    }
    /**
     * Compares the whole byte contents: an exact match with Std_AccessData gives 0, with
     * once_access gives 1, and anything else gives 2.
     */
    private static int getAccessMode(byte[] return_result)
    {
        if (Arrays.equals(return_result,AccessRight.Std_AccessData))
            return  0;
        else if (Arrays.equals(return_result,AccessRight.once_access))
            return  1;
        else
            return  2;
    }
}
