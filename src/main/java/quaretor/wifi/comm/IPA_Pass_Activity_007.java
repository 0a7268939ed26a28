/*
 * A fragment for adding a client to one lock, in one of three modes read from its arguments: a
 * typed passcode ("Command_IPA_Pass"), a card enrolled at the lock over Bluetooth ("Command_IPA"),
 * or a card already known elsewhere ("ChooseCard"). onCreateView reads the lock DID, mode and card
 * FID, then binds the views (Initial_set) and the header (InitialSet). It then fills the
 * access-right summary from static holders shared with the access-right editors:
 * AccessRight_4byte.temp_AccessData for code locks and AccessRight.temp_AccessData for other
 * locks. The passcode and known-card handlers store the access rights and a tbClientList row
 * through Infos, queue a Wi-Fi request and start PendingRequestService. Card enrolment starts a
 * scan, and the "com.android.IPA_1st" broadcast, received only between onResume and onPause,
 * unlocks the sync step. onDestroy clears both static holders.
 */
package quaretor.wifi.comm;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_Password_BLE_way;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.GuestAccessLockInfo;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.change.form.Password_Transfer;
import com.melrato.keybutler.accessright.AR_Standard_Onece;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.UI_Focus_Disable;

public class IPA_Pass_Activity_007 extends Fragment {
    /**
     * Static so it survives into onDestroy. Only onBackPress sets it to true, and onDestroy reads
     * it and then resets it to false.
     */
    private static boolean IsUI_Back = false;
    private FragmentActivity fa;
    /**
     * Cached from Xml_Obj.IsCodeLock before Initial_set runs, because Initial_set uses it to
     * choose which access-right editor the access row opens.
     */
    private boolean IsCodeLock = false;
    /**
     * Access rights in byte form. For code locks it comes from AR_Portion_Assign. For other locks
     * it comes from AccessRight.temp_AccessData, converted when that holder is longer than 16
     * bytes.
     */
    private byte[] AccessData;
    /**
     * For code locks onCreateView replaces this with the shared AccessRight_4byte.temp_AccessData.
     * The Code_FreeMode bundle is therefore given that same shared object.
     */
    private AccessRight_4byte.temp_AR_4byte AR_4byte = new AccessRight_4byte.temp_AR_4byte();
    private TextView tv_AR_Type;
    private LinearLayout ll_AR_Type;
    /**
     * Public and static, and overwritten from the "FID_Str" argument on every onCreateView. The
     * known-card handler and the standard access editor both read it.
     */
    public static String Card_FID_Str = "";
    private LinearLayout ll;
    private Button SendBtn;
    private Button KnownCardBtn;

    private TextView edt_initPassCode;
    private TextView edt_finalPassCode;
    private TextView etd_userNM;
    private TextView tv_LockNM;
    private LinearLayout ll_Accessright;
    private TextView tv_access;
    private TextView tv_Code_digit;
    private LinearLayout ll_type_password, ll_type_card, ll_KnownCard;
    private View ipa_command, ipa_info, ipa_sync;
    private TextView tv_ipa_command, tv_ipa_info, tv_ipa_sync;
    private String get_DID_Str = "";
    private int Index = 0;
    private BluetoothAdapter mBluetoothAdapter = null;
    private AccessRight_4byte AR_Obj = new AccessRight_4byte();
    private String codelock_kic = "";
    /**
     * Number of access-right slots on a code lock: 3 when IsCodeLock_KIC returns "kic", otherwise
     * 10. onSend appends one database entry per slot.
     */
    private int LimitQty = 0;
    /**
     * Static and overwritten from the arguments. Its value picks the layout, the title and the
     * mode string forwarded to the editors. Values other than the three known modes leave all
     * three layouts as inflated.
     */
    private static String IPA_Mode = "";
    private ParamConvert Xml_Obj;
    private BroadcastReceiver IPA_receive;
    /**
     * Adds a passcode client. The name must be non-empty, both entries must be at least the
     * minimum length and both entries must match. Only then are the access rights stored, the
     * client row appended and the Wi-Fi add queued.
     */
    View.OnClickListener onSend = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // When ShowLeash returns true for this lock, the add is abandoned before any field is
            // read.
            if (QuaretorMain_1.ShowLeash(get_DID_Str, true, fa)) {
                return;
            }
            String passcode1, passcode2;
            String userNM_str;
            passcode1 = edt_initPassCode.getText().toString();
            passcode2 = edt_finalPassCode.getText().toString();
            userNM_str = etd_userNM.getText().toString();
            // The flag is set before validation, so it stays true even when one of the checks
            // below rejects the input.
            MyApp.CloudAddClient = true;
            // The checks run in order: empty name, then length, then equality. A passcode that is
            // too short is reported even when the two entries differ.
            if (userNM_str.equals("")) {
                MyHandler.ShowMsg(
                        fa.getString(R.string.Msg_FieldWrong_title),
                        fa.getString(R.string.Msg_FieldWrong_General_cont),
                        fa.getString(R.string.close), false, fa);
            } else if (passcode1.length() < MyApp.getParam.code_min_length.get(
                    Index).intValue()
                    || passcode2.length() < MyApp.getParam.code_min_length.get(
                    Index).intValue()) {
                // Builds the allowed range for the message. For example, a minimum of 4 and a
                // maximum of 8 gives "4 - 8".
                String digit = String.valueOf(MyApp.getParam.code_min_length
                        .get(Index).intValue())
                        + " - "
                        + String.valueOf(MyApp.getParam.code_max_length.get(
                        Index).intValue());
                MyHandler.ShowMsg(
                        fa.getString(R.string.IPA_CodeLength_title),
                        String.format(getString(R.string.IPA_CodeLength_cont),
                                digit), fa.getString(R.string.close), false, fa);
            } else if (passcode1.equals(passcode2)) {

                // Seed value passed as the second argument to Infos.getAddCommSN below.
                int AddCommSN = 1;

                password_class ConvertedDataTocl = new password_class();
                String passfinal = passcode2;
                Password_Transfer transfer = new Password_Transfer();
                // The confirmation entry is converted. At this point it equals the first entry, so
                // either would give the same PWD.
                ConvertedDataTocl.PWD = transfer.TransferCode(passfinal);
                // Read from a freshly built password_class, so this is whatever that class starts
                // with. It is also the FID sent to Wi-Fi below.
                String FID_Str = ConvertedDataTocl.FID_Str;
                // A fixed two-byte FID of 0xFF 0xFF is passed to both the access-right store and
                // appendClientList.
                byte[] FID = {(byte) 0xFF, (byte) 0xFF};

                // Ordinary locks convert AccessData with AR_Portion and store it in one call. Code
                // locks store each of the LimitQty slots from the shared 4-byte holder, one by
                // one, using slot index k.
                if (!Xml_Obj.IsCodeLock(get_DID_Str)) {// 一般指紋電子鎖
                    AccessRight AR_Raw = new AccessRight(fa);
                    AccessData = AR_Raw.AR_Portion(AccessData);
                    AccessRight.ByteToDBAccess(AR_Raw.AR_PortionToAR(AccessData, false), null, get_DID_Str,
                            FID_Str, FID, "");
                } else {// 密碼鎖
                    for (int k = 0; k < LimitQty; k++) {
                        AR_Obj.AppendARfromDevice_OnebyOne_1(
                                AccessRight_4byte.temp_AccessData, get_DID_Str,
                                FID_Str, FID, k);
                    }
                }
                // For code locks, AccessData is still the AR_Portion_Assign value from
                // onCreateView, because the code-lock branch above does not change it.
                ConvertedDataTocl.Access_Data = AccessData;
                ConvertedDataTocl.UserNM = userNM_str;
                // Code locks take the type from the shared 4-byte holder, which the
                // AR_Standard_Onece picker and Code_FreeMode editor work on. Other locks take the
                // static AccessRight.AR_Type.
                if (IsCodeLock) {
                    ConvertedDataTocl.AR_Type = AccessRight_4byte.temp_AccessData.AR_Type;// 密碼鎖
                } else {
                    ConvertedDataTocl.AR_Type = AccessRight.AR_Type;// 電子鎖
                }
                byte[] FID_Bytes = String_Byte.HextoByteArray(FID_Str);
                byte[] DID_Bytes = String_Byte.HextoByteArray(get_DID_Str);
                // Asks Infos for this lock's command sequence number. The value is written into
                // the client row.
                AddCommSN = Infos.singleton(fa).getAddCommSN(get_DID_Str,
                        AddCommSN);
                String str_LockNM = Infos.singleton(fa).getLockNameByDID(get_DID_Str);
                // This row differs from the known-card row only in passing "P" where that row
                // passes "C", in the command tag ("C" here, "KnownCard" there), and in the name
                // source. The card-count query in onIPACommand_Click counts rows with IsCard='C'.
                Infos.singleton().appendClientList(DID_Bytes, str_LockNM, FID,
                        ConvertedDataTocl.UserNM, "Y", "",
                        System.currentTimeMillis(), "", "", "", "", "P",
                        FID_Bytes, ConvertedDataTocl.FID_Str, "P", null, null,
                        null, 0, 0, "", "", "", "C", AddCommSN, "1", "1",
                        ConvertedDataTocl.AR_Type, "tbClientList");
                Wifi_Sync wifi_sync = new Wifi_Sync();
                // Locks for which IsProtocol_07 is true use Wifi_AddPassword2. All other locks use
                // Wifi_AddPassword, with the same arguments.
                if (!Xml_Obj.IsProtocol_07(get_DID_Str))
                    wifi_sync.Wifi_AddPassword(get_DID_Str,
                            ConvertedDataTocl.FID_Str, ConvertedDataTocl, fa);
                else wifi_sync.Wifi_AddPassword2(get_DID_Str, ConvertedDataTocl.FID_Str, ConvertedDataTocl, fa);
                PendingRequestService.start(fa);
                // Keeps the built client in a static field of a_Password_BLE_way, so it remains
                // available after this fragment is gone.
                a_Password_BLE_way.temp_Password = ConvertedDataTocl;
                MyHandler.ShowMsg(fa.getString(R.string.UI_RequireSync_title),
                        fa.getString(R.string.UI_RequireSync_cont),
                        fa.getString(R.string.close), false, fa);
                // Switches the list page to "HomeClient" and posts a "BackFromAdd" refresh. The
                // known-card path posts "Refresh" instead.
                MyApp.ListPage = "HomeClient";
                CoreDB.RefreshUI temp = new CoreDB.RefreshUI("BackFromAdd", true);
                MyApp.handler_event_UI.post(temp);
            } else {
                MyHandler.ShowMsg(fa.getString(R.string.IPA_NoMatchCode_title),
                        fa.getString(R.string.IPA_NoMatchCode_cont),
                        fa.getString(R.string.close), false, fa);
            }
        }
    };
    /**
     * Re-adds a card that is already known by FID to this lock. It does not type a code and has no
     * validation step.
     */
    View.OnClickListener onCardAdd = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Deletes any existing row for this DID and FID first, so the append below leaves one
            // row for the pair instead of adding a second.
            String AddCMD = "Delete from tbClientList where DID_Str='"
                    + get_DID_Str + "' and FID_Str='" + Card_FID_Str + "'";
            Infos.singleton().W_db_Open("Delete", AddCMD, null, MyApp.mContext,
                    false, null, "");
            // Both name lookups use the FID alone, not the lock, and they run after the delete.
            String UserFormalName = Infos.singleton().getUserFormalNameByFID(
                    Card_FID_Str);
            String UserNickNM = Infos.singleton().getUserNameByFID(Card_FID_Str);
            password_class ConvertedDataTocl = new password_class();
            ConvertedDataTocl.FID_Str = Card_FID_Str;
            String FID_Str = ConvertedDataTocl.FID_Str;
            byte[] FID = {(byte) 0xFF, (byte) 0xFF};
            String_Byte.bytArrayToHex(FID);
            if (!Xml_Obj.IsCodeLock(get_DID_Str)) {// 一般指紋電子鎖
                AccessRight AR_Raw = new AccessRight(fa);
                AccessData = AR_Raw.AR_Portion(AccessData);
                AccessRight.ByteToDBAccess(AR_Raw.AR_PortionToAR(AccessData, false), null, get_DID_Str,
                        FID_Str, FID, "");
            } else {// 密碼鎖
                // Code locks convert the whole portion with AR_PortionToAR_Byte and store it with
                // Byte40ToDB in one call. onSend instead appends LimitQty slots one by one.
                byte[] AR_Final = new AccessRight_4byte().AR_PortionToAR_Byte(AccessData,
                        get_DID_Str);
                AR_Obj.Byte40ToDB(AR_Final, get_DID_Str, FID_Str, FID);
            }
            ConvertedDataTocl.Access_Data = AccessData;
            ConvertedDataTocl.UserNM = UserFormalName;
            int AddCommSN = 1;

            if (IsCodeLock) {
                ConvertedDataTocl.AR_Type = AccessRight_4byte.temp_AccessData.AR_Type;// 密碼鎖
            } else {
                ConvertedDataTocl.AR_Type = AccessRight.AR_Type;// 電子鎖
            }
            byte[] FID_Bytes = String_Byte.HextoByteArray(FID_Str);
            byte[] DID_Bytes = String_Byte.HextoByteArray(get_DID_Str);
            AddCommSN = Infos.singleton(fa).getAddCommSN(get_DID_Str,
                    AddCommSN);
            String LockNM = "";
            LockNM = Infos.singleton(fa).getLockNameByDID(get_DID_Str);
            Infos.singleton().appendClientList(DID_Bytes, LockNM, FID,
                    ConvertedDataTocl.UserNM, "Y", "",
                    System.currentTimeMillis(), "", "", "", "", "P", FID_Bytes,
                    ConvertedDataTocl.FID_Str, "C", null, null, null, 0, 0, "",
                    "", "", "KnownCard", AddCommSN, "1", "1",
                    ConvertedDataTocl.AR_Type, "tbClientList");
            // appendClientList received the formal name as UserNM. This update then writes the
            // looked-up nickname into the NickNM column of the same DID and FID row.
            ContentValues updatecv = new ContentValues();
            updatecv.put("NickNM", UserNickNM);
            String whereClause = "DID_Str= ? and FID_Str= ?";
            String[] whereArgs = {get_DID_Str, Card_FID_Str};
            Infos.singleton().W_db_Open("Update", whereClause, whereArgs,
                    MyApp.mContext, false, updatecv, "tbClientList");
            Wifi_Sync wifi_sync = new Wifi_Sync();
            // Queues a card clone for the FID rather than a password add.
            wifi_sync.Wifi_CloneCard(get_DID_Str, FID_Str, fa);
            PendingRequestService.start(fa);
            MyHandler.ShowMsg(fa.getString(R.string.UI_RequireSync_title),
                    fa.getString(R.string.UI_RequireSync_cont),
                    fa.getString(R.string.close), false, fa);
            MyApp.ListPage = "HomeClient";
            CoreDB.RefreshUI temp = new CoreDB.RefreshUI("Refresh", true);
            MyApp.handler_event_UI.post(temp);
        }
    };
    /**
     * Opens the standard access-right editor for ordinary locks. It passes the decoded AccessData,
     * its access mode, the page mode, the lock and the card FID.
     */
    View.OnClickListener OnAccessClick = new View.OnClickListener() {
        public void onClick(View v) {
            UI_Focus_Disable.FloatWindow_Disable(fa);
            AccessData data = AccessRight.ToAccessData(AccessData);
            Bundle bundle = new Bundle();
            bundle.putSerializable("ACCESS_DATA", data);
            bundle.putInt("access_mode", GuestAccessLockInfo.getAccessMode(AccessData));
            // The key ends with a space. onCreateView and the other handlers use exactly the same
            // string, so any reader of this bundle must too.
            bundle.putString("Command_OTA_IPA ", IPA_Mode);
            bundle.putString("DID", get_DID_Str);
            bundle.putString("FID_Str", Card_FID_Str);
            AccessRightActivity AR = new AccessRightActivity();
            Fragment_Initial.Initial_FragParam(fa, AR, bundle, true, "AccessRightActivityFragment");
        }
    };
    /**
     * Opens the code-lock editor after hiding the keyboard. "ChooseCard" maps to
     * "Command_ChooseCard", "Command_IPA" is passed through, and every other mode becomes
     * "Command_IPA_Pass".
     */
    View.OnClickListener OnAccess_4byte_Click = new View.OnClickListener() {
        public void onClick(View v) {
            View focus = fa.getCurrentFocus();//隱藏鍵盤
            if(focus != null){
                InputMethodManager imm = (InputMethodManager) fa.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("4byte_AR_Data", AR_4byte);
            if (IPA_Mode.equals("ChooseCard"))
                bundle.putString("Command_OTA_IPA ", "Command_ChooseCard");
            else if (IPA_Mode.equals("Command_IPA"))
                bundle.putString("Command_OTA_IPA ", "Command_IPA");
            else bundle.putString("Command_OTA_IPA ", "Command_IPA_Pass");
            Code_FreeMode new_AR = new Code_FreeMode();
            Fragment_Initial.Initial_FragParam(fa, new_AR, bundle, true, "Code_FreeModeFragmentFragment");
        }
    };
    /**
     * Opens the access-type picker for code locks. Unlike the 4-byte editor, "ChooseCard" is
     * mapped to "Command_IPA_Pass" here.
     */
    View.OnClickListener OnAR_Type = new View.OnClickListener() {
        public void onClick(View v) {
            UI_Focus_Disable.FloatWindow_Disable(fa);
            Bundle bundle = new Bundle();
            bundle.putString("DID", get_DID_Str);
            if (IPA_Mode.equals("Command_IPA"))
                bundle.putString("Command_OTA_IPA ", "Command_IPA");
            else bundle.putString("Command_OTA_IPA ", "Command_IPA_Pass");
            Fragment frag = new AR_Standard_Onece();
            Fragment_Initial.Initial_FragParam(fa, frag, bundle, true, "AR_Standard_OneceFragment");
        }
    };
    /**
     * Starts card enrolment. Bluetooth must be on, and some code locks are held to a card limit
     * before the scan starts in "Command_IPA" mode.
     */
    View.OnClickListener onIPACommand_Click = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (EnableBlueTooth()) {
                ParamConvert param_obj = new ParamConvert(MyApp.mContext);
                int param_index = param_obj.getIndexByDID(get_DID_Str);
                // The index is checked before the parameter lists are read. The limit applies only
                // when the manufacturer name is "codelocks" and the popup flag is "1".
                if (param_index > -1
                        && MyApp.getParam.manufacturer_code_name.get(param_index).equals("codelocks")
                        && MyApp.getParam.popup_for_adding_more_than_50_cards.get(param_index).equals("1")) {
                    // Counts this lock's card rows whose SN_Str is not '0000'. For example, 51
                    // such rows exceed 50, so the warning is shown and the method returns before
                    // any scan starts.
                    Cursor d_cursor = Infos.singleton().W_db_Open("Run",
                            "select * from tbClientList where SN_Str<> '0000' and IsCard='C' and DID_Str= ? ",
                            new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
                    int CardQty = d_cursor.getCount();
                    d_cursor.close();
                    if (CardQty > 50) {
                        MyHandler _msg = new MyHandler(fa, null, "", get_DID_Str);
                        QuaretorMain_1.mMsg = MyHandler.getInstance();
                        MyHandler.ShowMsg(
                                fa.getString(R.string.Card_50_title),
                                fa.getString(R.string.Card_50_cont),
                                fa.getString(R.string.cancel), true, fa);
                        return;
                    }
                }
                // ClearGlobal_Var is built before ManualLock is set. The scanner type depends on
                // the API level: AutoScan_21 from API 21 up, AutoScan below. Only the constructors
                // are relied on here, because neither object is kept.
                new ClearGlobal_Var();
                GlobalVar.ManualLock = true;
                if (Build.VERSION.SDK_INT >= 21) {
                    AutoScan_21 as_lol = new AutoScan_21(true, get_DID_Str, "Command_IPA");
                } else {
                    AutoScan as_lol = new AutoScan(true, get_DID_Str, "Command_IPA");
                }
                // A MyHandler bound to this activity and lock is built, and QuaretorMain_1.mMsg is
                // pointed at MyHandler.getInstance() before the cancelable search dialog is shown.
                MyHandler _msg = new MyHandler(fa, null, "", get_DID_Str);
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(fa.getString(R.string.IPA_SetLock), fa
                                .getString(R.string.IPA_SearchLock),
                        fa.getString(R.string.cancel), true, fa);
            }
        }
    };
    /**
     * Runs a sync-only scan for this lock. It is the same sequence as enrolment but has the
     * ShowLeash check and passes "Sync_Only". In card mode this button stays unclickable until
     * IPA_Reciver fires.
     */
    View.OnClickListener onIPA_Sync_Click = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (QuaretorMain_1.ShowLeash(get_DID_Str, true, fa)) {
                return;
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (EnableBlueTooth()) {
                new ClearGlobal_Var();
                GlobalVar.ManualLock = true;
                if (Build.VERSION.SDK_INT >= 21) {
                    AutoScan_21 as_lol = new AutoScan_21(true, get_DID_Str, "Sync_Only");
                } else {
                    AutoScan as_lol = new AutoScan(true, get_DID_Str, "Sync_Only");
                }
                MyHandler _msg = new MyHandler(fa, null, "", get_DID_Str);
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title), fa
                                .getString(R.string.SyncOnly_cont),
                        fa.getString(R.string.cancel), true, fa);
            }
        }
    };
    /**
     * Shared by both passcode fields. It checks only the last character, which must parse within
     * code_min_digit..code_max_digit. For example, with a range of 0 to 5, typing 7 removes the 7
     * and shows "0 - 5".
     */
    TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            int int_index = Index;
            if (s.length() > 0) {
                String s1 = s.subSequence(s.length() - 1, s.length()).toString();
                if (Integer.parseInt(s1) > MyApp.getParam.code_max_digit.get(
                        int_index).intValue()
                        || Integer.parseInt(s1) < MyApp.getParam.code_min_digit
                        .get(int_index)) {
                    // Deleting from the Editable runs afterTextChanged again on the shorter text
                    // before this call continues.
                    s.delete(s.length() - 1, s.length());
                    String digit = String.valueOf(MyApp.getParam.code_min_digit
                            .get(int_index))
                            + " - "
                            + String.valueOf(MyApp.getParam.code_max_digit.get(
                            int_index).intValue());
                    MyHandler.ShowMsg(fa.getString(R.string.IPA_CodeScope_title),
                            String.format(getString(R.string.IPA_CodeScope_cont), digit),
                            fa.getString(R.string.close), false, fa);
                }
                // Caps the entry at code_max_length bytes in the default charset. For example,
                // with a maximum of 8, a ninth digit is removed.
                if (s.toString().getBytes().length > MyApp.getParam.code_max_length
                        .get(int_index).intValue()) {
                    s.delete(s.length() - 1, s.length());
                }


            }
        }

        public void beforeTextChanged(CharSequence s, final int start,
                                      final int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

    };
    /**
     * Caps the user name at 16 bytes in the default charset. Each deletion triggers the watcher
     * again, so six 3-byte characters (18 bytes) lose one character and end at 15 bytes.
     */
    TextWatcher watcher_16 = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            if (s.toString().getBytes().length > 16) {
                s.delete(s.length() - 1, s.length());
            }
        }

        public void beforeTextChanged(CharSequence s, final int start,
                                      final int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };


    // --------------------UI段--------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity is kept in fa. Every handler and the receiver go through it for
        // strings, dialogs and fragment changes.
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_password_client,
                container, false);
        Intent intent = fa.getIntent();
        Bundle bundle = getArguments();
        if (intent != null) {
            // Arguments are read only when the host activity has an intent. The mode key ends with
            // a space, matching the key the other pages use.
            get_DID_Str = bundle.getString("DID");
            IPA_Mode = bundle.getString("Command_OTA_IPA ");
            Card_FID_Str = bundle.getString("FID_Str");
            Index = new ParamConvert(fa).getIndexByDID(get_DID_Str);

        }
        // Order matters. IsCodeLock must be set before Initial_set picks the listeners.
        // Initial_set must bind tv_access, ll_Accessright and tv_AR_Type before the access summary
        // below writes to them.
        Xml_Obj = new ParamConvert(MyApp.mContext);
        IsCodeLock = Xml_Obj.IsCodeLock(get_DID_Str);
        Initial_set();
        InitialSet();
        codelock_kic = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(get_DID_Str);
        if (Xml_Obj.IsCodeLock(get_DID_Str)) {
            if(codelock_kic.equals("kic"))
                LimitQty = 3;
            else LimitQty = 10;
            // An existing holder is reused, so settings made in the code-lock editors survive
            // returning here. A new one is built with LimitQty slots only when none exists.
            if (AccessRight_4byte.temp_AccessData == null)
                AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(LimitQty);
            AR_4byte = AccessRight_4byte.temp_AccessData;
            AccessData = AR_Obj.AR_Portion_Assign(get_DID_Str);
            int ActivateQty = 0;
            // Counts slots whose SuspendFlag is not "1". For example, flags "0","1","0" give 2,
            // and the label becomes "2 " plus the Access_ActivateQty string. A count of 0 shows
            // "All Time".
            if (AccessRight_4byte.temp_AccessData != null) {
                for (int k = 0; k < AccessRight_4byte.temp_AccessData.SuspendFlag.size(); k++) {
                    if (!AccessRight_4byte.temp_AccessData.SuspendFlag.get(k).equals("1"))
                        ActivateQty += 1;
                }
            } else
                AccessRight_4byte.temp_AccessData = new AccessRight_4byte().AssignedAR(LimitQty);
            if (ActivateQty > 0) {
                tv_access.setText(Integer.toString(ActivateQty) + " " + fa.getString(R.string.Access_ActivateQty));
            } else tv_access.setText("All Time");
            ll_Accessright.setVisibility(View.VISIBLE);
            tv_AR_Type.setText(R.string.AR_Standard);
            // Type "1" shows one-time and hides the access row with INVISIBLE. Type "2" shows
            // technician. Any other non-null value shows standard.
            if (AccessRight_4byte.temp_AccessData.AR_Type != null) {
                if (AccessRight_4byte.temp_AccessData.AR_Type.equals("1"))
                    tv_AR_Type.setText(R.string.one_time);
                else if (AccessRight_4byte.temp_AccessData.AR_Type.equals("2"))
                    tv_AR_Type.setText(R.string.AR_Technician);
                else tv_AR_Type.setText(R.string.AR_Standard);
                if (AccessRight_4byte.temp_AccessData.AR_Type.equals("1"))
                    ll_Accessright.setVisibility(View.INVISIBLE);
            }
        } else {
            // When the shared holder is empty it starts from Std_AccessData. A holder longer than
            // 16 bytes is converted into AccessData. Otherwise the holder is used as AccessData
            // directly and is replaced with its AR_Portion form, so the field and the holder can
            // hold different forms.
            AccessRight AR_obj = new AccessRight(fa);
            if (AccessRight.temp_AccessData == null) {
                AccessRight new_ar = new AccessRight(fa);
                AccessRight.temp_AccessData = AccessRight.Std_AccessData;
            }
            byte[] AccessData_obj = AccessRight.temp_AccessData;
            if (AccessData_obj.length > 16) {
                AccessData = AR_obj.AR_PortionToAR(AccessData_obj, false);
            } else {
                AccessData = AccessData_obj;
                AccessRight.temp_AccessData = AR_obj.AR_Portion(AccessData_obj);
            }

            int mode = GuestAccessLockInfo.getAccessMode(AccessData);
            // getAccessMode returns an int, and setText(int) treats it as a string resource id.
            tv_access.setText(mode);

        }
        Infos infos = Infos.singleton(fa);
        String str_LockNM = infos.getLockNameByDID(get_DID_Str);
        tv_LockNM.setText(str_LockNM);
        // The global status page is rewritten only from "Client_Access_IPA", and only when it is
        // none of the excluded access states. Card mode moves it to "Client_IPA_Card" and passcode
        // mode to "Client_IPA_Password". "ChooseCard" leaves it unchanged.
        if (!QuaretorMain_1.StatusPage.equals("Client_AccessC")
                && !QuaretorMain_1.StatusPage.equals("Client_AccessP")
                && !QuaretorMain_1.StatusPage.contains("SelectClientType")
                && !QuaretorMain_1.StatusPage.contains("ActiveAR")
                && !QuaretorMain_1.StatusPage.contains("Day_LockOut")) {

            if (QuaretorMain_1.StatusPage.equals("Client_Access_IPA")) {
                if (IPA_Mode != null && IPA_Mode.equals("Command_IPA"))
                    QuaretorMain_1.StatusPage = "Client_IPA_Card";
                else if (IPA_Mode != null && IPA_Mode.equals("Command_IPA_Pass"))
                    QuaretorMain_1.StatusPage = "Client_IPA_Password";
            }
        }
        return ll;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. A new receiver is built on each resume, so this
        // removes the one currently registered.
        fa.unregisterReceiver(IPA_receive);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The broadcast is received only while the fragment is resumed. Broadcasts sent while it
        // is paused do not enable the sync step.
        IntentFilter intent_receive = new IntentFilter("com.android.IPA_1st");
        IPA_receive = new IPA_Reciver();
        fa.registerReceiver(IPA_receive, intent_receive);
        MyApp.ListPage = "IPA_Pass_Activity_007";
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears both shared holders, so the next page that opens starts again from AssignedAR or
        // Std_AccessData.
        AccessRight_4byte.temp_AccessData = null;
        AccessRight.temp_AccessData = null;
        // fromIPA_Page ends false only when the page was left through its own back button. Any
        // other way of leaving sets it to true.
        if (IsUI_Back)
            MyApp.fromIPA_Page = false;
        else MyApp.fromIPA_Page = true;
        IsUI_Back = false;
        super.onDestroy();
    }

    /**
     * Binds the views and wires the listeners for the current mode. It runs before the
     * access-summary code in onCreateView, which uses the views bound here.
     */
    private void Initial_set() {
        // ---------------畫面----------------------
        SendBtn = (Button) ll.findViewById(R.id.SendBtn);
        SendBtn.setText(R.string.code_add);
        SendBtn.setOnClickListener(onSend);
        tv_Code_digit = (TextView) ll.findViewById(R.id.tv_Code_digit);
        edt_initPassCode = (EditText) ll.findViewById(R.id.edt_initPassCode);
        edt_finalPassCode = (EditText) ll.findViewById(R.id.edt_finalPassCode);
        etd_userNM = (EditText) ll.findViewById(R.id.etd_userNM);
        tv_LockNM = (TextView) ll.findViewById(R.id.tv_LockNM);
        tv_access = (TextView) ll.findViewById(R.id.tv_access);
        ll_Accessright = (LinearLayout) ll.findViewById(R.id.ll_Accessright);

        ll_AR_Type = (LinearLayout) ll.findViewById(R.id.ll_AR_Type);
        // Non-code locks get the standard editor and the type row is hidden. Code locks get the
        // 4-byte editor and the type picker. tv_AR_Type is bound only for code locks, and only the
        // code-lock branch of onCreateView uses it.
        if (!IsCodeLock) {
            ll_Accessright.setOnClickListener(OnAccessClick);
            ll_AR_Type.setVisibility(View.GONE);
        } else {
            ll_Accessright.setOnClickListener(OnAccess_4byte_Click);
            ll_AR_Type.setOnClickListener(OnAR_Type);
            tv_AR_Type = (TextView) ll.findViewById(R.id.tv_AR_Type);
        }

        ll_type_password = (LinearLayout) ll.findViewById(R.id.ll_type_password);
        ll_type_card = (LinearLayout) ll.findViewById(R.id.ll_type_card);
        ll_KnownCard = (LinearLayout) ll.findViewById(R.id.ll_KnownCard);
        ipa_command = ll.findViewById(R.id.ipa_command);
        ipa_info = (LinearLayout) ll.findViewById(R.id.ipa_info);
        ipa_sync = ll.findViewById(R.id.ipa_sync);
        tv_ipa_command = (TextView) ll.findViewById(R.id.tv_ipa_command);
        tv_ipa_info = (TextView) ll.findViewById(R.id.tv_ipa_info);
        tv_ipa_sync = (TextView) ll.findViewById(R.id.tv_ipa_sync);
        KnownCardBtn = (Button) ll.findViewById(R.id.KnownCardBtn);
        tv_ipa_command.setText(getString(R.string.IPA_SetLock) + " " + getString(R.string.UI_IPA_click_here));
        if (IPA_Mode != null && IPA_Mode.equals("Command_IPA_Pass")) {
            ll_type_password.setVisibility(View.VISIBLE);
            ll_type_card.setVisibility(View.INVISIBLE);
            ll_KnownCard.setVisibility(View.GONE);
            // Builds the hint from this lock's parameters. For example, digits 0 to 9 and lengths
            // 4 to 8 fill the IPA_EdtCode format with "0~9" and "4~8".
            String digit = String.valueOf(MyApp.getParam.code_min_digit.get(Index))
                    + "~" + String.valueOf(MyApp.getParam.code_max_digit.get(Index));
            String length = String.valueOf(MyApp.getParam.code_min_length.get(Index))
                    + "~" + String.valueOf(MyApp.getParam.code_max_length.get(Index));
            tv_Code_digit.setText(String.format(
                    fa.getString(R.string.IPA_EdtCode), digit, length));
            edt_initPassCode.addTextChangedListener(watcher);
            edt_finalPassCode.addTextChangedListener(watcher);

        } else if (IPA_Mode != null && IPA_Mode.equals("Command_IPA")) {
            ll_type_password.setVisibility(View.GONE);
            ll_type_card.setVisibility(View.VISIBLE);
            ll_KnownCard.setVisibility(View.GONE);
            ipa_command.setOnClickListener(onIPACommand_Click);
            ipa_sync.setOnClickListener(onIPA_Sync_Click);
            // In card mode the sync and info steps start unclickable and faded. IPA_Reciver later
            // restores full alpha and makes the sync step clickable.
            ipa_sync.setClickable(false);
            tv_ipa_sync.setTextColor(tv_ipa_sync.getTextColors().withAlpha(100));// 灰色
            tv_ipa_sync.setAlpha(100);
            ipa_info.setClickable(false);
            tv_ipa_info.setTextColor(tv_ipa_sync.getTextColors().withAlpha(100));// 灰色
            tv_ipa_info.setAlpha(100);
        } else if (IPA_Mode != null && IPA_Mode.equals("ChooseCard")) {
            ll_type_password.setVisibility(View.GONE);
            ll_type_card.setVisibility(View.GONE);
            ll_KnownCard.setVisibility(View.VISIBLE);
            KnownCardBtn.setOnClickListener(onCardAdd);
        }
        // The 16-byte name cap is attached in every mode.
        etd_userNM.addTextChangedListener(watcher_16);
    }

    /**
     * Returns true only when the adapter that the caller just fetched is enabled. Otherwise it
     * clears MyApp.BLE_Block, offers a dialog whose settings button sends the system enable
     * request with request code 1, and returns false so the caller skips the scan.
     */
    private boolean EnableBlueTooth() {
        MyApp.mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
        if (!mBluetoothAdapter.isEnabled()) {
            MyApp.BLE_Block = false;
            CustomDialog seeking = new CustomDialog(fa);
            seeking.show();
            seeking.setMessageText(R.string.Tran_UI_EnableBT_cont1);
            seeking.setTitleText(R.string.Tran_UI_EnableBT_title);
            seeking.setProgressBar(false);
            seeking.setPositiveButton(R.string.setting,
                    new CustomDialog.onPositiveClickListener() {

                        @Override
                        public void onClick(boolean ShowSettings) {
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 1);
                        }
                    }, true, R.string.cancel);
            return false;
        } else return true;
    }

    private void InitialSet() {
        // Hides the shared header from QuaretorMain_1; this page draws its own title bar.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);// 隱藏Head
        (ll.findViewById(R.id.rightMenuBtn)).setVisibility(View.INVISIBLE);

        ImageButton imageButton = (ImageButton) ll
                .findViewById(R.id.leftMenuBtn);
        // The left header button becomes this page's back button, wired to onBackPress.
        imageButton.setImageResource(R.drawable.a_back_n);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(onBackPress);

        TextView tv_headTitleText;
        tv_headTitleText = (TextView) ll.findViewById(R.id.titleText);
        // Both card modes use the add-card title. Passcode mode, and any other mode, uses the
        // edit-code title.
        if (IPA_Mode != null && IPA_Mode.equals("Command_IPA") || IPA_Mode != null && IPA_Mode.equals("ChooseCard"))
            tv_headTitleText.setText(R.string.IPA_AddCard_title);// 設定指定用卡
        else tv_headTitleText.setText(R.string.IPA_EdtCode_title);// 設定密碼
    }

    /**
     * Hides the keyboard and sets IsUI_Back before popping the back stack. That way onDestroy,
     * which runs after the pop, sets MyApp.fromIPA_Page to false.
     */
    View.OnClickListener onBackPress = new View.OnClickListener() {
        public void onClick(View v) {
            View view = fa.getCurrentFocus();
            if(view != null){
                InputMethodManager imm = (InputMethodManager) fa.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            IsUI_Back = true;
            FragmentManager fragmentManager = fa
                    .getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    };

    /**
     * Moves the card flow from enrolment to sync when the broadcast arrives. It fades and disables
     * the command step, brings info and sync to full alpha, colours sync blue, sets its prompt
     * text and makes it clickable.
     */
    private class IPA_Reciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            // The colour is set to black first, so the withAlpha call on the next line produces a
            // translucent black.
            tv_ipa_command.setTextColor(Color.BLACK);
            tv_ipa_command.setTextColor(tv_ipa_command.getTextColors()
                    .withAlpha(100));// 灰色
            tv_ipa_command.setAlpha(100);
            ipa_command.setClickable(false);
            tv_ipa_info.setTextColor(tv_ipa_info.getTextColors().withAlpha(255));
            tv_ipa_info.setAlpha(255);
            tv_ipa_sync.setTextColor(tv_ipa_sync.getTextColors()
                    .withAlpha(255));
            tv_ipa_sync.setAlpha(255);
            tv_ipa_sync.setTextColor(fa.getResources().getColor(R.color.action_blue_color));
            tv_ipa_sync.setText(getString(R.string.IPA_SyncLock) + " " + getString(R.string.UI_IPA_click_here));
            ipa_sync.setClickable(true);
        }
    }
}
