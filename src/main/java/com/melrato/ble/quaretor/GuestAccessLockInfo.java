/*
 * A Fragment that shows one client's access details for a lock, identified by the DID and FID_Str
 * arguments. onCreateView inflates the layout and stores the IDs in static fields. Each onResume
 * rebuilds the screen: ReRun wires the buttons and then calls FillData, which reads tbDeviceList
 * and tbClientList and fills the access section through either the code-lock path or the
 * normal-lock path. Setting then clears the unread mark, and InitialSet sets the header and title.
 * MyApp.ListPage records which page is current, and the activity finishes when the lock row no
 * longer exists.
 */
package com.melrato.ble.quaretor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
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

import quaretor.gps.Auto_Unlock_Form;
import quaretor.server.backup.tbAccessRight;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.GetParam_Parse;

import code.free.quaretor.Code_FreeMode;

import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class GuestAccessLockInfo extends Fragment{
	private MyTextView Access_desc;

	private int             mode;

	private CustomDialog dlg;
	private FragmentActivity fa;

	/**
	 * Static so the static IsDID_Available can read it; all instances share the value set by the
	 * most recent onCreateView.
	 */
	private static String get_DID_Str = "";
	private static String get_FID_Str = "";
	private boolean Refresh = false;
	private String TitleLockNM="";
	private RelativeLayout rl_Access_right, rl_auto_unlock;
	private LinearLayout ll;

	private ImageButton saveBtn;

	/**
	 * Filled by CodeLockAccess from tbAccessRight_4byte; its SuspendFlag list decides how many
	 * periods count as active.
	 */
	private AccessRight_4byte.temp_AR_4byte getAR = null;
	private MyTextView tv_status;
	private MyTextView tv_AR_Mode;

	/**
	 * Arguments are read only when the activity has an intent. When DID_Denounce rejects the DID,
	 * no view is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.guess_access_lock_info, container, false);
		Intent i = fa.getIntent();
		Bundle budle = getArguments();
		if(i != null){
			get_DID_Str = budle.getString("DID");
			get_FID_Str = budle.getString("FID_Str");
			Infos.singleton(fa).getLockNameByDID(get_DID_Str);
		}

		if(QuaretorMain_1.DID_Denounce(get_DID_Str))
			return null;

		Access_desc = (MyTextView)ll.findViewById(R.id.Access_desc);
		tv_status =(MyTextView)ll.findViewById(R.id.tv_status);
		tv_AR_Mode =(MyTextView)ll.findViewById(R.id.tv_AR_Mode);
		return ll;
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	/**
	 * ReRun runs before InitialSet, so the left button ends up with InitialSet's image and its
	 * onBackPress listener, replacing the one ReRun chose.
	 */
	@Override
	public void onResume(){
		super.onResume();
		// A denounced lock gets no view (see onCreateView), so there is nothing to fill.
		if(QuaretorMain_1.DID_Denounce(get_DID_Str)) return;
		MyApp.ListPage = "GuestAccessLockInfo";
		ReRun();
		InitialSet();
		// If the lock has been removed from tbDeviceList, the hosting activity is finished.
		Cursor c = Infos.singleton().W_db_Open("Run","select * from tbDeviceList where DID_Str=?",new String[]{ get_DID_Str },MyApp.mContext, true, null, "");
		if(c.getCount() == 0){
			fa.finish();
		}
		c.close();
		new API_AllActivity(fa);
	}

	@Override
	public void onStop(){
		super.onStop();
		Refresh = true;
	}

	/**
	 * ListPage is reset to "HomeLock" only while it still names this page or is empty, so a page
	 * that has already taken over keeps its value.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		MyApp.block_freshUI = false;
		if(MyApp.ListPage.equals("GuestAccessLockInfo") || MyApp.ListPage.equals("") )
			MyApp.ListPage = "HomeLock";
	}

	/**
	 * Needs rl_auto_unlock and saveBtn already assigned by ReRun. Column 1 of the lock row is its
	 * name and column 3 its admin; column 7 of the client row is read as a long and passed to
	 * MyApp.mSDF.format. These fields are set only when both the lock row and the client row
	 * exist.
	 */
	private void FillData() {
		Cursor c_Lock = Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList where DID_Str=?",new String[]{ get_DID_Str },MyApp.mContext, true, null, "");
		c_Lock.moveToFirst();

		rl_auto_unlock.setOnClickListener(onAutoCheck);

		GlobalVar.FID_Get_Str = get_FID_Str;

		//Show time zone
		TextView tv_timeZone = (TextView) ll.findViewById(R.id.tv_TimeZone);
		time_zone_handle TZho = new time_zone_handle();
		String subName = TZho.Show_TimeZone_SubName(get_DID_Str);
		tv_timeZone.setText(subName);

		//ClientList資料
		Cursor c = Infos.singleton().W_db_Open("Run","SELECT * FROM tbClientList where FID_Str=? and DID_Str=?",new String[]{  get_FID_Str,get_DID_Str },MyApp.mContext, true, null, "");
		c.moveToFirst();
		if(c.getCount()>0 && c_Lock.getCount()>0){
			((MyTextView)ll.findViewById(R.id.tv_LockNM)).setText(TitleLockNM = c_Lock.getString(1).trim());
			((MyTextView)ll.findViewById(R.id.tv_Admin)).setText(c_Lock.getString(3));

			long pair_time = c.getLong(7);
			((MyTextView)ll.findViewById(R.id.tv_Pair_Time)).setText(MyApp.mSDF.format(pair_time));

			((TextView)ll.findViewById(R.id.subtitleText)).setText(c_Lock.getString(1));

			ParamConvert pconvert = new ParamConvert(fa);
			// Code locks show the 4-byte access-right periods; other locks show a text description
			// and a mode.
			if(pconvert.IsCodeLock(get_DID_Str))
				CodeLockAccess();
			else
				NormalAccess();
		}

		// Hidden again at the end because nothing has been edited yet.
		saveBtn.setVisibility(View.INVISIBLE);
		
		c_Lock.close();
		c.close();
	}

	//Normal Lock
	private void NormalAccess(){
		// Disabled so onAccessClick cannot open the Code_FreeMode page for a normal lock.
		rl_Access_right.setEnabled(false);

		//狀態
		if(Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str).equals("1"))
			tv_status.setText(R.string.Tran_log_Suspend);
		else
			tv_status.setText(R.string.UI_AR_Normal);

		//自動解鎖
		Cursor rACC = Infos.singleton().W_db_Open("Run","SELECT AccessStatus FROM tbAccessRight where DID_Str= ? and FID_Str= ?",new String[]{get_DID_Str, get_FID_Str},MyApp.mContext, true, null, "");
		if(rACC.getCount()>0) {
			rACC.moveToFirst();
			String unlock = rACC.getString(0);
			if(unlock!=null) {
				unlock.equals("1");
			}
		}
		rACC.close();

		new AccessRight(fa);
		String desc = AccessRight.AccessRightInfo(get_DID_Str, get_FID_Str);
		Access_desc.setText("" + desc);

		// Line count follows text length: more than 60 characters gives 4 lines, more than 40
		// gives 3, more than 20 gives 2, and otherwise the count is left unchanged; for example,
		// 45 characters gives 3 lines.
		int str_n_count = Access_desc.length();
		if(str_n_count >60) {
			Access_desc.setLines(4);
		}else if(str_n_count >40){
			Access_desc.setLines(3);
		}else if(str_n_count >20){
			Access_desc.setLines(2);
		}

		//顯示MODE
		byte[] AR = String_Byte.HextoByteArray(new tbAccessRight(fa).GetAccess(get_DID_Str, get_FID_Str));
		int Mode = getAccessMode(AR);
		tv_AR_Mode.setText(Mode);
	}

	//Code Lock
	private void CodeLockAccess(){
		AccessRight_4byte ar_4byte = new AccessRight_4byte();
		Cursor csr_ar = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext, true, null, "");
		getAR = ar_4byte.TransferDB_ToAR(csr_ar);

		//Read local data
		String type = Infos.singleton().getAR_Type(get_DID_Str, get_FID_Str);
		String Suspend = Infos.singleton().getClientSuspend(get_DID_Str, get_FID_Str);

		rl_Access_right.setEnabled(false);
		TextView tv_period_type = (TextView)ll.findViewById(R.id.tv_AR_type_title);
		TextView tv_active_period = (TextView)ll.findViewById(R.id.tv_active_period);
		TextView tv_active_period_1 = (TextView)ll.findViewById(R.id.tv_active_period_1);
		ImageView img_period = (ImageView)ll.findViewById(R.id.img_period);

		tv_period_type.setText(R.string.AR_Type);
		if(type.equals("1")){
			tv_AR_Mode.setText(R.string.one_time);
		}else if(type.equals("2")){
			tv_AR_Mode.setText(R.string.AR_Technician);
		}else{
			tv_AR_Mode.setText(R.string.AR_Standard);
		}

		//狀態
		if(Suspend != null && Suspend.equals("1"))
			tv_status.setText(R.string.Tran_log_Suspend);
		else
			tv_status.setText(R.string.UI_AR_Normal);

		// Counts periods whose SuspendFlag is not "1"; for example, flags ["0","1","0"] give 2,
		// which is shown as "2 " followed by the Access_ActivateQty text.
		int activate_qty = 0;
		if(getAR!=null && getAR!=null ){
			for(int y = 0 ; y < getAR.SuspendFlag.size(); y++){
				if(!getAR.SuspendFlag.get(y).equals("1"))
					activate_qty++;
			}
		}
		if(activate_qty>0 )	{
			// Enabled only when at least one period is active; with none, the row stays disabled
			// and "all time" is shown instead.
			rl_Access_right.setEnabled(true);
			String str_time = Integer.toString(activate_qty)+" "+fa.getString(R.string.Access_ActivateQty);
			img_period.setVisibility(View.VISIBLE);
			tv_active_period.setVisibility(View.VISIBLE);
			tv_active_period.setText(str_time);
		}else{
			String str_time = getString(R.string.all_time);

			tv_active_period_1.setVisibility(View.VISIBLE);
			tv_active_period_1.setText(str_time);
		}
		Access_desc.setText(R.string.active_period);
		Access_desc.setTextColor(Color.BLACK);
	}

    //---- Button click -------

    View.OnClickListener onBackClick = new View.OnClickListener() {
        public void onClick(View v){
            fa.finish();
        }
    };

    /**
     * Opens Code_FreeMode for this DID/FID pair with the ClientShow_AR command.
     */
    View.OnClickListener onAccessClick = new View.OnClickListener() {
        public void onClick(View v){
            Bundle budle = new Bundle();
            budle.putString("DID",get_DID_Str);
            budle.putString("FID_Str",get_FID_Str);
            budle.putString("Command_OTA_IPA ", "ClientShow_AR");

            Code_FreeMode cFragment = new Code_FreeMode();
            Fragment_Initial.Initial_FragParam(fa, cFragment, budle, true, "Code_FreeModeFragmentFragment");
        }
    };

    /**
     * Returns RESULT_OK with return_home=true to the caller and then finishes the activity.
     */
    View.OnClickListener onHomeClick = new View.OnClickListener() {
        public void onClick(View v){

            Intent return_intent = new Intent();
            return_intent.putExtra("return_home", true);
            fa.setResult(fa.RESULT_OK, return_intent);
            fa.finish();
        }
    };


    TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        	saveBtn = (ImageButton)ll.findViewById(R.id.rightMenuBtn);
        	saveBtn.setVisibility(View.VISIBLE);
            // Measures the byte length in the platform default charset, so multi-byte characters
            // count more than one. Each pass removes one character, and because editing the
            // Editable fires afterTextChanged again, removal repeats until the text is 16 bytes or
            // fewer; for example, 17 ASCII characters lose their last one.
            if ((s.toString()).getBytes().length > 16)
                s.delete(s.length() - 1, s.length()); //If over length, delete the last one character
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    };

    View.OnClickListener onSaveClick = new View.OnClickListener() {
        public void onClick(View v){
        }
    };

    /**
     * Opens Auto_Unlock_Form for this lock only; no FID is passed.
     */
    View.OnClickListener onAutoCheck = new View.OnClickListener() {
		public void onClick(View v){
			Bundle budle = new Bundle();
			budle.putString("DID",get_DID_Str);

			Auto_Unlock_Form aUnlockFragment = new Auto_Unlock_Form();
			Fragment_Initial.Initial_FragParam(fa, aUnlockFragment, budle, true, "Auto_Unlock_FormFragment");
		}
	};

    //---------------------------------------

    View.OnClickListener onDeleteLock = new View.OnClickListener(){
        public void onClick(View v){
            if(get_DID_Str == null)
                return;
            //-----------------------delete lock client--------------------------
            a_CustomDialog dlg = new a_CustomDialog(fa);
            dlg.show();
            dlg.setProgressBar(false);
            dlg.setTitleText(R.string.UI_DeleteLock);
            dlg.setMessageText(R.string.Tran_DeleteLock_cont1);
            dlg.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {
                @Override
                public void onClick(boolean is_from_positive) {
                    byte[] DID = String_Byte.HextoByteArray(get_DID_Str);

                    //刪除代理鑰匙做紀錄用
                    new GetParam_Parse(fa).LockPairedByOther_Info_Gateway(get_DID_Str);

                    //Delete_ClientCLock-----
                    API_General_Fun.DeleteClientLock( DID, true, -1, fa, true );

                    MyApp.ListPage = "HomeLock";
                    MyApp.block_freshUI = false;
                    CoreDB.RefreshUI ui = new CoreDB.RefreshUI("Refresh",true);
                    MyApp.handler_event_UI.post(ui);
                }
            },true,R.string.cancel);
        }
    };

    //---------------------------------------------------

    View.OnClickListener onBackPress = new View.OnClickListener() {
        // Pops this fragment off the back stack and marks the home list as the current page.
        public void onClick(View v){
            fa.getSupportFragmentManager().popBackStack();
            MyApp.ListPage = "HomeLock";
        }
    };

    //---------------------------------------------------

    private void ReRun(){
    	ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);

    	saveBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
    	saveBtn.setImageResource(R.drawable.icon_save);
        saveBtn.setOnClickListener(onSaveClick);
        saveBtn.setVisibility(View.INVISIBLE);
        
        rl_Access_right = (RelativeLayout) ll.findViewById(R.id.rl_Access_right);
        rl_Access_right.setOnClickListener(onAccessClick);

        //自動解鎖
        rl_auto_unlock = (RelativeLayout) ll.findViewById(R.id.rl_auto_unlock);
        ParamConvert pc = new ParamConvert(fa);
        int pos = pc.getIndexByDID(get_DID_Str);
        if(pos<0){
            rl_auto_unlock.setVisibility(View.GONE);
        }else{
            if(!MyApp.getParam.IsAutoUnlock.get(pos).equals("1")){
                //兩種自動解鎖皆未開啟則隱藏自動解鎖
                if(!MyApp.getParam.Is_locate_autoUnlock.get(pos).equals("1"))
                    rl_auto_unlock.setVisibility(View.GONE);
            }
        }
        //==========

        Intent i = fa.getIntent();
        if(i != null) {
        	// input_mode defaults to 0; only 1 selects the back-arrow behavior.
        	mode = i.getIntExtra("input_mode", 0);
        }
        
        // Both listeners set here are later replaced by onBackPress in InitialSet.
        if(mode == 1) {
        	ImageButton backBtn = (ImageButton)ll.findViewById(R.id.leftMenuBtn);
    		backBtn.setImageResource(R.drawable.icon_back);
    		backBtn.setOnClickListener(onBackClick);
        }
        else {
        	ll.findViewById(R.id.leftMenuBtn).setOnClickListener(onHomeClick);
        }
         
    	ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
 
    	//Delete Lock<--------------------
    	(ll.findViewById(R.id.rl_DeleteLock)).setOnClickListener(onDeleteLock);

        // Placed after rl_Access_right and rl_auto_unlock are assigned, because FillData and its
        // helpers use them.
        FillData();
        Setting();
    }

	/**
	 * Sets Unread to "0" on every tbClientList row for this DID, whatever its FID.
	 */
	private void Setting(){
		ContentValues data = new ContentValues();
		data.put("Unread","0");
		Infos.singleton().W_db_Open("Update","DID_Str= ?",new String[]{get_DID_Str},fa, false, data, "tbClientList");
	}

	private void InitialSet() {
		// Hides the shared main header while this page is shown.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);

		ImageButton left_btn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);

		left_btn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		left_btn.setImageResource(R.drawable.a_back_n);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(onBackPress);

		TextView title_namt = (TextView) ll.findViewById(R.id.titleText);
		String lock_name = Infos.singleton().getLockNameByDID(get_DID_Str);
		title_namt.setText(lock_name.trim());
	}

	/**
	 * An exact match with Std_AccessData gives all_time, an exact match with once_access gives
	 * one_time, and any other byte pattern gives by_period.
	 */
	public static int  getAccessMode(byte[] AR) {
		int Mode = R.string.by_period; //For normal lock, at least be this.
		if(java.util.Arrays.equals(AR, AccessRight.Std_AccessData)==true) { //0
			Mode = R.string.all_time;
		}
		else if (java.util.Arrays.equals(AR,AccessRight.once_access)==true){ //1
			Mode = R.string.one_time;
		}

		return Mode;
	}

	//---DID_Available
	public static void IsDID_Available() {
		if (QuaretorMain_1.DID_Denounce(get_DID_Str))
			return;
	}
}
