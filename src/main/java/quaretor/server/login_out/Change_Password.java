/*
 * Fragment screen where the user sets a first password or changes the existing one. onCreateView
 * inflates the layout, then InitialSetting finds the three fields and InitialSet configures the
 * title bar, whose save button shares the onConfirm listener with btn_confirm. onConfirm runs
 * CheckColumn and, only if it passes, shows a wait message and starts RunChangePassword on a
 * worker thread. That thread calls login_backup, and on success closes the screen, updates tbParam
 * and posts code 27 to the shared MyHandler; on failure it posts code 17.
 */
package quaretor.server.login_out;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.TransferDB;
import nfc.api.general_fun.UI_Focus_Disable;

public class Change_Password extends Fragment {

	private EditText edt_oldPass, edt_original, edt_update;
	private MyButton btn_confirm;
	private String newPassword = "";
	private String oldPassword = "";
	private FragmentActivity fa;
	private LinearLayout ll;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity is kept because the click handlers and the worker thread use it for
		// strings, dialogs and the fragment manager.
		fa = super.getActivity();
		
		// The root view is kept in ll, and InitialSetting and InitialSet look up their views in
		// it, so both must run after this inflate.
		ll = (LinearLayout)inflater.inflate(R.layout.a_change_password, container,false);
		InitialSetting();
		InitialSet();
		return ll;
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new API_AllActivity is built with the host activity on every resume and is not stored.
		new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();
		UI_Focus_Disable.FloatWindow_Disable(fa);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	

	private void InitialSetting() {
		edt_oldPass = (EditText) ll.findViewById(R.id.edt_oldPass);
		edt_original = (EditText) ll.findViewById(R.id.edt_original);
		edt_update = (EditText) ll.findViewById(R.id.edt_update);

		btn_confirm = (MyButton) ll.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(onConfirm);
		// btn_confirm stays hidden; the save button set up in InitialSet triggers the same
		// onConfirm listener.
		btn_confirm.setVisibility(View.GONE);

		// With no password stored yet, the old-password field is hidden, CheckColumn does not
		// check it and RunChangePassword calls EnablePassword instead of ChangePassword.
		if (!Infos.singleton().getIsPassword())
			edt_oldPass.setVisibility(View.GONE);

	}

	View.OnClickListener onConfirm = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// When CheckColumn fails it has already shown its own error dialog, so nothing else
			// happens here.
			if (CheckColumn()) {
				MyHandler.ShowMsg(fa.getString(R.string.please_wait),
						fa.getString(R.string.please_wait),
						fa.getString(R.string.cancel), false, fa);
				RunChangePassword(fa);
			}
		}
	};

	public void RunChangePassword(final Context mContext) {
		Thread LoginThread = new Thread(new Runnable() {
			public void run() {
				String NM = Infos.singleton(mContext).getUserName();
				String key = Infos.singleton(mContext).getParamEmail();
				boolean IsPassword = Infos.singleton(mContext)
						.getIsPassword();
				boolean IsBackup = Infos.singleton(mContext).getIsBackup();
				// The fields are read on the worker thread when it runs. Only edt_original is
				// sent; edt_update is used just for the match check. Values are trimmed here,
				// while CheckColumn measured the untrimmed text, so " abcdef" passes with length 7
				// and is sent as "abcdef".
				newPassword = edt_original.getText().toString().trim();
				oldPassword = edt_oldPass.getText().toString().trim();
				Result result;
				login_backup mLogin = new login_backup(NM, key, IsPassword,
						IsBackup, mContext);
				// The stored IsPassword flag selects the call: ChangePassword sends old and new
				// passwords, EnablePassword sends only the new one.
				if (IsPassword)
					result = mLogin.ChangePassword(oldPassword, newPassword);
				else
					result = mLogin.EnablePassword(newPassword);

				if (result == Result.SUCCESS) {
					fa.getSupportFragmentManager().popBackStack();
					// The TransferDB steps run only when the stored login value is not "1", in
					// this order: update tables with flag "I", delete the trigger tables, then
					// copy the log into the trigger log.
					if (!Infos.singleton(fa).getLogin().equals("1")) {
						TransferDB mTransferDB = new TransferDB(MyApp.mContext);
						mTransferDB.UpdateTables_withFlag("I");
						mTransferDB.DeleteTriggerTables(false, 0);
						mTransferDB.CopyLogTo_TriggerLog();
					}
					// IsPassword and IsLogin are both set to "1" in tbParam, so the next visit to
					// this screen treats a password as present and shows the old-password field.
					ContentValues dataStatus = new ContentValues();
					dataStatus.put("IsPassword", "1");
					dataStatus.put("IsLogin", "1");
					Infos.singleton().W_db_Open("Update", "", null,
							MyApp.mContext, false, dataStatus, "tbParam");

					Message msg = new Message();
					msg.what = 27;
					// QuaretorMain_1.mMsg is reassigned to the MyHandler instance before each
					// send; the screen reacts to code 27 or 17 asynchronously.
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					QuaretorMain_1.mMsg.sendMessage(msg);

				} else {
					Message message = new Message();
					message.what = 17;
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					QuaretorMain_1.mMsg.sendMessage(message);
				}
			}
		});

		LoginThread.start();

	}

	/**
	 * Rules: the new and confirm fields need at least 6 characters, the new field at most 20, and
	 * both must be equal, which also bounds the confirm field to 20. When a password exists the
	 * old field must be non-empty. Example: "abc" gives the length dialog; "abcdef" against
	 * "abcdeg" gives the mismatch dialog. Each failure shows one dialog and returns false.
	 */
	private boolean CheckColumn() {

		if (!Infos.singleton().getIsPassword()) {
			if (edt_original.getText().toString().length() >= 6
					&& edt_update.getText().toString().length() >= 6
					&& edt_original.getText().toString().length() <= 20
					&& edt_original.getText().toString().length() <= 20) {
				if (edt_original.getText().toString()
						.equals(edt_update.getText().toString()))
					return true;
				else MyHandler.ShowMsg(
						fa.getString(R.string.Wifi_Fail_title),
						fa.getString(R.string.PWD_NoMatchCode_cont),
						fa.getString(R.string.close), false, fa);	
				
			} else {
				// The allowed range is passed as the text "6 ~ 20" into the localized length
				// message.
				String StringMsg = String.format(
						fa.getString(R.string.Msg_PasswordLength_cont),
						"6" + " ~ " + "20");
				MyHandler.ShowMsg(
						fa.getString(R.string.Msg_PasswordLength_title),
						StringMsg, fa.getString(R.string.close), false, fa);
			} 		
			
		} else {
			// An empty old password lands in the else branch and is reported with the length
			// message, not a separate one.
			if (!edt_oldPass.getText().toString().equals("")
					&& edt_original.getText().toString().length() >= 6
					&& edt_update.getText().toString().length() >= 6
					&& edt_original.getText().toString().length() <= 20
					&& edt_original.getText().toString().length() <= 20) {
				if (edt_original.getText().toString()
						.equals(edt_update.getText().toString()))
					return true;
				else MyHandler.ShowMsg(
						fa.getString(R.string.Wifi_Fail_title),
						fa.getString(R.string.PWD_NoMatchCode_cont),
						fa.getString(R.string.close), false, fa);
				
			} else {
				String StringMsg = String.format(
						fa.getString(R.string.Msg_PasswordLength_cont),
						"6" + " ~ " + "20");
				MyHandler.ShowMsg(
						fa.getString(R.string.Msg_PasswordLength_title),
						StringMsg, fa.getString(R.string.close), false, fa);	
			}
		}
		return false;
	}

	private void InitialSet() {
		

		// Hides QuaretorMain_1's shared header bar; the title bar inside this layout is configured
		// instead.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ImageButton rightButton = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		rightButton.setVisibility(View.INVISIBLE);
		ImageButton leftButton = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftButton.setImageResource(R.drawable.a_back_n);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(onBackPress);
		TextView Middle_Title = (TextView) ll.findViewById(R.id.titleText);
		Middle_Title.setText(R.string.ChangePassword);
		// The right button ends up visible with the save icon even though it was made invisible
		// above, and it submits through onConfirm.
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.a_save_n);
		rightButton.setOnClickListener(onConfirm);
		
	}
	/**
	 * Back leaves the screen by popping the back stack without validating or saving anything.
	 */
	View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			fa.getSupportFragmentManager().popBackStack();
		}
		
	};
}
