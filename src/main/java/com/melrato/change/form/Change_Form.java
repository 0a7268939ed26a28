/*
 * Shows one form whose fields and save action depend on the "ChangeForm" argument. The form can
 * change a device code (master, sub-master, blocked code or guest prefix), edit the user name, or
 * generate and cancel an access key. onCreateView reads the arguments into static fields and
 * configures the two EditTexts in InitialSetting; unless QuaretorMain_1.DID_Denounce rejects the
 * DID, it then builds the header in InitialSet. Both save buttons share onConfirm, which
 * dispatches on ComeFrom. Access-key requests run on a background thread and report through
 * MyHandler message codes, while static fields let UpdateAccessKeyUI and IsDID_Available reach the
 * most recently created form.
 */
package com.melrato.change.form;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.AccessKeyActionDialog;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.UI_Focus_Disable;

import ralroRio.nfc.AppSetupActivity;

public class Change_Form extends Fragment
{
	private LinearLayout ll;
	private FragmentActivity fa;
	/**
	 * Static so the static methods below can reach them; creating a new form overwrites the
	 * previous form's views.
	 */
	private static EditText edt_original,edt_update;
	private MyButton btn_confirm,btn_AccessKey;
	private static String get_DID_Str="";
	private String newValue="";
	private Wifi_Sync Wifi_Obj = new Wifi_Sync();
	/**
	 * ComeFrom selects the form mode for every branch in this class; getAccessKey holds the key
	 * returned by the last successful generate or cancel ("" after cancel).
	 */
	private static String ComeFrom="",getAccessKey;
	private AccessKeyActionDialog AcessKey_dlg;
	private ActionHandler mMsg_ActionKey;
	/**
	 * True when no access key is stored; it decides whether generating asks for confirmation first
	 * and whether the dialog offers cancel.
	 */
	private boolean IsNoKey;
	
	public Change_Form()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.param_change_form, container, false);
		InitialSetting();
		// When DID_Denounce returns true, no view is returned and the header is never set up.
		if(QuaretorMain_1.DID_Denounce(get_DID_Str))
		{
			return null;
		}
		else
		{
			InitialSet();
			return ll;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		API_AllActivity set_all =new API_AllActivity(fa);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		UI_Focus_Disable.FloatWindow_Disable(fa);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Needs arguments holding "DID" and "ChangeForm"; every mode test below calls equals on
	 * ComeFrom, so it must not be null.
	 */
	private void InitialSetting()
	{
		edt_original =(EditText) ll.findViewById(R.id.edt_original);
		edt_update =(EditText) ll.findViewById(R.id.edt_update);
		
		Bundle bundle_act=getArguments();
		get_DID_Str=bundle_act.getString("DID");
		ComeFrom=bundle_act.getString("ChangeForm");
		
		btn_confirm=(MyButton) ll.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(onConfirm);
		
		// The five code modes take digits only and need the code typed twice, because CheckColumn
		// compares the two fields before saving.
		if(ComeFrom.equals("ChangeMaster") || ComeFrom.equals("ChangeSubMaster") || ComeFrom.equals("BlockNetCode") || ComeFrom.equals("BlockVariCode") || ComeFrom.equals("ChangeGuest"))
		{
			edt_original.setInputType(InputType.TYPE_CLASS_NUMBER);
			edt_update.setInputType(InputType.TYPE_CLASS_NUMBER);
			edt_original.setHint(R.string.ClientPassword);
			edt_update.setHint(R.string.confirm_code);
			
			if(ComeFrom.equals("ChangeGuest"))
			{
				edt_original.setHint(R.string.prefix);
				edt_update.setHint(R.string.confirm_prefix);
			}
			
			// Only ChangeMaster attaches the watcher, which is what applies its 8-byte cap.
			if(ComeFrom.equals("ChangeMaster"))
			{
				edt_original.addTextChangedListener(watcher);
				edt_update.addTextChangedListener(watcher);
			}
		}
		else if(ComeFrom.equals("ChangeUserNM"))
		{
			String str_name=bundle_act.getString("form_type");
			edt_original.setText(str_name);
			edt_original.setHint("");
			edt_original.setInputType(InputType.TYPE_CLASS_TEXT);
			//设置EditText最大长度
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(16);
			edt_original.setFilters(filters);
			edt_update.setVisibility(View.GONE);
			btn_confirm.setVisibility(View.GONE);
			edt_original.addTextChangedListener(watcher);
		}
		else if(ComeFrom.equals("AccessKey"))
		{
			btn_AccessKey =(MyButton) ll.findViewById(R.id.btn_AccessKey);
			btn_AccessKey.setOnClickListener(onActionTypeClick);
			btn_AccessKey.setVisibility(View.VISIBLE);
			btn_confirm.setVisibility(View.GONE);

			String access_key = Infos.singleton().getAccessKey();
			if (access_key != null && !access_key.equals("")) {
					IsNoKey=(access_key.equals(""));
					edt_original.setText(access_key);
				}else
				{
					edt_original.setHint(R.string.ParamIlliminate_none);
				}
			edt_original.setClickable(false);
			// Alpha 100 out of 255 dims the text to about 40% opacity.
			ColorStateList color = edt_original.getTextColors().withAlpha(100); //数字为0-255 值越大不透明度越高
			edt_original.setTextColor(color);
			edt_original.setEnabled(false);
			edt_original.setInputType(InputType.TYPE_CLASS_TEXT );
			edt_update.setVisibility(View.GONE);

		}
	}

	/**
	 * Trims input one character at a time; because changing the Editable inside afterTextChanged
	 * calls the watcher again, it keeps deleting until the text fits.
	 */
	TextWatcher watcher =new TextWatcher() 
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			// Counts bytes in the default charset, not characters, so multi-byte characters reach
			// the 16 limit sooner; with ChangeMaster a ninth digit makes 9 > 8 and is removed.
			if(s.toString().getBytes().length>16)
			{
				s.delete(s.length()-1, s.length());
			}
			if(ComeFrom.equals("ChangeMaster") && s.toString().getBytes().length>8)
			{
				s.delete(s.length()-1, s.length());
			}
		}
	};

	/**
	 * Closes the form first, then stores the code in two forms in the tbModalParam row for this
	 * DID and a ParamID chosen by mode. Password_Transfer gives one byte per digit ("1234" becomes
	 * 1,2,3,4), stored next to its hex text. It then flags ParamSync, starts Wifi sync and reports
	 * the change through MakeDeviceChange.
	 */
	private void UpdateData()
	{
		newValue=edt_original.getText().toString().trim();
		fa.getSupportFragmentManager().popBackStack();
		String code_str=null;
		String code_type="";
		byte[] code_byte=null;
		Password_Transfer pwd =new Password_Transfer();
		code_byte=pwd.TransferCode(newValue);
		code_str=String_Byte.bytArrayToHex(code_byte);
		
		ContentValues values=new ContentValues();
		if(ComeFrom.equals("ChangeMaster"))
		{
			code_type="29";
			values.put("Value", code_byte);
			values.put("Value_Str", code_str);
		}
		else if(ComeFrom.equals("ChangeSubMaster"))
		{
			code_type="2a";
			values.put("Value", code_byte);
			values.put("Value_Str", code_str);
		}
		else if(ComeFrom.equals("BlockNetCode") || ComeFrom.equals("BlockVariCode"))
		{
			code_type="2d";
			values.put("Value", code_byte);
			values.put("Value_Str", code_str);
		}
		else if(ComeFrom.equals("ChangeGuest"))
		{
			code_type="2f";
			values.put("Value", code_byte);
			values.put("Value_Str", code_str);
		}
		
		values.put("ParamSync", "1");
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{get_DID_Str,code_type}, MyApp.mContext, false, values, "tbModalParam");
		Wifi_Obj.Wifi_SyncParam(get_DID_Str,"", fa);
		
		ParamActivity_1.MakeDeviceChange(get_DID_Str);
	}
	
	/**
	 * Saves the new user name everywhere it is kept: tbParam, the log tables through UpdateLog,
	 * and tbClientList and tbDeleteList for this account's FID. It also flags tbDeviceList for
	 * name sync, queues an account-update upload, and finally hands the old and new names to
	 * TransferDB.
	 */
	private void UpdateUserNM()
	{
		fa.getSupportFragmentManager().popBackStack();
		ContentValues values = new ContentValues();
		ContentValues values_DeviceList = new ContentValues();
		Cursor cursor;
		// Read before tbParam is rewritten, so it still holds the old name passed to
		// TransferLog_DB at the end.
		String old_UserNM = Infos.singleton().getUserName();
		// An empty name is replaced with "NUser" before anything is written.
		if (edt_original.getText().toString().trim().equals("")) {
			edt_original.setText("NUser");
		}
		
		// tbParam table
		values.put("UseNM", edt_original.getText().toString().trim());
		// The empty where clause updates every tbParam row; tbDeviceList below is flagged the same
		// way.
		Infos.singleton().W_db_Open("Update","", null, MyApp.mContext, false, values, "tbParam");	
		
		// update the user name in the log tables
		String oldAdmin="";
		cursor=Infos.singleton().W_db_Open("Run","SELECT * FROM tbClientList where FID_Str=?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext, true, null, "");	
		cursor.moveToFirst();
		if(cursor.getCount()>0)
		{	
			oldAdmin=cursor.getString(8).trim();
			// The log-table rewrite runs on its own thread and reads column 8 of the matching
			// tbClientList row; the rest of this method does not wait for it.
			new Thread(new UpdateLog(oldAdmin,cursor.getString(8).trim())).start();
		}
		cursor.close();
		
		String FID_MapGet=Infos.singleton().getFid();
		
		// tbDeviceList table
		values_DeviceList.put("UR_NM_Sync", "1");
		Infos.singleton().W_db_Open("Update","", null, MyApp.mContext, false, values_DeviceList, "tbDeviceList");
		
		//tbClientList
		ContentValues values_Client = new ContentValues();
		values_Client.put("UserName", edt_original.getText().toString());
		Infos.singleton().W_db_Open("Update","FID_Str= ?", new String[]{FID_MapGet}, MyApp.mContext, false, values_Client, "tbClientList");	
		
		//tbDeleteList
		values_Client.clear();
		values_Client.put("UserName", edt_original.getText().toString());
		Infos.singleton().W_db_Open("Update","FID_Str= ?", new String[]{FID_MapGet}, MyApp.mContext, false, values_Client, "tbDeleteList");	
		
		// Upload data
		Request_UpdateAccount request_UpdateAccount = new Request_UpdateAccount(fa);
		PendingRequestMaker.singleton(fa).put(request_UpdateAccount);
		
		// Only when the name edit was reached in the ChangeUserNM state does it continue to
		// AppSetupActivity; NowState is cleared either way.
		if(MyApp.NowState.equals("ChangeUserNM"))
		{
			Intent intent = new Intent();
			intent.setClass(fa, AppSetupActivity.class);
			startActivity(intent);
		}
		MyApp.NowState="";
		
		String trans_original=edt_original.getText().toString();
		cursor.close();

				cursor=Infos.singleton().W_db_Open("Run","select JoinTime from tbClientList where SN_Str='00' ", null, MyApp.mContext, true, null, "");
				cursor.moveToFirst();
				if (cursor.getCount() > 0)
				{
					// JoinTime of the row with SN_Str '00' is read as epoch milliseconds and
					// formatted with MyApp.mSDF.
					String server_date = MyApp.mSDF.format(new Date(cursor.getLong(0)));
					try {
						TransferDB data_trans = new TransferDB(fa);
						data_trans.TransferLog_DB("All_Locks", server_date, old_UserNM, trans_original);
					} catch (IOException e) {
						new LogException(e);
					}
				}
				cursor.close();
	}
	
	/**
	 * Returns true only when both fields are non-empty and identical. Otherwise it shows an error
	 * dialog: for example, "1234" against "1243" gives the no-match message, and an empty field
	 * gives the field-wrong message.
	 */
	private boolean CheckColumn()
	{
		boolean SetSuccess=true;
		String title_str,content_str;
		
		if(edt_original.getText().toString().equals("") || edt_update.getText().toString().equals(""))
		{
			SetSuccess=false;
			title_str=fa.getString(R.string.Msg_FieldWrong_title);
			content_str=fa.getString(R.string.Msg_FieldWrong_General_cont);
			MyHandler.ShowMsg(title_str, content_str,fa.getString(R.string.close),false, fa);
		}
		else
		{
			if(!edt_original.getText().toString().equals(edt_update.getText().toString()))
			{
				SetSuccess=false;
				title_str=fa.getString(R.string.Wifi_Fail_title);
				content_str=fa.getString(R.string.PWD_NoMatchCode_cont);
				MyHandler.ShowMsg(title_str, content_str,fa.getString(R.string.close),false, fa);
			}
		}
		return SetSuccess;
	}
	
	/**
	 * Shared by the confirm button and the header save button; the code modes write nothing unless
	 * CheckColumn passes.
	 */
	View.OnClickListener onConfirm = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if(ComeFrom.equals("AccessKey"))
			{
				ContentValues values = new ContentValues();
				values.put("AccessKey", getAccessKey);
				Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbParam");
				MsgCode(58);
			}
			else if(ComeFrom.equals("ChangeUserNM"))
			{
				UpdateUserNM();
			}
			else if(CheckColumn())
			{
				UpdateData();
			}
		}
	};

	View.OnClickListener onBackPress =new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			fa.getSupportFragmentManager().popBackStack();
		}
	};
	//Set Access Key
	View.OnClickListener onActionTypeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMsg_ActionKey = new ActionHandler();
			AcessKey_dlg = new AccessKeyActionDialog(mMsg_ActionKey, fa);
			AcessKey_dlg.show();
			// The stored key is re-read on every open, so IsNoKey reflects the latest generate or
			// cancel; with no key, the dialog hides its cancel option.
			String access_key = Infos.singleton().getAccessKey();
			IsNoKey=(access_key == null || access_key.equals(""));
			if (IsNoKey) {
				AcessKey_dlg.HideCancelKey();
			}
			AcessKey_dlg.setTitleText(R.string.code_free_action);
		}
	};

	/**
	 * Receives the key dialog's choice: 1 generates a key, asking for confirmation first when one
	 * already exists, and 2 cancels it. After any message, InitialSet rebuilds the header.
	 */
	class ActionHandler extends Handler 
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// generate a new access key
				case 1:
				{
					if(!IsNoKey)
					{
						CustomDialog customDialog = new CustomDialog(fa);
						customDialog.show();
						customDialog.setMessageText(fa.getString(R.string.generate_access_key_new));
						customDialog.setTitleText(fa.getString(R.string.warning));
						customDialog.setProgressBar(false);
						customDialog.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() {
							@Override
							public void onClick(boolean isChecked) {
								RunAccessKey(true);
							}
						}, true, R.string.cancel);
					}else
					{
						RunAccessKey(true);
					}
					break;
				}
				// cancel the access key
				case 2:
					RunAccessKey(false);
					break;
				default:
					break;
			}
			InitialSet();
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs the network call off the UI thread. With no Wi-Fi it posts code 18; otherwise it posts
	 * 39 before the blocking UtilityApi call. On success it keeps the new key (or "" after
	 * cancel), shows a success dialog through message 98, saves the key to tbParam and posts 58;
	 * on failure it posts 18.
	 */
	private void RunAccessKey(final boolean IsAccessKey) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!Check_Wifi.isWifiConnected(fa)) {
						MsgCode(18);
					} else {
						boolean mResultSuccess = false;
						MsgCode(39);
						String mResultString = "";
						if(IsAccessKey)
						{
							Result result;
							ResultWithData AccessKeyResult = UtilityApi.Generate_CancelAccessKey("generate");
							result = AccessKeyResult.result;
							if (result == Result.SUCCESS) {
								mResultSuccess = true;
								getAccessKey = (String) AccessKeyResult.data;
								mResultString = MyApp.mContext.getString(R.string.access_key_success) + "\n" + getAccessKey;
							}
						}else
						{
							Result result;
							ResultWithData AccessKeyResult = UtilityApi.Generate_CancelAccessKey("cancel");
							result = AccessKeyResult.result;
							if (result == Result.SUCCESS) {
								mResultSuccess = true;
								getAccessKey = "";
								mResultString = MyApp.mContext.getString(R.string.access_key_success_cancel);
							}
						}

						if (mResultSuccess) {
							MyHandler.CloseMsgAnyWay();
							Message msg = new Message();
							msg.what = 98;
							QuaretorMain_1.mMsg = MyHandler.getInstance(MyApp.mContext.getString(R.string.success), mResultString, MyApp.mContext);
							QuaretorMain_1.mMsg.sendMessage(msg);
						} else {
							MsgCode(18);
						}
						if (mResultSuccess) {
							ContentValues values = new ContentValues();
							values.put("AccessKey", getAccessKey);
							Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbParam");
							MsgCode(58);
						}
					}
				}
			}).start();
		}
	/**
	 * Replaces QuaretorMain_1.mMsg with the shared MyHandler and sends an empty message carrying
	 * the code; Handler.sendMessage may be called from any thread, which RunAccessKey relies on.
	 */
	private void MsgCode(int msgcode)
	{
		Message msg = new Message();
		msg.what = msgcode;
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(msg);
	}

	/**
	 * Static so code outside the fragment can refresh the key field after RunAccessKey; after a
	 * cancel the field is empty and shows the "none" hint.
	 */
	public static void UpdateAccessKeyUI()
	{
		edt_original.setText(getAccessKey);
		if(getAccessKey.equals(""))
		{
			edt_original.setHint(R.string.ParamIlliminate_none);
		}
	}

	/**
	 * Scans sqlite_master for tables named like tbLog% and sets UserNM on each one's rows for the
	 * current FID. It writes UserNM when NickNM is non-empty, and otherwise the name currently in
	 * edt_original. Any exception is passed to LogException, which stops the scan.
	 */
	public class UpdateLog implements Runnable
	{
		private String NickNM,UserNM;
		public UpdateLog(String Org_NickNM,String Org_UserNM)
		{
			this.NickNM=Org_NickNM;
			this.UserNM=Org_UserNM;
		}
		public void run()
		{
			try
			{
				String[] columns = {"tbLog%"};
				Cursor cursor = Infos.singleton().W_db_Open("Run","SELECT name FROM sqlite_master WHERE name like '"+columns[0]+"' and type='table' ", null, MyApp.mContext, true, null, "");	
				String table_NM="";
				if(cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{  
						table_NM=cursor.getString(0);
						String sql_str="SELECT * FROM "+table_NM+" where FID_Str=?";
						Cursor cursor2 = Infos.singleton().W_db_Open("Run",sql_str, new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext, true, null, "");	
						cursor2.moveToFirst();
						ContentValues values=new ContentValues();
						if(cursor2.getCount()>0)
						{	
							if(!NickNM.equals(""))
							{
								values.put("UserNM", UserNM);
								Infos.singleton().W_db_Open("Update","FID_Str= ?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext, false, values, table_NM);
							}
							else
							{
								values.put("UserNM", edt_original.getText().toString().trim());
								Infos.singleton().W_db_Open("Update","FID_Str=?", new String[]{GlobalVar.FID_Get_Str}, MyApp.mContext, false, values, table_NM);
							}
						}
						cursor2.close();
						
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			catch(Exception ex)
			{
				new LogException(ex);
			}
		}
	}
	
	/**
	 * Re-runs the DID check only for the device-code modes, because ChangeUserNM and AccessKey do
	 * not concern a device.
	 */
	public static void IsDID_Available()
	{ 
		if(ComeFrom != null)
		{
			if(!ComeFrom.equals("ChangeUserNM") && !ComeFrom.equals("AccessKey")){
				QuaretorMain_1.DID_Denounce(get_DID_Str);
			}
		}
	}
	
	/**
	 * Hides the main page header and uses the layout's own bar: back pops the back stack and save
	 * runs onConfirm. The title follows the mode, and BlockNetCode picks its title from whether
	 * IsCodeLock_KIC returns "kic". Access-key mode removes the save button.
	 */
	private void InitialSet()
	{  
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton rightMenuBtn=(ImageButton)ll.findViewById(R.id.rightMenuBtn);
		ImageButton leftMenuBtn=(ImageButton)ll.findViewById(R.id.leftMenuBtn);
		leftMenuBtn.setImageResource(R.drawable.a_back_n);
		leftMenuBtn.setVisibility(View.VISIBLE);
		leftMenuBtn.setOnClickListener(onBackPress);
		TextView title=(TextView)ll.findViewById(R.id.titleText);
		rightMenuBtn.setVisibility(View.VISIBLE);
		rightMenuBtn.setImageResource(R.drawable.a_save_n);
		rightMenuBtn.setOnClickListener(onConfirm);
		
		if(ComeFrom !=null)
		{
			if (ComeFrom.equals("ChangeMaster")) {
				title.setText(R.string.Change_Master);
			} else if (ComeFrom.equals("ChangeSubMaster")) {
				title.setText(R.string.Change_SubMaster);
			} else if (ComeFrom.equals("BlockNetCode")) {
				ParamConvert converter = new ParamConvert(MyApp.mContext);
				if (converter.IsCodeLock_KIC(get_DID_Str).equals("kic")) {
					title.setText(R.string.DelTadCode);
				}else
				{
					title.setText(R.string.DelNetCode);
				}
			} else if (ComeFrom.equals("BlockVariCode")) {
				title.setText(R.string.DelVariCode);
			} else if (ComeFrom.equals("ChangeGuest")) {
				title.setText(R.string.ChangeGuestCode);
			} else if (ComeFrom.equals("ChangeUserNM")) {
				title.setText(R.string.edit_user_nm);
			}else if (ComeFrom.equals("AccessKey")) {
				title.setText(R.string.access_key);
				rightMenuBtn.setVisibility(View.GONE);
			} 
		}
	}
}
