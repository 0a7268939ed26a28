package com.melrato.ble.quaretor;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.login_out.Change_Password;
import quaretor.server.login_out.login_backup;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.Check_Wifi;

/**
 * The account page opened from Setting: the account e-mail, automatic backup on the cloud, a
 * backup now, the password and the logout. The backup and logout run off the UI thread and report
 * back through MyHandler and handler_closeMsg, so those hooks are static and act on the page last
 * shown.
 */
public class PersonalSetting extends Fragment {
	private static FragmentActivity fa;
	private static LinearLayout ll;
	/** Test_upload_Update posts its UI refresh here when an upload ends. */
	public static Handler handler_closeMsg = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.a_personal_setting, container, false);
		ll.findViewById(R.id.ll_backup_switch).setOnClickListener(onBackupSwitch);
		ll.findViewById(R.id.ll_backup_now).setOnClickListener(onBackupNow);
		ll.findViewById(R.id.ll_change_password).setOnClickListener(onChangePassword);
		ll.findViewById(R.id.ll_logout).setOnClickListener(onLogout);
		InitialSet();
		Update_BackupUI(true);
		return ll;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ll = null;
	}

	private void InitialSet() {
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton leftBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(onBackPress);
		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.PersonalSetting_title);
	}

	/**
	 * Shows the account, the backup switch and the last backup time. Enable gives the backup
	 * rows back to the user once the cloud call that changed them has ended (message 29).
	 */
	public static void Update_BackupUI(boolean Enable) {
		if (ll == null) return;
		((TextView) ll.findViewById(R.id.tv_email)).setText(Infos.singleton().getParamEmail());
		((ImageView) ll.findViewById(R.id.img_backup)).setImageResource(
				Infos.singleton().getIsBackup() ? R.drawable.check_button_c : R.drawable.check_button_n);
		long time = Infos.singleton().getBackupTime();
		((TextView) ll.findViewById(R.id.tv_backup_time)).setText(time > 0 ? MyApp.mSDF_min.format(new Date(time)) : "");
		ll.findViewById(R.id.ll_backup_switch).setEnabled(Enable);
		ll.findViewById(R.id.ll_backup_now).setEnabled(Enable);
	}

	/**
	 * Runs on handler_closeMsg when an upload ends; IsCloseMsg closes its message a moment later.
	 */
	public static void UpdateUI(boolean IsCloseMsg) {
		Update_BackupUI(true);
		if (IsCloseMsg)
			MyHandler.CloseMsg();
	}

	/**
	 * Uploads the local changes to the cloud: first what was deleted, then the rest
	 * (Test_upload_Update). ShowWait puts up the wait message of a backup the user asked for.
	 */
	public static void BackupFunction(boolean ShowWait) {
		if (ShowWait && fa != null) {
			new MyHandler(fa, null, "", "");
			QuaretorMain_1.mMsg = MyHandler.getInstance();
			MyHandler.ShowMsg(fa.getString(R.string.please_wait), fa.getString(R.string.UI_Updating), fa.getString(R.string.cancel), true, fa);
		}
		new Thread() {
			public void run() {
				new Test_upload_Update(MyApp.mContext).getDeleteList();
			}
		}.start();
	}

	/**
	 * Signs out of the cloud; login_backup reports how it went. With backup on, the local changes are uploaded first and the upload
	 * calls this again with BackupDone true when it is over.
	 */
	public void RunLogout(boolean BackupDone, final Context context) {
		if (!BackupDone && Infos.singleton(context).getIsBackup()) {
			GlobalVar.LoginStatus = "Logout";
			new Test_upload_Update(context).AssginLogout(true);
			MyApp.UnderBackup = true;
			BackupFunction(true);
			return;
		}
		new Thread() {
			public void run() {
				new login_backup("", "", true, true, context).logout();
				GlobalVar.LoginStatus = "";
			}
		}.start();
	}

	private static void MsgCode(int code) {
		Message msg = new Message();
		msg.what = code;
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(msg);
	}

	private boolean CheckNetwork() {
		if (Check_Wifi.isWifiConnected(fa))
			return true;
		new MyHandler(fa, null, "", "");
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		MyHandler.ShowMsg(fa.getString(R.string.connection_failed), fa.getString(R.string.check_network_availability), fa.getString(R.string.close), false, fa);
		return false;
	}

	View.OnClickListener onBackupSwitch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!CheckNetwork()) return;
			final boolean IsBackup = !Infos.singleton().getIsBackup();
			Update_BackupUI(false);
			new Thread() {
				public void run() {
					Context context = MyApp.mContext;
					Result result = new login_backup(Infos.singleton(context).getUserName(), Infos.singleton(context).getParamEmail(),
							Infos.singleton(context).getIsPassword(), IsBackup, context).ChangeBackup();
					if (result == Result.SUCCESS) {
						ContentValues values = new ContentValues();
						values.put("IsBackup", IsBackup ? "1" : "0");
						Infos.singleton().W_db_Open("Update", "", null, context, false, values, "tbParam");
					}
					MsgCode(29);
				}
			}.start();
		}
	};

	View.OnClickListener onBackupNow = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!CheckNetwork() || MyApp.UnderBackup) return;
			MyApp.UnderBackup = true;
			MyApp.UnderBackup_Manual = true;
			Update_BackupUI(false);
			BackupFunction(true);
		}
	};

	View.OnClickListener onChangePassword = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Fragment_Initial.Initial_FragParam(fa, new Change_Password(), new Bundle(), true, "Change_PasswordFragment");
		}
	};

	View.OnClickListener onLogout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (CheckNetwork())
				RunLogout(false, MyApp.mContext);
		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
