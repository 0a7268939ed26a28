/*
 * A fragment that shows a lock's firmware version and description, read from its arguments, and
 * offers either a download or an update. IsNeedDownload picks the action by checking for a local
 * firmware file and comparing versions. A download runs on a worker thread and reports failure
 * through DownloadOK, whose handler rebuilds the screen and shows a toast. An update, depending on
 * the lock's power_reset_before_fwupg setting, either starts a sync scan at once or goes through
 * ResetPower, whose handler shows a reset prompt or disconnects and rescans in FW_Update mode. The
 * DID and both handlers are static, so the static entry points act on the most recently created
 * view. On Android 6 and above it also asks for storage permission.
 */
package com.melrato.ble.quaretor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.UI_Focus_Disable;
import nfc.api.general_fun.file_stream;

public class FW_UpdateForm extends Fragment {
    private LinearLayout ll;
    /**
     * Static so the static IsDID_Available can read it; each InitialSetting call replaces it from
     * the arguments.
     */
    private static String get_DID_Str = "";
    private String FW_Desc = "";
    private String FW_Ver = "";
    private boolean IsCommandDone = false;
    /**
     * The version string from the arguments, without the "v" prefix that FW_Ver carries.
     */
    public static String nowFW_Version = "";
    /**
     * Public and static so code outside this fragment can reach the search dialog shown during a
     * firmware update.
     */
    public static a_CustomDialog dlg_FW;

    private FragmentActivity fa;
    private static MyHandler_top handler_DownloadOK;
    private static MyHandler_Reset handler_ResetPower;


    /**
     * Request code that onRequestPermissionsResult matches to recognize this fragment's storage
     * request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 2;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = super.getActivity();

        ll = (LinearLayout) inflater.inflate(R.layout.a_fw_update, container, false);

        //notification handler
        handler_DownloadOK = new MyHandler_top();
        // Both handlers are static so DownloadOK and ResetPower can reach them; each new view
        // replaces them, which binds them to this fragment's activity and to the main looper that
        // onCreateView runs on.
        handler_ResetPower = new MyHandler_Reset();

        InitialSetting();
        InitialSet();

        // Below requesting storage permission is for Android 6 or above phone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission checks exist only from API 23, so older devices skip the prompt
            // entirely.
            int permissionCheck4 = fa.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionCheck4 != PackageManager.PERMISSION_GRANTED) {
                //==========Dialog For Storage Permission
                CustomDialog dialog = new CustomDialog(fa);
                dialog.show();
                dialog.setMessageText(R.string.External_SD_cont);
                dialog.setTitleText(R.string.External_SD_title);
                // Passing false hides the negative button and 0 keeps its label, so "yes" is the
                // only choice; its request returns through onRequestPermissionsResult.
                dialog.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
                    @Override
                    public void onClick(boolean isNoAskChecked) {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_EXTERNAL_STORAGE);
                    }
                }, false, 0);
            }
        }

        return ll;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a denial is handled; a grant, or an empty result from an interrupted request, shows
        // nothing.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            CustomDialog dialog = new CustomDialog(fa);
            dialog.show();
            dialog.setMessageText(R.string.SD_cont_NO);
            dialog.setTitleText(R.string.SD_title_NO);
            dialog.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
                @Override
                public void onClick(boolean isNoAskChecked) {
                    // Reuses the back-arrow listener with a null view, which pops this fragment
                    // off the back stack.
                    onBackPress.onClick(null);
                }
            }, false, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        new API_AllActivity(fa);
    }

    @Override
    public void onStop() {
        super.onStop();
        UI_Focus_Disable.FloatWindow_Disable(fa);
        MyHandler.CloseMsgAnyWay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void InitialSetting() {
        RelativeLayout rl = (RelativeLayout) ll.findViewById(R.id.rl_fw_update);

        //Get passing variables
        Intent intent = fa.getIntent();
        Bundle bundle = this.getArguments();
        if (intent != null) {
            // The DID must be at least four characters, because IsNeedDownload and DownLoadFW take
            // its first four as a prefix.
            get_DID_Str = bundle.getString("DID");
            FW_Desc = bundle.getString("FW_Desc");
            // For example getFW "1.2" gives FW_Ver "v1.2", which is both displayed and used in the
            // version comparison.
            FW_Ver = "v" + bundle.getString("getFW");
            nowFW_Version = bundle.getString("getFW");

            //Get layout controller
            TextView tv_name = (TextView) ll.findViewById(R.id.tv_name);
            TextView tv_fw_top = (TextView) ll.findViewById(R.id.tv_fw_top);
            TextView tv_fw_cont = (TextView) ll.findViewById(R.id.tv_fw_cont);
            TextView tv_fw_download = (TextView) ll.findViewById(R.id.tv_fw_download);

            //Put the values to the layout controller
            tv_name.setText(Infos.singleton().getLockNameByDID(get_DID_Str));
            tv_fw_top.setText(FW_Ver);
            tv_fw_cont.setText(FW_Desc);

            //Check is need to download or not
            if (IsNeedDownload()) {
                tv_fw_download.setText(R.string.UI_fw_download_btn);
                rl.setOnClickListener(onDownLoad);
            } else {
                tv_fw_download.setText(R.string.UI_fw_update_btn);
                rl.setOnClickListener(onFW_Update);
            }
        }
    }


    private boolean IsNeedDownload() {
        String uuid_str = get_DID_Str;
        Infos.singleton().getFW_Version(uuid_str);
        // The DID prefix names the firmware folder, e.g. a DID starting "ABCD" looks under
        // imagePhth + "FW/ABCD".
        String number = uuid_str.substring(0, 4);

        String fw_path = GlobalVar.imagePhth + "FW/" + number;
        String modelFwFileName = a_API_SetProperty.ModalTypeTable(uuid_str, "file");
        String fwVersion = Infos.singleton().getFW_Version(uuid_str);

        // No local version file means the firmware must be fetched; otherwise the answer comes
        // from comparing FW_Ver with the version Infos holds for this DID.
        if (file_stream.getVersion_File(fw_path, modelFwFileName).equals(""))
            return true;
        else
            return file_stream.CompareVersion(FW_Ver, fwVersion, false);
    }


    private void FW_ShowUI() {
        // Resets the shared globals before starting a scan in "Sync_Only_FW" mode, picking the
        // scan class by whether the device runs API 21 or later.
        new ClearGlobal_Var();
        GlobalVar.ManualLock = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new AutoScan_21(true, get_DID_Str, "Sync_Only_FW");
        else
            new AutoScan(true, get_DID_Str, "Sync_Only_FW");

        new MyHandler(fa, null, "", "");
        // The new MyHandler instance is published to QuaretorMain_1 before the message box
        // appears, so the cancel text shown here belongs to that instance.
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title), fa.getString(R.string.SyncOnly_cont), fa.getString(R.string.cancel), true, fa);
    }


    View.OnClickListener onFW_Update = new View.OnClickListener() {
        public void onClick(View v) {
            // Does nothing unless Bluetooth could be enabled.
            if (QuaretorMain_1.EnableBlueTooth() != true)
                return;

            //Query power_reset_before_fwupg and action
            int tmpIdx = new ParamConvert(fa).getIndexByDID(get_DID_Str);
            // Per-lock setting: "no_need" syncs at once, as does a lock that is not in the parameter
            // list, while "popup_only" and "check_logs" first ask for a power reset. Any other value
            // does nothing.
            if (tmpIdx < 0 || MyApp.getParam.power_reset_before_fwupg.get(tmpIdx).equals("no_need")) {
                FW_ShowUI();
            } else if (MyApp.getParam.power_reset_before_fwupg.get(tmpIdx).equals("popup_only") ||
                    MyApp.getParam.power_reset_before_fwupg.get(tmpIdx).equals("check_logs")) {
                // Code 1 makes MyHandler_Reset show the power-reset prompt, and its confirm button
                // then calls FW_ShowUI.
                ResetPower(1);
            }
        }
    };

    View.OnClickListener onDownLoad = new View.OnClickListener() {
        public void onClick(View v) {
            DownLoadFW();
        }
    };

    //Downloading firmware from online to the phone
    private void DownLoadFW() {
        // Network access runs off the main thread, which Android requires. Failures are logged
        // and reported as a failed download, and versions containing "NOT" are not downloaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The DID's first four characters select the model when the latest firmware is
                    // requested.
                    SimpleFirmware f = FirmwareApi.getLatestFirmware(get_DID_Str.substring(0, 4), get_DID_Str, MyApp.mContext);
                    if (f != null && !f.version.contains("NOT")) {
                        new Firmware_Query().downloadFirmware(f, get_DID_Str, fa);
                    }
                } catch (Exception e) {
                    new LogException(e);
                    // Any exception, including a network failure, is reported as code 2 so the
                    // screen is rebuilt and a failure toast appears.
                    DownloadOK(2);
                }
            }
        }).start();
    }

    /**
     * Hands a result code to the main-thread handler so worker threads can update the UI: 1 means
     * success and 2 means failure, and any other value changes nothing. onCreateView must have run
     * first, or the handler is null.
     */
    public static void DownloadOK(int NoNeedDownLoad) {
        Message msg = new Message();
        msg.what = NoNeedDownLoad;
        handler_DownloadOK.sendMessage(msg);
    }

    /**
     * Code 1 shows the power-reset prompt; code 2 disconnects and starts the firmware-update scan
     * after a delay.
     */
    public static void ResetPower(int NoNeedDownLoad) {
        Message msg = new Message();
        msg.what = NoNeedDownLoad;
        handler_ResetPower.sendMessage(msg);
    }

    /**
     * Both known codes rebuild the screen through InitialSetting, which checks again whether a
     * download is needed and attaches the matching click action.
     */
    class MyHandler_top extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    InitialSetting();
                    Toast.makeText(fa, "Download success", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    InitialSetting();
                    Toast.makeText(fa, "Download fail", Toast.LENGTH_LONG).show();
                    break;
            }

            if (msg != null) {
                super.handleMessage(msg);
            }
        }
    }


    class MyHandler_Reset extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final a_CustomDialog dlg = new a_CustomDialog(fa);

            switch (msg.what) {
                case 1:
                    // Closes any MyHandler message first so the reset prompt is not stacked over
                    // it.
                    MyHandler.CloseMsgAnyWay();

                    dlg.show();
                    dlg.setMessageText(R.string.LockFW_ResetPower_cont);
                    dlg.setTitleText(R.string.LockFW_ResetPower_title);
                    // true with R.string.cancel shows a cancel button beside the confirm button;
                    // cancel only dismisses.
                    dlg.setPositiveButton(R.string.LockFW_ResetPower_btn, new a_CustomDialog.onPositiveClickListener() {
                        @Override
                        public void onClick(boolean isNoAskChecked) {
                            // Stops monitoring and clears both BLE command strings before
                            // FW_ShowUI starts its own scan.
                            PureControl.goMonitor = false;
                            GlobalVar.ble_Comm = "";
                            GlobalVar.ble_Comm_Scan = "";
                            dlg.dismiss();

                            FW_ShowUI();
                        }
                    }, true, R.string.cancel);
                    break;

                case 2: //Disconnect, then rescan the lock for the firmware update
                    // Disconnects in "Sync_Only_FW" mode, then waits 4 seconds on the scan handler
                    // before starting the update scan.
                    PureControl.getInstance(fa).OnDisconnectClick("Sync_Only_FW");

                    Log_Service.mHandler_ScanBLE.postDelayed(new Runnable() {
                        public void run() {
                            MyHandler.CloseMsgAnyWay();

                            new ClearGlobal_Var();
                            GlobalVar.ble_Comm = "FW_Update";

                            GlobalVar.ManualLock = true;
                            // The global command, the manual-lock flag and the target DID are set
                            // before the scan object is created.
                            GlobalVar.OpenLock_DID = get_DID_Str;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                new AutoScan_21(true, get_DID_Str, "FW_Update");
                            else
                                new AutoScan(true, get_DID_Str, "FW_Update");

                            dlg_FW = new a_CustomDialog(fa);
                            dlg_FW.show();
                            dlg_FW.setProgressBar(false);
                            dlg_FW.setTitleText(R.string.LockFW_Search_title);
                            dlg_FW.setMessageText(R.string.LockFW_Search_cont);
                            // Cancel clears the command, resets the globals and removes the
                            // pending Connect_Count callback from the handler of the scan class
                            // that was started for this API level.
                            dlg_FW.setPositiveButton(R.string.cancel, new a_CustomDialog.onPositiveClickListener() {
                                @Override
                                public void onClick(boolean isNoAskChecked) {
                                    GlobalVar.ble_Comm = "";
                                    new ClearGlobal_Var();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        AutoScan_21.mHandler_CountFW.removeCallbacks(PureControl.Connect_Count);
                                    else
                                        AutoScan.mHandler_CountFW.removeCallbacks(PureControl.Connect_Count);
                                }
                            }, false, R.string.cancel);
                        }
                    }, 4000);
                    break;
            }

            if (msg != null) {
                super.handleMessage(msg);
            }
        }
    }

    private void InitialSet() {
        // Hides the shared header and shows this screen's own bar with a back arrow and title; the
        // right menu button stays invisible.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);

        View rl = ll.findViewById(R.id.rightMenuBtn);
        rl.setVisibility(View.INVISIBLE);

        ImageButton rightMenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        ImageButton leftMenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        leftMenuBtn.setImageResource(R.drawable.a_back_n);
        leftMenuBtn.setVisibility(View.VISIBLE);
        leftMenuBtn.setOnClickListener(onBackPress);
        TextView titleText = (TextView) ll.findViewById(R.id.titleText);
        titleText.setText(R.string.FW_Update_title);

        rightMenuBtn.setVisibility(View.INVISIBLE);
    }

    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
            // Returns to the previous fragment in the activity's back stack.
            fa.getSupportFragmentManager().popBackStack();
        }
    };


    /**
     * Passes the DID that was most recently loaded into this screen to
     * QuaretorMain_1.DID_Denounce.
     */
    public static void IsDID_Available() {
        QuaretorMain_1.DID_Denounce(get_DID_Str);
    }


}
