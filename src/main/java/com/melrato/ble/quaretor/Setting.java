/*
 * Builds the settings screen and wires each row to its action. Most rows open another fragment
 * through Fragment_Initial.Initial_FragParam. The diagnosis-log row flips a flag that is kept in
 * memory as MyApp.WriteDebug and stored as the DiagnosisLog column of tbParam through Infos. The
 * APK-download row checks Wi-Fi first, then starts UpdateApp with Config.APK_DOWNLOAD_URL. The
 * screen shares static state with QuaretorMain_1 and MyApp: onResume hides the shared header each
 * time, and onDestroy clears StatusPage and GetCardID.
 */
package com.melrato.ble.quaretor;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.update_apk.UpdateApp;
import quaretor.server.xml.parameter_HardCode;
import quaretor.wifi.ifttt.IFTTT_Activity;

import ble_test.Main_Test;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.Web_Resource_Activity;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.Check_Wifi;

public class Setting extends Fragment {
	private FragmentManager fragmentManager;
	private FragmentActivity fa;
	private View rl_PersonalBtn, ll_ApkDownload, rl_Web_source, ll_ifttt, rl_SetCardID;
	private LinearLayout ll, ll_Transmission, ll_ManyLock, ll_diagnosis_log;
	private ImageView img_diagnosis_log ;
	private View ll_SetRssi;
	private EditText edt_SetRssi, edt_many_lock;
	private TextView tv_app_version ,tv_modelVer;

	/**
	 * Inflates the layout, shows the model string from parameter_HardCode and the app version name
	 * with a fixed bracketed suffix, and sets the diagnosis icon from the stored flag so it
	 * matches the database when the screen opens.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();

		ll = (LinearLayout) inflater.inflate(R.layout.setting, container, false);
		fragmentManager = fa.getSupportFragmentManager();

		// These casts need the layout to declare each id as a LinearLayout, or they throw
		// ClassCastException even though the fields are typed as View.
		rl_PersonalBtn = (LinearLayout) ll.findViewById(R.id.rl_PersonalBtn);
		rl_Web_source = (LinearLayout) ll.findViewById(R.id.rl_Web_source);
		ll_ifttt = (LinearLayout) ll.findViewById(R.id.ll_ifttt);
		
		ll_ApkDownload = (LinearLayout) ll.findViewById(R.id.ll_ApkDownload);
		
		tv_modelVer = (TextView)ll.findViewById(R.id.tv_modelVer);
		parameter_HardCode test_hard = new parameter_HardCode();
		String Ver = test_hard.getXml_Str();
		tv_modelVer.setText(Ver);

		ll_diagnosis_log = (LinearLayout) ll.findViewById(R.id.ll_diagnosis_log);
		// The row and its check image share one listener, so tapping either one toggles the same
		// flag.
		ll_diagnosis_log.setOnClickListener(onDiagnosisLog);
		img_diagnosis_log = (ImageView) ll.findViewById(R.id.img_diagnosis_log);
		img_diagnosis_log.setOnClickListener(onDiagnosisLog);
		
		rl_PersonalBtn.setOnClickListener(onPersonalInfo);
		rl_Web_source.setOnClickListener(onWeb_Resource);
		ll_ifttt.setOnClickListener(onIFTTT);
		ll_ApkDownload.setOnClickListener(onApkDownload);
		
		if (Infos.singleton().IsDiagnosisLog()) {
			img_diagnosis_log.setImageResource(R.drawable.check_button_c);
		} else {
			img_diagnosis_log.setImageResource(R.drawable.check_button_n);
		}
				
		tv_app_version = (TextView)ll.findViewById(R.id.tv_app_version);
		tv_app_version.setText(AppInfos.getAppVersionName(fa) + "(20231001)");

		return ll;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * The header and caption buttons are shared with other screens, so they are set again on every
	 * resume rather than once at creation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		InitialSet();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clearing GetCardID here means a card-ID capture started by onrl_SetCardID ends with this
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		QuaretorMain_1.StatusPage = "";
		MyApp.GetCardID = false;
	}

	/**
	 * Hides the main header and both caption buttons. The back listener is bound to the hidden
	 * left button.
	 */
	private void InitialSet() {
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton rightBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		ImageButton leftBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.INVISIBLE);
		leftBtn.setOnClickListener(onBackPress);
		TextView titleTxt = (TextView) ll.findViewById(R.id.titleText);
		titleTxt.setText(R.string.setting);
	}

	/**
	 * Each navigation listener follows the same pattern: an empty Bundle, a new fragment instance,
	 * true, and a fixed tag string are passed to Initial_FragParam.
	 */
	View.OnClickListener onPersonalInfo = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Bundle args = new Bundle();
			PersonalSetting PerIndo = new PersonalSetting();
			Fragment_Initial.Initial_FragParam(fa, PerIndo, args, true, "PersonalSettingFragment");
		}
	};
	
	View.OnClickListener onWeb_Resource = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Bundle args = new Bundle();
			Web_Resource_Activity web_activity = new Web_Resource_Activity();
			Fragment_Initial.Initial_FragParam(fa, web_activity, args, true, "Web_Resource_ActivityFragment");
		}
	};
	
	View.OnClickListener onIFTTT = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Bundle args = new Bundle();
			IFTTT_Activity ifttt_activity = new IFTTT_Activity();
			Fragment_Initial.Initial_FragParam(fa, ifttt_activity, args, true, "IFTTT_ActivityFragment");
		}
	};
	
	/**
	 * Without Wi-Fi it only shows a connection-failed message. With Wi-Fi it shows a wait message
	 * and then runs UpdateApp on the application context, which outlives this activity.
	 */
	View.OnClickListener onApkDownload = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (Check_Wifi.isWifiConnected(fa)) {
				new MyHandler(fa, null, "", "");
				// A new MyHandler is built first, and the instance returned by getInstance is
				// stored in QuaretorMain_1.mMsg before ShowMsg runs.
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				MyHandler.ShowMsg(fa.getString(R.string.please_wait), fa.getString(R.string.SyncOnly_cont), fa.getString(R.string.cancel), true, fa);
				UpdateApp newApp = new UpdateApp();
				newApp.setContext(fa.getApplicationContext());
				String url = Config.APK_DOWNLOAD_URL;
				newApp.execute(new String[] {url});
			} else {
				new MyHandler(fa, null, "", "");
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				MyHandler.ShowMsg(fa.getString(R.string.connection_failed), fa.getString(R.string.check_network_availability), fa.getString(R.string.cancel), true, fa);
			}
		}
	};
	
	/**
	 * Shows a prompt to tap an NFC card and raises MyApp.GetCardID; onDestroy lowers it again.
	 */
	View.OnClickListener onrl_SetCardID = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			CustomDialog dialog = new CustomDialog(fa);
			dialog.show();
			dialog.setProgressBar(false);
			dialog.setTitleText("Set Client");
			dialog.setICon(0);
			dialog.setMessageText("Please tap a NFC card to set a Card ID.");
			MyApp.GetCardID = true;
		}
	};
	
	//Debug log
	View.OnClickListener onDiagnosisLog = new View.OnClickListener() {
		// Turning the log off applies at once and writes DiagnosisLog "0". Turning it on writes
		// "1" only after the user confirms a warning, whose text depends on Infos.getIsBackup.
		// Cancelling leaves the flag, the icon and the database unchanged.
		@Override
		public void onClick(View v) {
			ContentValues WriteList_param = new ContentValues();

			if (Infos.singleton().IsDiagnosisLog()) {
				MyApp.WriteDebug = false;
				img_diagnosis_log.setImageResource(R.drawable.check_button_n);
				WriteList_param.put("DiagnosisLog", "0");
				// The "Update" call passes an empty selection and null arguments, so the rows
				// changed are whatever W_db_Open selects for an empty condition in tbParam.
				Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, WriteList_param, "tbParam");
			} else {

				a_CustomDialog dialog = new a_CustomDialog(fa);
				dialog.show();
				
				if (Infos.singleton().getIsBackup()) {
					dialog.setTitleText(R.string.DiagnosisLog_Warn_IsBackup_title);
					dialog.setMessageText(R.string.DiagnosisLog_Warn_IsBackup_cont);
				} else {
					dialog.setTitleText(R.string.DiagnosisLog_Warn_title);
					dialog.setMessageText(R.string.DiagnosisLog_Warn_cont);
				}

				// The confirm listener captures the same WriteList_param map, so the "1" value is
				// added only when the user confirms.
				dialog.setPositiveButton(R.string.confirm, new a_CustomDialog.onPositiveClickListener() {
					@Override
					public void onClick(boolean confirmclick) {
						MyApp.WriteDebug = true;
						img_diagnosis_log.setImageResource(R.drawable.check_button_c);
						WriteList_param.put("DiagnosisLog", "1");
						Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, WriteList_param, "tbParam");
					}

				}, true, R.string.cancel);
			}
		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};

	/**
	 * Opens the Main_Test fragment through the same Initial_FragParam pattern as the other rows.
	 */
	View.OnClickListener onTransmission = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Bundle args = new Bundle();
			Main_Test tx = new Main_Test();
			Fragment_Initial.Initial_FragParam(fa, tx, args, true, "Main_TestFragment");
		}
	};

	/**
	 * Sets both GlobalVar BLE command modes to "AutoUnlock" and writes IsGPS_Unlock "5" to the
	 * tbDeviceList rows whose DID_Str equals any of the three fixed IDs.
	 */
	View.OnClickListener onGPS_Auto = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			GlobalVar.ble_Comm = "AutoUnlock"; GlobalVar.ble_Comm_Scan = "AutoUnlock";
			ContentValues WriteList_param = new ContentValues();
			WriteList_param.put("IsGPS_Unlock", "5");
			Infos.singleton().W_db_Open("Update", "DID_Str= ? or DID_Str= ? or DID_Str= ? ",
			         new String[] {"06050408434e47533036303334303033","040404084d3446383136303537303634",
			        		 "040504084d3446383136303131303636" }, MyApp.mContext, false, WriteList_param, "tbDeviceList");
			// Mirrors the stored value into memory: it finds the first fixed ID's position in
			// LockMac.DID_Str and writes "5" at that same position in GPS_Unlock_SetDB, so the two
			// lists are read as aligned columns.
			int num = MyApp.LockMac.DID_Str.indexOf("06050408434e47533036303334303033");
			MyApp.LockMac.GPS_Unlock_SetDB.set(num,"5");
			
		}
	};

}
