/*
 * Edits one entry of a weekly access-right schedule: a start time, an end time and seven day
 * flags. ReRun reads the device and entry IDs, caller command, access-right lists and entry index
 * from the fragment arguments, and Setting binds the views and fills them from that entry. Day
 * toggles write straight back into the shared lists through WeekEnable, while picked times live
 * only in the two TextViews until save. Confirm refuses an all-zero week mark; otherwise SaveAR
 * parses the shown times into minutes, stores them, runs the update and sync calls, and pops the
 * back stack. Most state is static, so SaveAR works on whatever the last created instance set up.
 */
package code.free.quaretor;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.param.Parameter_Setting;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.showMsg.number_picker_two;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;

public class Day_LockOut extends Fragment{
	private LinearLayout ll;
	/**
	 * Static so the static SaveAR and IsDID_Available can reach the activity; assigned on every
	 * onCreateView.
	 */
	private static FragmentActivity fa;
	
	private ImageView img_mon,img_tue,img_wed,img_thu
	,img_fri,img_sat,img_sun;
	private RelativeLayout rl_mon,rl_tue,rl_wed,rl_thu,rl_fri,rl_sat,rl_sun;
	private RelativeLayout ar_start,ar_end;
	/**
	 * Static because SaveAR reads their text, which must stay in HH:MM form for its fixed
	 * substring parsing.
	 */
	private static TextView tv_startShow, tv_endShow;
	/**
	 * Seven "1"/"0" strings, index 0 = Monday through 6 = Sunday, shared across instances and
	 * refreshed by Setting.
	 */
	private static ArrayList<String> WeekEnable=new ArrayList<String>();
	
	private static AccessRight_4byte.temp_AR_4byte get_AR;//Get this list data for information
	private static int get_AR_Position;//Get this position for single data
	private static String get_DID_Str="";
	private static String get_FID_Str="";
	private static String AdminComm="";//Caller command, e.g. Admin, ChannelMode or OTA_Client
	/**
	 * Hour and minute from the picker, kept between picks so each handler can redraw with the
	 * other's last value.
	 */
	private static String nowInt_1="0";
	private static String nowInt_2="0";
	/**
	 * Either "start" or "end"; tells ShowPickUI which TextView a picked value goes to, so it must
	 * be set before the picker opens.
	 */
	private String Start_End="";
	
	private List<HashMap<String, Object>> mData;
	ListView lv;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored before ReRun because Setting's database query passes this activity.
		fa=super.getActivity();
		ll=(LinearLayout)inflater.inflate(R.layout.a_day_lockout,container,false);
		// ReRun must run first: InitialSet's disabling of the time rows only happens when Setting
		// has assigned ar_start.
		ReRun();
		InitialSet();
		return ll;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		API_AllActivity sAPI_AllActivity=new API_AllActivity(fa);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Requires non-null arguments; the command key includes a trailing space, so callers must put
	 * it under that exact key.
	 */
	private void ReRun(){
		Bundle bundle = super.getArguments();
		get_DID_Str=bundle.getString("DID");
		AdminComm=bundle.getString("Command_OTA_IPA ");
		get_FID_Str=bundle.getString("FID_Str");
		get_AR=(AccessRight_4byte.temp_AR_4byte)bundle.getSerializable("4byte_AR_Data");
		get_AR_Position=bundle.getInt("4byte_AR_Position");
		
		// When the DID check returns true the views are never bound and the fields stay null.
		if(QuaretorMain_1.DID_Denounce(get_DID_Str)){return;}
		Setting();
		
	}
	private void Setting(){
		
		ar_start=(RelativeLayout)ll.findViewById(R.id.ar_start);
		ar_end=(RelativeLayout)ll.findViewById(R.id.ar_end);
		tv_startShow=(TextView)ll.findViewById(R.id.tv_startShow);
		tv_endShow=(TextView)ll.findViewById(R.id.tv_endShow);
		img_mon=(ImageView)ll.findViewById(R.id.img_mon);
		img_tue=(ImageView)ll.findViewById(R.id.img_tue);
		img_wed=(ImageView)ll.findViewById(R.id.img_wed);
		img_thu=(ImageView)ll.findViewById(R.id.img_thu);
		img_fri=(ImageView)ll.findViewById(R.id.img_fri);
		img_sat=(ImageView)ll.findViewById(R.id.img_sat);
		img_sun=(ImageView)ll.findViewById(R.id.img_sun);
		rl_mon=(RelativeLayout)ll.findViewById(R.id.rl_mon);
		rl_tue=(RelativeLayout)ll.findViewById(R.id.rl_tue);
		rl_wed=(RelativeLayout)ll.findViewById(R.id.rl_wed);
		rl_thu=(RelativeLayout)ll.findViewById(R.id.rl_thu);
		rl_fri=(RelativeLayout)ll.findViewById(R.id.rl_fri);
		rl_sat=(RelativeLayout)ll.findViewById(R.id.rl_sat);
		rl_sun=(RelativeLayout)ll.findViewById(R.id.rl_sun);
		
		rl_mon.setOnClickListener(MonClick);
		rl_tue.setOnClickListener(TueClick);
		rl_wed.setOnClickListener(WedClick);
		rl_thu.setOnClickListener(ThuClick);
		rl_fri.setOnClickListener(FriClick);
		rl_sat.setOnClickListener(SatClick);
		rl_sun.setOnClickListener(SunClick);
		ar_start.setOnClickListener(OnStartClick);
		ar_end.setOnClickListener(OnEndClick);
		
		AccessRight_4byte sAccessRight_4byte=new AccessRight_4byte();
		
		String StartTime="00:00";
		String EndTime="00:00";
		// TimeDescription turns the stored value into display text, which SaveAR later parses
		// back.
		StartTime=sAccessRight_4byte.TimeDescription(get_AR.StartTime.get(get_AR_Position));
		EndTime=sAccessRight_4byte.TimeDescription(get_AR.EndTime.get(get_AR_Position));
		tv_startShow.setText(StartTime);
		tv_endShow.setText(EndTime);
		String WeekMark=get_AR.WeekMark.get(get_AR_Position);
		// WeekMark needs at least seven characters or substring throws; for "1010000" only Monday
		// and Wednesday show as checked.
		for(int WeekC=0;WeekC<7;WeekC++){
			switch(WeekC){
				case 0:
					SetWeekView(img_mon,WeekMark.substring(WeekC, WeekC+1),0,false);
					break;
				case 1:
					SetWeekView(img_tue,WeekMark.substring(WeekC, WeekC+1),0,false);
					break;
				case 2:
					SetWeekView(img_wed,WeekMark.substring(WeekC, WeekC+1),0,false);
					break;
				case 3:
					SetWeekView(img_thu,WeekMark.substring(WeekC, WeekC+1),0,false);
					break;
				case 4:
					SetWeekView(img_fri,WeekMark.substring(WeekC, WeekC+1),0,false);
					break;
				case 5:
					SetWeekView(img_sat,WeekMark.substring(WeekC, WeekC+1),0,false);
					break;
				case 6:
					SetWeekView(img_sun,WeekMark.substring(WeekC, WeekC+1),0,false);
					break;
				default: 
					break;
			}
			// Keeps the list at exactly seven entries: the first instance appends, later ones
			// overwrite.
			if(WeekEnable.size()>=WeekC+1){	
				WeekEnable.set(WeekC, WeekMark.substring(WeekC, WeekC+1));
			}else{
				WeekEnable.add(WeekMark.substring(WeekC, WeekC+1));
			}
		}
		
		final Cursor hasAR = Infos.singleton().W_db_Open("Run",
				"SELECT count(*) FROM tbAccessRight_4byte where DID_Str=? and FID_Str= ? and Access_Sync='1'",
				new String[]{get_DID_Str,get_FID_Str}, fa, true,null,"");
        hasAR.moveToFirst();
        hasAR.getInt(0);
        hasAR.close();
		
	}
	
	/**
	 * With MarkorNot false, only sets the image from ChoiceVal and WC is ignored. With true,
	 * ChoiceVal is the current state: the image and WeekEnable[WC] flip, then the seven flags are
	 * rebuilt into a new mark and written into get_AR. Example: flags 1,0,0,0,0,0,0 and a Tuesday
	 * click give "1100000".
	 */
	private void SetWeekView(ImageView iv,String ChoiceVal,int WC,boolean MarkorNot){
		if(MarkorNot){
			if(ChoiceVal.equals("1")){
				iv.setImageResource(R.drawable.check_button_n);
				WeekEnable.set(WC, "0");
			}else{
				iv.setImageResource(R.drawable.check_button_c);
				WeekEnable.set(WC, "1");
			}
			AccessRight_4byte sAccessRight_4byte=new AccessRight_4byte();
			String WeekMark="";
			for(int WeekC=0;WeekC<7;WeekC++){
				if(WeekEnable.get(WeekC).equals("1")){
					WeekMark=WeekMark+"1";
				}else{
					WeekMark=WeekMark+"0";
				}
			}
			get_AR.WeekMark.set(get_AR_Position,WeekMark);
		}else{
			if(ChoiceVal.equals("1")){
				iv.setImageResource(R.drawable.check_button_c);
			}else{
				iv.setImageResource(R.drawable.check_button_n);
			}
		}
	}
	
	/**
	 * Each day listener passes its current flag and index so SetWeekView can toggle it.
	 */
	View.OnClickListener MonClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWeekView(img_mon,WeekEnable.get(0),0,true);
			}
		};
	View.OnClickListener TueClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWeekView(img_tue,WeekEnable.get(1),1,true);
			}
		};
	View.OnClickListener WedClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWeekView(img_wed,WeekEnable.get(2),2,true);
			}
		};
	View.OnClickListener ThuClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWeekView(img_thu,WeekEnable.get(3),3,true);
			}
		};
	View.OnClickListener FriClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWeekView(img_fri,WeekEnable.get(4),4,true);
			}
		};
	View.OnClickListener SatClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWeekView(img_sat,WeekEnable.get(5),5,true);
			}
		};
	View.OnClickListener SunClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWeekView(img_sun,WeekEnable.get(6),6,true);
			}
		};

	
	
	/**
	 * The picker result arrives later through a handler, so Start_End has to be set first.
	 */
	View.OnClickListener OnStartClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Start_End="start";
				callPicker();
			}
		};
	
	View.OnClickListener OnEndClick=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Start_End="end";
				callPicker();
			}
		};
		
	/**
	 * Converts HH:MM to minutes since midnight, e.g. "08:30" becomes 8*60+30=510 and "24:00"
	 * becomes 1440, then stores both in the entry and clears its suspend flag before the update
	 * and sync calls.
	 */
	public static void SaveAR(){
		int StartTime=Integer.parseInt(tv_startShow.getText().toString().substring(0,2))*60+Integer.parseInt(tv_startShow.getText().toString().substring(3,5));
		int EndTime=Integer.parseInt(tv_endShow.getText().toString().substring(0,2))*60+Integer.parseInt(tv_endShow.getText().toString().substring(3,5));
		get_AR.StartTime.set(get_AR_Position, StartTime);
		get_AR.EndTime.set(get_AR_Position, EndTime);
		AccessRight_4byte sAR_4byte_u = new AccessRight_4byte();
		get_AR.SuspendFlag.set(get_AR_Position, "0");//Clear the suspend flag
		// The update call runs only when both the device and entry IDs are non-empty.
		if((!get_DID_Str.equals(""))&&(!get_FID_Str.equals(""))){
			sAR_4byte_u.UpdateARfromDevice(get_AR,get_DID_Str,get_FID_Str,true);
		}
		// Only for the Admin caller; this branch converts the week mark of entry 0, not of
		// get_AR_Position, into one byte and saves it as hex.
		if(AdminComm!=null&&AdminComm.equals("Admin")){
			//Update to Database
			Parameter_Setting sParameter_Setting=new Parameter_Setting();
			sParameter_Setting.UpdateDB(get_DID_Str, String_Byte.bytArrayToHex(new byte[] { 
				sAR_4byte_u.TransferWeekToByte(get_AR.WeekMark.get(0),false) }), "0f");
			//Write to Wifi
			Wifi_Sync sWifi_Sync=new Wifi_Sync();
			sWifi_Sync.Wifi_SyncParam(get_DID_Str, "" , MyApp.mContext);
		}
		
		//Check if there are still other AR
		Cursor c = Infos.singleton().W_db_Open("Run","SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str= ?", 
				new String[]{get_DID_Str, get_FID_Str}, MyApp.mContext,true, null, "");
		// When the table has no row for this DID and FID pair, the edited entry is appended
		// instead.
		if(c.getCount()==0){
				sAR_4byte_u.AppendARfromDevice_OnebyOne_1(get_AR,get_DID_Str,get_FID_Str,new byte[]{0,0},0);
		}
		c.close();
		// Builds the access data for this FID, sends it through Wifi_UpdateClient2, requests the
		// public key, then sets AccessSync to "1" on the matching tbClientList row.
		if(get_FID_Str!=null){
			if(!get_FID_Str.equals("")){
				byte[] Access_Data=sAR_4byte_u.AR_Portion(get_DID_Str,get_FID_Str,null);
				password_class sClientLy_4bytes_Wifi_client=new password_class();
				sClientLy_4bytes_Wifi_client.Access_Data=Access_Data;
				sClientLy_4bytes_Wifi_client.FID_Str=get_FID_Str;
				Wifi_Sync sWifi_Sync=new Wifi_Sync();
				sWifi_Sync.Wifi_UpdateClient2(get_DID_Str,get_FID_Str,sClientLy_4bytes_Wifi_client,fa);
				
				Code_FreeMode.GetPublicKey(get_DID_Str,get_FID_Str);
				
				ContentValues cv=new ContentValues();
				cv=new ContentValues();
    			cv.put("AccessSync", "1");
    			final Cursor N_0 = Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ? ", 
            			new String[] { get_DID_Str,get_FID_Str }, MyApp.mContext,false, cv, "tbClientList");
			}
		}
		// Leaves the screen before notifying ParamActivity_1 of the changed device.
		fa.getSupportFragmentManager().popBackStack();
		ParamActivity_1.MakeDeviceChange(get_DID_Str);
		
		
	}
	/**
	 * Both handlers are handed to the picker; each one receives one of the two values and redraws
	 * the display.
	 */
	private void callPicker(){
		number_picker_two p = new number_picker_two(
				new NumberPickerHandler_1(), new NumberPickerHandler_2(), 23, 59, 0, 0, fa);
		p.show();
	}
	/**
	 * Receives the hour part (placed before the colon by ShowPickUI) under the setValue1 key.
	 */
	class NumberPickerHandler_1 extends Handler
	{
		public void handleMessage(Message m)
		{
			nowInt_1 = Integer.toString(m.getData().getInt(number_picker_two.setValue1));
			ShowPickUI();
			super.handleMessage(m);
		}
	}
	/**
	 * Receives the minute part under the setValue2 key; the hour shown is whatever nowInt_1 last
	 * held.
	 */
	class NumberPickerHandler_2 extends Handler
	{
		public void handleMessage(Message m)
		{
			nowInt_2 = Integer.toString(m.getData().getInt(number_picker_two.setValue2));
			ShowPickUI();
			super.handleMessage(m);
		}
	}
	private void ShowPickUI(){
		if(nowInt_1.length()==1)nowInt_1 = "0"+nowInt_1;
		if(nowInt_2.length()==1)nowInt_2 = "0"+nowInt_2;
		if(nowInt_1.equals("24")) nowInt_1 = "00";
		if(nowInt_1.equals("00") && nowInt_2.equals("00") && !Start_End.equals("start")) nowInt_1 = "24";
		String nowInt_total = nowInt_1+":"+nowInt_2;
		if(Start_End.equals("start")){
			tv_startShow.setText(nowInt_total);
		}else{
			if(nowInt_1.equals("00") && nowInt_2.equals("00")){
				nowInt_1= "24";	nowInt_2= "00";		
				nowInt_total = nowInt_1+":"+nowInt_2;
			}
			tv_endShow.setText(nowInt_total);
		}
	
	
	}
	/**
	 * Hides the shared header, wires the back and save buttons, and sets the title from AdminComm.
	 * Callers other than ChannelMode and OTA_Client get non-clickable time rows dimmed to alpha
	 * 100, so only the days can be edited.
	 */
	private void InitialSet(){
		//StatusBar  titleText
		int res = 0;
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton btn_G_rightMenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		ImageButton btn_G_leftMenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		btn_G_leftMenuBtn.setImageResource(R.drawable.a_back_n);
		btn_G_leftMenuBtn.setVisibility(View.VISIBLE);
		btn_G_leftMenuBtn.setOnClickListener(onBackPress);
		TextView txv_title = (TextView)  ll.findViewById(R.id.titleText);
		if(AdminComm!=null&&AdminComm.equals("ChannelMode")){
			res = R.string.param_code_free;
			txv_title.setText(res);
		}else if(AdminComm!=null&&AdminComm.equals("OTA_Client")){
			res = R.string.access_pattern;
			txv_title.setText(res);
		}else{
			res = R.string.day_lockout;
			txv_title.setText(res);
			if(ar_start!=null){
				ar_start.setClickable(false);
				ar_end.setClickable(false);
				tv_startShow.setTextColor(tv_startShow.getTextColors().withAlpha(100));
				tv_endShow.setTextColor(tv_endShow.getTextColors().withAlpha(100));
			}
		}
		btn_G_rightMenuBtn.setVisibility(View.VISIBLE);
		btn_G_rightMenuBtn.setImageResource(R.drawable.a_save_n);
		btn_G_rightMenuBtn.setOnClickListener(onConfirm);
		
	}
	
	View.OnClickListener onConfirm=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// A mark of seven zeros means no day is enabled, so a dialog is shown and nothing is
			// saved.
			if(get_AR.WeekMark.get(get_AR_Position).equals("0000000")){
				a_CustomDialog sCustomDialog=new a_CustomDialog(fa);
				sCustomDialog.show();
				sCustomDialog.setMessageText(R.string.UI_DetailDay_cont);
				sCustomDialog.setTitleText(R.string.UI_DetailDay_title);
			}else{
				SaveAR();
			}
		}
	};

	/**
	 * Leaves without saving times. Day toggles have already been written into get_AR, but the
	 * update calls are not run.
	 */
	View.OnClickListener onBackPress=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
	
	/**
	 * Lets other code re-run the DID check for the device of the last opened entry.
	 */
	public static void IsDID_Available(){
		QuaretorMain_1.DID_Denounce(get_DID_Str);
	}
}
