/*
 * Shows one list page whose content and tap behaviour depend on the integer "input_mode" argument.
 * Modes 3 and 9 show the home list of locks the user administers or is a client of. Modes 1 and 8
 * show a client list. The other modes show a lock picker for card, PIN, net code, clone,
 * add-client and known-card flows. onCreateView reads the arguments, queries the local database
 * through Infos.W_db_Open into parallel lists indexed by row, wraps them in SectionedListAdapter
 * items and sets the adapter. The shared onItemClick listener maps a tapped row's dataIndex back
 * to those lists. Static fields share the list view, host activity, scroll positions, home lock
 * data and remote-unlock dialog between instances, so the static helpers need onCreateView to have
 * run first.
 */
package com.melrato.quaretor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.melrato.quaretor.netcode.Netcode_Setting;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.IPA_Pass_Activity;
import quaretor.wifi.comm.IPA_Pass_Activity_007;
import quaretor.wifi.comm.Phone_OTA_Client;
import quaretor.wifi.comm.Wifi_Unlock;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;
import quaretor.wifi.comm.wifi_prepare.comm_request;

import com.melrato.quaretor.QuaretorActivity_folder.QuaretorActivity_sub;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.cloud_centric.API_Check_BeforeSync;
import com.melrato.quaretor.cloud_centric.API_Delete_Client;
import com.melrato.quaretor.cloud_centric.API_Suspend_Client;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.showMsg.LockActionDialog;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.a_ALDeviceSetup;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;
import com.melrato.ble.quaretor.EditUserLockInfo;
import com.melrato.ble.quaretor.GuestAccessLockInfo;
import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.SectionedListAdapter;
import com.melrato.ble.quaretor.UserInfoWrapper;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.util.ArrayList;
import java.util.Date;

import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.ChooseClient_Activity;
import nfc.ota.CloneCard_FilterLock;

public class QuaretorActivity extends Fragment {
    /**
     * Root layout of the page. It is static so the static PureUpdateStatus can reach it, and each
     * onCreateView overwrites it with the newest instance's view.
     */
    private static LinearLayout ll;
    /**
     * Host activity, set in onCreateView. The static helpers CheckCodelock_Alarm,
     * CheckCodelock_Alarm_nolock and CloseRemoteMsg read strings and build dialogs from it, so
     * they fail if no instance has been created yet.
     */
    private static FragmentActivity fa;
    private RelativeLayout list_head, rl_TutorialShow;
    /**
     * mode holds the "input_mode" argument and selects every branch below. cursor_qty is the row
     * count of global_cursor and tells the scroll listener when paging has reached the end.
     */
    private int mode = 0, cursor_qty;
    /**
     * ListType passed to the last GetLockList call; the scroll listener hands it back to
     * SeperateLoad so later pages are parsed with the same column layout.
     */
    private String CursorType;
    /**
     * The page's ListView. It is static so StorePosition and PureUpdateStatus can read and restore
     * its scroll position.
     */
    private static ListView lv;
    private TextView displayText, displayText_cont, tv_ShowMore;
    private SectionedListAdapter mAdapter;
    /**
     * Adapter handed to the list in client modes 1 and 8; built in onCreateView only when at least
     * one client row exists.
     */
    private static SectionedListAdapter mAdapter_Client;
    /**
     * Adapter for home modes 3 and 9, rebuilt by AdminLockList after every page load and reused by
     * PureUpdateStatus.
     */
    private static SectionedListAdapter mAdapter_DataA;
    /**
     * FID of each client row, in the same order as DID_Str_All, so a tapped dataIndex yields the
     * matching lock and client pair.
     */
    private ArrayList<String> FID_Str_List = new ArrayList<String>();
    /**
     * Display name of each client row (nickname, or user name when the nickname is empty), indexed
     * like the lists in ClientDelete.
     */
    private ArrayList<String> ClientData = new ArrayList<String>();
    /**
     * Battery level per admin lock, in the order SeperateLoad met them; AdminLockList reads it
     * with admin_count, not with the combined row index.
     */
    private ArrayList<Integer> Battery = new ArrayList<Integer>();
    /**
     * Lock DID of each row in picker modes, or of each client row in client modes. Taps read it
     * with selectedSectionData.dataIndex, so entries must stay in the order the items were added.
     */
    private ArrayList<String> DID_Str_All = new ArrayList<String>();
    /**
     * Set when the home list holds no admin or no client locks; position-0 taps are ignored while
     * the matching flag is true.
     */
    private boolean Admin_zeroTag = false, Client_zeroTag;
    private ArrayList<String> LockOtp = new ArrayList<String>();
    /**
     * Parallel lists describing client rows (type, status, sync marker, suspend marker, delete
     * marker and lock DID). Every list must grow by exactly one entry per row, because all of them
     * are read with the same index.
     */
    private static UserInfoWrapper.ClientDeleteList ClientDelete = new UserInfoWrapper.ClientDeleteList();
    /**
     * Parallel lists describing lock rows: name, admin or client marker, sync indicator, DID,
     * Wi-Fi type and more. LockData covers all rows, while the admin-only and client-only lists
     * have their own running indexes.
     */
    private UserInfoWrapper.LockDeleteList LockDelete = new UserInfoWrapper.LockDeleteList();

    /**
     * Section list given to the home adapter. It only ever receives the single dataA object, which
     * keeps growing as pages load.
     */
    private ArrayList<SectionedListAdapter.SectionData> testLockData;
    private SectionedListAdapter.SectionData dataA = new SectionedListAdapter.SectionData();
    /**
     * Latest home lock section, kept across instances. PureUpdateStatus edits it in place instead
     * of reloading, and it is set to null to force a full reload after a suspend toggle or when no
     * locks exist.
     */
    public static SectionedListAdapter.SectionData dataA_temp = new SectionedListAdapter.SectionData();
    /**
     * Last built client section, kept across instances.
     */
    public static SectionedListAdapter.SectionData dataA_Client = new SectionedListAdapter.SectionData();
    /**
     * Running indexes into the admin-only and client-only lists while AdminLockList walks the
     * combined LockData list. They are reset to 0 before the first page and carried over to later
     * pages.
     */
    private int admin_count, client_count;
    private boolean Email_Exist = false;
    private a_CustomDialog dlg;
    /**
     * Account e-mail taken from the arguments in add-client mode 7 and passed on to
     * Phone_OTA_Client.
     */
    private String Account = "";
    /**
     * Public key taken from the arguments in mode 7 and passed on to Phone_OTA_Client unchanged.
     */
    private byte[] PubKey = null;
    /**
     * FID_Str comes from the "FID_Str" argument. UserNM is the client name read in mode 7.
     */
    private String FID_Str = "", UserNM = "";
    /**
     * E-mail argument; when set in mode 7 it drops locks on which that account is already an
     * active client.
     */
    private String get_Email = "";
    /**
     * get_KnownCardFID is the card FID that mode 15 filters locks by. get_SourceLock_DID is the
     * source lock whose card clients mode 18 copies.
     */
    private String get_KnownCardFID = "", get_SourceLock_DID = "";

    /**
     * Lock chosen by the last tap. It is static so the static CheckRemoteUnlock runnable and the
     * remote-unlock dialogs can read it after the tap handler has returned.
     */
    private static String get_DID_Str = "";
    private String get_FID_Str = "";
    private ParamConvert getParam_Obj = new ParamConvert(MyApp.mContext);
    /**
     * Dialog tracking a gateway lock or unlock command. It is static so CloseRemoteMsg can replace
     * it from outside this instance.
     */
    private static a_CustomDialog dlg_remote;
    /**
     * Tap guard for Bluetooth lock and unlock. It is true from the tap until Block_UI clears it
     * 3000 ms later, and further lock taps return early while it is set.
     */
    private boolean BlockUI = false;
    /**
     * Page size of the home lock list: rows are loaded 15 at a time once the list has more than 15
     * locks.
     */
    private int MaxLimitQty = 15;
    /**
     * Half-open window [fromQty, toQty) of cursor rows loaded by the latest page. With 40 locks,
     * the first load covers 0 to 15, scrolling to row 14 loads 15 to 30, and scrolling to row 29
     * loads 30 to 40.
     */
    private int fromQty, toQty;
    /**
     * Saved first visible row and its top offset, one pair for the client home page and one for
     * the lock home page, so each tab returns to its own scroll place.
     */
    private static int x_client, Top_y_client, x_lock, Top_y_lock;
    /**
     * Copy of MyApp.ListPage taken in onResume; it decides which saved pair StorePosition writes.
     */
    private static String nowPage = "";
    /**
     * Handler that reposts CheckRemoteUnlock once per second; kept so the loop can be cancelled
     * through removeCallbacks.
     */
    private static Handler remote_handler;
    /**
     * DIDs of admin locks and of client locks in load order. AdminLockList reads them with
     * admin_count and client_count.
     */
    private static ArrayList<String> DID_Str_Admin = new ArrayList<String>(), DID_Str_Client = new ArrayList<String>();
    /**
     * Cursor behind the home list. It stays open between scroll pages and is closed before a new
     * query replaces it and in onDestroy.
     */
    private static Cursor global_cursor;

    /**
     * DID to suspend marker ("S" or "R") for client locks, filled by SeperateLoad;
     * PureUpdateStatus copies the marker back onto cached rows.
     */
    private static UserInfoWrapper.Client_Suspend getClient_Suspend = new UserInfoWrapper.Client_Suspend();


    /**
     * Long-press listener registered on the home adapter; both callbacks are empty, so long
     * presses have no effect on this page.
     */
    SectionedListAdapter.onLongItemClickListener onLongLockClick = new SectionedListAdapter.onLongItemClickListener() {
        @Override
        public void onLockClick(SectionedListAdapter.SelectedSectionData selectedSectionData) {

        }

        @Override
        public void onLockClick(SectionedListAdapter.SelectedSectionData selectedSectionData, boolean isLock) {

        }
    };

    /**
     * Shared tap listener. The first overload handles a plain row tap according to mode, the
     * second handles a row's action button by position, and the third is empty.
     */
    SectionedListAdapter.onItemClickListener onItemClick = new SectionedListAdapter.onItemClickListener() {

        @Override
        public void onItemClick(SectionedListAdapter.SelectedSectionData selectedSectionData) {
            // Each mode branch reads DID_Str_All or FID_Str_List with dataIndex, relying on
            // onCreateView having added items in the same order as those lists.
            if (mode == 11) //Card
            {
                get_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                Bundle send = new Bundle();
                send.putString("DID", get_DID_Str);
                // The key "Command_OTA_IPA " contains a trailing space, and every branch here uses
                // that exact spelling, so the receiving fragment has to read the same key.
                send.putString("Command_OTA_IPA ", "Command_IPA");

                // Locks reporting protocol 07 open IPA_Pass_Activity_007 and all others open
                // IPA_Pass_Activity; both go under the same fragment tag.
                boolean isProtocol_07 = getParam_Obj.IsProtocol_07(get_DID_Str);
                if (isProtocol_07) {
                    IPA_Pass_Activity_007 target1 = new IPA_Pass_Activity_007();
                    Fragment_Initial.Initial_FragParam(fa, target1, send, true, "IPA_Pass_ActivityFragment");
                } else {
                    IPA_Pass_Activity target1 = new IPA_Pass_Activity();
                    Fragment_Initial.Initial_FragParam(fa, target1, send, true, "IPA_Pass_ActivityFragment");

                }

            } else if (mode == 12) //Pin
            {
                get_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                Bundle send = new Bundle();
                send.putString("DID", get_DID_Str);
                send.putString("Command_OTA_IPA ", "Command_IPA_Pass");

                boolean isProtocol_07 = getParam_Obj.IsProtocol_07(get_DID_Str);
                if (isProtocol_07) {
                    IPA_Pass_Activity_007 target1 = new IPA_Pass_Activity_007();
                    Fragment_Initial.Initial_FragParam(fa, target1, send, true, "IPA_Pass_ActivityFragment");
                } else {
                    IPA_Pass_Activity target1 = new IPA_Pass_Activity();
                    Fragment_Initial.Initial_FragParam(fa, target1, send, true, "IPA_Pass_ActivityFragment");

                }
            } else if (mode == 16) //CloneParameter
            {
                // In clone mode the tapped lock is the source and get_DID_Str, left by the earlier
                // selection, is the target; GetLockList already left the target out of this list.
                final String CloneDID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                String DeviceName = Infos.singleton().getLockNameByDID(CloneDID_Str);
                final a_CustomDialog aD1 = new a_CustomDialog(fa);
                aD1.show();
                aD1.setMessageText(R.string.Tran_DeleteLock_cont1);
                aD1.setTitleText(String.format(fa.getString(R.string.CloneFromMsg_Title), DeviceName));
                aD1.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {
                    @Override
                    public void onClick(boolean value) {
                        //Copy Parameter
                        Cursor clone_cs = Infos.singleton().W_db_Open("Run",
                                "select ParamID_Str, Value, Value_Str from tbModalParam " +
                                        " where DID_Str= ? and Value is not null and Value_Str is not null ",
                                new String[]{CloneDID_Str}, MyApp.mContext, true, null, "");
                        clone_cs.moveToFirst();
                        // Copies each source parameter row into the target's row with the same
                        // ParamID_Str when a_API_SetProperty.IsCloneItem allows it. Every branch
                        // advances the cursor exactly once, so the counting loop and the cursor
                        // stay in step.
                        for (int i = 0; i < clone_cs.getCount(); i++) {
                            ContentValues update_cv = new ContentValues();
                            if (clone_cs.getString(0) != null) {
                                String ParamID_Str = clone_cs.getString(0);
                                if (a_API_SetProperty.IsCloneItem(ParamID_Str, CloneDID_Str, get_DID_Str)) {
                                    update_cv.put("Value", clone_cs.getBlob(1));
                                    update_cv.put("Value_Str", clone_cs.getString(2));
                                    // ParamSync = 1 marks the copied value for sending.
                                    // SeperateLoad sums ParamSync per lock, so the target's home
                                    // row shows the sync indicator until it is cleared.
                                    update_cv.put("ParamSync", "1");
                                    Infos.singleton().W_db_Open("Update",
                                            "DID_Str= ? and ParamID_Str= ?",
                                            new String[]{get_DID_Str, ParamID_Str}, MyApp.mContext, false, update_cv, "tbModalParam");
                                    clone_cs.moveToNext();
                                } else
                                    clone_cs.moveToNext();
                            } else
                                clone_cs.moveToNext();
                        }
                        clone_cs.close();
                        // Passing null is fine because onBackPress ignores its view; it pops this
                        // picker off the back stack.
                        onBackPress.onClick(null);

                    }
                }, true, 0);
            } else if (mode == 17) //choose the source lock
            {
                // Mode 17 only records the source lock and opens a new instance in mode 18. That
                // instance lists KIC locks other than the source.
                final String SourceDID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                String SCX = Infos.singleton().getLockNameByDID(SourceDID_Str);

                Bundle send = new Bundle();
                send.putInt("input_mode", 18);
                send.putString("Source_DID_Str", SourceDID_Str);
                QuaretorActivity target = new QuaretorActivity();
                Fragment_Initial.Initial_FragParam(fa, target, send, true, "QuaretorActivityFragment");
            } else if (mode == 18) //choose the target lock
            {
                // Mode 18: the tapped lock is the target, and get_SourceLock_DID was filled from
                // the "Source_DID_Str" argument in onCreateView.
                final String TargetDID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                String SCX = Infos.singleton().getLockNameByDID(get_SourceLock_DID);
                String trueText = Infos.singleton().getLockNameByDID(TargetDID_Str);

                final a_CustomDialog aD1 = new a_CustomDialog(fa);
                aD1.show();
                aD1.setMessageText(R.string.Tran_DeleteLock_cont1);
                aD1.setTitleText(String.format(fa.getString(R.string.CloneLock_Title), SCX, trueText));
                aD1.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {
                    @Override
                    public void onClick(boolean value) {
                        // copy every card client of the source lock that the target lock does not have yet
                        Cursor clone_cs = Infos.singleton().W_db_Open("Run",
                                "select UserName, NickNM, FID, FID_Str, AR_Type from tbClientList " +
                                        " where DID_Str= ? and SN_Str <> '0000' and IsCard = 'C' " +
                                        "and ClientStatus<> 'D' and ClientStatus<> 'E'  and SuspendFlag <> '1' ",
                                new String[]{get_SourceLock_DID}, MyApp.mContext, true, null, "");
                        // Walks the source lock's active card clients. The query skips the row
                        // with SN_Str 0000, deleted and status E rows, and suspended clients.
                        clone_cs.moveToFirst();
                        for (int i = 0; i < clone_cs.getCount(); i++) {
                            // The two 0xFF bytes in lc go into both the new client row and every
                            // copied access right.
                            byte[] did = String_Byte.HextoByteArray(TargetDID_Str);
                            byte[] lc = {(byte) 0xFF, (byte) 0xFF};
                            String uNM = clone_cs.getString(0);
                            String nNM = clone_cs.getString(1);
                            byte[] FID = clone_cs.getBlob(2);
                            String FID_Str = clone_cs.getString(3);
                            String AR_Type = clone_cs.getString(4);
                            // Asks Infos for the target lock's add-command serial number once per
                            // copied client and stores it with the new client row.
                            int addCommSN = Infos.singleton(fa).getAddCommSN(TargetDID_Str, 1);
                            Cursor userlist = Infos.singleton().W_db_Open("Run",
                                    "select * from tbClientList " +
                                            "where DID_Str= ? and FID_Str = ? ",
                                    new String[]{TargetDID_Str, FID_Str}, MyApp.mContext, true, null, "");
                            // A client whose FID is already on the target is skipped. The lookup
                            // cursor is closed and the outer cursor advanced before continue, so
                            // running the clone twice adds no duplicates.
                            if (userlist.getCount() > 0) //client already exists on the target lock
                            {
                                userlist.close();
                                clone_cs.moveToNext();
                                continue;
                            }
                            userlist.close();

                            // Removes this FID's access rights on the target, plus any rows with
                            // an empty DID_Str, before the copies are appended, so the target ends
                            // up with exactly the source's rights.
                            Infos.singleton().W_db_Open("Delete",
                                    "Delete FROM tbAccessRight_4Byte " +
                                            "where DID_Str='' or (DID_Str= ? and FID_Str=?) ",
                                    new String[]{TargetDID_Str, FID_Str}, MyApp.mContext, false, null, "");
                            // The copy is stored as a card client ("C") with status "KnownCard"
                            // and the source's user name, nickname, FID and access-right type.
                            Infos.singleton().appendClientList(did, "", lc, uNM, "Y",
                                    "", System.currentTimeMillis(),
                                    nNM, "", "", "", "", FID, FID_Str,
                                    "C", null, null, null, 0L, 0L, "", "", "", "KnownCard",
                                    addCommSN, "1", "1", AR_Type, "tbClientList");
                            //copy the client's access rights
                            Cursor ac = Infos.singleton().W_db_Open("Run",
                                    "select FID_Str, WeekMark, StartTime, EndTime, SuspendFlag from tbAccessRight_4byte " +
                                            " where DID_Str= ? and FID_Str= ? ",
                                    new String[]{get_SourceLock_DID, FID_Str}, MyApp.mContext, true, null, "");
                            if (ac.getCount() > 0) {
                                ac.moveToFirst();
                                // Each access-right row is appended with its loop index j as the
                                // slot argument, so the copies keep the source cursor's order.
                                for (int j = 0; j < ac.getCount(); j++) {
                                    String WeekMark = ac.getString(1);
                                    int st = ac.getInt(2);
                                    int et = ac.getInt(3);
                                    String Suspend = ac.getString(4);
                                    Infos.singleton().appendAccessRight_4byte(
                                            TargetDID_Str, FID_Str, lc, WeekMark, st, et, "0", "",
                                            Suspend, "",
                                            null, j, "tbAccessRight_4byte");
                                    ac.moveToNext();
                                }
                            }
                            ac.close();
                            // Queues a Wi-Fi clone request for this card and starts
                            // PendingRequestService to send it; this runs once per copied client.
                            Wifi_Sync sync = new Wifi_Sync();
                            sync.Wifi_CloneCard(TargetDID_Str, FID_Str, fa);
                            PendingRequestService.start(fa);
                            clone_cs.moveToNext();
                        }
                        clone_cs.close();
                        // After the loop the user is told a sync is needed, then the client home
                        // page is chosen and a "Refresh" event is posted to redraw it.
                        MyHandler.ShowMsg(fa.getString(R.string.UI_RequireSync_title), fa.getString(R.string.UI_RequireSync_cont),
                                fa.getString(R.string.close), false, fa);

                        MyApp.ListPage = "HomeClient";
                        CoreDB.RefreshUI RefreshUI_event = new CoreDB.RefreshUI("Refresh", true);
                        MyApp.handler_event_UI.post(RefreshUI_event);


                    }
                }, true, 0);
            } else if (mode == 13 || mode == 14)
            {
                // Net code (13) and variable code (14) settings open only when Infos reports the
                // lock's net code as synced; otherwise a sync-required message is shown instead.
                get_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                if (Infos.singleton().IsNetCodeSynced(get_DID_Str)) {
                    Bundle send = new Bundle();
                    send.putString("DID", get_DID_Str);
                    if (mode == 13)
                        send.putString("Command_OTA_IPA ", "Command_NetCode");
                    else if (mode == 14)
                        send.putString("Command_OTA_IPA ", "Command_VariCode");

                    Netcode_Setting target = new Netcode_Setting();
                    Fragment_Initial.Initial_FragParam(fa, target, send, true, "Netcode_SettingFragment");
                } else {
                    // The handler is constructed first and then fetched through getInstance into
                    // QuaretorMain_1.mMsg, the same pairing used before the other ShowMsg calls in
                    // this listener.
                    new MyHandler(fa, null, "", "");
                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                    String msg = fa.getString(R.string.SyncNetCode_cont);
                    MyHandler.ShowMsg(fa.getString(R.string.UI_RequireSync_title), msg,
                            fa.getString(R.string.cancel), false, fa);
                }
            } else if (mode == 3)  // Unlock
            {
                // Admin lock rows are built with itemDataType 1 or 4 and client lock rows with 2
                // in AdminLockList, so the type tells whether gateway control may apply.
                if (selectedSectionData.item.itemDataType == 1 || selectedSectionData.item.itemDataType == 4) {
                    get_DID_Str = ((SectionedListAdapter.LockItemData) selectedSectionData.item).DID_modal;

                    // A terminated lock shows the code-lock message and nothing else happens; this
                    // check comes before every lock action in this listener.
                    if (!CheckCodelock_Alarm(get_DID_Str))
                        return;

                    Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT MACID FROM tbDeviceList where DID_Str=?",
                            new String[]{get_DID_Str}, fa, true, null, "");
                    String MACID = "";
                    cs.moveToFirst();
                    if (cs.getCount() > 0)
                        MACID = cs.getString(0);
                    cs.close();

                    // a gateway-paired lock with a known lock state is driven remotely over wifi
                    int Lock_index_temp = MyApp.LockMac.DID_Str.indexOf(get_DID_Str);
                    String GW_Status = "";
                    boolean isGatewayControl = false;
                    // Gateway control needs the lock in MyApp.LockMac with TYPE "2", a paired
                    // gateway, and a gateway lock status of "1" or "2". Status "1" asks to confirm
                    // a lock, status "2" asks to confirm an unlock.
                    if (Lock_index_temp >= 0) {
                        String Lock_Type_temp = MyApp.LockMac.TYPE.get(Lock_index_temp);
                        if (Infos.singleton().IsGatewayPaired(get_DID_Str) && Lock_Type_temp.equals("2")) {
                            GW_Status = MyApp.LockMac.GatewayLockStatus.get(Lock_index_temp);
                            isGatewayControl = GW_Status.equals("1") || GW_Status.equals("2");
                        }
                    }

                    if (isGatewayControl) {
                        // While Wifi_Unlock still counts earlier remote commands for this lock,
                        // the user only gets a warning that includes the count, and nothing new is
                        // sent.
                        int remote_count = Wifi_Unlock.CheckRemoteUnlock(get_DID_Str);
                        if (remote_count > 0) {
                            String warn = String.format(fa.getString(R.string.UI_gw_unlock_warn_cont),
                                    Integer.toString(remote_count));
                            MyHandler.ShowMsg(Infos.singleton().getLockNameByDID(get_DID_Str),
                                    warn, fa.getString(R.string.close), true, fa);
                        } else if (Check_Wifi.isWifiConnected(fa)) {
                            // UI refresh stays blocked while the confirm dialog is open;
                            // run_BlockUI first checks after 5000 ms and releases the block once
                            // dlg is no longer showing.
                            MyApp.block_freshUI = true;
                            new Handler().postDelayed(run_BlockUI, 5000L);
                            if (dlg != null) {
                                if (dlg.isShowing())
                                    dlg.dismiss();
                            }
                            dlg = new a_CustomDialog(fa);
                            dlg.show();
                            if (GW_Status.equals("1"))
                                dlg.setMessageText(R.string.UI_confirm_gw_lock);
                            else if (GW_Status.equals("2"))
                                dlg.setMessageText(R.string.UI_confirm_gw_unlock);
                            dlg.setTitleText(Infos.singleton().getLockNameByDID(get_DID_Str));
                            final String PassGW_Status = GW_Status;
                            dlg.setPositiveButton(R.string.Tran_UI_General_Confirm, new a_CustomDialog.onPositiveClickListener() {
                                @Override
                                public void onClick(boolean value) {
                                    long StartTime = System.currentTimeMillis();
                                    // Each remote command is valid for 120000 ms, two minutes from
                                    // the moment of confirming.
                                    long EndTime = StartTime + 120000L;
                                    int param_index = new ParamConvert(MyApp.mContext).getIndexByDID(get_DID_Str);
                                    boolean isInstantLock;
                                    boolean isInstantUnlock;
                                    // The instant flags come from MyApp.getParam at the lock's
                                    // parameter index; a lock without a parameter entry treats
                                    // both as off.
                                    if (param_index >= 0) {
                                        isInstantLock = MyApp.getParam.Is_remote_instant_locking.get(param_index).equals("1");
                                        isInstantUnlock = MyApp.getParam.Is_remote_instant_unlocking.get(param_index).equals("1");
                                    } else {
                                        isInstantUnlock = false;
                                        isInstantLock = false;
                                    }
                                    String second_MP_Str = String.format(fa.getString(R.string.UI_send_gw_unlock),
                                            Infos.singleton().getLockNameByDID(get_DID_Str));
                                    // Status "1" with instant locking sends Remote_Lock and
                                    // switches the message to the lock text. Status "2" with
                                    // instant unlocking sends Remote_Unlock. Every other case
                                    // sends Unlock and keeps the unlock text.
                                    if (PassGW_Status.equals("1")) {
                                        if (isInstantLock) {
                                            comm_request.Wifi_Comm(get_DID_Str, "", "Remote_Lock", StartTime, EndTime,
                                                    null, null, fa, "");
                                            second_MP_Str = String.format(fa.getString(R.string.UI_send_gw_lock),
                                                    Infos.singleton().getLockNameByDID(get_DID_Str));
                                        } else {
                                            comm_request.Wifi_Comm(get_DID_Str, "", "Unlock", StartTime, EndTime,
                                                    null, null, fa, "");
                                        }
                                    } else if (PassGW_Status.equals("2")) {
                                        if (isInstantUnlock) {
                                            comm_request.Wifi_Comm(get_DID_Str, "", "Remote_Unlock", StartTime, EndTime,
                                                    null, null, fa, "");
                                        } else {
                                            comm_request.Wifi_Comm(get_DID_Str, "", "Unlock", StartTime, EndTime,
                                                    null, null, fa, "");
                                        }
                                    }
                                    // Adds the lock to MyApp.ShowRemoteUI only if it is not
                                    // already there, so each DID appears at most once.
                                    if (MyApp.ShowRemoteUI.size() > 0) {
                                        if (MyApp.ShowRemoteUI.indexOf(get_DID_Str) == -1)
                                            MyApp.ShowRemoteUI.add(get_DID_Str);
                                    } else
                                        MyApp.ShowRemoteUI.add(get_DID_Str);
                                    PendingRequestService.start(fa);
                                    // Starts the CheckRemoteUnlock poll immediately. It repeats
                                    // every second while commands are pending and shows the
                                    // timeout dialog once the count drops to zero or below.
                                    new Handler().postDelayed(CheckRemoteUnlock, 0L);
                                    ShowRemoteMsg(Infos.singleton().getLockNameByDID(get_DID_Str), second_MP_Str,
                                            fa.getString(R.string.close));
                                }
                            }, true, R.string.cancel);
                        } else {
                            MyHandler.ShowMsg(fa.getString(R.string.connection_failed),
                                    fa.getString(R.string.check_network_availability),
                                    fa.getString(R.string.cancel), true, fa);
                        }
                    } else {
                        // The Bluetooth path needs the adapter switched on and no lock tap in the
                        // last three seconds.
                        if (!QuaretorMain_1.EnableBlueTooth())
                            return;

                        if (BlockUI)
                            return;

                        // Appends a timestamped start line to UnlockTime.txt, marking when the
                        // Bluetooth unlock began.
                        file_stream.writeText_continue("Info1", "UnlockTime.txt",
                                "Start: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        new MyHandler(fa, null, "", get_DID_Str);
                        QuaretorMain_1.mMsg = MyHandler.getInstance();
                        // The action code is stored in GlobalVar before the scan starts, so the
                        // scan can use it when it reaches the lock.
                        GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(get_DID_Str);

                        if (new a_getActionCode_Unlock().IsLocked_Deadbolt(get_DID_Str))
                            MyHandler.ShowMsg(fa.getString(R.string.ShowUnlock_title), fa.getString(R.string.ShowUnlock_title),
                                    fa.getString(R.string.close), true, fa);
                        else
                            MyHandler.ShowMsg(fa.getString(R.string.ShowLock_title), fa.getString(R.string.ShowLock_title),
                                    fa.getString(R.string.close), true, fa);

                        // BlockUI is raised only after the message is shown, so a second tap
                        // within 3000 ms returns at the check above.
                        BlockUI = true;
                        Block_UI();
                        ClearGlobal_Var NullVar = new ClearGlobal_Var();
                        GlobalVar.ManualLock = true;
                        GlobalVar.RunAutoEvent = false;

                        // API 21 and later use AutoScan_21, built for the Bluetooth LE scanner
                        // interface that Android 5.0 added; older systems use AutoScan. Both start
                        // in "Unlock" mode for this DID.
                        if (Build.VERSION.SDK_INT >= 21)
                            new AutoScan_21(true, get_DID_Str, "Unlock");
                        else
                            new AutoScan(true, get_DID_Str, "Unlock");
                    }
                } else if (selectedSectionData.item.itemDataType == 2) {
                    // Client lock rows always use Bluetooth: there is no gateway branch here, and
                    // GlobalVar.RunAutoEvent is left unchanged.
                    get_DID_Str = ((SectionedListAdapter.LockItemData) selectedSectionData.item).DID_modal;

                    if (!CheckCodelock_Alarm(get_DID_Str))
                        return;

                    int Lock_index_temp = MyApp.LockMac.DID_Str.indexOf(get_DID_Str);
                    if (Lock_index_temp >= 0) {
                        String Lock_Type_temp = MyApp.LockMac.TYPE.get(Lock_index_temp);
                        GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(get_DID_Str);
                    }

                    if (!QuaretorMain_1.EnableBlueTooth())
                        return;

                    if (BlockUI)
                        return;

                    new MyHandler(fa, null, "", get_DID_Str);
                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                    GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(get_DID_Str);

                    boolean isLocked_ShowUnlock = new a_getActionCode_Unlock().IsLocked_Deadbolt(get_DID_Str);

                    if (!isLocked_ShowUnlock)
                        MyHandler.ShowMsg(fa.getString(R.string.ShowLock_title), fa.getString(R.string.ShowLock_title),
                                fa.getString(R.string.close), true, fa);
                    else
                        MyHandler.ShowMsg(fa.getString(R.string.ShowUnlock_title), fa.getString(R.string.ShowUnlock_title),
                                fa.getString(R.string.close), true, fa);

                    BlockUI = true;
                    Block_UI();

                    Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT MACID FROM tbDeviceList where DID_Str=?",
                            new String[]{get_DID_Str}, fa, true, null, "");
                    String MACID = "";
                    cs.moveToFirst();
                    if (cs.getCount() > 0)
                        MACID = cs.getString(0);
                    cs.close();
                    ClearGlobal_Var NullVar = new ClearGlobal_Var();
                    GlobalVar.ManualLock = true;

                    if (Build.VERSION.SDK_INT >= 21)
                        new AutoScan_21(true, get_DID_Str, "Unlock");
                    else
                        new AutoScan(true, get_DID_Str, "Unlock");
                }
            } else if (mode == 4) {
                // P2P_Activity reads the lock from GlobalVar.DID_Get_Str, LogList from its "DID"
                // argument.
                GlobalVar.DID_Get_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                Bundle send = new Bundle();
                send.putInt("input_mode", 0);
                send.putString("DID", GlobalVar.DID_Get_Str);
                Fragment_Initial.Initial_FragParam(fa, new LogList(), send, true, "LogListFragment");
            } else if (mode == 5) {
                // Mode 5 taps open another instance in mode 5, whose adapter uses the "FW_Update"
                // style, unless there are no admin locks.
                if (!Admin_zeroTag) {
                    MyApp.NowState = "";
                    Bundle input = new Bundle();
                    input.putInt("input_mode", 5);
                    QuaretorActivity bA = new QuaretorActivity();
                    Fragment_Initial.Initial_FragParam(fa, bA, input, true, "QuaretorActivityFragment");
                }
            } else if (mode == 6) {
                // Mode 6 lists only locks whose Mimetype passes the odd-number test in
                // GetLockList; the tap opens P2P_Activity with the DID in the extra and in
                // GlobalVar.
                GlobalVar.DID_Get_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                Intent mP2P_Activity = new Intent(fa, P2P_Activity.class);
                mP2P_Activity.putExtra("DID", GlobalVar.DID_Get_Str);
                startActivity(mP2P_Activity);
            } else if (mode == 7) //AddClient
            {
                // Add-client mode: the chosen lock must either be cloud-centric, already hold a
                // tbPRC_TID row, or be handled by QuaretorMain_1.ShowLeash.
                Email_Exist = false;
                GlobalVar.DID_Get_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                String Selected_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                ContentValues mContentValues = new ContentValues();
                Cursor crd = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? ",
                        new String[]{GlobalVar.DID_Get_Str}, fa, true, null, "");
                int NO_TID_Status = crd.getCount();
                // With no TID row on a lock that is not cloud-centric, and ShowLeash returning
                // false, the error status is set to NO_TID and a sync message is shown instead of
                // adding.
                if (!Infos.singleton().IsCloudCentri() && crd.getCount() <= 0
                        && !QuaretorMain_1.ShowLeash(Selected_DID_Str, false, fa)) {
                    GlobalVar.ErrorStatus = "NO_TID";
                    new MyHandler(fa, null, "", GlobalVar.DID_Get_Str);
                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                    String msg = fa.getString(R.string.UI_NO_TID_cont1);
                    MyHandler.ShowMsg(fa.getString(R.string.UI_RequireSync_title), msg,
                            fa.getString(R.string.close), false, fa);
                } else if (fa.getIntent() != null) {
                    Bundle bundle = getArguments();
                    // Account, public key, client name and client app version come from the
                    // arguments the previous page passed to this instance.
                    Account = bundle.getString("email_mode");
                    PubKey = bundle.getByteArray("PublicKey");
                    UserNM = bundle.getString("ClientNM");
                    ParamConvert getParam = new ParamConvert(fa);
                    boolean isProtocol_07 = getParam.IsProtocol_07(GlobalVar.DID_Get_Str);
                    int client_ver = bundle.getInt("ClientVer");
                    String isOldKIC = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(Selected_DID_Str);

                    // Rejects client apps that are too old: a KIC lock needs ClientVer 12 or
                    // higher, and a protocol 07 lock needs 7 or higher. For example, ClientVer 10
                    // on a KIC lock shows the old-app dialog and returns after closing crd.
                    if ((isOldKIC.equals("kic") && client_ver < 12) ||
                            (isProtocol_07 && client_ver < 7))
                    {
                        if (dlg != null) {
                            if (dlg.isShowing())
                                dlg.dismiss();
                        }
                        dlg = new a_CustomDialog(fa);
                        dlg.show();
                        dlg.setProgressBar(false);
                        dlg.setTitleText(R.string.Client_OldApp_title);
                        dlg.setMessageText(R.string.Client_OldApp_cont);
                        dlg.setMessageICon(R.drawable.message_warning);
                        crd.close();
                        return;
                    }

                    Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and (FID_Str= ? or Email= ?)and (ClientStatus<>'D') and (ClientStatus<>'E') and (ClientStatus<>'F')",
                            new String[]{GlobalVar.DID_Get_Str, FID_Str, Account},
                            fa, true, null, "");

                    if (cs.getCount() <= 0) {
                        Cursor cs_F = Infos.singleton().W_db_Open("Run", "SELECT DID_Str, FID FROM tbClientList where DID_Str= ? and Email= ? and ClientStatus='F'",
                                new String[]{GlobalVar.DID_Get_Str, Account},
                                fa, true, null, "");
                        cs_F.getCount();
                        cs_F.close();
                    }
                    cs.close();
                    if (!Email_Exist) {
                        // Passes the lock, account, public key, FID and name to Phone_OTA_Client
                        // in mode 7 with the "Add_Client" command.
                        Bundle send = new Bundle();
                        send.putString("DID", GlobalVar.DID_Get_Str);
                        send.putInt("input_mode", 7);
                        send.putString("email_mode", Account);
                        send.putByteArray("PublicKey", PubKey);
                        send.putString("FID_Str", FID_Str);
                        send.putString("ClientNM", UserNM);
                        send.putString("Command_OTA_IPA ", "Add_Client");

                        Phone_OTA_Client target = new Phone_OTA_Client();
                        Fragment_Initial.Initial_FragParam(fa, target, send, true, "Phone_OTA_ClientFragment");
                    }
                }
                crd.close();

            } else if (mode == 15) //KnownCard
            {
                // Known-card mode: the chosen lock and the card FID go to the IPA page with the
                // "ChooseCard" command, using the protocol 07 page where it applies.
                get_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                Bundle send = new Bundle();
                send.putString("DID", get_DID_Str);
                send.putString("FID_Str", get_KnownCardFID);
                send.putString("Command_OTA_IPA ", "ChooseCard");

                boolean isProtocol_07 = getParam_Obj.IsProtocol_07(get_DID_Str);
                if (isProtocol_07) {
                    IPA_Pass_Activity_007 target1 = new IPA_Pass_Activity_007();
                    Fragment_Initial.Initial_FragParam(fa, target1, send, true, "IPA_Pass_ActivityFragment");
                } else {
                    IPA_Pass_Activity target1 = new IPA_Pass_Activity();
                    Fragment_Initial.Initial_FragParam(fa, target1, send, true, "IPA_Pass_ActivityFragment");
                }
            } else if (mode == 8)
            {
                // Mode 8 stores the chosen client's FID in GlobalVar.FID_Other, looks up that
                // client's e-mail and finishes the host activity.
                GlobalVar.FID_Other = FID_Str_List.get(selectedSectionData.dataIndex);
                String UserEmail = "";

                Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT Email FROM tbClientList where FID_Str=? ",
                        new String[]{GlobalVar.FID_Other}, fa, true, null, "");

                if (cs.getCount() > 0) {
                    cs.moveToFirst();
                    UserEmail = cs.getString(0);
                }
                cs.close();
                Intent refReturn = new Intent();
                refReturn.putExtra("Account", UserEmail);
                fa.finish();
            }
        }

        @Override
        public void onItemClick(SectionedListAdapter.SelectedSectionData selectedSectionData, int position) {
            // position selects the action: 0 opens details, 1 suspends or resumes, 2 opens the
            // log, 3 syncs, 4 deletes a client, 6 opens lock actions. Position 5 does nothing, and
            // any other value falls through to the home admin-row branch.
            final Infos mInfos = Infos.singleton(fa);

            if (position == 0) {
                // In client mode a row opens EditUserLockInfo for that client, then SetWifiParam
                // is run for the lock after the fragment has been requested.
                if (mode == 1 && !Client_zeroTag) {
                    get_FID_Str = FID_Str_List.get(selectedSectionData.dataIndex);
                    get_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);

                    if (!CheckCodelock_Alarm(get_DID_Str))
                        return;

                    QuaretorActivity management = new QuaretorActivity();
                    Bundle send = new Bundle();
                    send.putInt("input_mode", 0);
                    send.putString("DID", get_DID_Str);
                    send.putString("FID_Str", get_FID_Str);

                    EditUserLockInfo target = new EditUserLockInfo();
                    Fragment_Initial.Initial_FragParam(fa, target, send, true, "EditUserLockInfoFragment");

                    QuaretorActivity_sub db1 = new QuaretorActivity_sub();
                    db1.SetWifiParam(get_DID_Str, fa);
                } else if (!Admin_zeroTag || !Client_zeroTag) {
                    Bundle send = new Bundle();
                    send.putInt("input_mode", 1);
                    if ((selectedSectionData.item.itemDataType == 1 ||
                            selectedSectionData.item.itemDataType == 4) && !Admin_zeroTag) {
                        get_DID_Str = ((SectionedListAdapter.LockItemData) selectedSectionData.item).DID_modal;
                    }
                    if (selectedSectionData.item.itemDataType == 2 && !Client_zeroTag) {
                        get_DID_Str = ((SectionedListAdapter.LockItemData) selectedSectionData.item).DID_modal;
                        send.putInt("input_mode", 0);
                    }
                    // GlobalVar.DID_Get_OTA is set only when the lock exists in tbDeviceList,
                    // while DID_Get_Str is set in every case.
                    Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT DID FROM tbDeviceList where DID_Str=? ",
                            new String[]{get_DID_Str}, fa, true, null, "");

                    if (cs.getCount() > 0) {
                        cs.moveToFirst();
                        GlobalVar.DID_Get_OTA = get_DID_Str;
                    }
                    cs.close();
                    GlobalVar.DID_Get_Str = get_DID_Str;
                    send.putString("DID", get_DID_Str);

                    if (selectedSectionData.item.itemDataType != 1 &&
                            selectedSectionData.item.itemDataType != 4) {
                        send.putString("FID_Str", Infos.singleton(fa).getFid());
                        GuestAccessLockInfo NotDelete_target = new GuestAccessLockInfo();
                        Fragment_Initial.Initial_FragParam(fa, NotDelete_target, send, true, "GuestAccessLockInfoFragment");
                    } else {
                        QuaretorActivity Delete_owner = new QuaretorActivity();
                        a_DeleteableListInfo Delete_target = new a_DeleteableListInfo();
                        Fragment_Initial.Initial_FragParam(fa, Delete_target, send, true, "a_DeleteableListInfoFragment");
                    }
                }
            } else if (position == 2) {
                // The log opens only for a lock that is not terminated and not handled by
                // ShowLeash, which returns true when it has taken over.
                String DID_Str = ((SectionedListAdapter.LockItemData) selectedSectionData.item).DID_modal;

                if (!CheckCodelock_Alarm(DID_Str))
                    return;

                if (QuaretorMain_1.ShowLeash(DID_Str, true, fa))
                    return;

                Bundle send = new Bundle();
                send.putInt("input_mode", 0);
                send.putString("DID", DID_Str);

                LogList target = new LogList();
                Fragment_Initial.Initial_FragParam(fa, target, send, true, "LogListFragment");
            } else if (position == 3) {  //Sync
                // Sync: marks the lock for sync in the database, starts a "Sync_Only" scan and
                // shows a message. Nothing happens if Bluetooth cannot be enabled.
                if (QuaretorMain_1.EnableBlueTooth()) {
                    String DID_Str = ((SectionedListAdapter.LockItemData) selectedSectionData.item).DID_modal;

                    if (!CheckCodelock_Alarm(DID_Str))
                        return;

                    API_Check_BeforeSync.Update_SyncDB(DID_Str);
                    ClearGlobal_Var NullVar = new ClearGlobal_Var();
                    GlobalVar.ManualLock = true;

                    if (Build.VERSION.SDK_INT >= 21)
                        new AutoScan_21(true, DID_Str, "Sync_Only");
                    else
                        new AutoScan(true, DID_Str, "Sync_Only");

                    new MyHandler(fa, null, "", "");
                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                    String msg = fa.getString(R.string.SyncOnly_cont);
                    MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title), msg,
                            fa.getString(R.string.cancel), true, fa);
                }
            } else if (position == 4) { //Delete client
                // Delete client: the row's DID and FID come from the parallel lists at dataIndex.
                get_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                get_FID_Str = FID_Str_List.get(selectedSectionData.dataIndex);

                if (!CheckCodelock_Alarm(get_DID_Str))
                    return;

                if (QuaretorMain_1.ShowLeash(get_DID_Str, true, fa))
                    return;

                // A client whose slot reads "ffff" is not deleted here; the user is asked to sync
                // the lock first.
                if (Infos.singleton().getSN_Str_Client(get_DID_Str, get_FID_Str).equals("ffff")) {
                    new MyHandler(fa, null, "", get_DID_Str);
                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                    String msg3 = fa.getString(R.string.UI_RequireSync_cont);
                    MyHandler.ShowMsg(fa.getString(R.string.UI_RequireSync_title), msg3,
                            fa.getString(R.string.close), true, fa);
                    return;
                }

                if (dlg != null) {
                    if (dlg.isShowing())
                        dlg.dismiss();
                }
                dlg = new a_CustomDialog(fa);
                dlg.show();
                dlg.setProgressBar(false);
                // The confirm text names the client through its nickname lookup, and the title
                // notes that the change applies after the phone touches the lock.
                String NickNM = Infos.singleton(fa).getUserNameByFID(get_FID_Str);
                dlg.setTitleText(R.string.note_action_apply_after_touch_lock_title);
                dlg.setMessageText(String.format(getString(R.string.note_action_apply_after_touch_lock), NickNM));

                dlg.setPositiveButton(R.string.confirm, new a_CustomDialog.onPositiveClickListener() {
                    @Override
                    public void onClick(boolean value) {
                        byte[] FID = String_Byte.HextoByteArray(get_FID_Str);
                        int CommSN = mInfos.getAddCommSN(get_DID_Str, 1);
                        int AdminSN = mInfos.getAdminRollingNO(get_DID_Str);
                        String ClientType = Infos.singleton().getClientType(get_DID_Str, get_FID_Str);
                        boolean isDeleteTID = false;
                        // Clients of type "O" or "M" on a cloud-centric account are deleted
                        // through the server; every other client is deleted locally and queued for
                        // the lock.
                        if (ClientType.equals("O") || ClientType.equals("M"))
                            isDeleteTID = true;

                        if (isDeleteTID && Infos.singleton().IsCloudCentri()) {
                            final a_CustomDialog aD0 = new a_CustomDialog(fa);
                            aD0.show();
                            aD0.setTitleText(R.string.please_wait);
                            aD0.setMessageText(R.string.please_wait);

                            // The server call runs on a worker thread, and its outcome comes back
                            // to the UI as a posted RefreshUI event instead of a direct view
                            // update.
                            new Thread() {
                                @Override
                                public void run() {
                                    String RemoveEdge_Result = API_Delete_Client.DeleteClient_V2_Post(get_DID_Str, get_FID_Str);
                                    aD0.dismiss();

                                    final String ConnectResult;
                                    // Maps the server reply to event names: "Success" gives
                                    // AddClient_Result, a reply containing "NOT FOUND" gives "NOT
                                    // FOUND_" plus the client's name, an admin refusal gives
                                    // NotAdmin, and anything else gives ConnectFail.
                                    if (RemoveEdge_Result.equals("Success"))
                                        ConnectResult = "AddClient_Result";
                                    else if (RemoveEdge_Result.contains("NOT FOUND"))
                                        ConnectResult = "NOT FOUND_" + Infos.singleton().getUserNameByFID(get_FID_Str);
                                    else if (RemoveEdge_Result.contains("You are not the admin"))
                                        ConnectResult = "NotAdmin";
                                    else
                                        ConnectResult = "ConnectFail";

                                    CoreDB.RefreshUI RefreshUI_event = new CoreDB.RefreshUI(ConnectResult, true);
                                    MyApp.handler_event_UI.post(RefreshUI_event);
                                }
                            }.start();
                        } else {
                            // Local path: queues a Request_DeleteClient with the command and admin
                            // serial numbers, marks the client with ClientStatus D and DeleteCheck
                            // 1, and sets NeedDel_Sync on the lock.
                            Request_DeleteClient Request_DelClient = new Request_DeleteClient(fa, get_DID_Str, FID, CommSN, AdminSN);
                            PendingRequestMaker.singleton(fa).put(Request_DelClient);
                            ContentValues update_temp = new ContentValues();
                            update_temp.put("DeleteCheck", "1");
                            update_temp.put("ClientStatus", "D");
                            Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?",
                                    new String[]{get_DID_Str, get_FID_Str}, fa, false, update_temp, "tbClientList");

                            update_temp.clear();
                            update_temp.put("NeedDel_Sync", "1");
                            Infos.singleton().W_db_Open("Update", "DID_Str= ? ",
                                    new String[]{get_DID_Str}, fa, false, update_temp, "tbDeviceList");

                            // When the lock has tbModalParam 12 set to "01", a Wi-Fi delete is
                            // also queued and the pending-request service is started.
                            Cursor cs_s = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbModalParam where DID_Str= ? and (ParamID_Str='12' and Value_Str='01')",
                                    new String[]{get_DID_Str}, fa, true, null, "");
                            if (cs_s.getCount() > 0) {
                                ParamConvert getParam = new ParamConvert(MyApp.mContext);
                                Wifi_Sync sync = new Wifi_Sync();
                                // Protocol 07 locks use Wifi_DeletClient2; all others use
                                // Wifi_DeletClient.
                                if (getParam.IsProtocol_07(get_DID_Str)) {
                                    //WifiSync
                                    sync.Wifi_DeletClient2(get_DID_Str, get_FID_Str, fa);
                                } else {
                                    //WifiSync
                                    sync.Wifi_DeletClient(get_DID_Str, get_FID_Str, fa);
                                }
                                PendingRequestService.start(fa);
                            }
                            cs_s.close();
                            CoreDB.RefreshUI RefreshUI_event = new CoreDB.RefreshUI("AddClient_Result", true);
                            MyApp.handler_event_UI.post(RefreshUI_event);
                        }
                    }
                }, true, R.string.cancel);
            } else if (position != 5) {
                // Lock actions open LockActionDialog, whose choice comes back through
                // LockActionHandler with the DID in the message data.
                if (position == 6) { //Lock Action
                    String DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);

                    if (!CheckCodelock_Alarm(DID_Str))
                        return;

                    LockActionHandler handler = new LockActionHandler();
                    new LockActionDialog(handler, DID_Str, fa).show();
                } else if (position == 1) { //Suspend or resume client
                    // Suspend or resume one client of one lock, using the row's DID and FID.
                    get_DID_Str = DID_Str_All.get(selectedSectionData.dataIndex);
                    get_FID_Str = FID_Str_List.get(selectedSectionData.dataIndex);

                    if (!CheckCodelock_Alarm(get_DID_Str))
                        return;

                    boolean flag = false;
                    if (Infos.singleton().getClientType(get_DID_Str, get_FID_Str).equals("M")
                            || Infos.singleton().getClientType(get_DID_Str, get_FID_Str).equals("O"))
                        flag = true;

                    if (flag && Infos.singleton().IsCloudCentri()) {
                        // Toggle direction: a current suspend value containing "1" means the
                        // client is suspended, so final_IsSuspend becomes false and the server is
                        // asked to resume.
                        final boolean final_IsSuspend = !Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str).contains("1");

                        final a_CustomDialog aD0 = new a_CustomDialog(fa);
                        aD0.show();
                        aD0.setTitleText(R.string.please_wait);
                        aD0.setMessageText(R.string.please_wait);

                        new Thread() {
                            @Override
                            public void run() {
                                String RemoveEdge_Result = API_Suspend_Client.SuspendClient_V2_Post(get_DID_Str, get_FID_Str, final_IsSuspend);
                                aD0.dismiss();
                                final String ConnectResult;
                                if (RemoveEdge_Result.equals("Success"))
                                    ConnectResult = "AddClient_Result";
                                else if (RemoveEdge_Result.contains("NOT FOUND"))
                                    ConnectResult = "NOT FOUND_" + Infos.singleton().getUserNameByFID(get_FID_Str);
                                else if (RemoveEdge_Result.contains("You are not the admin"))
                                    ConnectResult = "NotAdmin";
                                else {
                                    LogShow.Log_Show("Auth Check", "Suspend ConnectFail :");
                                    ConnectResult = "ConnectFail";
                                }
                                CoreDB.RefreshUI RefreshUI_event = new CoreDB.RefreshUI(ConnectResult, true);
                                MyApp.handler_event_UI.post(RefreshUI_event);
                            }
                        }.start();
                        return;
                    }

                    // Local toggle: flips SuspendFlag between "0" and "1" and marks SuspendSync on
                    // both the client and the lock so the next sync carries the change.
                    if (QuaretorMain_1.ShowLeash(get_DID_Str, true, fa))
                        return;

                    ContentValues update_temp = new ContentValues();
                    if (Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str).contains("1"))
                        update_temp.put("SuspendFlag", "0");
                    else
                        update_temp.put("SuspendFlag", "1");

                    update_temp.put("SuspendSync", "1");
                    // Clearing dataA_temp makes the next open of the home page skip
                    // PureUpdateStatus and rebuild the list, so the new suspend state appears.
                    dataA_temp = null;
                    Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?",
                            new String[]{get_DID_Str, get_FID_Str}, fa, false, update_temp, "tbClientList");

                    update_temp.clear();
                    update_temp.put("SuspendSync", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? ",
                            new String[]{get_DID_Str}, fa, false, update_temp, "tbDeviceList");

                    CoreDB.RefreshUI RefreshUI_event = new CoreDB.RefreshUI("Client_Refresh", true);
                    MyApp.handler_event_UI.post(RefreshUI_event);

                    // Read after the update, so the Wi-Fi request below carries the new suspend
                    // value.
                    String AuthStatus = Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str);

                    Cursor cs_s = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbModalParam where DID_Str= ? and (ParamID_Str='12' and Value_Str='01')",
                            new String[]{get_DID_Str}, fa, true, null, "");
                    if (cs_s.getCount() > 0) {
                        //WifiSync
                        Wifi_Sync sync = new Wifi_Sync();
                        sync.Wifi_ClientSuspend(get_DID_Str, get_FID_Str, fa, AuthStatus);
                    }

                    cs_s.close();
                    CoreDB.RefreshUI RefreshUI_event1 = new CoreDB.RefreshUI("AddClient_Result", true);
                    MyApp.handler_event_UI.post(RefreshUI_event1);
                } else if (mode == 3 && (selectedSectionData.item.itemDataType == 1 ||
                        selectedSectionData.item.itemDataType == 4) && !Admin_zeroTag) {
                    GlobalVar.DID_Get_Str = ((SectionedListAdapter.LockItemData) selectedSectionData.item).DID_modal;
                    Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT DID FROM tbDeviceList where DID_Str=? ",
                            new String[]{GlobalVar.DID_Get_Str}, fa, true, null, "");

                    if (cs.getCount() > 0) {
                        cs.moveToFirst();
                        GlobalVar.DID_Get_OTA = GlobalVar.DID_Get_Str;
                    }
                    cs.close();
                    GlobalVar.a_DeleteableListFragment = new a_DeleteableListInfo();
                    FragmentTransaction tx = getFragmentManager().beginTransaction();
                    Bundle send = new Bundle();
                    send.putInt("input_mode", 1);
                    GlobalVar.a_DeleteableListFragment.setArguments(send);
                    tx.replace(R.id.realtabcontent, GlobalVar.a_DeleteableListFragment);
                    tx.addToBackStack(null);
                    tx.commit();
                }
            }
        }

        @Override
        public void onItemClick(SectionedListAdapter.SelectedSectionData selectedSectionData, boolean isLock) {

        }

    };

    /**
     * Returns false and shows the code-lock message when ParamConvert reports the lock as
     * terminated ("1"); callers stop on false. It needs fa, so an instance must have been created
     * first.
     */
    public static boolean CheckCodelock_Alarm(String DID_Str) {
        String Lock_Terminated = new ParamConvert(MyApp.mContext).Is_Terminated(DID_Str);
        if (Lock_Terminated.equals("1")) {
            MyHandler.ShowMsg(fa.getString(R.string.codelock_unlock_title), fa.getString(R.string.codelock_unlock_cont),
                    fa.getString(R.string.close), false, fa);
            return false;
        }

        return true;
    }

    /**
     * Same check for the manufacturer-wide flag: a value of "T" shows the message and returns
     * false.
     */
    public static boolean CheckCodelock_Alarm_nolock() {
        String Tag_Terminated = Infos.singleton().Is_Mfg_Terminated();
        if (Tag_Terminated.equals("T")) {
            MyHandler.ShowMsg(fa.getString(R.string.codelock_unlock_title), fa.getString(R.string.codelock_unlock_cont),
                    fa.getString(R.string.close), false, fa);
            return false;
        }

        return true;
    }

    View.OnClickListener onFirstShow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QuaretorMain_1.FirstShow();
        }
    };

    /**
     * Cancels the notification that opened the activity, using the id it carries in the
     * NOTIFICATION_ID extra.
     */
    private void removeNotificationIfExist(Intent intent) {
        if (intent.hasExtra("NOTIFICATION_ID")) {
            int ID = intent.getIntExtra("NOTIFICATION_ID", -1);
            NotificationSender.cancel(fa, ID);
        }
    }

    /**
     * Clears BlockUI 3000 ms after a lock tap. new Handler() binds to the looper of the calling
     * thread, here the UI thread.
     */
    private void Block_UI() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                BlockUI = false;
            }
        }, 3000);


    }

    /**
     * Re-queries clients in the same order GetClientList uses (device name, Administrator,
     * nickname plus user name, SN_Str), so index i here is taken to be the same row. It turns
     * lock-owner rows into headers and marks rows for deletion.
     */
    void FillData(ListView listView, String NowPage) {
        Cursor DevList;
        String sql;
        sql = "SELECT tbClientList.DeleteCheck, tbClientList.DID_Str, tbClientList.DeleteCheck, tbClientList.AccessSync, "
                + " tbClientList.SN_Str, tbDeviceList.DeviceNM, tbClientList.FID_Str, tbClientList.SuspendSync, tbClientList.ClientStatus FROM tbClientList " +
                " left join tbDeviceList on tbClientList.DID_Str= tbDeviceList.DID_Str " +
                " where    tbClientList.DID_Str in (select DID_Str from tbClientList where ClientStatus <>'E' and ClientStatus<> 'G' group by DID_Str HAVING COUNT(DID_Str) > 1) " +
                " and tbClientList.DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and (SN_Str='00' or SN_Str='0000')) " +
                " and ClientStatus <>'E' and ClientStatus<> 'G' " +
                " order by upper(tbDeviceList.DeviceNM), tbClientList.Administrator, " +
                " upper(tbClientList.NickNM || tbClientList.UserName), tbClientList.SN_Str";

        String ClientSql = Infos.singleton().getFid();
        if (mode == 8)
            sql = "SELECT DeleteCheck, DID_Str, SUM(DeleteCheck), SUM(AccessSync) FROM tbClientList " +
                    "where (SN_Str<>'00' and SN_Str<>'0000') and Email<> '' and FID_Str<> '" + ClientSql + "' " +
                    "and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0') " +
                    " group by FID_Str";
        // In mode 8 nothing is queried here, and the client list built by GetClientList is used as
        // it is.
        if (!(mode == 8)) {
            DevList = Infos.singleton().W_db_Open("Run", sql, null, fa, true, null, "");
            int DS_count = DevList.getCount();
            // Updates happen only when the query returns rows and GetClientList has already filled
            // ClientDelete; otherwise the client lists are reset to empty.
            if (DS_count > 0 && ClientDelete.Delete_List.size() > 0) {
                //reload the client list because it may have changed in background
                GetClientList();

                DevList.moveToFirst();

                for (int i = 0; i < DevList.getCount(); i++) {
                    // Column 2 is DeleteCheck. A positive value sets NO to "1", which onCreateView
                    // turns into a deletable item type (10 to 14, 23 or 25).
                    int tempCX = DevList.getInt(2);
                    if (tempCX > 0) {
                        ClientDelete.Delete_List.set(i, DevList.getString(1));
                        ClientDelete.NO.set(i, "1");
                    } else {
                        ClientDelete.Delete_List.set(i, DevList.getString(1));
                        ClientDelete.NO.set(i, "0");
                    }

                    // A row with pending delete, access or suspend sync, or with status F, C or
                    // KnownCard, sets the sync marker on the most recent "Admin" header. For
                    // example, rows [lock A owner, client with AccessSync 1] mark index 0 when i
                    // is 1.
                    if (DevList.getInt(2) > 0 || DevList.getInt(3) > 0 || DevList.getInt(7) > 0) {
                        int NoAdmin = ClientDelete.ClientStatus.lastIndexOf("Admin");
                        if (NoAdmin >= 0)
                            ClientDelete.AccessSync.set(NoAdmin, "1");
                    } else if (DevList.getString(8) != null && (DevList.getString(8).equals("F") ||
                            DevList.getString(8).equals("C") || DevList.getString(8).equals("KnownCard"))) {
                        int NoAdmin = ClientDelete.ClientStatus.lastIndexOf("Admin");
                        if (NoAdmin >= 0)
                            ClientDelete.AccessSync.set(NoAdmin, "1");
                    }


                    // Rows with SN_Str "00" or "0000" are the lock owner's own entry and become a
                    // header showing the device name, with no sync or delete marker.
                    if (DevList.getString(4).equals("00") || DevList.getString(4).equals("0000")) {
                        ClientDelete.ClientStatus.set(i, "Admin");
                        ClientDelete.AccessSync.set(i, "0");
                        ClientDelete.NO.set(i, "0");
                        ClientData.set(i, DevList.getString(5));
                    }


                    String DID_Str = DevList.getString(1);
                    ClientDelete.DID_Model.set(i, DID_Str);

                    // Rows already in status D are forced to deletable and get DeleteCheck on the
                    // client and NeedDel_Sync on the lock, matching what a local delete writes.
                    if (ClientDelete.ClientStatus.get(i).equals("D") && DevList.getString(1) != null) {
                        ClientDelete.NO.set(i, "1");
                        String FID_Str = DevList.getString(6);
                        ContentValues update_temp = new ContentValues();
                        update_temp.put("DeleteCheck", "1");
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?",
                                new String[]{DID_Str, FID_Str}, fa, false, update_temp, "tbClientList");

                        update_temp.clear();
                        update_temp.put("NeedDel_Sync", "1");
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? ",
                                new String[]{DID_Str}, fa, false, update_temp, "tbDeviceList");
                    }
                    DevList.moveToNext();
                }

                DevList.close();
            } else {
                ClientDelete = new UserInfoWrapper.ClientDeleteList();
                ClientData.clear();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // fa must be set before anything else, because the static helpers and the listeners read
        // it.
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_only_list_page, container, false);

        list_head = (RelativeLayout) ll.findViewById(R.id.list_head);

        rl_TutorialShow = (RelativeLayout) ll.findViewById(R.id.rl_TutorialShow);
        rl_TutorialShow.setOnClickListener(onFirstShow);

        displayText = (TextView) ll.findViewById(R.id.displayText);
        displayText_cont = (TextView) ll.findViewById(R.id.displayText_cont);
        tv_ShowMore = (TextView) ll.findViewById(R.id.tv_ShowMore);

        lv = (ListView) ll.findViewById(R.id.dataList);
        // Multiple choice mode lets several rows be checked at once.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Uses the activity's intent, so it expects the host activity to have one.
        removeNotificationIfExist(fa.getIntent());

        if (fa.getIntent() != null) {

            Bundle bundle = getArguments();
            // The arguments bundle is required here; every mode, e-mail and FID value below comes
            // from it.
            mode = bundle.getInt("input_mode");
            get_Email = bundle.getString("email_mode");
            get_KnownCardFID = bundle.getString("FID_Str");
            FID_Str = bundle.getString("FID_Str");

            //KnownCard: list the locks the card has rights on
            if (mode == 15) {

                // When no FID argument was given, the card FID left in
                // IPA_Pass_Activity_007.Card_FID_Str is used. It is then cleared, and the argument
                // removed, so a later page does not pick up the same card.
                if (get_KnownCardFID == null) {
                    if (!IPA_Pass_Activity_007.Card_FID_Str.equals(""))
                        get_KnownCardFID = IPA_Pass_Activity_007.Card_FID_Str;
                }
                IPA_Pass_Activity_007.Card_FID_Str = "";

                TextView page_title = (TextView) ll.findViewById(R.id.titleText);
                page_title.setText(R.string.UI_OTA_access_1);
                getArguments().remove("FID_Str");
            }
            String PureUpdate = bundle.getString("PureUpdateUI");
            // Fast path: with "PureUpdateUI" set to "true", and a cached home section with as many
            // rows as MyApp.LockMac has DIDs, only statuses are refreshed. For example, 6 cached
            // rows and 6 DIDs take this path, while 5 and 6 do a full reload.
            if (PureUpdate != null && PureUpdate.equals("true") && dataA_temp != null && MyApp.LockMac != null
                    && dataA_temp.dataList.size() > 0 && dataA_temp.dataList.size() == MyApp.LockMac.DID_Str.size()) {
                PureUpdateStatus();
            } else {
                // clear Lock list
                DID_Str_Admin.clear();
                DID_Str_Client.clear();
                DID_Str_All.clear();
                FID_Str_List.clear();
                if (mode == 5)
                    mAdapter = new SectionedListAdapter(fa, "FW_Update");
                else
                    mAdapter = new SectionedListAdapter(fa, "");
                // Client list: sets administrator data, loads the clients, applies FillData's
                // header and delete markers, then builds one item per row.
                if (mode == 1 || mode == 8) {
                    SectionedListAdapter.SectionData ClientData_dataA = new SectionedListAdapter.SectionData();
                    ClientData_dataA.dataList = new ArrayList<>();
                    QuaretorActivity_sub db1 = new QuaretorActivity_sub();
                    db1.SetAdministrator();
                    GetClientList();
                    FillData(lv, "EditClient");

                    // Maps each row to an item type. Kept rows: Admin 1, C 5, M 6, P 7, F 8, O 22,
                    // Q 24, "2" 9. Rows with NO "1" use 10, 11, 12, 13, 23, 25, 14 with the
                    // deletable flag set and empty sync. A row of any other type adds no item.
                    int count = ClientData.size();
                    for (int i = 0; i < count; i++) {
                        String sync = ClientDelete.AccessSync.get(i);
                        String clientStatus = ClientDelete.ClientStatus.get(i);
                        String did_Model = ClientDelete.DID_Model.get(i);
                        String clientSuspend = ClientDelete.ClientSuspend.get(i);
                        if (!ClientDelete.NO.get(i).equals("1")) {
                            if (ClientDelete.ClientStatus.get(i).equals("Admin"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 1, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));
                            else if (ClientDelete.ClientType.get(i).equals("C"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 5, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));
                            else if (ClientDelete.ClientType.get(i).equals("M"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 6, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));
                            else if (ClientDelete.ClientType.get(i).equals("P"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 7, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));
                            else if (ClientDelete.ClientType.get(i).equals("F"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 8, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));
                            else if (ClientDelete.ClientType.get(i).equals("O"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 22, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));
                            else if (ClientDelete.ClientType.get(i).equals("Q"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 24, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));
                            else if (ClientDelete.ClientType.get(i).equals("2"))
                                ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 9, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));

                        } else if (ClientDelete.ClientStatus.get(i).equals("Admin"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 1, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));

                        else if (ClientDelete.ClientType.get(i).equals("C"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 10, true, "", "", "", "", "", "", clientStatus, did_Model, "", clientSuspend));
                        else if (ClientDelete.ClientType.get(i).equals("M"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 11, true, "", "", "", "", "", "", clientStatus, did_Model, "", clientSuspend));
                        else if (ClientDelete.ClientType.get(i).equals("P"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 12, true, "", "", "", "", "", "", clientStatus, did_Model, "", clientSuspend));
                        else if (ClientDelete.ClientType.get(i).equals("F"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 13, true, "", "", "", "", "", "", clientStatus, did_Model, "", clientSuspend));
                        else if (ClientDelete.ClientType.get(i).equals("O"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 23, true, "", "", "", "", "", "", clientStatus, did_Model, "", clientSuspend));
                        else if (ClientDelete.ClientType.get(i).equals("Q"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 25, true, "", "", "", "", "", "", clientStatus, did_Model, "", clientSuspend));
                        else if (ClientDelete.ClientType.get(i).equals("2"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 14, true, "", "", "", "", "", "", clientStatus, did_Model, "", clientSuspend));
                        else if (ClientDelete.ClientStatus.get(i).equals("Admin"))
                            ClientData_dataA.dataList.add(new SectionedListAdapter.BaseItemData(ClientData.get(i), 1, false, "", "", "", "", sync, "", clientStatus, did_Model, "", clientSuspend));

                    }
                    // With rows present, mAdapter_Client gets the client section and the shared
                    // listener; the list is given that adapter further down.
                    if (count > 0) {
                        ArrayList<SectionedListAdapter.SectionData> clientSections = new ArrayList<SectionedListAdapter.SectionData>();
                        clientSections.add(ClientData_dataA);
                        mAdapter.setActionMode(1);
                        mAdapter.setOnItemClickListener(onItemClick);
                        mAdapter.setSectionList(clientSections);
                        dataA_Client = ClientData_dataA;
                        mAdapter_Client = new SectionedListAdapter(fa, "");
                        mAdapter_Client.setOnItemClickListener(onItemClick);
                        mAdapter_Client.setSectionList(clientSections);

                    } else {
                        lv.setVisibility(View.GONE);
                        displayText.setVisibility(View.VISIBLE);
                        displayText_cont.setVisibility(View.VISIBLE);
                        displayText.setText(R.string.NoClient);
                        displayText_cont.setText(R.string.NoClient_cont);

                    }
                } else if (mode == 2 || mode == 15 || mode == 7 || mode == 11 || mode == 12 || mode == 13 || mode == 14 || mode == 16 || mode == 17 || mode == 18) {
                    dataA.dataList = new ArrayList<>();
                    long t1 = System.currentTimeMillis();
                    file_stream.writeText_continue("Info1", "Time.txt", "Before GetLockList: " + MyApp.mSDF_min.format(new Date(t1)) + "\n", true);
                    // Read before GetLockList because the mode 18 query leaves this lock out.
                    get_SourceLock_DID = bundle.getString("Source_DID_Str");
                    GetLockList("All");
                    long t2 = System.currentTimeMillis();
                    file_stream.writeText_continue("Info1", "Time.txt", "After GetLockList: " + MyApp.mSDF_min.format(new Date(t2)) + "\n", true);
                    int LockData_size = LockDelete.LockData.size();
                    // With no matching lock: an unclaimed selected lock gives a claim message and
                    // closes the page. Otherwise, unless a cloud add-client is under way, modes 15
                    // and 7 show a no-lock message and close. The cloud flag is reset in both
                    // cases.
                    if (LockData_size == 0) {
                        boolean Claimed = Infos.singleton().IsCliam(get_DID_Str);
                        if (!get_DID_Str.equals("") && !Claimed) {
                            MyHandler.ShowMsg(fa.getString(R.string.UI_RequireSync_title), fa.getString(R.string.UI_NoClaimLock_cont),
                                    fa.getString(R.string.close), true, fa);
                            fa.getSupportFragmentManager().popBackStack();
                        } else {
                            if (!MyApp.CloudAddClient) {
                                if (mode == 15 || mode == 7) {
                                    MyHandler.ShowMsg(fa.getString(R.string.KnownCard_NoLock_title), fa.getString(R.string.KnownCard_NoLock_cont),
                                            fa.getString(R.string.close), true, fa);
                                    fa.getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
                        MyApp.CloudAddClient = false;
                    }
                    // Clears the access data that AccessRight_4byte keeps between pages before a
                    // new lock is picked.
                    AccessRight_4byte.temp_AccessData = null;
                    if (mode == 11) {
                        mAdapter.setOnItemClickListener(onItemClick);

                        // Every picker row is built the same way: item type 1, battery value 5,
                        // DID as model type. Mode 2's branch at the end sets no tap listener.
                        for (int i = 0; i < LockData_size; i++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1,
                                    5, false, "", LockDelete.ModalType.get(i), "", "", false,
                                    "", "", "", "", "", "", "", "", "", ""));
                        }

                    } else if (mode == 12 || mode == 15) {
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int i = 0; i < LockData_size; i++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1,
                                    5, false, "", LockDelete.ModalType.get(i), "", "", false,
                                    "", "", "", "", "", "", "", "", "", ""));
                        }

                    } else if (mode == 13 || mode == 14) {
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int i = 0; i < LockData_size; i++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1,
                                    5, false, "", LockDelete.ModalType.get(i), "", "", false,
                                    "", "", "", "", "", "", "", "", "", ""));
                        }

                    } else if (mode == 7 || mode == 16) {
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int i = 0; i < LockData_size; i++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1,
                                    5, false, "", LockDelete.ModalType.get(i), "", "", false,
                                    "", "", "", "", "", "", "", "", "", ""));
                        }
                    } else if (mode == 17) {
                        TextView page_title = (TextView) ll.findViewById(R.id.titleText);
                        page_title.setText(R.string.title_select_source_lock);
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int i = 0; i < LockData_size; i++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1,
                                    5, false, "", LockDelete.ModalType.get(i), "", "", false,
                                    "", "", "", "", "", "", "", "", "", ""));
                        }
                    } else if (mode == 18) {
                        get_SourceLock_DID = bundle.getString("Source_DID_Str");
                        TextView page_title = (TextView) ll.findViewById(R.id.titleText);
                        page_title.setText(R.string.title_select_target_lock);
                        mAdapter.setOnItemClickListener(onItemClick);
                        for (int i = 0; i < LockData_size; i++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1,
                                    5, false, "", LockDelete.ModalType.get(i), "", "", false,
                                    "", "", "", "", "", "", "", "", "", ""));
                        }
                    } else {
                        TextView page_title = (TextView) ll.findViewById(R.id.titleText);
                        page_title.setText(R.string.title_add_lock);
                        for (int i = 0; i < LockData_size; i++) {
                            dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1,
                                    5, false, "", LockDelete.ModalType.get(i), "", "", false,
                                    "", "", "", "", "", "", "", "", "", ""));
                        }
                    }
                    long t3 = System.currentTimeMillis();
                    file_stream.writeText_continue("Info1", "Time.txt", "Before testLockData.add(dataA): " + MyApp.mSDF_min.format(new Date(t3)) + "\n", true);
                    ArrayList<SectionedListAdapter.SectionData> lockSections = new ArrayList<SectionedListAdapter.SectionData>();
                    lockSections.add(dataA);
                    long t4 = System.currentTimeMillis();
                    file_stream.writeText_continue("Info1", "Time.txt", "After testLockData.add(dataA): " + MyApp.mSDF_min.format(new Date(t4)) + "\n", true);

                    if (this.mode == 4) {
                        mAdapter.setActionMode(1);
                        mAdapter.setOnItemClickListener(onItemClick);
                    }

                    mAdapter.setSectionList(lockSections);

                } else if (mode == 3 || mode == 9) {
                    // Home modes start with fresh containers and an empty window, so
                    // GetLockList("Admin") loads the first page and AdminLockList builds its items
                    // from row 0.
                    getClient_Suspend = new UserInfoWrapper.Client_Suspend();
                    testLockData = new ArrayList<SectionedListAdapter.SectionData>();
                    dataA = new SectionedListAdapter.SectionData();
                    dataA.dataList = new ArrayList<>();
                    LockDelete = new UserInfoWrapper.LockDeleteList();
                    fromQty = 0;
                    toQty = 0;
                    file_stream.writeText_continue("Info1", "Time.txt", "Before GetLockList Admin: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    GetLockList("Admin");
                    file_stream.writeText_continue("Info1", "Time.txt", "After GetLockList Admin: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    admin_count = 0;
                    client_count = 0;
                    AdminLockList();
                }

                // Chooses the adapter for the mode; in client modes it is null when no clients
                // were found, and the list is then hidden.
                if (mode == 3 || mode == 9)
                    lv.setAdapter(mAdapter_DataA);
                else if (mode == 1 || mode == 8)
                    lv.setAdapter(mAdapter_Client);
                else
                    lv.setAdapter(mAdapter);
            }
        }
        RunScroll();

        // One-shot layout listener: after the first layout it clears UnderUpdate, records the UI
        // time in Log_Service and removes itself.
        ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                QuaretorMain_1.UnderUpdate = false;
                ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log_Service.getUI_NowTime = System.currentTimeMillis();
                file_stream.writeText_continue("Info1", "Thread_3.txt", "Layout Done*********: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

            }


        });
        QuaretorMain_1.UnderUpdate = false;
        return ll;
    }

    /**
     * Installs the scroll listener that saves the position and loads the next page of the home
     * list.
     */
    private void RunScroll() {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                                   @Override
                                   public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
                                       if (lv.getChildAt(0) != null)
                                           StorePosition();
                                       // "Show more" appears when the last visible row is the last
                                       // loaded row and the cursor holds more rows. For example,
                                       // with 40 rows, toQty 15 and row 14 visible, it appears.
                                       if (lv.getLastVisiblePosition() < (cursor_qty - 1) &&
                                               lv.getLastVisiblePosition() == (toQty - 1))
                                           tv_ShowMore.setVisibility(View.VISIBLE);
                                       else
                                           tv_ShowMore.setVisibility(View.GONE);
                                       try {
                                           Thread.sleep(20);
                                       } catch (Exception ignored) {

                                       }
                                   }

                                   @Override
                                   public void onScrollStateChanged(AbsListView arg0, int arg1) {
                                       // State 1 is SCROLL_STATE_TOUCH_SCROLL; UnderUpdate stays
                                       // true while the finger drags the list and is cleared on
                                       // idle (0) or fling (2).
                                       if (arg1 == 1)
                                           QuaretorMain_1.UnderUpdate = true;
                                       int last_count = lv.getLastVisiblePosition();
                                       // reached the end of the loaded part: load the next page
                                       if (last_count < (cursor_qty - 1) && last_count == (toQty - 1)) {
                                           fromQty = fromQty + MaxLimitQty;
                                           if (cursor_qty > toQty + MaxLimitQty)
                                               toQty = toQty + MaxLimitQty;
                                           else
                                               toQty = cursor_qty;

                                           SeperateLoad(fromQty, toQty, CursorType, global_cursor);
                                           // AdminLockList continues from fromQty, appending only
                                           // the new rows to dataA and installing a rebuilt
                                           // adapter.
                                           AdminLockList();
                                           tv_ShowMore.setVisibility(View.GONE);
                                       }

                                       if (arg1 == 0 || arg1 == 2) {
                                           QuaretorMain_1.UnderUpdate = false;
                                       }

                                       if (lv.getChildAt(0) != null)
                                           StorePosition();
                                   }

                               }

        );
    }

    View.OnClickListener onBackPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Keeps UI refresh blocked while the gateway confirm dialog is open, checking again every 1000
     * ms and releasing the block once it closes.
     */
    private Runnable run_BlockUI = new Runnable() {
        @Override
        public void run() {
            if (dlg != null && dlg.isShowing())
                new Handler().postDelayed(this, 1000L);
            else
                MyApp.block_freshUI = false;
        }
    };

    /**
     * Saves the first visible row and its pixel offset into the pair for the current page; other
     * pages save nothing.
     */
    private static void StorePosition() {
        View v = lv.getChildAt(0);
        if (v != null) {
            if (nowPage.equals("HomeClient")) {
                Top_y_client = v.getTop();
                x_client = lv.getFirstVisiblePosition();
            } else if (nowPage.equals("HomeLock")) {
                Top_y_lock = v.getTop();
                x_lock = lv.getFirstVisiblePosition();
            }
        }
    }

    /**
     * Refreshes gateway lock status and suspend marker on the cached home rows without querying
     * the lock list again, then reattaches mAdapter_DataA and restores the scroll place.
     */
    public static void PureUpdateStatus() {
        TextView displayText = (TextView) ll.findViewById(R.id.displayText);
        TextView displayText_cont = (TextView) ll.findViewById(R.id.displayText_cont);
        ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                QuaretorMain_1.UnderUpdate = false;
                ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log_Service.getUI_NowTime = System.currentTimeMillis();
                file_stream.writeText_continue("Info1", "Thread_3.txt", "Layout Done*********: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

            }


        });
        DID_Str_Admin.clear();
        DID_Str_Client.clear();
        if (dataA_temp != null && dataA_temp.dataList.size() > 0) {
            for (int n = 0; n < dataA_temp.dataList.size(); n++) {
                SectionedListAdapter.LockItemData lockdata = (SectionedListAdapter.LockItemData) dataA_temp.dataList.get(n);
                String DID_Str = lockdata.DID_modal;
                // Admin rows never carry battery type 5, because SeperateLoad stores 0 when
                // LowBattery reads 5, while client rows are always built with 5. That makes 5 a
                // safe way to sort rows back into admin and client DIDs.
                if (lockdata.batteryType != 5) {
                    DID_Str_Admin.add(DID_Str);

                } else
                    DID_Str_Client.add(DID_Str);
                for (int i = 0; i < MyApp.LockMac.DID_Str.size(); i++) {
                    if (DID_Str.equals(MyApp.LockMac.DID_Str.get(i))) {
                        String Lock_Type_temp = MyApp.LockMac.TYPE.get(i);

                        // Gateway-paired locks of TYPE "2": gateway status 0 uses "G" plus the
                        // local lock status when known (for example "G1"), status 1 gives "G4",
                        // and any other status falls back to "2".
                        if (Infos.singleton().IsGatewayPaired(DID_Str) && Lock_Type_temp.equals("2")) {
                            String GW_ID = Infos.singleton().getGatewayID_fromDID_Str(DID_Str);

                            if (Infos.singleton().getGatewayStatus(GW_ID) == 0) {
                                //Copy local GW Status to lock data
                                if (!MyApp.LockMac.GatewayLockStatus.get(i).equals("")) {
                                    Lock_Type_temp = "G" + MyApp.LockMac.GatewayLockStatus.get(i);
                                }
                            } else {
                                if (Infos.singleton().getGatewayStatus(GW_ID) == 1)
                                    Lock_Type_temp = "G4";
                                else
                                    Lock_Type_temp = "2";
                            }
                        }
                        // A client lock recorded in getClient_Suspend gets its stored marker;
                        // locks without an entry keep the one they have.
                        int suspend_index = getClient_Suspend.DID_Str.indexOf(DID_Str);
                        String Client_Suspend = "";
                        if (suspend_index > -1)
                            Client_Suspend = getClient_Suspend.Suspend.get(suspend_index);

                        SectionedListAdapter.BaseItemData item_test_0 = dataA_temp.dataList.get(n);
                        item_test_0.item_LockStatus = Lock_Type_temp;
                        if (!Client_Suspend.equals(""))
                            item_test_0.item_ClientSuspend = Client_Suspend;
                        dataA_temp.dataList.set(n, item_test_0);

                        break;
                    }
                }
            }
        } else {

            lv.setVisibility(View.GONE);
            displayText.setVisibility(View.VISIBLE);
            displayText_cont.setVisibility(View.VISIBLE);
            displayText.setText(R.string.NoLock);
            displayText_cont.setText(R.string.NoLock_cont);

        }
        // The adapter still holds the section object that dataA_temp points to, so the edits above
        // appear without building new items.
        lv.setAdapter(mAdapter_DataA);


        if (lv != null) {
            if (MyApp.ListPage.equals("HomeClient")) {
                if (lv.getCount() > x_client)
                    lv.setSelectionFromTop(x_client, Top_y_client);
                else
                    lv.setSelectionFromTop(0, 0);
            } else if (MyApp.ListPage.equals("HomeLock")) {
                if (lv.getCount() > x_lock)
                    lv.setSelectionFromTop(x_lock, Top_y_lock);
                else
                    lv.setSelectionFromTop(0, 0);
            }
        }


    }

    /**
     * Chooses the lock query from mode and ListType, replaces global_cursor with its result, and
     * loads the first page or every row into the parallel lists.
     */
    private void GetLockList(String ListType) {
        Battery.clear();
        LockOtp.clear();
        LockDelete = new UserInfoWrapper.LockDeleteList();
        String[] sqlArgs = null;
        String sql = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' and Otp1<>'0' and Otp1 is not null order by upper(DeviceNM)";
        // Modes 5, 11 and 12 keep the default query: visible locks the user administers that are
        // claimed (Otp1 set and not '0').
        if (mode != 5 && mode != 11 && mode != 12) {
            if (mode == 16) {
                // Clone-parameter picker: lists other admin locks whose DID starts with the same
                // four characters as the target. For example, target "ABCD1234" lists other
                // "ABCD..." locks but not itself.
                String DID_Head = get_DID_Str.substring(0, 4);
                sql = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0'  and DID_Str<> '"
                        + get_DID_Str + "' and substr(DID_Str, 1, 4)= '" + DID_Head + "' order by upper(DeviceNM)";
            } else if (mode == 17) {
                sql = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0'  order by upper(DeviceNM)";
            } else if (mode == 18) {
                get_SourceLock_DID.substring(0, 4);
                sql = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0'  and DID_Str<> '"
                        + get_SourceLock_DID + "' order by upper(DeviceNM)";
            } else if (mode != 13 && mode != 14) {
                if (mode == 6) {
                    // Mode 6 keeps locks whose two Mimetype characters from position 24 read as an
                    // odd integer, and returns the character at position 25 as a fifth column.
                    sql = "SELECT DeviceNM, FW_Ver, DID_Str, SN_Str, substr(Mimetype, 25, 1) FROM tbDeviceList where (SN_Str='00' or SN_Str='0000')  and CAST(substr(Mimetype, 24, 2) as integer)%2= 1 and HideLock<>'0' order by upper(DeviceNM)";
                } else if (mode == 7) {
                    // With an e-mail given, locks where that account already has a client row in a
                    // status other than E, G or D are left out.
                    if (get_Email != null) {
                        // locks the e-mail account is not yet a client of
                        sql = "SELECT tbDeviceList.DeviceNM, tbDeviceList.FW_Ver, tbDeviceList.DID_Str, tbDeviceList.SN_Str FROM tbDeviceList  where (tbDeviceList.SN_Str='00' or tbDeviceList.SN_Str='0000') and tbDeviceList.HideLock<>'0' and tbDeviceList.Otp1<>'0' and tbDeviceList.DID_Str not in (select tbClientList.DID_Str from tbClientList where tbClientList.email = ? and tbClientList.ClientStatus<>'E' and tbClientList.ClientStatus<>'G' and tbClientList.ClientStatus<>'D' ) order by upper(tbDeviceList.DeviceNM)";
                        sqlArgs = new String[]{get_Email};
                    } else
                        sql = "SELECT tbDeviceList.DeviceNM, tbDeviceList.FW_Ver, tbDeviceList.DID_Str, tbDeviceList.SN_Str FROM tbDeviceList  where (tbDeviceList.SN_Str='00' or tbDeviceList.SN_Str='0000') and tbDeviceList.HideLock<>'0' and tbDeviceList.Otp1<>'0' order by upper(tbDeviceList.DeviceNM)";
                } else if (ListType.equals("All") && mode != 4) {
                    sql = "SELECT DeviceNM, LowBattery, DID_Str, SN_Str FROM tbDeviceList where HideLock<>'0' order by upper(tbDeviceList.DeviceNM)";
                } else if (!ListType.equals("Admin") && mode != 4) {
                    if (ListType.equals("Client")) {
                        ClientDelete.ClientSuspend.clear();
                        sql = "SELECT tbDeviceList.DeviceNM, tbDeviceList.LowBattery, tbDeviceList.DID_Str, tbDeviceList.SN_Str, tbDeviceList.Lock_NickNM, tbClientList.SuspendFlag FROM tbDeviceList  left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str) where (tbDeviceList.SN_Str<>'00' and tbDeviceList.SN_Str<>'0000') and tbDeviceList.HideLock<>'0' order by upper(tbDeviceList.DeviceNM)";
                    } else {
                        sql = "";
                    }
                } else {
                    ClientDelete.ClientSuspend.clear();
                    LockDelete.sync_indicator.clear();
                    // Home query: one row per visible lock with summed client sync flags.
                    // SeperateLoad reads column 10 as SuspendFlag, 11 as SN_Str and 12 as
                    // LockNM_Sync, so changing the column list shifts those reads.
                    sql = "SELECT tbDeviceList.DeviceNM, tbDeviceList.LowBattery, tbDeviceList.DID_Str, tbDeviceList.SN_Str, tbDeviceList.NeedDel_Sync, SUM(tbClientList.AccessSync),  tbDeviceList.Otp1, tbDeviceList.OTA_Lock , tbDeviceList.WifiEnable,  sum(tbClientList.SuspendSync)  , tbClientList.SuspendFlag, tbDeviceList.SN_Str  , tbDeviceList.LockNM_Sync FROM tbDeviceList  left join tbClientList on (tbDeviceList.DID_Str = tbClientList.DID_Str)  where tbDeviceList.HideLock<>'0'  group by tbDeviceList.DID_Str order by upper(tbDeviceList.DeviceNM)";
                }
            }
        }
        // The previous cursor is closed before being replaced, because paging keeps it open
        // between scrolls.
        if (global_cursor != null)
            global_cursor.close();
        global_cursor = Infos.singleton().W_db_Open("Run", sql, sqlArgs, fa, true, null, "");
        int count = global_cursor.getCount();
        cursor_qty = count;
        CursorType = ListType;
        if (count > 0) {
            // load the home lock list page by page
            if (MaxLimitQty < count && (mode == 3 || mode == 9)) {
                if (count > toQty + MaxLimitQty)
                    toQty = toQty + MaxLimitQty;
                else
                    toQty = count;
                SeperateLoad(fromQty, toQty, ListType, global_cursor);
            } else {
                SeperateLoad(0, count, ListType, global_cursor);
            }
        }
    }

    /**
     * Parses cursor rows [fromSize, toSize) into the parallel lists according to CursorType,
     * adding one entry per list per kept row.
     */
    private void SeperateLoad(int fromSize, int toSize, final String CursorType, Cursor cs) {

        ParamConvert getParam = new ParamConvert(MyApp.mContext);
        for (int i = fromSize; i < toSize; i++) {
            cs.moveToPosition(i);

            String progress_time = "During " + CursorType + Integer.toString(i) + ": " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n";
            boolean GetFilter = true;
            file_stream.writeText_continue("Info1", "Time.txt", progress_time, true);
            String get_DID_Str = cs.getString(2);
            String LockType = new ParamConvert(MyApp.mContext).get_Mfg(get_DID_Str);
            boolean isLockID_Enable = true;
            // For "codelocks" locks, modes 11, 12 and 13 keep only locks with the matching client
            // kind (Card, Code or NetCode) enabled.
            if (LockType.equals("codelocks")) {
                if (mode == 11)
                    isLockID_Enable = Infos.singleton().IsEnableClient(get_DID_Str, "Card");
                else if (mode == 12)
                    isLockID_Enable = Infos.singleton().IsEnableClient(get_DID_Str, "Code");
                else if (mode == 13)
                    isLockID_Enable = Infos.singleton().IsEnableClient(get_DID_Str, "NetCode");
            }
            // Lock cloning works only between KIC locks, so any other lock is skipped before
            // anything is added for it.
            if (mode == 17 || mode == 18) {
                String isKIC = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(get_DID_Str);
                if (!isKIC.equals("kic"))
                    continue;
            }
            // The name is added first; last remembers its index so the "All" branch can take the
            // row back out.
            LockDelete.LockData.add(cs.getString(0).trim());
            int last = LockDelete.LockData.size() - 1;
            // In the home query SN_Str "00" or "0000" marks a lock this user administers; any
            // other non-empty SN makes it a lock this user is a client of.
            if (CursorType.equals("Admin")) {
                String SN = cs.getString(11);
                if (SN != null && (SN.equals("00") || SN.equals("0000"))) {
                    LockDelete.Admin_Client.add("A");
                    // A LowBattery value of 5 is stored as 0, which keeps admin rows distinct from
                    // client rows in PureUpdateStatus.
                    if (cs.getInt(1) == 5)
                        Battery.add(0);
                    else
                        Battery.add(cs.getInt(1));
                    String DID = cs.getString(2);
                    DID_Str_Admin.add(DID);
                    LockDelete.NO.add("0");
                    // The sync indicator starts from LockNM_Sync and is raised below when any
                    // parameter other than 35 and 3c is still waiting to sync.
                    if (cs.getString(12) != null && cs.getString(12).equals("1"))
                        LockDelete.sync_indicator.add("1");
                    else
                        LockDelete.sync_indicator.add("0");
                    LockDelete.ModalType.add(cs.getString(2));
                    LockDelete.AccessSync.add("");
                    LockDelete.Lock_Type.add("O");
                    int Lock_index_temp = getParam.getIndexByDID(cs.getString(2));
                    // Wi-Fi type "1" needs the lock to report gateway or multi-gateway support as
                    // "1" and to have a paired gateway; every other case gets "0".
                    if (Lock_index_temp >= 0 && (MyApp.getParam.IsGateWay.get(Lock_index_temp) != null
                            || MyApp.getParam.IsMany_GateWay.get(Lock_index_temp) != null)) {
                        if ("1".equals(MyApp.getParam.IsGateWay.get(Lock_index_temp)) || "1".equals(MyApp.getParam.IsMany_GateWay.get(Lock_index_temp))) {
                            if (Infos.singleton().IsGatewayPaired(DID_Str_Admin.get(DID_Str_Admin.size() - 1)))
                                LockDelete.Wifi_Type.add("1");
                            else
                                LockDelete.Wifi_Type.add("0");
                        } else {
                            LockDelete.Wifi_Type.add("0");
                        }
                    } else {
                        LockDelete.Wifi_Type.add("0");
                    }

                    // The index DID_Str_Admin.size() - 1 points at the entry just added, because
                    // sync_indicator and DID_Str_Admin grow together for admin rows.
                    Cursor cs_N = Infos.singleton().W_db_Open("Run",
                            "SELECT sum(ParamSync) FROM tbModalParam " +
                                    "where DID_Str= ? and ParamID_Str<>'35' and ParamID_Str<>'3c' ",
                            new String[]{DID_Str_Admin.get(DID_Str_Admin.size() - 1)}, fa, true, null, "");
                    cs_N.moveToFirst();
                    if (cs_N.getInt(0) > 0) {
                        LockDelete.sync_indicator.set(DID_Str_Admin.size() - 1, "1");
                    }
                    cs_N.close();


                } else if (SN != null && !SN.equals("")) {
                    LockDelete.Admin_Client.add("C");
                    DID_Str_Client.add(cs.getString(2));
                    LockDelete.ModalType_client.add(cs.getString(2));
                    // Client locks get "R" when SuspendFlag is "1" and "S" otherwise, written both
                    // to ClientDelete and to getClient_Suspend.
                    String a = "S";
                    if (cs.getString(10) != null && cs.getString(10).equals("1"))
                        a = "R";
                    ClientDelete.ClientSuspend.add(a);
                    getClient_Suspend.DID_Str.add(cs.getString(2));
                    getClient_Suspend.Suspend.add(a);
                }
            } else if (CursorType.equals("Client")) {
                DID_Str_Client.add(cs.getString(2));
                LockDelete.ModalType_client.add(cs.getString(2));
                // A non-blank Lock_NickNM replaces the device name for this client lock.
                if (!cs.getString(4).trim().equals(""))
                    LockDelete.LockData.set(i, cs.getString(4).trim());
                String a = "S";
                if (cs.getString(5) != null && cs.getString(5).equals("1"))
                    a = "R";
                ClientDelete.ClientSuspend.add(a);
            } else {
                String DID_Str = cs.getString(2);
                DID_Str_All.add(DID_Str);
                LockDelete.ModalType.add(DID_Str);
                int findpos = new ParamConvert(fa).getIndexByDID(DID_Str);
                // A lock counts as new enough for known cards when its EndVer hex converts to at
                // least 10; for example, a lock whose EndVer converts to 9 is dropped in mode 15.
                boolean isKnownCardVer = findpos > -1
                        && String_Byte.BytesToInt(String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(findpos))) >= 10L;

                if (get_KnownCardFID != null && mode == 15) {
                    GetFilter = CloneCard_FilterLock.FileterLock(DID_Str, get_KnownCardFID);
                    if (!isKnownCardVer)
                        GetFilter = false;
                }

                ParamConvert filterParam = new ParamConvert(MyApp.mContext);
                // Unless the IPA page asked for all locks, a lock rejected by the XML filter, the
                // client-kind check or the card filter has its three entries removed again,
                // keeping the lists aligned.
                if (!MyApp.fromIPA_Page && (!filterParam.Xml_FilterLock(DID_Str) || !isLockID_Enable || !GetFilter)) {
                    LockDelete.LockData.remove(last);
                    LockDelete.ModalType.remove(last);
                    DID_Str_All.remove(last);
                }
            }
        }
    }

    /**
     * Loads client rows into FID_Str_List, ClientData, DID_Str_All and ClientDelete, adding
     * exactly one entry per row to each list.
     */
    private void GetClientList() {
        ClientData.clear();
        DID_Str_All.clear();
        // ClientDelete is replaced twice with a new empty instance, so the clear calls in between
        // act on a list that is already empty.
        ClientDelete = new UserInfoWrapper.ClientDeleteList();
        ClientDelete.Delete_List.clear();
        ClientDelete.NO.clear();
        ClientDelete.ClientType.clear();
        ClientDelete.AccessSync.clear();
        ClientDelete.ClientSuspend.clear();
        ClientDelete.ClientStatus.clear();
        ClientDelete.DID_Model.clear();
        ClientDelete = new UserInfoWrapper.ClientDeleteList();

        Cursor DevList;
        String ClientSql = Infos.singleton().getFid();
        // Clients of visible locks that have more than one row outside statuses E and G, in the
        // order FillData also relies on.
        String sql = "SELECT tbClientList.DID_Str, tbClientList.UserName, tbClientList.FID_Str, tbClientList.NickNM, tbClientList.IsCard," +
                " tbClientList.AccessSync,  tbClientList.ClientStatus, tbClientList.SuspendFlag, tbClientList.SuspendSync" +
                " FROM tbClientList  left join tbDeviceList on tbClientList.DID_Str= tbDeviceList.DID_Str  where tbClientList.DID_Str in (select DID_Str from tbClientList where tbClientList.ClientStatus <> 'E' " +
                "and tbClientList.ClientStatus<>'G' group by DID_Str HAVING COUNT(DID_Str) > 1)  and tbClientList.DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0') " +
                " and tbClientList.ClientStatus <> 'E' and tbClientList.ClientStatus<>'G'  order by upper(tbDeviceList.DeviceNM), tbClientList.Administrator, " +
                "upper(tbClientList.NickNM || tbClientList.UserName), tbClientList.SN_Str";
        if (mode == 8) {
            // Mode 8 lists clients with an e-mail on claimed, visible locks, excluding this
            // phone's own FID and grouping by FID so each person appears once.
            sql = "SELECT DID_Str, UserName, FID_Str, NickNM, IsCard, AccessSync, ClientStatus FROM tbClientList " +
                    "where (SN_Str<>'00' and SN_Str<>'0000') and Email<> ''  and FID_Str<> '" + ClientSql + "' " +
                    "and DID_Str in (select DID_Str from tbDeviceList where HideLock<>'0' and Otp1<>'0')  group by FID_Str";
        }
        DevList = Infos.singleton().W_db_Open("Run", sql, null, fa, true, null, "");
        DevList.moveToFirst();

        if (DevList.getCount() > 0) {
            for (int i = 0; i < DevList.getCount(); i++) {
                FID_Str_List.add(DevList.getString(2));
                if (DevList.getString(3) == null || DevList.getString(3).equals(""))
                    ClientData.add(DevList.getString(1));
                else
                    ClientData.add(DevList.getString(3));
                DID_Str_All.add(DevList.getString(0));
                ClientDelete.Delete_List.add("");
                ClientDelete.NO.add("0");
                if (DevList.getString(4) != null)
                    ClientDelete.ClientType.add(DevList.getString(4));
                else
                    ClientDelete.ClientType.add("");

                ClientDelete.AccessSync.add(DevList.getString(5));


                if (DevList.getString(6) != null)
                    ClientDelete.ClientStatus.add(DevList.getString(6));
                else
                    ClientDelete.ClientStatus.add("");
                // Suspend marker: SuspendFlag "1" gives "RF" when SuspendSync is "1" or "2",
                // otherwise "R". A flag other than "1" gives "SF" with a pending sync, otherwise
                // "S". A null flag gives "S".
                if (mode != 8) {
                    String ClientSuspend = "S";
                    if (DevList.getString(7) != null) {
                        if (DevList.getString(7).equals("1")) {
                            if (DevList.getString(8) != null) {
                                if (DevList.getString(8).equals("1") || DevList.getString(8).equals("2"))
                                    ClientSuspend = "RF";
                                else
                                    ClientSuspend = "R";
                            } else
                                ClientSuspend = "R";
                        } else {
                            if (DevList.getString(8) != null) {
                                if (DevList.getString(8).equals("1") || DevList.getString(8).equals("2"))
                                    ClientSuspend = "SF";
                            } else
                                ClientSuspend = "S";
                        }
                    }
                    ClientDelete.ClientSuspend.add(ClientSuspend);

                    ClientDelete.DID_Model.add("");
                } else {
                    ClientDelete.ClientSuspend.add("S");
                    ClientDelete.DID_Model.add("");
                }
                DevList.moveToNext();
            }
        }
        DevList.close();
    }

    /**
     * Turns lock rows from fromQty onward into list items, updates dataA_temp, and installs a new
     * home adapter at the saved scroll place.
     */
    private void AdminLockList() {

        // The tutorial overlay is shown only while Infos reports the first-time flag and at least
        // one lock exists.
        if (LockDelete.LockData.size() > 0) {
            if (Infos.singleton().IsShowFirstTime())
                ll.findViewById(R.id.rl_TutorialShow).setVisibility(View.VISIBLE);
            else
                ll.findViewById(R.id.rl_TutorialShow).setVisibility(View.GONE);
        }


        // An empty list sets both zero flags, so position-0 taps are ignored, clears the cached
        // section and shows the no-lock text.
        if (LockDelete.LockData.size() == 0) {
            Admin_zeroTag = true;
            Client_zeroTag = true;
            dataA_temp = null;
            lv.setVisibility(View.GONE);
            displayText.setVisibility(View.VISIBLE);
            displayText_cont.setVisibility(View.VISIBLE);

            displayText.setText(R.string.NoLock);
            displayText_cont.setText(R.string.NoLock_cont);

        } else {
            long t61 = System.currentTimeMillis();
            file_stream.writeText_continue("Info1", "Time.txt", "Before LockDelete.LockData: " + MyApp.mSDF_min.format(new Date(t61)) + "\n", true);
            int fromLockQty = fromQty;
            for (int i = fromLockQty; i < LockDelete.LockData.size(); i++) {
                String AdminType = LockDelete.Admin_Client.get(i);
                String LockType_temp = "";
                int Lock_index_temp;
                // Admin rows use item type 4 when their NO marker is "1", otherwise 1, and read
                // the admin-only lists with admin_count.
                if (AdminType.equals("A")) {
                    Admin_zeroTag = false;
                    String AccessSync = LockDelete.AccessSync.get(admin_count);
                    if (MyApp.LockMac.DID_Str != null && MyApp.LockMac.DID_Str.size() > 0
                            && (Lock_index_temp = MyApp.LockMac.DID_Str.indexOf(DID_Str_Admin.get(admin_count))) >= 0) {
                        LockType_temp = MyApp.LockMac.TYPE.get(Lock_index_temp);

                        // Same gateway status mapping as PureUpdateStatus, so a full load and a
                        // status refresh give the same lock icon.
                        if (Infos.singleton().IsGatewayPaired(DID_Str_Admin.get(admin_count)) && LockType_temp.equals("2")) {
                            String GW_ID = Infos.singleton().getGatewayID_fromDID_Str(DID_Str_Admin.get(admin_count));

                            if (Infos.singleton().getGatewayStatus(GW_ID) == 0) {
                                //Copy local GW Status to lock data
                                if (!MyApp.LockMac.GatewayLockStatus.get(Lock_index_temp).equals(""))
                                    LockType_temp = "G" + MyApp.LockMac.GatewayLockStatus.get(Lock_index_temp);
                            } else {
                                if (Infos.singleton().getGatewayStatus(GW_ID) == 1)
                                    LockType_temp = "G4";
                                else
                                    LockType_temp = "2";
                            }
                        }
                    }

                    if (LockDelete.NO.get(admin_count).equals("1")) {
                        dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 4,
                                Battery.get(admin_count), false, LockDelete.sync_indicator.get(admin_count), LockDelete.ModalType.get(admin_count),
                                "", "", false, "", "", AccessSync, LockDelete.Lock_Type.get(admin_count), LockDelete.Wifi_Type.get(admin_count),
                                "", "", "", LockType_temp, ""));
                    } else {
                        dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i), 1, Battery.get(admin_count), false, LockDelete.sync_indicator.get(admin_count), LockDelete.ModalType.get(admin_count),
                                "", "", false, "", "", AccessSync, LockDelete.Lock_Type.get(admin_count), LockDelete.Wifi_Type.get(admin_count),
                                "", "", "", LockType_temp, ""));
                    }

                    admin_count++;
                } else {

                    Client_zeroTag = false;
                    // Client rows take "G" plus the local gateway status only when it is known,
                    // without asking for the gateway's own status.
                    if (MyApp.LockMac.DID_Str != null && MyApp.LockMac.DID_Str.size() > 0
                            && (Lock_index_temp = MyApp.LockMac.DID_Str.indexOf(DID_Str_Client.get(client_count))) >= 0) {
                        LockType_temp = MyApp.LockMac.TYPE.get(Lock_index_temp);
                        if (Infos.singleton().IsGatewayPaired(DID_Str_Client.get(client_count)) && LockType_temp.equals("2") && !MyApp.LockMac.GatewayLockStatus.get(Lock_index_temp).equals("")) {
                            LockType_temp = "G" + MyApp.LockMac.GatewayLockStatus.get(Lock_index_temp);
                        }
                    }

                    dataA.dataList.add(new SectionedListAdapter.LockItemData(LockDelete.LockData.get(i),
                            2, 5, false, "", LockDelete.ModalType_client.get(client_count),
                            "", "", false, "", "", "", "", "", "", "", "", LockType_temp, ClientDelete.ClientSuspend.get(client_count)));

                    client_count++;
                }
                long t6 = System.currentTimeMillis();
                file_stream.writeText_continue("Info1", "Time.txt", "During LockDelete.LockData: " + Integer.toString(i) + MyApp.mSDF_min.format(new Date(t6)) + "\n", true);

            }
            long t3 = System.currentTimeMillis();
            file_stream.writeText_continue("Info1", "Time.txt", "Before testLockData.add(dataA): " + MyApp.mSDF_min.format(new Date(t3)) + "\n", true);
            // Only the first page adds dataA; later pages extend that same object, so adding it
            // again would show the rows twice.
            if (testLockData.size() == 0)
                testLockData.add(dataA);
            long t4 = System.currentTimeMillis();
            file_stream.writeText_continue("Info1", "Time.txt", "After testLockData.add(dataA): " + MyApp.mSDF_min.format(new Date(t4)) + "\n", true);
            // Kept so PureUpdateStatus can refresh these rows later without running the query
            // again.
            dataA_temp = dataA;
        }

        long t5 = System.currentTimeMillis();
        file_stream.writeText_continue("Info1", "Time.txt", "After LockDelete.LockData: " + MyApp.mSDF_min.format(new Date(t5)) + "\n", true);
        // A new adapter is built on every page, which resets the list's scroll position; the
        // position is restored below.
        mAdapter_DataA = new SectionedListAdapter(fa, "");

        mAdapter_DataA.setOnLongItemClickListener(onLongLockClick);
        mAdapter_DataA.setOnItemClickListener(onItemClick);
        mAdapter_DataA.setSectionList(testLockData);
        long t7 = System.currentTimeMillis();
        file_stream.writeText_continue("Info1", "Time.txt", "After LockDelete.LockData: " + MyApp.mSDF_min.format(new Date(t7)) + "\n", true);

        if (this.mode == 3 || this.mode == 9)
            lv.setAdapter(mAdapter_DataA);
        else if (mode == 1 || mode == 8)
            lv.setAdapter(mAdapter_Client);
        else
            lv.setAdapter(mAdapter);


        if (lv != null) {
            // Restores the saved position only when the list has more rows than the saved index,
            // otherwise it goes to the top.
            if (MyApp.ListPage.equals("HomeClient")) {
                if (lv.getCount() > x_client)
                    lv.setSelectionFromTop(x_client, Top_y_client);
                else
                    lv.setSelectionFromTop(0, 0);
            } else if (MyApp.ListPage.equals("HomeLock")) {
                if (lv.getCount() > x_lock)
                    lv.setSelectionFromTop(x_lock, Top_y_lock);
                else
                    lv.setSelectionFromTop(0, 0);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets which saved scroll pair StorePosition will write for this page.
        nowPage = MyApp.ListPage;

        if (lv != null) {
            if (MyApp.ListPage.equals("HomeClient")) {
                if (lv.getCount() > x_client)
                    lv.setSelectionFromTop(x_client, Top_y_client);
                else
                    lv.setSelectionFromTop(0, 0);
            } else if (MyApp.ListPage.equals("HomeLock")) {
                if (lv.getCount() > x_lock)
                    lv.setSelectionFromTop(x_lock, Top_y_lock);
                else
                    lv.setSelectionFromTop(0, 0);
            }
        }
        if (dlg != null)
            dlg.dismiss();
        // Any old dialog is dismissed and a new one is created, so later dismiss calls never touch
        // a dialog from before the pause.
        dlg = new a_CustomDialog(fa);


        InitialSet();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the scroll position when the page stops, so a rebuilt list returns to the same
        // place.
        StorePosition();
    }

    @Override
    public void onDestroy() {
        if (dlg != null)
            dlg = null;
        // Closes the shared cursor kept open for paging.
        if (global_cursor != null)
            global_cursor.close();
        super.onDestroy();
        QuaretorMain_1.UnderUpdate = false;
    }

    /**
     * Sets up the header: back button, title by mode or tab page, and the right-hand button's
     * action and visibility.
     */
    private void InitialSet() {
        if (mode == 1 || mode == 3)   // the Users and Locks tab pages show the main head, which every sub-page hides
            QuaretorMain_1.ll_head.setVisibility(View.VISIBLE);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ImageButton Unlocked_feature = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        ImageButton OTA = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        OTA.setImageResource(R.drawable.a_back_n);
        OTA.setVisibility(View.VISIBLE);
        OTA.setOnClickListener(onBackPress);
        TextView title = (TextView) ll.findViewById(R.id.titleText);
        // The title turns red when Infos reports a backend other than production.
        boolean isBackendTest = !Infos.singleton().isBackendProduction();
        if (isBackendTest) //red title on a non-production backend
            title.setTextColor(Color.RED);
        // Access picker modes show the list header with the access title and the back button, and
        // hide the right-hand button.
        if (mode == 7 || mode == 11 || mode == 12 || mode == 13 || mode == 14) {
            list_head.setVisibility(View.VISIBLE);
            title.setText(R.string.UI_OTA_access_1);
            OTA.setVisibility(View.VISIBLE);
            Unlocked_feature.setVisibility(View.INVISIBLE);

        } else if (MyApp.ListPage.equals("HomeLock")) {
            title.setText(R.string.menu_title_lock);
            Unlocked_feature.setVisibility(View.VISIBLE);
            Unlocked_feature.setOnClickListener(onAddClick);
            OTA.setVisibility(View.INVISIBLE);
        } else if (MyApp.ListPage.equals("HomeClient")) {
            title.setText(R.string.client);
            if (mode == 1)   // the Users tab page; its + sets the title to Add User
                ((TextView) QuaretorMain_1.ll_head.findViewById(R.id.titleText)).setText(R.string.menu_title_client);
            if (Infos.singleton().IsAdminLock())
                Unlocked_feature.setVisibility(View.VISIBLE);
            else
                Unlocked_feature.setVisibility(View.INVISIBLE);
            Unlocked_feature.setOnClickListener(onAddClient);
            OTA.setVisibility(View.INVISIBLE);

            // On the client page the add button is hidden when the user owns no visible lock and
            // no claim count adds up.
            Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT DID_Str, sum(Otp1) as ClaimQty FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' ", null, MyApp.mContext, true, null, "");
            cs.moveToFirst();
            String DID_ST = cs.getString(0);
            int ClaimQty = cs.getInt(1);

            if (DID_ST == null && ClaimQty == 0)
                Unlocked_feature.setVisibility(View.INVISIBLE);
            cs.close();

        } else if (this.mode == 16) {
            title.setText(R.string.CloneParameter);
        }


    }

    /**
     * Adds a client only for a registered user. With owned locks none of which are claimed (sum of
     * Otp1 is 0) a claim message appears; otherwise ChooseClient_Activity opens.
     */
    View.OnClickListener onAddClient = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean IsRegistered = Infos.singleton().isRegistered();
            if (IsRegistered) {
                Cursor cs = Infos.singleton().W_db_Open("Run", "SELECT DID_Str, sum(Otp1) as ClaimQty FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' ", null, MyApp.mContext, true, null, "");
                cs.moveToFirst();
                String DID_ST = cs.getString(0);
                int ClaimQty = cs.getInt(1);
                if (DID_ST != null || ClaimQty != 0) {
                    if (DID_ST != null && ClaimQty == 0) {
                        if (dlg != null) {
                            if (dlg.isShowing())
                                dlg.dismiss();
                        }
                        dlg = new a_CustomDialog(fa);
                        dlg.show();
                        dlg.setProgressBar(false);
                        dlg.setTitleText(R.string.UI_RequireSync_title);
                        dlg.setMessageText(R.string.UI_NoClaimLock_cont);
                    } else {
                        ChooseClient_Activity target = new ChooseClient_Activity();
                        Fragment_Initial.Initial_FragParam(fa, target, null, true, "ChooseClient_ActivityFragment");
                    }


                }
                cs.close();
            }
        }
    };
    /**
     * Right-hand button on the lock page: opens the device setup page with an empty argument
     * bundle.
     */
    View.OnClickListener onAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle send = new Bundle();
            a_ALDeviceSetup target = new a_ALDeviceSetup();
            Fragment_Initial.Initial_FragParam(fa, target, send, true, "a_ALDeviceSetupFragment");
        }
    };
    /**
     * Repeats GPS_Simulate every 2000 ms by posting itself again on a new Handler.
     */
    private Runnable Run_GPS_Test = new Runnable() {
        @Override
        public void run() {
            GPS_Simulate();
            new Handler().postDelayed(this, 2000);

        }
    };


    private void GPS_Simulate() {
        // Sets GlobalVar.ble_Comm to "AutoUnlock" and writes IsGPS_Unlock "5" to one fixed
        // tbDeviceList row.
        GlobalVar.ble_Comm = "AutoUnlock";
        ContentValues update_temp = new ContentValues();
        update_temp.put("IsGPS_Unlock", "5");
        Infos.singleton().W_db_Open("Update", "DID_Str= ?",
                new String[]{"040504084d3446383136303131303636"}, MyApp.mContext, false, update_temp, "tbDeviceList");
    }

    private static Runnable CheckRemoteUnlock = new Runnable() {
        @Override
        public void run() {

            // Checks the pending remote command count for the lock in get_DID_Str: -2 stops the
            // poll quietly, zero or less clears ShowRemoteUI and shows the timeout dialog, and a
            // positive count checks again in 1000 ms.
            int remote_count = Wifi_Unlock.CheckRemoteUnlock(get_DID_Str);
            if (remote_count == -2) //disconnect or error
                return;
            if (remote_count <= 0)
            {
                MyApp.ShowRemoteUI.clear();
                CloseRemoteMsg(0, get_DID_Str, true);
            } else {
                remote_handler = new Handler();
                remote_handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Replaces the progress dialog with the remote-command dialog. Its close button asks whether
     * to keep waiting while commands are still pending, and otherwise closes it and clears
     * ShowRemoteUI.
     */
    private void ShowRemoteMsg(String first_MP_Str, String second_MP_Str, String third_MP_Str) {

        if (dlg != null)
            dlg.dismiss();
        dlg_remote = new a_CustomDialog(fa);
        dlg_remote.show();
        dlg_remote.setTitleText(first_MP_Str);
        dlg_remote.setMessageText(second_MP_Str);
        dlg_remote.setNegativeButton(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int remote_count = Wifi_Unlock.CheckRemoteUnlock(get_DID_Str);
                if (remote_count > 0)
                    ShowKeepMsg();
                else {
                    dlg_remote.dismiss();
                    MyApp.ShowRemoteUI.clear();
                }
            }
        });

    }

    /**
     * Asks whether to keep waiting for the lock. Keeping it reopens the remote dialog with the
     * unlock text, and closing it stops the CheckRemoteUnlock poll.
     */
    private void ShowKeepMsg() {
        dlg_remote.dismiss();
        dlg_remote = new a_CustomDialog(fa);
        dlg_remote.show();
        dlg_remote.setTitleText(R.string.warning);
        dlg_remote.setMessageText(R.string.UI_Remote_Warn);
        dlg_remote.setBothButton(R.string.UI_Remote_Keep, new a_CustomDialog.onPositiveClickListener() {
            @Override
            public void onClick(boolean value) {
                dlg_remote.dismiss();
                String second_MP_Str = String.format(fa.getString(R.string.UI_send_gw_unlock), Infos.singleton().getLockNameByDID(get_DID_Str));
                ShowRemoteMsg(Infos.singleton().getLockNameByDID(get_DID_Str), second_MP_Str, fa.getString(R.string.close));
            }
        }, new a_CustomDialog.onNegativeClickListener() {
            @Override
            public void onClick() {
                dlg_remote.dismiss();
                if (remote_handler != null)
                    remote_handler.removeCallbacks(CheckRemoteUnlock);
            }
        }, R.string.close);
    }

    /**
     * Stops the poll and replaces the remote dialog. A timeout shows a try-again message;
     * otherwise BLE_STATUS picks the text (97 unlock done, 100 lock done, 31 and 32 door jam, 90
     * and 91 low battery, others unlock done) and message 0x55 delivers it through MyHandler.
     */
    public static void CloseRemoteMsg(int BLE_STATUS, String DID_Str, boolean TimeOut) {
        if (remote_handler != null)
            remote_handler.removeCallbacks(CheckRemoteUnlock);
        if (dlg_remote != null) {
            dlg_remote.dismiss();
            dlg_remote = new a_CustomDialog(fa);
            if (TimeOut) {
                dlg_remote.show();
                dlg_remote.setTitleText(R.string.UI_Timeout_title);
                dlg_remote.setMessageText(R.string.try_again);
            } else {
                String DevName = Infos.singleton().getLockNameByDID(DID_Str);
                String cont;

                Message msg = new Message();
                if (BLE_STATUS == 97) {
                    cont = String.format(fa.getString(R.string.UI_gw_unlock_OK_cont), Infos.singleton().getLockNameByDID(DID_Str));
                } else if (BLE_STATUS == 100) {
                    cont = String.format(fa.getString(R.string.UI_gw_lock_OK_cont), Infos.singleton().getLockNameByDID(DID_Str));
                } else if (BLE_STATUS == 31) {
                    cont = fa.getString(R.string.Tran_log_UNLOCK_DOOR_JAM);
                } else if (BLE_STATUS == 32) {
                    cont = fa.getString(R.string.Tran_log_LOCK_DOOR_JAM);
                } else if (BLE_STATUS == 90) {
                    cont = fa.getString(R.string.Tran_log_UNLOCK_DOOR_LOW_BAT_SKIP_MOTOR);
                } else if (BLE_STATUS == 91) {
                    cont = fa.getString(R.string.Tran_log_LOCK_DOOR_LOW_BAT_SKIP_MOTOR);
                } else {
                    cont = String.format(fa.getString(R.string.UI_gw_unlock_OK_cont), Infos.singleton().getLockNameByDID(DID_Str));
                }

                msg.what = 0x55;
                QuaretorMain_1.mMsg = MyHandler.getInstance(DevName, cont, MyApp.mContext);
                QuaretorMain_1.mMsg.sendMessage(msg);
            }
        }

    }

    /**
     * For each client row whose nickname differs from its tbDeleteList entry, writes the
     * tbDeleteList nickname when present, else the current one. The update matches FID_Str alone,
     * so it applies to that client on every lock.
     */
    private void ModifyNickNM() {
        Cursor cs_M = Infos.singleton().W_db_Open("Run",
                "select tbClientList.FID_Str, tbClientList.UserName, tbClientList.NickNM, tbDeleteList.NickNM " +
                        "FROM tbClientList left join tbDeleteList on tbClientList.DID_Str= tbDeleteList.DID_Str " +
                        "and tbClientList.FID_Str= tbDeleteList.FID_Str " +
                        "where (tbDeleteList.NickNM is null and tbClientList.NickNM <>'' ) or tbClientList.NickNM <> tbDeleteList.NickNM",
                null, fa, true, null, "");
        cs_M.moveToFirst();
        int qty = cs_M.getCount();
        for (int i = 0; i < cs_M.getCount(); i++) {
            String FID_Str = cs_M.getString(0);
            if (FID_Str != null) {
                String UserName = cs_M.getString(1);
                String NickNM = cs_M.getString(2);
                String NickNM_D = cs_M.getString(3);

                String NickName_Final = "";
                if (cs_M.getString(3) != null)
                    NickName_Final = cs_M.getString(3);
                else if (cs_M.getString(2) != null)
                    NickName_Final = cs_M.getString(2);

                ContentValues update_temp = new ContentValues();
                update_temp.put("NickNM", NickName_Final);
                Infos.singleton().W_db_Open("Update", "FID_Str= ?",
                        new String[]{FID_Str}, MyApp.mContext, false, update_temp, "tbClientList");
            }
            cs_M.moveToNext();
        }

        cs_M.close();

    }

    /**
     * Receives the choice from LockActionDialog: what 1, 2 and 3 hand "0", "1" and "2" to the
     * cloud or local AssignDelSuspend for the DID in "putDID_Str", unless ShowLeash takes over
     * first.
     */
    class LockActionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle mode = msg.getData();
            String DID_Str = mode.getString("putDID_Str");
            boolean isLeash = QuaretorMain_1.ShowLeash(DID_Str, true, fa);
            if (isLeash)
                return;
            switch (msg.what) {
                case 1:
                    if (Infos.singleton().IsCloudCentri()) //cloud
                        new QuaretorActivity_sub().AssignDelSuspend_CloudCentric("0", DID_Str, fa);
                    else
                        new QuaretorActivity_sub().AssignDelSuspend("0", DID_Str, fa);
                    break;
                case 2:
                    if (Infos.singleton().IsCloudCentri()) //cloud
                        new QuaretorActivity_sub().AssignDelSuspend_CloudCentric("1", DID_Str, fa);
                    else
                        new QuaretorActivity_sub().AssignDelSuspend("1", DID_Str, fa);
                    break;
                case 3:
                    if (Infos.singleton().IsCloudCentri()) //cloud
                        new QuaretorActivity_sub().AssignDelSuspend_CloudCentric("2", DID_Str, fa);
                    else
                        new QuaretorActivity_sub().AssignDelSuspend("2", DID_Str, fa);
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
