package com.melrato.ble.quaretor;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import code.free.quaretor.Code_FreeMode;
import code.free.quaretor.Day_LockOut;

import quaretor.melrato.quaretor.netcode.Netcode_Activity;
import quaretor.param.GetParam;
import quaretor.param.Illuminate_Form;
import quaretor.param.NetCode_Grace_Adjust;
import quaretor.param.ReLock_Delay_Form;
import quaretor.param.Rem_Behavior_Form;
import quaretor.server.xml.ParamConvert;

import com.melrato.change.form.Change_Form;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.DayLightSave;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import nfc.api.AccessRight_4byte;
import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;

/**
 * The parameter menu of the lock whose DID comes in the "DID" argument: a row for each parameter
 * the lock holds in tbModalParam. On/off parameters switch in place; the others open their form.
 * A parameter changed but not yet sent to the lock shows red. With "Wifi_Param" "Gateway" the
 * page pairs the lock with a new gateway instead and reports how the pairing goes.
 * Many fields are static so the BLE and advert code can reach the latest page.
 */
public class ParamActivity_1 extends Fragment {
	/** Set with pass_AccessData by AccessRightActivity before BackFromAccess. */
	public static boolean bypass = false;
	public static byte[] pass_AccessData;
	public static Handler handler_Timing_pair = new Handler(Looper.getMainLooper());

	private static FragmentActivity fa;
	private static LinearLayout ll;
	private static String get_DID_Str = "";
	private static a_CustomDialog dlg;
	private static MyHandler_top mMsg = new MyHandler_top();

	/** On/off parameters, "01" or "00". */
	private static final String[] SWITCH_ID = {"00", "04", "11", "13", "30", "31", "47"};
	private static final int[] SWITCH_TITLE = {R.string.Param_mute, R.string.Param_double_auth, R.string.Param_touch_ignore_prefix,
			R.string.Param_touch_random_digits, R.string.Param_status_led, R.string.Param_lock_down, R.string.Param_block_previous};
	/** Parameters edited on a form of their own. */
	private static final String[] FORM_ID = {"0a", "28", "45", "40", "33", "06", "0f", "03", "29", "2a", "2f", "2d"};
	private static final int[] FORM_TITLE = {R.string.Param_auto_relock_delay, R.string.Illumination, R.string.REM_Behavior,
			R.string.NetCodeGrace_Period, R.string.DST_title, R.string.NetCode, R.string.day_lockout, R.string.Param3_ChannelMode,
			R.string.Change_Master, R.string.Change_SubMaster, R.string.ChangeGuestCode, R.string.DelNetCode};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.param_activity_1, container, false);
		get_DID_Str = getArguments().getString("DID");
		boolean Gateway = "Gateway".equals(getArguments().getString(MyApp.Wifi_Param));
		ll.findViewById(R.id.ll_gateway).setVisibility(Gateway ? View.VISIBLE : View.GONE);
		ll.findViewById(R.id.ll_param_list).setVisibility(Gateway ? View.GONE : View.VISIBLE);
		ll.findViewById(R.id.btn_gateway_pair).setOnClickListener(onGatewayPair);
		InitialSet(Gateway);
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApp.ListPage = "ParamActivity_1";
		new API_AllActivity(fa);
		PageRefresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ll = null;
	}

	private void InitialSet(boolean Gateway) {
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton leftBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(onBackPress);
		((TextView) ll.findViewById(R.id.titleText)).setText(Gateway ? R.string.GatewayAdd_titleUI : R.string.Param_title);
	}

	/**
	 * Rebuilds the rows from the database, so colours and switches show what is stored now.
	 */
	public static void PageRefresh() {
		if (ll == null) return;
		LinearLayout list = (LinearLayout) ll.findViewById(R.id.ll_param_list);
		list.removeAllViews();
		GetParam param = new GetParam();
		for (int i = 0; i < SWITCH_ID.length; i++) {
			if (!HasParam(SWITCH_ID[i])) continue;
			View row = AddRow(list, SWITCH_TITLE[i], SWITCH_ID[i]);
			ImageView status = (ImageView) row.findViewById(R.id.img_param_status);
			status.setVisibility(View.VISIBLE);
			param.ShowParamStatus(get_DID_Str, SWITCH_ID[i], status, "");
			row.setOnClickListener(onSwitch);
		}
		for (int i = 0; i < FORM_ID.length; i++) {
			if (!HasParam(FORM_ID[i])) continue;
			AddRow(list, FORM_TITLE[i], FORM_ID[i]).setOnClickListener(onForm);
		}
	}

	private static boolean HasParam(String ParamID_Str) {
		Cursor cursor = Infos.singleton().W_db_Open("Run", "select ParamID_Str from tbModalParam where DID_Str= ? and ParamID_Str= ?",
				new String[]{get_DID_Str, ParamID_Str}, MyApp.mContext, true, null, "");
		boolean has = cursor.getCount() > 0;
		cursor.close();
		return has;
	}

	private static View AddRow(LinearLayout list, int title, String ParamID_Str) {
		View row = LayoutInflater.from(fa).inflate(R.layout.param_item, list, false);
		TextView tv = (TextView) row.findViewById(R.id.tv_param_title);
		tv.setText(title);
		new GetParam().SetParamColor(get_DID_Str, ParamID_Str, tv, false);
		row.setTag(ParamID_Str);
		list.addView(row);
		return row;
	}

	static View.OnClickListener onSwitch = new View.OnClickListener() {
		@Override
		public void onClick(View row) {
			String ParamID_Str = (String) row.getTag();
			GetParam param = new GetParam();
			String Value_Str = param.GetValue(get_DID_Str, ParamID_Str).equals("01") ? "00" : "01";
			param.SetParamValue(get_DID_Str, ParamID_Str, Value_Str, String_Byte.HextoByteArray(Value_Str), fa,
					(TextView) row.findViewById(R.id.tv_param_title), (ImageView) row.findViewById(R.id.img_param_status));
		}
	};

	static View.OnClickListener onForm = new View.OnClickListener() {
		@Override
		public void onClick(View row) {
			String ParamID_Str = (String) row.getTag();
			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			Fragment form;
			if (ParamID_Str.equals("0a")) form = new ReLock_Delay_Form();
			else if (ParamID_Str.equals("28")) form = new Illuminate_Form();
			else if (ParamID_Str.equals("45")) form = new Rem_Behavior_Form();
			else if (ParamID_Str.equals("40")) form = new NetCode_Grace_Adjust();
			else if (ParamID_Str.equals("33")) form = new DayLightSave();
			else if (ParamID_Str.equals("06")) form = new Netcode_Activity();
			else if (ParamID_Str.equals("0f")) {
				// The admin's own lockout days, kept in the lock's parameter, not as a client's right
				byte[] day = String_Byte.HextoByteArray(new GetParam().GetValue(get_DID_Str, "0f"));
				bundle.putString("Command_OTA_IPA ", "Admin");
				bundle.putString("FID_Str", "");
				bundle.putSerializable("4byte_AR_Data", new AccessRight_4byte().AdminAR(get_DID_Str, day.length > 0 ? day[0] : 0, "0"));
				bundle.putInt("4byte_AR_Position", 0);
				form = new Day_LockOut();
			} else if (ParamID_Str.equals("03")) {
				// Code locks keep channel mode in 4-byte slots; the others in an access right,
				// which comes back through BackFromAccess.
				bundle.putString("FID_Str", Infos.singleton().getFid());
				if (new ParamConvert(MyApp.mContext).IsCodeLock(get_DID_Str)) {
					bundle.putString("Command_OTA_IPA ", "ChannelMode");
					// Its slots, as Code_FreeMode saves them: parameter 25's portion
					bundle.putSerializable("4byte_AR_Data", new AccessRight_4byte().AR_PortionToAR_4Byte(Infos.singleton().getChannelModeAR(get_DID_Str), get_DID_Str));
					form = new Code_FreeMode();
				} else {
					bundle.putString("Command_OTA_IPA ", "ChannelMode_16");
					form = new AccessRightActivity();
				}
			} else {
				String[] changeForm = {"29", "ChangeMaster", "2a", "ChangeSubMaster", "2f", "ChangeGuest", "2d", "BlockNetCode"};
				for (int i = 0; i < changeForm.length; i += 2)
					if (changeForm[i].equals(ParamID_Str))
						bundle.putString(MyApp.ChangeForm, changeForm[i + 1]);
				form = new Change_Form();
			}
			Fragment_Initial.Initial_FragParam(fa, form, bundle, true, form.getClass().getSimpleName() + "Fragment");
		}
	};

	/**
	 * Marks the lock as having changes for it, so the background sync of Log_Service takes them
	 * to the lock, and has the lock list redrawn with its sync mark.
	 */
	public static void MakeDeviceChange(String DID_Str) {
		int index = MyApp.LockMac.DID_Str.indexOf(DID_Str);
		if (index >= 0 && index < MyApp.LockMac.AdminSync.size())
			MyApp.LockMac.AdminSync.set(index, 1);
		CoreDB.Null_dataA_temp();
	}

	/**
	 * The channel mode access right edited on AccessRightActivity becomes parameter 25.
	 */
	public static void BackFromAccess() {
		if (!bypass || pass_AccessData == null) return;
		bypass = false;
		new GetParam().SetParamValue(get_DID_Str, "25", String_Byte.bytArrayToHex(pass_AccessData), pass_AccessData, fa, null, null);
		fa.getSupportFragmentManager().popBackStack();
	}

	/**
	 * Starts pairing the lock with a new gateway: the lock's placeholder gateway row holds the
	 * name and SSID until the gateway answers (GetParam_Parse), then the lock is synced in
	 * "Sync_Wifi" mode and the adverts and answers report back through StartGW_Pair.
	 */
	View.OnClickListener onGatewayPair = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!QuaretorMain_1.EnableBlueTooth()) return;
			String GatewayNM = ((EditText) ll.findViewById(R.id.edt_gateway_nm)).getText().toString().trim();
			String SSID = ((EditText) ll.findViewById(R.id.edt_ssid)).getText().toString().trim();
			Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= '' and DID_Str= ? ", new String[]{get_DID_Str}, fa, false, null, "");
			Infos.singleton().appendGatewayList("", "", GatewayNM, "", get_DID_Str, "", "", "tbGatewayList");
			ContentValues cv = new ContentValues();
			cv.put("SSID", SSID);
			Infos.singleton().W_db_Open("Update", "GatewayID= '' and DID_Str= ? ", new String[]{get_DID_Str}, fa, false, cv, "tbGatewayList");

			new ClearGlobal_Var();
			GlobalVar.ble_Diagnos = "";
			GlobalVar.GatewayPair = false;
			GlobalVar.GatewayCount = 0;
			GlobalVar.GatewayStartScan = true;
			GlobalVar.Pairing_DID = get_DID_Str;
			GlobalVar.ManualLock = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				new AutoScan_21(true, get_DID_Str, "Sync_Wifi");
			else
				new AutoScan(true, get_DID_Str, "Sync_Wifi");

			new MyHandler(fa, null, "", get_DID_Str);
			QuaretorMain_1.mMsg = MyHandler.getInstance(fa);
			MyHandler.ShowMsg(GatewayNM, fa.getString(R.string.please_wait), fa.getString(R.string.cancel), true, fa);
		}
	};

	/**
	 * Pairing progress: 1 lock synced and waiting for the gateway, 2 lock reached the gateway,
	 * 3 gateway added, 4 and 6 to 9 failed, 5 and 11 a failure the lock still retries, 10 the
	 * gateway scan timed out. Handled in MyHandler_top.
	 */
	public static void StartGW_Pair(int value) {
		Message m = new Message();
		m.what = value;
		mMsg.sendMessage(m);
		new LogShow().Log_Show_Warm("StartGW_Pair()", Integer.toString(value));
	}

	private static void ShowPair(int title, int message, boolean progress) {
		if (fa == null) return;
		MyHandler.CloseMsgAnyWay();
		if (dlg == null) dlg = new a_CustomDialog(fa);
		dlg.show();
		dlg.setTitleText(title);
		dlg.setMessageText(message);
		dlg.setProgressBar(progress);
		dlg.setPositiveButton(progress ? R.string.cancel : R.string.close, new a_CustomDialog.onPositiveClickListener() {
			@Override
			public void onClick(boolean isPositive) {
				if (GlobalVar.GatewayStartScan || GlobalVar.GatewayPair)
					ClearPair();
				dlg.dismiss();
				dlg = null;
			}
		}, false, R.string.cancel);
	}

	/**
	 * Ends a pairing that will not finish: stops its timeout, drops the placeholder gateway row
	 * and the pairing state.
	 */
	private static void ClearPair() {
		handler_Timing_pair.removeCallbacks(timer_ClearPair);
		Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where GatewayID= '' and DID_Str= ? ", new String[]{get_DID_Str}, MyApp.mContext, false, null, "");
		GlobalVar.GatewayStartScan = false;
		GlobalVar.GatewayPair = false;
		GlobalVar.ble_Comm = "";
		GlobalVar.ble_Comm_Scan = "";
		GlobalVar.Pairing_DID = "";
	}

	static class MyHandler_top extends Handler {
		MyHandler_top() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					ShowPair(R.string.GatewayAdd_titleUI, R.string.GatewayEnterAdd_50_cont, true);
					break;
				case 2:
				case 5:
				case 11:
					ShowPair(R.string.GatewayAdd_titleUI, R.string.Status_Adding, true);
					break;
				case 3:
					handler_Timing_pair.removeCallbacks(timer_ClearPair);
					ShowPair(R.string.success, R.string.GatewayAddOK_cont, false);
					PageRefresh();
					break;
				case 10:
					ClearPair();
					ShowPair(R.string.UI_Timeout_title, R.string.UI_Timeout_add_cont, false);
					break;
				default:
					ClearPair();
					ShowPair(R.string.Wifi_Fail_title, R.string.GatewayAddFail_cont, false);
					break;
			}
			super.handleMessage(msg);
		}
	}

	/** Runs when the gateway pairing has not ended three minutes after the lock was synced. */
	public static Runnable timer_ClearPair = new Runnable() {
		@Override
		public void run() {
			ClearPair();
			ShowPair(R.string.UI_Timeout_title, R.string.UI_Timeout_add_cont, false);
		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
