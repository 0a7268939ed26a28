/*
 * Confirmation screen for adding a client to a lock. It reads the client, credential and
 * access-right details from the fragment arguments, shows them, and stores the client when the
 * right header button is pressed. Data passes through static fields: onCreateView sets activity,
 * initData fetches the storage singletons, and initViews fills the data fields that the static
 * send path reads later, so prepareSend works only after a view has been created. For code locks,
 * send first rewrites the access-right rows, then records the client through CoreDB and queues a
 * first-credential request; a failed send opens a dialog whose retry runs prepareSend again.
 */
package com.melrato.keybutler.ota.controller;

import android.content.Intent;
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

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_FirstCredential;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.Dialogs;

import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;

/**
 * 確認
 */
public class SummaryController extends Fragment {
    /**
     * Static so that the static send path and its retry listener can reach it; each onCreateView
     * replaces it with the newest fragment's activity.
     */
    private static FragmentActivity activity;
    private static CoreDB mCoreDB;
    private Infos mInfos;

    // UI
    private LinearLayout rootLayout;
    private TextView mClientName, mClientEmail, mLockName, mAccessRight, mMessage;

    // data
    private static byte[] credential;
    /**
     * Filled by initViews from the arguments and read later by send; because they are static, a
     * later instance of this fragment overwrites them.
     */
    private static byte[] unencryptedCredential;
    private static String DID;
    private static String FID_Str;
    private static String lockName;
    private static String clientName;
    private static String accessRight;
    private static String email;
    private static String message;
    private static String AR_Type;
    private static int seqNumber;
    private static Credential CredStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        rootLayout = (LinearLayout) inflater.inflate(R.layout.ota_event, container, false);

        // Order matters: initViews reads mInfos set by initData and writes into the views bound by
        // findViews.
        initData();
        findViews();
        initViews();

        // Records the current tab page and announces it with a broadcast on the tabPage action.
        QuaretorMain_1.StatusPage = "Client_Summary";
        Intent intent = new Intent("com.android.tabPage");
        activity.sendBroadcast(intent);

        return rootLayout;
    }

    private void initData() {
        mCoreDB = CoreDB.singleton(activity);
        mInfos = Infos.singleton(activity);
    }

    private void findViews() {
        mClientName = (TextView) rootLayout.findViewById(R.id.clientName);
        mClientEmail = (TextView) rootLayout.findViewById(R.id.clientEmail);
        mLockName = (TextView) rootLayout.findViewById(R.id.lockName);
        mAccessRight = (TextView) rootLayout.findViewById(R.id.accessRight);
        mMessage = (TextView) rootLayout.findViewById(R.id.message);
    }

    private void initViews() {
        // The fragment must be created with arguments: a null bundle makes the first getString
        // throw, and a missing CredentialStr makes the message assignment throw.
        Bundle bundle = getArguments();
        DID = bundle.getString("DID");
        FID_Str = bundle.getString("FID_Str");
        lockName = mInfos.getLockNameByDID(DID);

        clientName = bundle.getString("ClientNM");
        accessRight = bundle.getString("AccessRight");
        email = bundle.getString("Account");
        seqNumber = bundle.getInt("CommSN");
        unencryptedCredential = bundle.getByteArray("UnCredentialData");
        AR_Type = bundle.getString("AR_Type");
        CredStr = new Credential();
        CredStr = (Credential) bundle.getSerializable("CredentialStr");
        CredStr.message = message = bundle.getString("MESSAGE");

        // Chooses the access-right text. Non-code locks keep the passed text, or show all time
        // when it is null or empty. Code locks ignore the passed text: AR_Type "1" shows one time;
        // otherwise the active entries in the shared temp_AccessData are counted. For example,
        // flags "1","0","0" give 2 and show "2 " plus the Access_ActivateQty text, while 0 active
        // entries fall back to all time.
        boolean isCodeLock = new ParamConvert(activity).IsCodeLock(DID);
        if( isCodeLock == false) {
            if (accessRight == null || accessRight.isEmpty()){
                accessRight = getString(R.string.all_time);
            }
        }else{
            // 1 times
            if(AR_Type != null && AR_Type.equals("1")) {
                accessRight = getString(R.string.one_time);
            }else{ // other times
                int AR_summary_num = 0;
                //code lock
                //1. not suspend
                if(AccessRight_4byte.temp_AccessData != null) {
                    for (int i = 0; i < AccessRight_4byte.temp_AccessData.SuspendFlag.size(); i++) {
                        // Only a flag equal to "1" counts as suspended; any other value counts as
                        // active.
                        if (!(AccessRight_4byte.temp_AccessData.SuspendFlag.get(i).equals("1"))) {
                            AR_summary_num++;
                        }
                    }
                }
                //2. some not suspended: show their count
                if(AR_summary_num > 0) {
                    accessRight = Integer.toString(AR_summary_num) + " "+ activity.getString(R.string.Access_ActivateQty);
                }else{//3. none left: show all time
                    accessRight = getString(R.string.all_time);
                }
            }
        }
        //導航
        rootLayout.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        rootLayout.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
        ((View) rootLayout.findViewById(R.id.leftMenuBtn).getParent()).setVisibility(View.INVISIBLE);
        ((TextView) rootLayout.findViewById(R.id.titleText)).setText(R.string.Tran_UI_AddNewClient_title);
        ImageButton rightBtn = (ImageButton) rootLayout.findViewById(R.id.rightMenuBtn);
        rightBtn.setImageResource(R.drawable.enter_btn_red);
        rightBtn.setOnClickListener(onSendClick);
        // body
        rootLayout.findViewById(R.id.clientSection).setVisibility(View.VISIBLE);
        rootLayout.findViewById(R.id.lockNameSection).setVisibility(View.VISIBLE);
        rootLayout.findViewById(R.id.accessRightSection).setVisibility(View.VISIBLE);
        rootLayout.findViewById(R.id.messageSection).setVisibility(View.VISIBLE);
        // content
        mClientName.setText(clientName);
        mClientEmail.setText(email);
        mLockName.setText(lockName);
        mAccessRight.setText(accessRight);
        mMessage.setText(message);
    }

    private View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prepareSend();
        }
    };

    /**
     * Posts a RefreshUI event on the app's UI handler; it is reached only through onConfirm.
     */
    private static void goToMainActivity(){
        CoreDB.RefreshUI event = new CoreDB.RefreshUI("Refresh", true);
        MyApp.handler_event_UI.post(event);
    }

    /**
     * When send returns false, the writing-failed dialog appears with onRetry, which calls
     * prepareSend again, so failures repeat until a send succeeds or the dialog is left; a success
     * shows nothing here.
     */
    public static void prepareSend() {
        if(! send())
            Dialogs.showWritingFailedDialog(activity, onRetry, null);
    }

    private static CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
        @Override
        public void onClick(boolean connected) {
            // The connected flag from the dialog is ignored; a retry always resends.
            prepareSend();
        }
    };

    private static View.OnClickListener onConfirm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToMainActivity();
        }
    };

    /**
     * Returns true only when CoreDB accepts the client and the request is queued. For code locks
     * the access-right rows are written first and are not undone when adminAddClient fails, so
     * each retry deletes them and writes them again.
     */
    private static boolean send(){
        boolean isCodeLock = new ParamConvert(activity).IsCodeLock(DID);
        if( isCodeLock == true) {
            AccessRight_4byte temp = new AccessRight_4byte();
            // The decoded access right and DID_TID_SN arrive on the credential as hex strings and
            // are converted to bytes for Byte40ToDB.
            final byte[] dec_ARL5Byte = String_Byte.HextoByteArray(CredStr.dec_access_right);
            final String LockDID = CredStr.DID;
            final byte[] DID_TID_SN = String_Byte.HextoByteArray(CredStr.DID_TID_SN);

            //add access right
            //先刪再增加
            Infos.singleton().W_db_Open("Delete", " delete from tbAccessRight_4Byte where DID_Str= ? and FID_Str= ?", new String[]{LockDID, FID_Str}, activity, false, null, "");
            temp.Byte40ToDB(dec_ARL5Byte, LockDID, FID_Str, DID_TID_SN);
        }

        Result result = mCoreDB.adminAddClient(email, credential, unencryptedCredential, seqNumber,AR_Type);
        if(result != Result.SUCCESS)
            return false;

        Request_FirstCredential request = new Request_FirstCredential(activity, email, CredStr);
        // Queued with the application context; the request carries the credential, including the
        // message set in initViews.
        PendingRequestMaker.singleton(activity.getApplicationContext()).put(request);

        return true;
    }

}
