/*
 * Builds a screen where the user picks a code schedule for one DID (start date, duration in days
 * and hours, start hour, option type), asks a server for the code on a worker thread, then shows
 * and shares the result. onCreateView reads the arguments, binds views and loads per-DID values
 * from MyApp.getParam and GetParam. The click listeners open number pickers or a date dialog,
 * whose results come back as NumberPickerHandler messages that rewrite the TextViews. The send
 * button reads those TextViews and calls either SendCode or TAD_Send; both end in GenerateNetcode,
 * which stores the formatted code in getCodeValue and broadcasts Info_netcode to the receiver
 * registered in onResume. That receiver shows the success dialog and offers sharing. Type,
 * category, OptionType, getNetMode and set are shared across these steps, as are the static
 * get_DID_Str and AutoTAD_Activity.AssignValue.
 */
package quaretor.melrato.quaretor.netcode;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.param.GetParam;
import quaretor.server.time_zone.time_zone_handle;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.cloud_centric.API_Netcode_Schedule_TAD;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.manager.Base;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.NetcodeSettings;
import com.melrato.keybutler.ota.model.NetcodeSummary;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Fragment for one device's code request; most of its state lives in instance fields that the
 * listeners, handler and worker threads read and write.
 */
public class Netcode_Setting extends Fragment{
	/**
	 * Static, so it keeps the last DID opened by any instance; IsDID_Available reads it without an
	 * instance.
	 */
	private static String get_DID_Str="";
	private FragmentActivity fa;
	private BroadcastReceiver NetCode_receive;
	private LinearLayout ll,ll_Option,ll_Auto_TAD_Head,ll_Auto_TAD,ll_Auto_TAD_duration,ll_TAD_Email;
	private TextView tv_StartDate,tv_DurationDay,tv_DurationHour,tv_StartHour,tv_one_alltime,tv_timezone,tv_ClientEmail;
	private TextView tv_net_standard,tv_TAD_title,tv_TAD_duration ;
	/**
	 * Replaced with a new handler on each picker call and each date confirmation, so only the
	 * latest dialog's result reaches these views.
	 */
	private NumberPickerHandler mMsg_picker;
	/**
	 * Start date chosen in the date dialog; onSetDateConfirm sets it and handler case 1 formats it
	 * into tv_StartDate.
	 */
	private Calendar mBegin;
	/**
	 * Same pattern for the displayed start date, and that text is sent as startDay or start_date.
	 */
	private String DateFormat="yyyy-MM-dd";
	private View ll_start_date,ll_duration_day,ll_duration_hour,ll_start_hour;
	private Button SendBtn;
	/**
	 * One of "All_Time", "One_Time", "One_Hour" or "Normal"; it drives row visibility in
	 * Show_Option and moves in step with Type (0, 1, 2, 3).
	 */
	private String OptionType ="All_Time";
	/**
	 * Both are copied into NetcodeSettings; Type also picks the option string sent by TAD_Send.
	 */
	private int Type=0,category=0;
	/**
	 * getCodeValue holds the formatted code for the receiver and for sharing; getNetMode must be
	 * set by fillDB before Show_Option or any listener calls equals on it.
	 */
	private String getCodeValue="",getNetcdoeType="melrato",getNetMode;
	/**
	 * Action string used both to send the code-ready broadcast and to filter for it, so the two
	 * must match.
	 */
	private String Info_netcode="com.android.netcode";
	/**
	 * Kept as "2" unless fillDB finds the DID in the param lists; callPicker checks for "1".
	 */
	private String getNetcdoeVersion="2";
	/**
	 * "Command_NetCode" or "Command_VariCode" from the arguments; it picks the title, dialog text
	 * and share label.
	 */
	private String getNetCode_Varicode;
	/**
	 * When true, callPicker always uses the basic picker; fillDB clears it for KIC code locks.
	 */
	private boolean IsCodeLock;
	/**
	 * Position of the DID in the MyApp.getParam lists, or -1 if absent; every lookup by this index
	 * is guarded by a check for > -1.
	 */
	private int Index_DID_Xml;
	private String codelock_kic;
	private EditText txt_ClientEmail;
	/**
	 * Filled before each request and read later by getSummary, so sharing depends on a send having
	 * run first.
	 */
	private NetcodeSettings set;

	/**
	 * Reads the DID and command from the fragment arguments, then binds and fills the screen in a
	 * fixed order. Initial_set must come first because it binds the views and computes
	 * Index_DID_Xml, which InitialSet uses for the title and fillDB uses through the bound views.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		fa = super.getActivity();
		ll=(LinearLayout)inflater.inflate(R.layout.a_netcode, container, false);
		Intent intent = fa.getIntent();
		Bundle bundle = getArguments();
		if(intent != null)
		{
			// The DID comes from the arguments Bundle; the intent is only tested for null.
			get_DID_Str = bundle.getString("DID");	
			getNetCode_Varicode = bundle.getString("Command_OTA_IPA ");
			// The standard row is hidden only for "Command_VariCode"; a null command or
			// "Command_NetCode" leaves it visible.
			if(getNetCode_Varicode!=null && !getNetCode_Varicode.equals("Command_NetCode")){
				if(getNetCode_Varicode.equals("Command_VariCode")){
					ll.findViewById(R.id.ll_Net_standard).setVisibility(View.GONE);
				}	
			}
		}
		
		// nothing to show once the DID has been removed
		if(QuaretorMain_1.DID_Denounce(get_DID_Str)){
			// Returning null gives the fragment no view, and none of the setup below runs.
			return null;
		}
		Initial_set();
		InitialSet();
		SetDate();
		fillDB();
		return ll;
	}
		
	@Override
    public void onPause()
	{
        super.onPause();
        // Pairs with the registration in onResume, so code-ready broadcasts are handled only while
        // the fragment is resumed.
        fa.unregisterReceiver(NetCode_receive);
	}
	@Override
	public void onResume(){
		super.onResume();
		// A new receiver is created on each resume, so the one unregistered in onPause is always
		// the most recent.
		IntentFilter filter = new IntentFilter(Info_netcode);
		NetCode_receive=new NetCode_Reciver();
		fa.registerReceiver(NetCode_receive,filter);
	}
	@Override 
	public void onStop(){
		super.onStop();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();	
	}
//======================================================
	private void Initial_set(){	 
		ll_start_date=(LinearLayout)ll.findViewById(R.id.ll_start_date);
		ll_duration_day=(LinearLayout)ll.findViewById(R.id.ll_duration_day);
		ll_duration_hour=(LinearLayout)ll.findViewById(R.id.ll_duration_hour);
		ll_start_hour=(LinearLayout)ll.findViewById(R.id.ll_start_hour);		
		SendBtn=(Button)ll.findViewById(R.id.SendBtn);
		tv_net_standard=(TextView)ll.findViewById(R.id.tv_net_standard);
		ll_Option = (LinearLayout)ll.findViewById(R.id.ll_Option);
		ll_Auto_TAD_Head = (LinearLayout)ll.findViewById(R.id.ll_Auto_TAD_Head);
		ll_Auto_TAD = (LinearLayout) ll.findViewById(R.id.ll_Auto_TAD);
		ll_Auto_TAD_duration = (LinearLayout) ll.findViewById(R.id.ll_Auto_TAD_duration);
		tv_TAD_duration = (TextView)ll.findViewById(R.id.tv_TAD_duration);
		tv_TAD_title = (TextView)ll.findViewById(R.id.tv_TAD_title);
		tv_ClientEmail = (TextView)ll.findViewById(R.id.tv_ClientEmail);
		ll_TAD_Email = (LinearLayout)ll.findViewById(R.id.ll_TAD_Email);
		txt_ClientEmail =(EditText)ll.findViewById(R.id.txt_ClientEmail);
		
		ll_start_date.setOnClickListener(onPickNumberClick_Date);
		ll_duration_day.setOnClickListener(onPickNumberClick_DurationDay);
		ll_duration_hour.setOnClickListener(onPickNumberClick_DurationHour);
		ll_start_hour.setOnClickListener(onPickNumberClick_StartHour);
		ll_Option.setOnClickListener(onOption);
		ll_Auto_TAD.setOnClickListener(onAuto_TAD);
		ll_Auto_TAD_duration.setOnClickListener(onPickNumberClick_DayRepeat);
		SendBtn.setOnClickListener(onSendBtn);
		
		// Seconds and milliseconds are cleared so the start value holds only whole minutes.
		mBegin = Calendar.getInstance();
		mBegin.clear(Calendar.SECOND);
		mBegin.clear(Calendar.MILLISECOND);

		tv_timezone = (TextView)ll.findViewById(R.id.tv_timezone);
		tv_StartDate=(TextView)ll.findViewById(R.id.tv_StartDate);
		tv_DurationDay=(TextView)ll.findViewById(R.id.tv_DurationDay);
		tv_DurationHour=(TextView)ll.findViewById(R.id.tv_DurationHour);
		tv_StartHour=(TextView)ll.findViewById(R.id.tv_StartHour);
		tv_one_alltime = (TextView)ll.findViewById(R.id.tv_one_alltime);
		
		ParamConvert pc=new ParamConvert(MyApp.mContext);
		Index_DID_Xml = pc.getIndexByDID(get_DID_Str);
		// The auto-TAD header appears only when the DID is found and its netcode_schedule entry is
		// "kic"; any other value, or a missing DID, hides it.
		if(Index_DID_Xml>-1){
			if(MyApp.getParam.netcode_schedule.get(Index_DID_Xml).equals("kic")){
				ll_Auto_TAD_Head.setVisibility(View.VISIBLE);
			}
			else{
				ll_Auto_TAD_Head.setVisibility(View.GONE);
			}
		}
		else{
			ll_Auto_TAD_Head.setVisibility(View.GONE);	
		}
	}
//------------------------
	private void SetDate()
	{
		// Shows today's date as the start date. Show_Option, run later from fillDB, resets the
		// three number fields, so only the start date set here lasts.
		Calendar c=Calendar.getInstance();
	    int year=c.get(c.YEAR);
	    int month=c.get(c.MONTH);
	    int day=c.get(c.DAY_OF_MONTH);
	    int hour = c.get(Calendar.HOUR_OF_DAY);
	    int minute = c.get(Calendar.MINUTE);
    
	    Calendar date =(Calendar)c.clone();
	    tv_StartDate.setText( Dates.toString(date,DateFormat));
		tv_DurationDay.setText("0");
		tv_DurationHour.setText("1");
		tv_StartHour.setText("0");		
	}
//------------------------	
	private void fillDB()
	{
		// The code-lock flag is read first and then overridden for KIC devices just below.
		IsCodeLock=new ParamConvert(fa).IsCodeLock(get_DID_Str);
		
//==【CodeLock已經有KIC機制了】		
		codelock_kic = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(get_DID_Str);
		// A "kic" value clears IsCodeLock, so callPicker goes on to the option-dependent pickers
		// instead of the basic one.
		if(codelock_kic.equals("kic"))
		{
			IsCodeLock=false;
		}
//==		
		
		ParamConvert pc=new ParamConvert(fa);
		int index=pc.getIndexByDID(get_DID_Str);
		// Version and type come from the same index as the other param lists, so those lists must
		// stay aligned per DID.
		if(index>-1){
			// If the DID is not found, the defaults "2" and "melrato" stay in place.
			getNetcdoeVersion = MyApp.getParam.netcode_version.get(index);
			getNetcdoeType = MyApp.getParam.netcode_type.get(index);
		}
		
		tv_timezone.setText(new time_zone_handle().Show_TimeZone_SubName(get_DID_Str));
		
		// The mode value read under key "06" chooses the label, category, Type and OptionType:
		// "02" gives 0/0, "03" gives 0/1, "04" gives 1/3 "Normal", "05" gives 2/3 "Normal", and
		// anything else gives 0/0 with the option row shown.
		getNetMode = new GetParam().GetValue(get_DID_Str, "06");
		// Reset before the branch so that any mode other than "04" or "05" starts from "All_Time".
		OptionType ="All_Time";	
		if(getNetMode.equals("02"))
		{
			tv_net_standard.setText(R.string.NetCode_standard_all);
			category = 0;Type=0;
		}
		else if(getNetMode.equals("03"))
		{
			tv_net_standard.setText(R.string.NetCode_standard_one);
			category = 0;Type=1;
		}
		else if(getNetMode.equals("04"))
		{
			tv_net_standard.setText(R.string.NetCode_URM);
			category = 1;Type=3;OptionType="Normal";
		}
		else if(getNetMode.equals("05"))
		{
			tv_net_standard.setText(R.string.NetCode_ACC);
			category = 2;Type=3;OptionType="Normal";
		}
		else
		{
			tv_net_standard.setText(R.string.NetCode_standard);
			// Only this default branch makes the option row visible here; otherwise it keeps its
			// layout visibility.
			ll_Option.setVisibility(View.VISIBLE);
			category = 0;Type =0;
		}
		
		// Applies the defaults for the OptionType just chosen; it reads getNetMode, so it must
		// follow the assignment above.
		Show_Option();
		
		ll_Auto_TAD_duration.setVisibility(View.VISIBLE);
		ll_TAD_Email.setVisibility(View.VISIBLE);
		tv_ClientEmail.setVisibility(View.VISIBLE);
		// AssignValue null, "" or "1" counts as disabled and hides the repeat, email and
		// client-email rows that were just shown.
		if(AutoTAD_Activity.AssignValue == null||AutoTAD_Activity.AssignValue.equals("")||AutoTAD_Activity.AssignValue.equals("1"))
		{
			tv_TAD_title.setText(R.string.disable);
			ll_Auto_TAD_duration.setVisibility(View.GONE);
			ll_TAD_Email.setVisibility(View.GONE);
			tv_ClientEmail.setVisibility(View.GONE);
		}
		else if(AutoTAD_Activity.AssignValue.equals("2"))
		{
			tv_TAD_title.setText(R.string.TAD_Repeat_Day);
		}
		else if(AutoTAD_Activity.AssignValue.equals("3"))
		{
			// Weekly repeat starts with a duration of "2"; the daily case keeps whatever
			// tv_TAD_duration already holds.
			tv_TAD_title.setText(R.string.TAD_Repeat_Week);
			tv_TAD_duration.setText("2");
		}
	}
//--------------------------------------------------	
	private void Show_Option()
	{
		ll_duration_day.setVisibility(View.VISIBLE);
		ll_duration_hour.setVisibility(View.VISIBLE);
		tv_DurationDay.setText("0");
		tv_DurationHour.setText("0");
		tv_StartHour.setText("0");

		if(OptionType.equals("One_Time"))
		{
			tv_one_alltime.setText(R.string.NetCode_standard_one);
			// One_Time shows the start-hour row and sets a one-hour default; One_Hour shows only
			// the start-hour row.
			ll_start_hour.setVisibility(View.VISIBLE);
			ll_duration_day.setVisibility(View.VISIBLE);
			ll_duration_hour.setVisibility(View.VISIBLE);
			tv_DurationHour.setText("1");
		}
		else if(OptionType.equals("One_Hour"))
		{
			tv_one_alltime.setText(R.string.NetCode_standard_one_hour);
			ll_start_hour.setVisibility(View.VISIBLE);
			ll_duration_day.setVisibility(View.GONE);
			ll_duration_hour.setVisibility(View.GONE);
		}
		else if(OptionType.equals("All_Time"))
		{
			tv_one_alltime.setText(R.string.NetCode_standard_all);
			tv_DurationHour.setText("1");
		}
		else if(OptionType.equals("Normal"))
		{
			tv_one_alltime.setText(R.string.NetCode_standard_Normal);
		}
		
		// The mode override runs after the OptionType branch, so in mode "05" it overrides the
		// visibility set above.
		if(getNetMode.equals("05"))
		{
			ll_start_hour.setVisibility(View.GONE);
			ll_duration_day.setVisibility(View.GONE);
			ll_duration_hour.setVisibility(View.GONE);
			if(OptionType.equals("One_Hour"))
			{
				ll_start_hour.setVisibility(View.VISIBLE);
			}
			else
			ll_duration_day.setVisibility(View.VISIBLE);
			// The else above covers only the previous line, so days are set to "1" for both
			// One_Hour and Normal in mode "05".
			tv_DurationDay.setText("1");
		}
		else if(getNetMode.equals("04"))
		{
			// Mode "04" always gets a one-hour default, whatever the OptionType.
			tv_DurationHour.setText("1");
		}
	}
//------------------------	
	OnClickListener onOption = new OnClickListener()
	{
		// Moves OptionType and Type to the next choice, then redraws with Show_Option, which also
		// resets the number fields. In modes "04" and "05" it toggles Normal(3) and One_Hour(2);
		// otherwise it cycles All_Time(0), One_Time(1), One_Hour(2) and back.
		public void onClick(View v) {

			if(getNetMode.equals("04") || getNetMode.equals("05"))
			{
				if(OptionType.equals("Normal"))
				{
					OptionType = "One_Hour";
					Type=2;
				}
				else
				{
					OptionType = "Normal";
					Type=3;
				}
			}
			else
			{
				if(OptionType.equals("All_Time"))
				{
					OptionType = "One_Time";
					Type=1;
				}
				else if(OptionType.equals("One_Time"))
				{
					OptionType = "One_Hour";
					Type=2;					
				}
				else if(OptionType.equals("One_Hour"))
				{
					OptionType = "All_Time";
					Type=0;					
				}
			}
			Show_Option();
		}
	};
	
	OnClickListener onAuto_TAD = new OnClickListener()
	{
		// Opens the auto-TAD fragment for this DID; the choice comes back through the static
		// AutoTAD_Activity.AssignValue, which fillDB reads the next time the view is built.
		public void onClick(View v) {
			Bundle b = new Bundle();
			b.putString("DID", get_DID_Str);
			AutoTAD_Activity mAutoTAD_Activity = new AutoTAD_Activity();
			Fragment_Initial.Initial_FragParam(fa,mAutoTAD_Activity,b,true,"AutoTAD_ActivityFragmentFragment");
			
		}
	};
//------------------------
	OnClickListener onPickNumberClick_Date = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// The start date comes from a date dialog rather than a number picker.
			showBeginPickers();
		}
	};
//----------------------
	OnClickListener onPickNumberClick_DurationDay = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// Picker "5" writes only the day count; picker "2" also shows or hides the hour rows,
			// depending on whether days is 0.
			if(getNetMode.equals("05") && OptionType.equals("Normal"))
				callPicker("5",Integer.parseInt(tv_DurationDay.getText().toString()));
			else
			callPicker("2",Integer.parseInt(tv_DurationDay.getText().toString()));
		}
	};
//------------------------
	OnClickListener onPickNumberClick_DurationHour = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// Current field values are parsed as ints, so these fields must keep holding plain
			// digits.
			callPicker("3",Integer.parseInt(tv_DurationHour.getText().toString()));
		}
	};
//------------------------
	OnClickListener onPickNumberClick_StartHour = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// Picker "4" sets the start hour; handler case 4 writes the result back.
			callPicker("4",Integer.parseInt(tv_StartHour.getText().toString()));
		}
	};
//------------------------
	OnClickListener onPickNumberClick_DayRepeat = new OnClickListener()
	{
		public void onClick(View v) 
		{
			// The "Forever" label is turned back into the number that stands for it, 29 for daily
			// (AssignValue "2") and 5 otherwise, matching the reverse mapping in handler case 6.
			String str_Repeat = tv_TAD_duration.getText().toString();
			if(str_Repeat.equals(getString(R.string.TAD_Forever)))
			{
				if(AutoTAD_Activity.AssignValue.equals("2"))
				{
					str_Repeat = "29";
				}
				else
				{
					str_Repeat = "5";
				}
			}
			callPicker("6",Integer.parseInt(str_Repeat));
		}
	};
//------------------------
	OnClickListener onSendBtn = new OnClickListener()
	{
		// Checks the leash limit and Wi-Fi, shows a wait dialog, reads the number fields, then
		// takes the TAD path for KIC schedules with auto-TAD on, or the SendCode path otherwise.
		public void onClick(View v) {
			// Check Leash & obtaining network resource start
			if(QuaretorMain_1.ShowLeash(get_DID_Str,true,fa)){ 
				  int limit = Infos.singleton().LeashVaricodeLimit(get_DID_Str);
				  if(MyApp.temp_leash_varicode_limit<= limit){
					   QuaretorMain_1.ShowLeash(get_DID_Str,true,fa);
					   return;
				  }		
			}
			// Without a Wi-Fi connection no request is made and a connection-failed message
			// appears instead.
			if(Check_Wifi.isWifiConnected(fa)) {
		    	QuaretorMain_1.mMsg=MyHandler.getInstance(true);
		    	// The wait dialog is closed later by SendCode or by GenerateNetcode.
		    	MyHandler.ShowMsg(fa.getString(R.string.please_wait), fa.getString(R.string.please_wait), fa.getString(R.string.close), true,fa);			
		    	SimpleDateFormat DateTimeFormat=new SimpleDateFormat(DateFormat);
		    	int type = Type;
		    	int durationDay=0,durationHour=0,StartHour=0;
			
				// An empty field gives 0; a non-numeric text would make parseInt throw.
				if(tv_DurationDay.getText().toString()!=null && !tv_DurationDay.getText().toString().equals("") ){
					durationDay=Integer.parseInt(tv_DurationDay.getText().toString());
				}
				if(tv_DurationHour.getText().toString()!=null && !tv_DurationHour.getText().toString().equals("")){
					durationHour=Integer.parseInt(tv_DurationHour.getText().toString());
				}					
				if(tv_StartHour.getText().toString()!=null && !tv_StartHour.getText().toString().equals("")){
					StartHour=Integer.parseInt(tv_StartHour.getText().toString());
				}
			    
				// The time zone sent is the system zone ID, not the label shown in tv_timezone.
				String timezone = new time_zone_handle().geSystemTimeZoneID();
				int _Crypto_Id_int=(int) String_Byte.BytesToInt(Infos.singleton().getPairTime_DID(get_DID_Str));
				String originalMac = Infos.singleton().getOriginalMACID(get_DID_Str);
				String FW_Ver = Infos.singleton().getFW_Version(get_DID_Str);
				
				// KIC schedule with auto TAD enabled
				boolean isKIC=false;
				// The TAD path needs a "kic" schedule entry and an AssignValue other than null, ""
				// or "1"; the same test hides the TAD rows in fillDB.
				if(Index_DID_Xml>-1){
					if(MyApp.getParam.netcode_schedule.get(Index_DID_Xml).equals("kic")
							&& AutoTAD_Activity.AssignValue!=null && !AutoTAD_Activity.AssignValue.equals("")
							&& !AutoTAD_Activity.AssignValue.equals("1"))
					{
						isKIC=true;
					}
				}
				if(isKIC)
				{
					String get_Email_Str = txt_ClientEmail.getText().toString();
					// The email only has to be non-empty and contain both "@" and "."; if it
					// fails, a warning appears and no request is made.
					if(get_Email_Str.equals("") || !get_Email_Str.contains("@") || !get_Email_Str.contains(".")){
						QuaretorMain_1.mMsg=MyHandler.getInstance();
						MyHandler.ShowMsg(fa.getString(R.string.warning), fa.getString(R.string.to_email)+": "+fa.getString(R.string.Incompatible_Command), fa.getString(R.string.cancel), true, fa);
					}
					else
					{
						String startDate = tv_StartDate.getText().toString();
						String onetimeoption = "all_time";
						// Type 1 maps to "one_time" and 2 to "one_hour"; 0 and 3 both map to
						// "all_time".
						if(Type==1){
							onetimeoption = "one_time";
						}
						else if(Type==2){
							onetimeoption = "one_hour";
						}
						else{
							onetimeoption = "all_time";
						}
						String repeat_str = tv_TAD_duration.getText().toString();
						int schedule_time = 0;
						// "Forever" is sent as 0; otherwise the shown number is sent, so "7"
						// becomes 7.
						if(repeat_str.equals(getString(R.string.TAD_Forever))){
							schedule_time = 0;
						}
						else{
							schedule_time = Integer.parseInt(repeat_str);
						}
						
						// AssignValue "3" sends "by_week"; "2", or anything else that reaches
						// here, sends "by_day".
						String schedule_str = "by_day";
						if(AutoTAD_Activity.AssignValue.equals("2")){
							schedule_str = "by_day";
						}else if(AutoTAD_Activity.AssignValue.equals("3")){
							schedule_str = "by_week";
						}
						
						// set is filled here on the UI thread so getSummary can build the share
						// text after a TAD request too.
						set = new NetcodeSettings();
						set.category = category;
						set.type = type;
						set.durationDay = durationDay;
						set.durationHour = durationHour;
						set.timezone = timezone;
						set.DID = get_DID_Str;
						set.startDay = tv_StartDate.getText().toString();
						set.startHour = StartHour;
						
						TAD_Send(get_DID_Str, "standard", onetimeoption, startDate, durationDay, durationHour, StartHour, schedule_str, schedule_time, get_Email_Str);
					}
				}
				else
				{
					SendCode(category,type,durationDay,durationHour,timezone,StartHour, get_DID_Str,_Crypto_Id_int,originalMac,FW_Ver);
				}
					
			}
			else {
				new MyHandler(fa,null,"","");	
				QuaretorMain_1.mMsg=MyHandler.getInstance();
				MyHandler.ShowMsg(fa.getString(R.string.connection_failed), fa.getString(R.string.check_network_availability), fa.getString(R.string.cancel), true, fa);		
			}
			
		}
	};
//------------------------
   	private void callPicker(String type,int value) {
		mMsg_picker = new NumberPickerHandler();
		number_picker dp;

		if(type.equals("6"))
		{
			if(AutoTAD_Activity.AssignValue.equals("2"))
			{
				dp = new number_picker(mMsg_picker, type, value,28,2,fa);
			}
			else
			{
				dp = new number_picker(mMsg_picker, type, value,4,2,fa);
			}
		}
		else if(IsCodeLock || (getNetcdoeVersion.equals("1") && getNetcdoeType.equals("melrato")))
		{
			dp = new number_picker(mMsg_picker, type, value,fa);
		}
		else
		{	
			if(OptionType.equals("One_Time"))
			{
			    /* Instance NumberPicker */
				if(getNetcdoeType.equals("kic") && type.equals("3"))
					dp = new number_picker(mMsg_picker, "7", value,true,fa);
				else
					dp = new number_picker(mMsg_picker, type, value,fa);
			}
			else{
				if(getNetcdoeType.equals("kic") && type.equals("3"))
					dp = new number_picker(mMsg_picker, "8", value,true,fa);
				else
				   dp = new number_picker(mMsg_picker, type, value,true,fa);
			}
		}
		dp.show();		
   	}
   	/**
   	 * Stores the confirmed date, then posts what=1 so the handler updates tv_StartDate.
   	 */
   	private DateTimeDialog.Callback onSetDateConfirm=new DateTimeDialog.Callback() {
		
		@Override
		public void onConfirm(Calendar currentTime) {
			mBegin=currentTime;
			
			// The Handler is bound to the looper of the thread that creates it, here the one
			// running the callback.
			mMsg_picker = new NumberPickerHandler();
			Message msg=new Message();
			msg.what=1;
			mMsg_picker.sendMessage(msg);					
		}
	};
   	
	/**
	 * Resets mBegin to today at midnight each time and uses it as both the initial and the minimum
	 * date, so days before today cannot be chosen; any exception is only logged.
	 */
	private void showBeginPickers()
	{
		try {			
			mBegin = Calendar.getInstance();
			mBegin.set(Calendar.HOUR_OF_DAY,0);
			mBegin.set(Calendar.MINUTE,0);
			mBegin.clear(Calendar.SECOND);
			mBegin.clear(Calendar.MILLISECOND);
			
			new DateTimeDialog.Builder(fa)
				.initialDate(mBegin) 
				.initialTime(mBegin) 
				.minDate(mBegin)
				.maxDate(Base.getMaxCalendar())
				.isAllDay(true)
				.title(fa.getString(R.string.start))				
				.callback(onSetDateConfirm)
				.build().show();
			
		}catch (Exception e) {
			new LogException(e,"showBeginPickers");
		}
	}
	
	/**
	 * Turns picker and date results into view updates on the thread whose looper it was created
	 * on; msg.what names the field.
	 */
	class NumberPickerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) 
		{
			Bundle bundle = msg.getData();
			int NumberPicker_Value = bundle.getInt(number_picker.setValue);
			switch (msg.what) 
			{
			case 1:
				tv_StartDate.setText(Dates.toString(mBegin,DateFormat));
				break;
			case 2:
				NumberPicker_Value = bundle.getInt(number_picker.setValue);
				tv_DurationDay.setText(Integer.toString(NumberPicker_Value));
				// A positive day count hides the hour and start-hour rows, and 0 shows them again;
				// for example, picking 3 days hides both.
				if(NumberPicker_Value>0){
					ll_duration_hour.setVisibility(View.GONE);
					ll_start_hour.setVisibility(View.GONE);
				}
				else{
					ll_duration_hour.setVisibility(View.VISIBLE);
					ll_start_hour.setVisibility(View.VISIBLE);
				}		
				break;
			case 3:
				NumberPicker_Value = bundle.getInt(number_picker.setValue);
				tv_DurationHour.setText(Integer.toString(NumberPicker_Value));
				break;
			case 4:
				NumberPicker_Value = bundle.getInt(number_picker.setValue);
				tv_StartHour.setText(Integer.toString(NumberPicker_Value));
				break;
			case 5:
				NumberPicker_Value = bundle.getInt(number_picker.setValue);
				tv_DurationDay.setText(Integer.toString(NumberPicker_Value));
				break;
			case 6:
				NumberPicker_Value = bundle.getInt(number_picker.setValue);
				tv_TAD_duration.setText(Integer.toString(NumberPicker_Value));
				// The top value, 29 for daily and 5 for weekly, is shown as "Forever" rather than
				// as a number.
				if(AutoTAD_Activity.AssignValue.equals("2"))
				{
					if(NumberPicker_Value==29)
					{
						tv_TAD_duration.setText(R.string.TAD_Forever);
					}
				}
				else if(AutoTAD_Activity.AssignValue.equals("3"))
				{
					if(NumberPicker_Value==5)
					{
						tv_TAD_duration.setText(R.string.TAD_Forever);
					}
				}
				break;
			case 7:
				NumberPicker_Value = bundle.getInt(number_picker.setValue);
				tv_DurationHour.setText(Integer.toString(NumberPicker_Value));
				break;
			case 8:
				NumberPicker_Value = bundle.getInt(number_picker.setValue);
				tv_DurationHour.setText(Integer.toString(NumberPicker_Value));
				break;
			}
			super.handleMessage(msg);
		}
	}	
	
	/**
	 * Runs the request on a new thread. It builds set, sends a Request_UpdateLock for the device,
	 * then asks UtilityApi.getNetcode using the stored token. Success goes to GenerateNetcode, and
	 * any other result posts what=18 to the shared MyHandler.
	 */
	public void SendCode(final int category,final int type, final int durationDay, final int durationHour, final String timezone, final int StartHour, final String DID_Str,final int _Crypto_Id_int,
			final String originalMAC, final String FW_Ver) {
		
		Thread sendcode = new Thread(new Runnable() {
			@Override
			public void run() {
				// NetCode summary data
				set = new NetcodeSettings();
				set.category = category;
				set.type = type;
				set.durationDay = durationDay;
				set.durationHour = durationHour;
				set.timezone = timezone;
				set.DID = DID_Str;
				// The start date is read from the TextView on this worker thread rather than
				// passed in.
				set.startDay = tv_StartDate.getText().toString();
				set.startHour = StartHour;
				
				String Lock_Name = Infos.singleton(fa).getLockNameByDID(DID_Str);
				Request_UpdateLock up = new Request_UpdateLock(fa, DID_Str, new String(
						Lock_Name), FW_Ver);
				// The lock update runs before the code request in the same thread.
				up.execute();
				
				ResultWithData result = UtilityApi.getNetcode(Infos.singleton().getToken(),
						set.toApiData());
				// The wait dialog is closed before the result is checked, so it goes away on both
				// success and failure.
				MyHandler.CloseMsg();
				if (result.result == Result.SUCCESS) {
					String getNetcode = (String) result.data;
					GenerateNetcode(getNetcode);
				} else if (result.result == Result.REQUEST_DATA_INVALID) {
					Message msg = new Message();
					msg.what = 18;
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					QuaretorMain_1.mMsg.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 18;
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					QuaretorMain_1.mMsg.sendMessage(msg);
				}
			}
		});
		sendcode.start();				
	}
	
	/**
	 * Posts the schedule request on a new thread. A null response or data of "BAD REQUEST" sets
	 * what=18, and success goes to GenerateNetcode. Among other failures, data containing "already
	 * exists" leaves what at 0 and everything else sets 18. A message is posted for any null or
	 * non-success result.
	 */
	private void TAD_Send(final String DID_Str, final String admin, final String Onetime_AllTime, final String start_date, final int duration_day,
			final int duration_hour, final int start_hour, final String schedule_type, final int schedule_duration, final String client_email) {
		
		new Thread() {
		@Override
		public void run() {
		ResultWithData m = API_Netcode_Schedule_TAD.Netcode_Schedule_TAD_Post(DID_Str,  admin,  Onetime_AllTime,  start_date,  duration_day,
		duration_hour,  start_hour,  schedule_type,  schedule_duration,  client_email);
		String get = (m==null) ? null : (String)m.data;
		Message msg = new Message();
		if(m==null || ((String)m.data).equals("BAD REQUEST"))
		{
			msg.what = 18;
		}
		else if (m.result.equals(Result.SUCCESS)){	
			String FindOutMsg = (String)m.data;
			GenerateNetcode(FindOutMsg);
		}
		else{
			if(((String)m.data).toString().contains("already exists")){
				
			}
			else if(((String)m.data).toString().contains("NOT FOUND")){
				msg.what = 18;
			}
			else if(((String)m.data).toString().contains("You are not the admin")){
				msg.what = 18;
			}
			else {
				msg.what = 18;
			}
		}	
		// Success sends nothing here; GenerateNetcode's broadcast reports it instead.
		if(m==null || !m.result.equals(Result.SUCCESS))
		{
			QuaretorMain_1.mMsg = MyHandler.getInstance();
			QuaretorMain_1.mMsg.sendMessage(msg);	
		}
		}
		}.start();
			
	}
	
	/**
	 * Closes the wait dialog, adds the DID's prefix and splits the code into two space-separated
	 * groups. For example, "12345678" becomes "1234 5678" and "1234567890" becomes "12345 67890";
	 * any other length is kept whole after the prefix. It can run on a worker thread, and the
	 * broadcast hands the result to the receiver on the main thread.
	 */
	private void GenerateNetcode(String FindOutMsg){
		
		MyHandler.CloseMsgAnyWay();
		int Length=4; 
		ParamConvert Pc=new ParamConvert(fa);
		int index=Pc.getIndexByDID(get_DID_Str);
		String prefix = "";		
		
		 // With no index the prefix stays empty.
		 if(index>=0){
			 prefix = MyApp.getParam.netcode_prefix.get(index);
		 }		

		// split 8 or 10 digit codes into two groups
		int len = FindOutMsg.length();
		if(len==8)
		{
			Length=4;
			FindOutMsg = prefix+FindOutMsg.substring(0, Length)+" "+FindOutMsg.substring(Length, Length*2);	
		}
		else if(len==10)
		{
			Length=5;
			FindOutMsg = prefix+FindOutMsg.substring(0, Length)+" "+FindOutMsg.substring(Length, len);	
		}
		else
			FindOutMsg = prefix+FindOutMsg;					
			
		// Stored before the broadcast because the receiver and the share action both read this
		// field.
		getCodeValue = FindOutMsg;
		Intent intent = new Intent(Info_netcode);
		MyApp.mContext.sendBroadcast(intent);
	}
				
	//=====分享=====
	public void onShareClick(View v){
		
		String getLockName = Infos.singleton().getLockNameByDID(get_DID_Str);
		String getAccountName = Infos.singleton().getUserName();
		String message="";
		if(getNetCode_Varicode.equals("Command_NetCode"))
			message=this.getString(R.string.NetCode);
		else if(getNetCode_Varicode.equals("Command_VariCode"))
			message=this.getString(R.string.VariCode);
		// KIC schedules replace the NetCode or VariCode label with the TAD label.
		if(Index_DID_Xml>-1){
			if(MyApp.getParam.netcode_schedule.get(Index_DID_Xml).equals("kic")){
				message = this.getString(R.string.TAD_Code_Choose);
			}
		}
		
        //预定义意图
        Intent intent = new Intent();
        
        //设置动作为SEND 
        intent.setAction(Intent.ACTION_SEND); 
        
        //设置分享内容
        intent.putExtra(Intent.EXTRA_TEXT,message+": "+getCodeValue);         

        // getSummary changes set's hour fields when days is positive.
        String summary = getSummary();
        
        String content = this.getString(R.string.pure_admin)+": "+getAccountName+", "+this.getString(R.string.lock_name)+": "+getLockName+"\n"+summary;
        
        // 设置utility message of app
        intent.putExtra(Intent.EXTRA_SUBJECT, content);
        
        // The chooser's own intent uses the email type and carries the summary only as the
        // subject; the per-app intents below put it in the body.
        intent.setType("message/rfc822"); 

		//-----------------列出可分享文字的App---------------------------
		PackageManager pm = fa.getPackageManager();			
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		emailIntent.setType("text/plain"); 
		// An empty title is passed to the chooser.
		Intent mainIntent = Intent.createChooser(intent, "");
	    
	    List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(emailIntent,0);         
	    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

	    for (int i = 0; i < pkgAppsList.size(); i++) {
	        ResolveInfo ri = pkgAppsList.get(i);
	        String packageName = ri.activityInfo.packageName;
	        // Each found package name is appended to a text file through file_stream.
	        file_stream.writeText_continue("Info1","PacjageName.txt", "packageName: "+ri.activityInfo.packageName+"\n", true);

			Intent intent2 = new Intent();
	        intent2.setComponent(new ComponentName(packageName, ri.activityInfo.name));
	        intent2.setAction(Intent.ACTION_SEND);
	        intent2.setType("text/plain"); 
 
             intent2.putExtra(Intent.EXTRA_TEXT,message+": "+getCodeValue+"\n\n"+content);         
	        
	        LabeledIntent li=null;
	        // Each app is labelled and iconed from its resolve info, so the chooser shows it under
	        // its own name.
	        li = new LabeledIntent(intent2,packageName,ri.loadLabel(pm),ri.icon);
    	        intentList.add(li);
	    }        

	    // The per-app intents are offered as extra initial choices next to the ones the chooser
	    // resolves for the email intent.
	    mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
	            intentList.toArray(new LabeledIntent[intentList.size()]));
	    startActivity(mainIntent);	
	}
	//=====分享=====
	
	//-----------------------------------------------------------------------
	private void InitialSet(){
		//隱藏上方的linearlayout
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		
		
		//1.開放左上鍵
		ImageButton btn = (ImageButton)ll.findViewById(R.id.leftMenuBtn);
		btn.setImageResource(R.drawable.a_back_n);
		btn.setVisibility(Button.VISIBLE);
		btn.setOnClickListener(onBackPress);	
		//標題
		TextView ti = (TextView) ll.findViewById(R.id.titleText);		
		if(Index_DID_Xml>-1){
			if(MyApp.getParam.netcode_schedule.get(Index_DID_Xml).equals("kic"))
				ti.setText(R.string.TAD_Code_Choose);
			else
				if(getNetCode_Varicode.equals("Command_NetCode"))
					ti.setText(R.string.NetCode);
				else
					ti.setText(R.string.VariCode);
		}		
		else
			if(getNetCode_Varicode.equals("Command_NetCode"))
				ti.setText(R.string.NetCode);
			else
				ti.setText(R.string.VariCode);	
									
	}

	//回上頁
	OnClickListener onBackPress = new OnClickListener()
	{
		public void onClick(View v) 
		{			
			// Clears AssignValue on leaving, so the next time this screen opens auto-TAD starts
			// out disabled.
			fa.getSupportFragmentManager().popBackStack();
			AutoTAD_Activity.AssignValue = "";
		}
	};	

	/**
	 * Wraps onShareClick so the success dialog's share button can trigger it.
	 */
	OnClickListener onWrapNetCode = new OnClickListener()
	{
		public void onClick(View v) 
		{
			onShareClick(null);
		}
	};	
	/**
	 * Checks the DID most recently stored in the static field.
	 */
	public static void IsDID_Available(){
		QuaretorMain_1.DID_Denounce(get_DID_Str);
	}
	/**
	 * Zeroes the hour fields when a day count is set, then formats set as summary text; for
	 * example, durationDay 2 with durationHour 1 is summarised with 0 hours. It changes set in
	 * place.
	 */
	public String getSummary() {
		if(set.durationDay>0) {
			set.durationHour = 0;
			set.startHour = 0;
		}
		NetcodeSummary netcodeSummary = new NetcodeSummary(set);
		return netcodeSummary.make();
	}
	//------------------------------------------
	//- Receiver for the generated code -----------
	//------------------------------------------
	private class NetCode_Reciver extends  BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Runs when GenerateNetcode broadcasts; it shows the code in a success dialog titled
			// for NetCode or VariCode.
			a_CustomDialog b = new a_CustomDialog(fa);
			b.show();
	    	b.setTitleText(R.string.success);
	    	if(getNetCode_Varicode.equals("Command_NetCode"))
	    		b.setMessageText(String.format(fa.getString(R.string.getNetCode_cont), fa.getString(R.string.NetCode),getCodeValue)); 
	    	else
	    		b.setMessageText(String.format(fa.getString(R.string.getNetCode_cont), fa.getString(R.string.VariCode),getCodeValue));
		    	
			// Leash+
			 if(QuaretorMain_1.ShowLeash(get_DID_Str,false,fa)){ 
			   	  // With the leash shown, the stored VaricodeLimit for this DID goes up by one in
			   	  // tbDeviceList, for example 3 becomes 4, and the leash display is refreshed with
			   	  // the new value.
			   	  int varicode_limit = Infos.singleton().LeashVaricodeLimit(get_DID_Str);
			   	  ContentValues values = new ContentValues();
			   	  values.put("VaricodeLimit", varicode_limit+1);
			   	  Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{get_DID_Str}, fa, false, values, "tbDeviceList");
			   	  QuaretorMain_1.ShowLeash_Varicode(get_DID_Str,varicode_limit+1,fa);
			   		  
			   	}			
		    	// The positive button shares the code, and the second button closes the dialog.
		    	b.setPositiveButton(R.string.ShareNetCode,new a_CustomDialog.onPositiveClickListener() {
		    		public void onClick(boolean isChecked)
					{
		    			onWrapNetCode.onClick(null);
					}
				},true,R.string.close);			
			
		}
	
	};
}
