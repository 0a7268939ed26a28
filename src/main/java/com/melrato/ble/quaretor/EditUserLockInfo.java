/*
 * Shows and edits one client's entry on one lock, identified by the DID and FID strings in the
 * fragment arguments. onCreateView copies those arguments into static fields, stops with no view
 * when QuaretorMain_1.DID_Denounce rejects the DID, and applies any AccessData handed back by the
 * access-right editor through BackFromAccess. ReRun then fills the views from tbDeviceList and
 * tbClientList and finishes with Setting, which works out the access-right text, the status text
 * and whether the access row is clickable; InitialSet sets the header last. Click handlers either
 * write the nickname and event settings to the database or open other fragments with the same DID
 * and FID.
 */
package com.melrato.ble.quaretor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.change.form.ChangeNickNM_Form;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.NDK_Convert2AccessData;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredential;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import nfc.api.API_AllActivity;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ota.API_OTA_Prepare;

/**
 * Most state is static so the static BackFromAccess and GetPublicKey, and the background thread
 * GetPublicKey starts, can read the current DID and FID; creating another instance overwrites
 * these values.
 */
public class EditUserLockInfo extends Fragment {
	/**
	 * Captured in onCreateView and read by the static methods and every click handler, so it must
	 * be set before any of them run.
	 */
	private static FragmentActivity fa;
	private CustomDialog dlg;
	private ImageButton saveBtn;
	private static String Email;
	private boolean Refresh = false;
	/**
	 * Written unchanged into both SetEvent and NotifyFlag of tbClientList when saving.
	 */
	private String Event_value = "";
	private TextView tv_email,
			tv_nickNM,
			tv_UpdateAccessRight, tv_AccessRight_title,tv_Status_title,tv_status;

	private RelativeLayout RL_Access;
	/**
	 * Filled from the "DID" argument; stays empty until onCreateView runs.
	 */
	private static String get_DID_Str = "";
	private static String get_FID_Str = "";
	/**
	 * Byte form of get_FID_Str made by String_Byte.HextoByteArray; GetPublicKey turns it back into
	 * a string with bytArrayToHex to match FID_Str in tbClientList.
	 */
	private static byte[] FID_byte;
	/**
	 * Set by AccessRight.SaveAccessRight in BackFromAccess, used there and then set back to null.
	 */
	private static byte[] GetAccessRight;
	private LinearLayout ll;
	private static Handler mMsg;
	/**
	 * Read by ReRun: 1 picks the branch that leaves the email row untouched. onCreateView sets it
	 * from the bundle and forces 0 after BackFromAccess, but ReRun then reassigns it from the
	 * intent extra "input_mode", defaulting to 0.
	 */
	private int mode;
	/**
	 * Lower-cased and stored as Nick_UserNM when the nickname field is empty on save.
	 */
	private String UserName = "";
	private BadgeView badge_sync;
	private ImageView ctv,sync_icon;
	/**
	 * Set true by ReRun when the client type column is "P"; Setting reads it, so ReRun must run
	 * first, as it does by calling Setting at its end.
	 */
	private boolean PasswordClient = false;

	public static final String ACCESS_DATA_TOKEN = "ACCESS_DATA_TOKEN";
	private static AccessData GetAccess;

	boolean EnableLockEvent;

	private String Aceess_info;
	/**
	 * Built in Setting only on code locks, the same condition under which onCode_FreeMode is
	 * installed, and passed to Code_FreeMode as "4byte_AR_Data".
	 */
	private AccessRight_4byte.temp_AR_4byte AR_4byte;
	private static byte[] publicKey;
	private RelativeLayout rl_nickNM;
	private RelativeLayout rl_email,rl_tempAR_title;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assigned first because the static helpers and later steps all dereference fa.
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.edit_user_lock_info,
				container, false);

		TextView tv1 = (TextView) ll.findViewById(R.id.tv_sync);
		badge_sync = new BadgeView(fa, tv1);

		rl_email = (RelativeLayout) ll.findViewById(R.id.rl_email);
		Intent intent = fa.getIntent();

		Bundle bundle = getArguments();
		// Non-null only when the fragment is reopened with an "ACCESS_DATA" result from the
		// access-right editor. The arguments bundle is required, since it is dereferenced before
		// the intent check.
		AccessData Access = (AccessData) bundle.getSerializable("ACCESS_DATA");
		if (intent != null) {
			mode = bundle.getInt("input_mode");
			get_DID_Str = bundle.getString("DID");
			get_FID_Str = bundle.getString("FID_Str");
			FID_byte = String_Byte.HextoByteArray(get_FID_Str);
		}


		// A rejected DID returns no view, so none of the views below are bound.
		if (QuaretorMain_1.DID_Denounce(get_DID_Str)) {
			return null;
		}

		// BackFromAccess must run before ReRun, because ReRun reads the AccessSync flag it writes
		// and turns the titles red.
		if (Access!=null)
		{
			BackFromAccess(Access);
			mode = 0;
		}

		// ReRun binds the views and calls Setting; InitialSet then replaces the back handler with
		// onBackPress and sets the title to the user name, so the order matters.
		ReRun();
		InitialSet();

		return ll;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this page as current only when coming from "HomeClient"; onDestroy switches it
		// back.
		if (MyApp.ListPage.equals("HomeClient")) {
			MyApp.ListPage = "EditUserLockInfo";
		}
		new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();
		Refresh = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the page only if it is still this page or empty, so a page name set by another
		// screen is kept.
		if (MyApp.ListPage.equals("EditUserLockInfo")
				|| MyApp.ListPage.equals("")) {
			MyApp.ListPage = "HomeClient";
		}
	}

	private static void GoLockList(byte[] GetAccessRight)
	{
		GetPublicKey(GetAccessRight);
	}


	/**
	 * Installed by ReRun but replaced by onBackPress in InitialSet.
	 */
	View.OnClickListener onBackClick = new View.OnClickListener() {
		public void onClick(View v) {
			fa.finish();
		}
	};

	View.OnClickListener onSaveClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Hidden before saving; nothing in this handler shows it again.
			saveBtn.setVisibility(View.INVISIBLE);

			ContentValues values = new ContentValues();

			values.put("NickNM", tv_nickNM.getText().toString().trim());

			// Filters on FID_Str alone, so every row for this FID is renamed, whichever lock it
			// belongs to; tbDeleteList gets the same value next.
			Infos.singleton().W_db_Open("Update", "FID_Str=? ",new String[] { get_FID_Str }, MyApp.mContext, false, values,"tbClientList");

			values.put("NickNM", tv_nickNM.getText().toString().trim());

			Infos.singleton().W_db_Open("Update", "FID_Str=? ",new String[] { get_FID_Str }, MyApp.mContext, false, values,"tbDeleteList");

			// Each lock has its own log table named tbLog_ plus the DID.
			String SQStr = "SELECT * FROM tbLog_" + get_DID_Str+ " where FID_Str=?";
			Cursor c2 = Infos.singleton().W_db_Open("Run", SQStr,new String[] { get_FID_Str }, MyApp.mContext, true,null, "");
			c2.moveToFirst();

			ContentValues values1 = new ContentValues();
			// Log tables are renamed only when this lock's log already holds rows for the client
			// and the trimmed nickname is not empty.
			if (c2.getCount() > 0 && !tv_nickNM.getText().toString().trim().equals("")) {
				values1.put("UserNM", tv_nickNM.getText().toString().trim());

				// Rename the user in every log table
				String SQStr_1 = "SELECT name FROM sqlite_master WHERE name like '"
						+ new String[] { "tbLog%" }[0]
						+ "' and type='table' ";
				Cursor c_1 = Infos.singleton().W_db_Open("Run", SQStr_1, null,
						MyApp.mContext, true, null, "");
				if (c_1.moveToFirst())
					while (!c_1.isAfterLast()) {
						String Tree_name;
						Tree_name = c_1.getString(0);

						Infos.singleton().W_db_Open("Update",
								"FID_Str=? ",
								new String[] { get_FID_Str },
								MyApp.mContext, false, values1,
								Tree_name);
						c_1.moveToNext();
					}
				c_1.close();
			}
			c2.close();
			MyApp.Sync_Restart = "true";

			values1.clear();
			// Stores the trimmed, lower-cased nickname, for example " Ann " becomes "ann", or
			// falls back to UserName when the field is blank.
			if (!tv_nickNM.getText().toString().trim().equals(""))
				values1.put("Nick_UserNM", tv_nickNM.getText().toString().trim().toLowerCase());
			else
				values1.put("Nick_UserNM", UserName.toLowerCase());
			Infos.singleton().W_db_Open("Update", "FID_Str=? ",new String[] { get_FID_Str }, MyApp.mContext, false, values1,"tbClientList");

			ContentValues values2 = new ContentValues();
			values2.put("SetEvent", Event_value);
			values2.put("NotifyFlag", Event_value);
			// Unlike the earlier updates, this one filters on both DID and FID, so only this
			// lock's row gets the event flags.
			Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ?",new String[] { get_DID_Str, get_FID_Str },MyApp.mContext, false, values2,"tbClientList");
		}
	};

	View.OnClickListener onAccessRight_Click = new View.OnClickListener() {
		public void onClick(View v) {
			onAccessRight(null);
		}
	};

	View.OnClickListener onNickNM_Click = new View.OnClickListener() {
		// Opens the nickname form with this DID and FID.
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			bundle.putString("FID_Str", get_FID_Str);

			ChangeNickNM_Form AF = new ChangeNickNM_Form();
			Fragment_Initial.Initial_FragParam(fa, AF, bundle, true,
					"ChangeNickNM_FormFragment");
		}
	};

	View.OnClickListener onCode_FreeMode = new View.OnClickListener() {
		// Used on code locks instead of onAccessRight_Click and passes the 4-byte access data
		// built in Setting.
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			bundle.putString("FID_Str", get_FID_Str);
			bundle.putSerializable("4byte_AR_Data", AR_4byte);
			bundle.putString("Command_OTA_IPA ", "Update_AR");

			Code_FreeMode CodeFree=new Code_FreeMode();
			Fragment_Initial.Initial_FragParam(fa, CodeFree, bundle, true,"Code_FreeModeFragmentFragment");
		}
	};
	// Keeps the entered text within 16 bytes
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			// Length is measured in bytes of the default charset, so a multi-byte character counts
			// for more than one. Each call removes one trailing character, and that edit fires
			// afterTextChanged again, so pasted text is trimmed until it fits in 16 bytes.
			if (arg0.toString().getBytes().length > 16) {
				arg0.delete(arg0.length() - 1, arg0.length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	View.OnClickListener onBackPress = new View.OnClickListener() {
		// Pops this fragment and sets the page back to "HomeClient" directly, with no check.
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
			MyApp.ListPage = "HomeClient";
		}
	};


	// Sends the access right to the client and queues a credential update request
	private static void GetPublicKey(final byte[] AccessRightByte)
	{
		// Runs on a background thread, and any exception inside is logged by LogException rather
		// than passed back to the caller.
		new Thread(new Runnable() {
			public void run() {
				try {
					int Client_Quantity = 1;
					// Requests a command serial number for one client and stores it below as
					// CommSeq_SN on the client's row.
					int CommSeq = Infos.singleton(MyApp.mContext).getAddCommSN(get_DID_Str, Client_Quantity);
					API_OTA_Prepare.OTA_AccessRight_toClient(get_DID_Str,FID_byte,AccessRightByte,MyApp.mContext);

					ContentValues values = new ContentValues();
					values.put("CommSeq_SN", CommSeq);

					String FID_Str = String_Byte.bytArrayToHex(FID_byte);

					Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?",new String[] { get_DID_Str,FID_Str },MyApp.mContext, false, values, "tbClientList");
					String Email_clientList = Infos.singleton(MyApp.mContext).GetEmailByFID(FID_Str);
					final String Select_Cmd="select SN_Str from tbClientList where DID_Str= ? and FID_Str= ?";
					String[] Select_Str = new String[] { get_DID_Str,FID_Str };
					Cursor SN_Cursor =Infos.singleton().W_db_Open("Run",Select_Cmd, Select_Str,MyApp.mContext,true, null, "");
					SN_Cursor.moveToFirst();

					String SN;
					try {
						// Takes the characters at index 2 and 3, so "01A3" gives "A3". A shorter
						// or null value throws, and the outer catch logs it and skips the
						// credential request; the cursor is closed in either case.
						SN = SN_Cursor.getString(0).substring(2, 4);
					} finally {
						SN_Cursor.close();
					}

					Credential crd = API_OTA_Prepare.OTA_AR_toClient_Cred(get_DID_Str, FID_byte, SN, MyApp.mContext);
					// Clears the shared temporary access data once the credential has been built.
					AccessRight.temp_AccessData = null;

					Request_UpdateCredential mCredential_Request = new Request_UpdateCredential(MyApp.mContext, Email_clientList,crd,FID_Str);
					// Queues the credential update for the client's email through
					// PendingRequestMaker.
					PendingRequestMaker.singleton(MyApp.mContext).put(mCredential_Request);

				} catch (Exception e) {
					new LogException(e);
				}
			}
		}).start();

	}

	/**
	 * Works out the access-right text, the status text and the colors. The local isCodeLock acts
	 * as the enable flag: the access row is clickable only if it ends true and the client is not
	 * marked deleted.
	 */
	private void Setting() {
		ctv = (ImageView) ll.findViewById(R.id.cbImg);
		Cursor c_Mime = Infos.singleton().W_db_Open("Run","select MimeType from tbDeviceList where DID_Str= ? and LENGTH(MimeType) > 19", new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
		Cursor c5;

		RL_Access = (RelativeLayout) ll.findViewById(R.id.rl_AccessRight);

		rl_nickNM = (RelativeLayout) ll.findViewById(R.id.rl_nickNM);
		rl_nickNM.setOnClickListener(onNickNM_Click);

		ParamConvert PC = new ParamConvert(MyApp.mContext);
		boolean isCodeLock = false;
		int ActiveQty = 0;
		// Code-lock branch: hides the temp title, sends clicks to Code_FreeMode and counts active
		// 4-byte entries.
		if (PC.IsCodeLock(get_DID_Str))
		{
			ll.findViewById(R.id.rl_tempAR_title).setVisibility(View.GONE);
			RL_Access.setOnClickListener(onCode_FreeMode);
			c5 = Infos.singleton().W_db_Open("Run","SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");


			// A password client with no 4-byte rows yet takes its access data from the CommCode
			// '15' row in tbWifi_Request, counts entries whose SuspendFlag is "0", and leaves the
			// row disabled.
			if (PasswordClient && c5.getCount() == 0) {
				// Password client not yet synced: read the access right from the pending wifi request
				c5.close();
				c5 = Infos.singleton().W_db_Open("Run", "SELECT Password, ClientNM, AccessRight FROM tbWifi_Request where DID_Str=? and  FID_Str= ? and CommCode='15'",
						new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");
				c5.moveToFirst();
				if (c5.getCount() > 0) {
					byte[] tempAccess = c5.getBlob(2);
					AccessRight_4byte m_AccessRight_4byte = new AccessRight_4byte();
					AR_4byte = m_AccessRight_4byte.AR_PortionToAR_4Byte(tempAccess, get_DID_Str);
					for (int i = 0; i < AR_4byte.SuspendFlag.size(); i++)
						if (AR_4byte.SuspendFlag.get(i).equals("0"))
							ActiveQty++;
				}
				isCodeLock = false;
			} else {
				c5.close();
				// SuspendFlag<>'1' also leaves out rows whose SuspendFlag is NULL, because in SQL
				// a comparison with NULL is not true.
				c5 = Infos.singleton().W_db_Open("Run","SELECT * FROM tbAccessRight_4byte where SuspendFlag<>'1' and DID_Str= ? and FID_Str= ?",
						new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");
				ActiveQty = c5.getCount();

				Cursor c6 = Infos.singleton().W_db_Open("Run","SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?",new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");
				AR_4byte = new AccessRight_4byte().TransferDB_ToAR(c6);
				c6.close();
				isCodeLock = true;
			}

			// For example, 3 active entries show "3 " plus the Access_ActivateQty text, and 0
			// shows the all_time text.
			if (ActiveQty > 0)
				tv_UpdateAccessRight.setText(Integer.toString(ActiveQty) + " " + getResources().getString(R.string.Access_ActivateQty));
			else
				tv_UpdateAccessRight.setText(R.string.all_time);
			c5.close();

			// Any 4-byte row still flagged Access_Sync='1' shows the status as updating in red.
			c5 = Infos.singleton().W_db_Open("Run","SELECT * FROM tbAccessRight_4byte where Access_Sync='1' and DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");
			if (c5.getCount() > 0) {
				tv_AccessRight_title.setTextColor(Color.RED);
				tv_Status_title.setTextColor(Color.RED);
				tv_status.setText(R.string.UI_Updating);
			}
			else
			{
				tv_UpdateAccessRight.setTextColor(Color.BLACK);
				tv_status.setText(R.string.UI_AR_Normal);
			}
			c5.close();
		} else {
			// Non-code locks open the standard access-right editor and show the text from
			// AccessRightInfo.
			RL_Access.setOnClickListener(onAccessRight_Click);
			AccessRight AccessRight = new AccessRight(fa);
			Aceess_info = AccessRight.AccessRightInfo(get_DID_Str, get_FID_Str)+ "";
			tv_UpdateAccessRight.setText(Aceess_info);
			tv_AccessRight_title.setVisibility(View.GONE);

			isCodeLock = true;
		}

		// Checked in order, the first match wins: ClientStatus F, KnownCard or C means adding and
		// disables the row; then SuspendSync "1", then AccessSync "1", means updating; otherwise
		// SuspendFlag "1" means suspended, else normal.
		c5 = Infos.singleton().W_db_Open("Run","SELECT SuspendFlag, SuspendSync,ClientStatus,AccessSync FROM tbClientList where DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");
		if (c5.getCount() > 0) {
			c5.moveToFirst();

			String ClientStatus = c5.getString(2);
			if ((ClientStatus!=null) &&
					(ClientStatus.equals("F") || ClientStatus.equals("KnownCard")|| ClientStatus.equals("C"))){
				tv_AccessRight_title.setTextColor(Color.RED);
				tv_Status_title.setTextColor(Color.RED);
				tv_status.setText(R.string.Status_Adding);
				isCodeLock = false;
			}
			else if ((c5.getString(1)!=null) && c5.getString(1).equals("1")) {
				tv_AccessRight_title.setTextColor(Color.RED);
				tv_Status_title.setTextColor(Color.RED);
				tv_status.setText(R.string.UI_Updating);
			}
            else if ((c5.getString(3)!=null) && c5.getString(3).equals("1")) {
				tv_AccessRight_title.setTextColor(Color.RED);
				tv_Status_title.setTextColor(Color.RED);
				tv_status.setText(R.string.UI_Updating);
			}
			else {
				tv_UpdateAccessRight.setTextColor(Color.BLACK);

				if ((c5.getString(0)!=null) && c5.getString(0).equals("1"))
					tv_status.setText(R.string.UI_Suspended);
				else
					tv_status.setText(R.string.UI_AR_Normal);
			}
		}


		c5.close();


		// These checks run after the ones above and overwrite their status text: suspended while
		// syncing shows Suspending, suspended shows Suspended, and syncing while not suspended
		// shows Restoring.
		String tempClientStatus = Infos.singleton().getClientStatus(get_DID_Str, get_FID_Str);
		if(tempClientStatus.equals("F"))
			isCodeLock = false;

		if (Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str).equals("1")) {
			if(Infos.singleton().getSuspendSync(get_DID_Str,get_FID_Str))
				tv_status.setText(R.string.UI_Suspending);
			else
				tv_status.setText(R.string.UI_Suspended);
		}else
		{
			if(Infos.singleton().getSuspendSync(get_DID_Str,get_FID_Str))
				tv_status.setText(R.string.UI_Restoring);
		}

		c_Mime.close();

		TextView tv_JoinTime = (TextView) ll.findViewById(R.id.tv_JoinTime);
		// JoinTime is read as a long and formatted with MyApp.mSDF; ClientStatus "D" marks the
		// client as deleted, which disables the row below.
		c5 = Infos.singleton().W_db_Open("Run","select JoinTime, ClientStatus from tbClientList where"+ " DID_Str= ? and FID_Str= ?",new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true,null, "");
		c5.moveToFirst();
		boolean IsDeleted = false;
		if (c5.getCount() > 0) {
			long get_time = c5.getLong(0);
			String TimeFormatStr = MyApp.mSDF.format(get_time);
			tv_JoinTime.setText(TimeFormatStr);

			String Client_Status = c5.getString(1);
			if("D".equals(Client_Status))
				IsDeleted = true;
		}
		c5.close();
		// Opening the page clears the unRead flag for this client on this lock.
		ContentValues values = new ContentValues();
		values.put("unRead", "0");
		Infos.singleton().W_db_Open("Update","FID_Str=? and DID_Str= ?",	new String[] { get_FID_Str, get_DID_Str }, MyApp.mContext,false, values, "tbClientList");
		// Access-right type "1" replaces the text with the one-time label and, on code locks,
		// disables the row.
		if (Infos.singleton().getAR_Type(get_DID_Str,get_FID_Str).equals("1")) {
			String one_time = "" + getString(R.string.one_time);
			tv_UpdateAccessRight.setText(one_time);
			if(PC.IsCodeLock(get_DID_Str))
				isCodeLock = false;
		}

		// A disabled row has its text color dimmed to alpha 100 out of 255 and stops taking
		// clicks.
		if (!isCodeLock || IsDeleted) {
			tv_UpdateAccessRight.setAlpha(100);
			tv_UpdateAccessRight.setTextColor(tv_UpdateAccessRight.getTextColors().withAlpha(100));
			RL_Access.setClickable(false);
		} else {
			tv_UpdateAccessRight.setAlpha(255);
			tv_UpdateAccessRight.setTextColor(tv_UpdateAccessRight.getTextColors().withAlpha(255));
			RL_Access.setClickable(true);
		}
	}


	/**
	 * Loads the client's tbAccessRight and tbClientList rows, converts the access data and opens
	 * AccessRightActivity with it. Its result comes back through the "ACCESS_DATA" argument
	 * handled in onCreateView.
	 */
	public void onAccessRight(View v) {
		Cursor c;
		String SQStr = "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?";
		c = Infos.singleton().W_db_Open("Run", SQStr, new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true,	null, "");
		c.moveToFirst();

		String SQStr_lock = "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?";
		Cursor c_lock = Infos.singleton().W_db_Open("Run", SQStr_lock, new String[] { get_DID_Str, get_FID_Str },
				MyApp.mContext, true, null, "");
		c_lock.moveToFirst();
		byte[] lock=new byte[1];
		// Uses the first byte of column 3 of the client row; if the client row is missing, the
		// byte stays 0.
		if (c_lock.getCount() > 0)
			lock[0] = c_lock.getBlob(3)[0];

		// With no access-right row, a default row with SuspendFlag "1" and empty byte fields is
		// added.
		if (c.getCount() == 0) {
			byte[] Default_Access = new byte[0];
			String SuspendFlag = "1";
			byte[] AR_res = new byte[0];

			Infos.singleton().appendAccessRight(get_DID_Str,
					get_FID_Str, lock, 0, Default_Access, SuspendFlag,
					AR_res, 0, 0, 0, 0, 0, "", "", "",new byte[0], "tbAccessRight");
		}
		byte[] tempAccess = AccessRight.TransferDB_Access(c);
		NDK_Convert2AccessData AccessData = new NDK_Convert2AccessData();

		AccessData tempAD = AccessData.Byte2AccessData(tempAccess);

		Bundle bundle = new Bundle();
		// The access mode is derived from the raw bytes by GuestAccessLockInfo.getAccessMode.
		int mode = GuestAccessLockInfo.getAccessMode(tempAccess);
		bundle.putInt("access_mode", mode);

		bundle.putSerializable("ACCESS_DATA", tempAD);
		bundle.putSerializable("AccessRight", tempAccess);
		bundle.putString("DID", get_DID_Str);
		bundle.putString("FID_Str", get_FID_Str);
		bundle.putString("Command_OTA_IPA ", "AR_Update");

		AccessRightActivity AR_Activity = new AccessRightActivity();

		Fragment_Initial.Initial_FragParam(fa, AR_Activity, bundle, true,"AccessRightActivityFragment");

		// The cursors are closed only after the navigation call; an exception before this point
		// leaves them open.
		c_lock.close();
		c.close();
	}

	/**
	 * Needs fa, get_DID_Str and get_FID_Str to be set, which onCreateView does before calling it.
	 * It stores the edited access right, marks it pending sync in both tables, sends it over the
	 * air when the conditions below hold, and always passes it to the wifi sync; any exception is
	 * only logged.
	 */
	public static void BackFromAccess(AccessData StatusData) {
		GetAccess = StatusData;
		try {
			GetAccessRight = AccessRight.SaveAccessRight(StatusData, get_DID_Str, get_FID_Str, "");

			ContentValues values = new ContentValues();
			// AccessSync "1" on the client row and Access_Sync "1" on the access-right row are
			// what ReRun and Setting read to show the updating status.
			values.put("AccessSync", "1");
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?",new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, false, values,"tbClientList");
			values.clear();
			values.put("AccessStatus", "0");
			values.put("Access_Sync", "1");
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?",new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, false, values,"tbAccessRight");
			values.clear();

			String Sql =
					"SELECT DID_Str, Mimetype, Otp1 FROM tbDeviceList where   DID_Str= ? and (SN_Str='00' or SN_STr='0000') ";

			Cursor c2 = Infos.singleton().W_db_Open("Run", Sql, new String[] { get_DID_Str }, fa, true,null, "");
			c2.moveToFirst();
			// Reads Otp1 from the lock's row whose SN_Str is '00' or '0000'. If there is no such
			// row, getString throws and the catch skips the rest of the method, including the wifi
			// update.
			boolean MasterOTP = (c2.getString(2).equals("1"));
			c2.close();

			String Sql1 = "select Email, FID from tbClientList where DID_Str= ? and FID_Str= ? and IsCard='O'";
			String[] Array = new String[]{get_DID_Str, get_FID_Str};
			Cursor c1 = Infos.singleton().W_db_Open("Run", Sql1, Array, fa,true, null, "");
			// The over-the-air send runs only for clients with IsCard 'O' on a lock whose Otp1 is
			// "1".
			if(c1.getCount() > 0 && MasterOTP)
			{
				c1.moveToFirst();

				Email = c1.getString(0);
				GoLockList(GetAccessRight);
			}
			c1.close();


			AccessRight AR=new AccessRight(fa);
			password_class mPassword_class = new password_class();
			mPassword_class.Access_Data = AR.AR_Portion(GetAccessRight);
			mPassword_class.FID_Str = get_FID_Str;
			// Clearing the static does not affect the thread started by GoLockList, which keeps
			// its own reference to the array.
			GetAccessRight =null;
			new Wifi_Sync().Wifi_UpdateClient2(get_DID_Str, get_FID_Str,mPassword_class, fa);

		} catch (Exception e) {
			new LogException(e);
		}


	}


	/**
	 * Binds the views and fills the client name, nickname, type and, outside mode 1, the email
	 * from the client row, then calls Setting. Columns are read by index, so the tbClientList
	 * column order must match.
	 */
	private void ReRun() {
		Cursor c;
		String SQStr = "SELECT * FROM tbDeviceList where DID_Str=?";
		c = Infos.singleton().W_db_Open("Run", SQStr, new String[] { get_DID_Str }, MyApp.mContext,	true, null, "");

		c.moveToFirst();

		Intent intent = fa.getIntent();
		if (intent != null)
			mode = intent.getIntExtra("input_mode", 0);

		TextView tv_ClientNM = (TextView) ll.findViewById(R.id.tv_ClientNM);
		tv_nickNM = (TextView) ll.findViewById(R.id.tv_nickNM);
		sync_icon = (ImageView) ll.findViewById(R.id.img_icon_sync);

		tv_email = (TextView) ll.findViewById(R.id.tv_email);

		TextView tv_ClientType = (TextView) ll.findViewById(R.id.tv_ClientType);
		tv_UpdateAccessRight = (TextView) ll.findViewById(R.id.tv_AccessRight);
		tv_status = (TextView) ll.findViewById(R.id.tv_status);
		tv_Status_title = (TextView) ll.findViewById(R.id.tv_Status_title);
		tv_AccessRight_title = (TextView) ll
				.findViewById(R.id.tv_AccessRight_title);

		if (mode == 1) {
			Cursor c2;
			String SQStr2 = "select * from tbClientList where FID_Str=? and DID_Str= ?";
			c2 = Infos.singleton().W_db_Open("Run", SQStr2, new String[] { get_FID_Str, get_DID_Str },
					MyApp.mContext, true, null, "");
			c2.moveToFirst();
			if (c2.getCount() > 0) {
				tv_ClientNM.setText(c2.getString(4));
				tv_nickNM.setText(Infos.singleton().getNickNNM(get_FID_Str));

				// Access-right type "2" shows the technician label, whatever the column-17 type
				// is.
				if (Infos.singleton().getAR_Type(get_DID_Str,get_FID_Str).equals("2"))
					tv_ClientType.setText(R.string.UI_Type_Tech);
				else {
					// Column 17 gives the client type: C is card, O and M are phone, and P is
					// password, which also sets PasswordClient.
					if (c2.getString(17).equals("C")) {
						tv_ClientType.setText(R.string.UI_Type_Card);
					} else if (c2.getString(17).equals("O")) {
						tv_ClientType.setText(R.string.UI_Type_Phone);
					} else if (c2.getString(17).equals("P")) {
						PasswordClient = true;
						tv_ClientType.setText(R.string.UI_Type_Password);
					} else if (c2.getString(17).equals("M")) {
						tv_ClientType.setText(R.string.UI_Type_Phone);
					}
				}
			}
			TextView tv_Fromtitle=(TextView)ll.findViewById(R.id.titleText);
			tv_Fromtitle.setText(c.getString(1));
			c2.close();

		} else {
			Cursor c2;
			String SQStr2 = "select * from tbClientList where FID_Str=? and DID_Str= ?";
			c2 = Infos.singleton().W_db_Open("Run", SQStr2, new String[] { get_FID_Str, get_DID_Str },
					MyApp.mContext, true, null, "");
			c2.moveToFirst();
			if (c2.getCount() > 0) {
				tv_ClientNM.setText(c2.getString(4));
				tv_nickNM.setText(Infos.singleton().getNickNNM(get_FID_Str));

				if (c2.getString(25)!= null)
					tv_email.setText(c2.getString(25));

				// The email row is hidden unless the client type is "M" or an email is stored.
				if (!Infos.singleton().getClientType(get_DID_Str, get_FID_Str).equals("M")
						&& (c2.getString(25) == null
						|| c2.getString(25).equals("")))
					rl_email.setVisibility(View.GONE);

				if (c2.getString(8)!=null) {
					c2.getString(8).equals("");
				}
				if (Infos.singleton().getAR_Type(get_DID_Str,get_FID_Str).equals("2"))
					tv_ClientType.setText(R.string.UI_Type_Tech);
				else {
					if (c2.getString(17).equals("C")) {
						tv_ClientType.setText(R.string.UI_Type_Card);
					} else if (c2.getString(17).equals("O")) {
						tv_ClientType.setText(R.string.UI_Type_Phone);
					} else if (c2.getString(17).equals("P")) {
						PasswordClient = true;
						tv_ClientType.setText(R.string.UI_Type_Password);
					} else if (c2.getString(17).equals("M")) {
						tv_ClientType.setText(R.string.UI_Type_Phone);
					}
				}
			}

			TextView tv_Fromtitle=(TextView)ll.findViewById(R.id.titleText);
			// Shows column 1 of the lock row as the title; InitialSet later replaces it with the
			// user name.
			tv_Fromtitle.setText(c.getString(1));
			c2.close();
		}

		c.close();
		saveBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		saveBtn.setImageResource(R.drawable.icon_save);
		saveBtn.setOnClickListener(onSaveClick);
		// The save button is set up but left invisible, and InitialSet keeps it invisible.
		saveBtn.setVisibility(View.INVISIBLE);

		ImageButton backBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		backBtn.setImageResource(R.drawable.icon_back);
		backBtn.setOnClickListener(onBackClick);

		c = Infos.singleton().W_db_Open("Run","Select AccessSync from tbClientList where DID_Str= ? and FID_Str= ?",new String[] { get_DID_Str, get_FID_Str }, MyApp.mContext, true, null, "");
		c.moveToFirst();
		// A pending AccessSync turns both titles red; otherwise only the access-right title is set
		// to black.
		if (c.getCount() > 0 && (c.getString(0)!=null) && c.getString(0).equals("1"))
		{
			tv_AccessRight_title.setTextColor(Color.RED);
			tv_Status_title.setTextColor(Color.RED);
		}
		else
		{
			tv_AccessRight_title.setTextColor(Color.BLACK);
		}
		c.close();

		// Called last because it needs the views bound above and PasswordClient set.
		Setting();
	}

	private void InitialSet() {
		// Hides the main header while this page is shown.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton backBtn = (ImageButton) ll
				.findViewById(R.id.leftMenuBtn);
		backBtn.setImageResource(R.drawable.a_back_n);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(onBackPress);

		TextView tv_Fromtitle = (TextView) ll.findViewById(R.id.titleText);
		// The title shows the user name looked up by FID.
		tv_Fromtitle.setText(Infos.singleton().getUserNameByFID(get_FID_Str));
	}

	public static void IsDID_Available() {

		// Runs the DID check on the current static DID and discards its result.
		QuaretorMain_1.DID_Denounce(get_DID_Str);
	}

}
