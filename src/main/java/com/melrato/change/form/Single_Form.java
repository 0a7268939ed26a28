/*
 * Shows a one-field form that edits either a lock's name or the stored secret key; the
 * "ChangeForm" argument "UpdateLockNM" picks lock-name mode. onCreateView inflates the layout and
 * InitialSetting reads the arguments and sets up the field. InitialSet then sets up the title bar,
 * unless QuaretorMain_1.DID_Denounce returns true, in which case no view is returned. Both confirm
 * buttons lead to UpdateLockNM or UpdateData. The device id and mode are static, so
 * IsDID_Available can use the values of the most recently created form without an instance.
 */
package com.melrato.change.form;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.UI_Focus_Disable;
import nfc.api.general_fun.file_stream;

public class Single_Form extends Fragment {
	/**
	 * Static, so every instance shares it and the last InitialSetting call wins; IsDID_Available
	 * reads it from outside.
	 */
	private static String get_DID_Str="";
	private static String FormType="";
	private LinearLayout ll;
	private EditText edt_original;
	private MyButton btn_confirm;
	private FragmentActivity fa;
	private String newValue="";
	private String LockNM="";
	
	
	@Override
	public View onCreateView(LayoutInflater Inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = super.getActivity();
		ll = (LinearLayout) Inflater.inflate(R.layout.param_change_form, container, false);
		InitialSetting();
		// When DID_Denounce returns true for this device, the fragment returns null and InitialSet
		// never runs.
		if(!QuaretorMain_1.DID_Denounce(get_DID_Str))
			InitialSet();
		else return null;
		return ll;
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
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void InitialSetting() {
		Intent intent = fa.getIntent();		
		Bundle bundle = this.getArguments();
		if (intent != null) {
			// "DID" names the device, "form_type" carries the current lock name (trimmed) and
			// "ChangeForm" picks the mode.
			get_DID_Str = bundle.getString("DID");
			LockNM=bundle.getString("form_type");
			if(LockNM!=null)
				LockNM=LockNM.trim();
			FormType=bundle.getString("ChangeForm");
		}
		edt_original=(EditText)ll.findViewById(R.id.edt_original);
		ll.findViewById(R.id.edt_update).setVisibility(View.GONE);
		
		btn_confirm=(MyButton)ll.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(onConfirm);
		
		// In lock-name mode the field starts with the current name and takes plain text of up to
		// 16 characters. The in-form button is hidden, so saving goes through the title-bar save
		// button set in InitialSet.
		if(FormType!=null&&FormType.equals("UpdateLockNM")) {
			edt_original.setText(LockNM);
			edt_original.setInputType(InputType.TYPE_CLASS_TEXT);
			edt_original.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			btn_confirm.setVisibility(View.GONE);
		}else {
			String IFTTT_Value=Infos.singleton().IFTTT_Value(1);
			// In key mode the field never shows the stored key. A stored value longer than 10
			// characters shows masked stars as the hint. Null, empty or shorter values, such as an
			// 8-character one, show the paste prompt instead.
			if(IFTTT_Value==null||IFTTT_Value.equals("")||IFTTT_Value.length()<=10) {
				edt_original.setHint(R.string.ifttt_paste_secret_key);
			}else {
				edt_original.setHint("***************");
			}
		}
	}
	
	View.OnClickListener onConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		if(FormType!=null&&FormType.equals("UpdateLockNM")) {
    			UpdateLockNM();
    		}else {
    			UpdateData();
    		}
		}
	};
	
	private void UpdateData() {
		newValue=edt_original.getText().toString().trim();
		// popBackStack only queues the pop, so the field's text can still be read on the next
		// lines.
		fa.getSupportFragmentManager().popBackStack();
		ContentValues con=new ContentValues();
		con.put("SecretKey", edt_original.getText().toString().trim());
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, con, "tbParam");
	}
	
	private void UpdateLockNM() {
		ContentValues con=new ContentValues();
		// Column 1 of this row is taken as the old name, so the query depends on tbDeviceList's
		// column order. Only rows whose SN_Str is '00' or '0000' match.
		Cursor cursor= Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str='00' or SN_Str='0000')",new String[]{get_DID_Str}, fa, true, null, "");
		try {
		cursor.moveToFirst();
		if(cursor.getCount()>0) {
			String oldLockNM=cursor.getString(1);
			if(edt_original!=null) {
				// A blank entry falls back to the old name, so the name can't be cleared.
				if(edt_original.getText().toString().trim().equals("")) {
					edt_original.setText(oldLockNM);
				}
		    	 fa.getSupportFragmentManager().popBackStack();
				// DeviceNM is written and LockNM_Sync set to "1" only when the trimmed name
				// differs from the stored one.
				if(!edt_original.getText().toString().trim().equals(oldLockNM)) {	
					con.put("DeviceNM", edt_original.getText().toString().trim());
					con.put("LockNM_Sync", "1");
					Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{get_DID_Str}, fa, false, con, "tbDeviceList");
				}
				Cursor cursor2=Infos.singleton().W_db_Open("Run", "SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?",new String[]{edt_original.getText().toString().trim()},fa, true, null, "");
		    	cursor2.moveToFirst();
		    	String newLockNM;
		    	if(cursor2.getCount()>1) {
		    		newLockNM=edt_original.getText().toString().trim();
		    	}else {
		    		newLockNM=edt_original.getText().toString().trim();
		    	}
		    	cursor2.close();
			
				if(!newLockNM.equals(oldLockNM)) {
					con.put("DeviceNM", newLockNM);
					con.put("LockNM_Sync", "1");
					Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{get_DID_Str}, fa, false, con, "tbDeviceList");
				}
				
		    	// The device's JoinTime, formatted with MyApp.mSDF, becomes the log file suffix.
		    	Cursor c2=Infos.singleton().W_db_Open("Run", "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')",new String[]{get_DID_Str},fa, true, null, "");
		    	c2.moveToFirst();
				String newFileNM;
				try {
					newFileNM=MyApp.mSDF.format(new Date(c2.getLong(0)));
				} finally {
					c2.close();
				}
				// Spaces are dropped from the name and turned into underscores in the time text.
				// For example, name "Front Door" with formatted text "T1 T2" gives
				// "FrontDoor_T1_T2.txt".
				String oldLogNM1=oldLockNM.replace(" ", "")+"_"+newFileNM.replace(" ", "_")+".txt";
				String oldLogNM2=newLockNM.replace(" ", "")+"_"+newFileNM.replace(" ", "_")+".txt";
				/*************更換檔案********************/
		    	file_stream.ChangeFileNM(GlobalVar.imagePhth+"Logs/",oldLogNM1,oldLogNM2);
		    	TransferDB db=new TransferDB(fa);
		    	try {
					// A failure here is caught and passed to LogException, so the restart flag and
					// CoreDB reset below still run.
					db.TransferLog_LockNM(newLockNM,newFileNM,newLockNM);
				} catch (Exception e) {
					new LogException(e);
				}
				MyApp.State_ReStart="true";
				cursor.close();cursor2.close();c2.close();
			}
			// Runs whenever the device row was found, even when no name was written.
			CoreDB.Null_dataA_temp();
		}
		} finally {
			// Closes the device cursor even if a step above throws.
			cursor.close();
		}
	}
	
	private void InitialSet() {
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		// This local shadows the btn_confirm field and refers to the title bar's right button,
		// which becomes the save button wired to onConfirm.
		ImageButton  btn_confirm  = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		ImageButton btnBack = (ImageButton) ll.findViewById(R.id.leftMenuBtn);		
		btnBack.setImageResource(R.drawable.a_back_n);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(onBackPress);
		
		TextView grid_title=(TextView)ll.findViewById(R.id.titleText);
		if(FormType!=null&&FormType.equals("UpdateLockNM")) {
			grid_title.setText(R.string.EditLockNM);
		}else {
			grid_title.setText(R.string.ifttt_secret_key);
		}
		
		btn_confirm.setVisibility(View.VISIBLE);
		btn_confirm.setImageResource(R.drawable.a_save_n);
		btn_confirm.setOnClickListener(onConfirm);
	}
	
    View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    	fa.getSupportFragmentManager().popBackStack();
		}
	};
	
   	/**
   	 * Repeats the DID_Denounce check for the stored device, but only in lock-name mode; its result
   	 * is ignored.
   	 */
   	public static void IsDID_Available() {
   		if(FormType!=null&&FormType.equals("UpdateLockNM")) {
   			QuaretorMain_1.DID_Denounce(get_DID_Str);
   		}
	}
}
