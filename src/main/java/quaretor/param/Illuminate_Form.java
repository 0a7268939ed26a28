/*
 * Fragment that edits parameter "28" of a device, a three-byte value: mode, start hour, end hour.
 * onResume reads the DID from the arguments, wires the views, loads the stored value into
 * nowValue, KIC_Value and the hour labels, and sets up the header buttons. The mode rows and hour
 * pickers change that state, and Save packs it back into three bytes, writes the row with
 * ParamSync "1", requests a Wi-Fi sync and pops the back stack. When ParamConvert reports "kic",
 * press and proximity become independent flags summed in KIC_Value (press 2, proximity 1) and the
 * hours are fixed at 0 to 24.
 */
package quaretor.param;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;

public class Illuminate_Form extends Fragment{
	private LinearLayout ll; //LayOut
	private RelativeLayout rl_illuminate_none,rl_illuminate_press,rl_illuminate_proximity;
	private LinearLayout ll_start_hr,ll_end_hr,ll_time_set_title;
	private MyButton ConfirmBtn;
	private EditText edt_original,edt_update;
	/**
	 * Static so that the static IsDID_Available can check it; every instance of this fragment
	 * shares the value.
	 */
	private static String get_DID_Str = ""; //The DID String is come from last Form
	private TextView tv_start_hr,tv_end_hr;
	private ImageView img_none,img_press,img_proximity;
	private FragmentActivity fa;
	private GetParam Property_Obj;
	/**
	 * Two-hex-digit mode code that becomes the first stored byte: "00" none, "01" proximity, "02"
	 * press, or in kic mode "0" followed by KIC_Value.
	 */
	private String nowValue = "00";
	/**
	 * Tells NumberPickerHandler which hour label receives the picked value.
	 */
	private boolean IsStart = true,IsPress,IsProximity;
	/**
	 * Initial picker positions; they are set only when a stored value is loaded, not when the user
	 * picks a new hour.
	 */
	private int start_int = 0,end_int = 0;
	private String codelock_kic ="";
	private int KIC_Value = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = super.getActivity();
		//Initial LayOut Page
		ll = (LinearLayout) inflater.inflate(R.layout.b_illuminate, container,
				false);
		return ll;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Property_Obj = new GetParam();
		InitialSetting();
		// InitialSetting runs first because it reads the DID that DID_Denounce checks. On a true
		// result, loading and header setup are skipped.
		if(QuaretorMain_1.DID_Denounce(get_DID_Str))
			return;
        GetDB_Value();
		InitialSet();
		new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void InitialSetting(){
		// The arguments bundle must carry the device id under "DID".
		get_DID_Str = getArguments().getString("DID");
		codelock_kic = new ParamConvert(MyApp.mContext).IsCodeLock_KIC(get_DID_Str);
		rl_illuminate_none = (RelativeLayout)ll.findViewById(R.id.rl_illuminate_none);
		rl_illuminate_press = (RelativeLayout)ll.findViewById(R.id.rl_illuminate_press);
		rl_illuminate_proximity = (RelativeLayout)ll.findViewById(R.id.rl_illuminate_proximity);
		ll_start_hr = (LinearLayout)ll.findViewById(R.id.ll_start_hr);
		ll_end_hr = (LinearLayout)ll.findViewById(R.id.ll_end_hr);
		img_none = (ImageView)ll.findViewById(R.id.img_none);
		img_press = (ImageView)ll.findViewById(R.id.img_press);
		img_proximity = (ImageView)ll.findViewById(R.id.img_proximity);
		ll_time_set_title = (LinearLayout)ll.findViewById(R.id.ll_time_set_title);
		tv_start_hr = (TextView)ll.findViewById(R.id.tv_start_hr);
		tv_end_hr = (TextView)ll.findViewById(R.id.tv_end_hr);
		rl_illuminate_none.setOnClickListener(onNone);
		rl_illuminate_press.setOnClickListener(onPress);		
		rl_illuminate_proximity.setOnClickListener(onProximity);
		ll_start_hr.setOnClickListener(onPickStartClick);
		ll_end_hr.setOnClickListener(onPickEndClick);		
		ConfirmBtn = (MyButton)ll.findViewById(R.id.ConfirmBtn); 
		ConfirmBtn.setOnClickListener(onConfirm);
		
		// kic devices have no "none" choice and no time settings, so those rows are hidden.
		if(codelock_kic.equals("kic")){
			rl_illuminate_none.setVisibility(View.GONE);
			ll_time_set_title.setVisibility(View.GONE);
			ll.findViewById(R.id.fram_belowNone).setVisibility(View.VISIBLE);
		}
	}
	
	private void GetDB_Value(){
		nowValue = Property_Obj.GetValue(get_DID_Str,"28");
		String start_value = "00",end_value;
		// GetValue returns "" when no row exists, giving mode "00" and hours 00 to 24. A stored
		// value must otherwise have at least six hex characters for the substrings below.
		if(nowValue == null || nowValue.equals("")){
			end_value = "24";
			ShowUI("00");
		}
		else{
			// For example, "020617" gives start "06" → 6, end "17" → 23, and mode "02".
			start_value = nowValue.substring(2,4);
			end_value = nowValue.substring(4,6);
			byte[] Byte_Start = String_Byte.HextoByteArray(start_value);
			byte[] Byte_End = String_Byte.HextoByteArray(end_value);
			start_int = Byte_Start[0];
			end_int = Byte_End[0];
			start_value = Integer.toString(start_int);
			end_value = Integer.toString(end_int);
			nowValue = nowValue.substring(0,2);
			// parseInt reads the mode as decimal, so "03" gives KIC_Value 3. A non-numeric mode
			// leaves KIC_Value unchanged.
			if(Number_Check.isNumeric(nowValue))
				KIC_Value = Integer.parseInt(nowValue);
			//Show matched UI.
			ShowUI(nowValue);
		}
		tv_start_hr.setText(start_value);
		tv_end_hr.setText(end_value);
	}
	
	/**
	 * In kic mode the nowValue parameter is ignored and the flags come from KIC_Value. For
	 * example, 3 sets both press and proximity, 2 sets only press, and 0 sets neither.
	 */
	private void ShowUI(String nowValue){
		if(codelock_kic.equals("kic")){
			if(KIC_Value == 2 || KIC_Value == 3)
				IsPress = true;
			else
				IsPress = false;
			if(KIC_Value == 1 || KIC_Value ==3)
				IsProximity = true;
			else
				IsProximity = false;
			
			if(IsProximity)
				img_proximity.setImageResource(R.drawable.check_button_c);
			else
				img_proximity.setImageResource(R.drawable.check_button_n);
			if(IsPress)
				img_press.setImageResource(R.drawable.check_button_c);
			else
				img_press.setImageResource(R.drawable.check_button_n);
			// Assigns the field, not the parameter, so that Save encodes the summed flags; for
			// example, KIC_Value 3 becomes "03".
			this.nowValue = "0"+Integer.toString(KIC_Value);
			return;
		}
		
		// All three images are reset before one is checked, which keeps the non-kic choices
		// mutually exclusive.
		img_none.setImageResource(R.drawable.check_button_n);
		img_press.setImageResource(R.drawable.check_button_n);
		img_proximity.setImageResource(R.drawable.check_button_n);
		// The time settings are visible only for press or proximity.
		ll_time_set_title.setVisibility(View.GONE);
		if(nowValue.equals("02")){ //Press
			img_press.setImageResource(R.drawable.check_button_c);
			ll_time_set_title.setVisibility(View.VISIBLE);
		}
		else if(nowValue.equals("01")){
			img_proximity.setImageResource(R.drawable.check_button_c);
			ll_time_set_title.setVisibility(View.VISIBLE);
		}
		else{
			img_none.setImageResource(R.drawable.check_button_c);
		}
	}
	
	//Call for date pick
	private void callPicker(String dataA){
		final number_picker number = new number_picker(
				new NumberPickerHandler(),
	                dataA,
	              0,fa);
			number.show();
	}
	
	class NumberPickerHandler extends Handler {
		public void handleMessage(Message msg) {
			int setDate = msg.getData().getInt(number_picker.setValue);
			String date = Integer.toString(setDate);
			// Pads to two digits, so a pick of 7 shows "07"; onConfirm later parses it back to 7.
			if (date.length() == 1)
				date = "0" + date;
			 // IsStart is set by whichever hour row opened the picker.
			 if (IsStart) 
			    tv_start_hr.setText(date);
			 else
				tv_end_hr.setText(date);
			super.handleMessage(msg);
		}
	}
	
	private void InitialSet(){
		// Hides the shared header of QuaretorMain_1 while this form is shown.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		//Set Title & Button
		ImageButton Pbtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);//Save
		ImageButton Sbtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);//Back
		Sbtn.setImageResource(R.drawable.a_back_n);
		Sbtn.setVisibility(View.VISIBLE);
		Sbtn.setOnClickListener(onBackPress);
		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.Illumination);
		// Makes sure nowValue can be hex-parsed by onConfirm even when loading was skipped.
		if(nowValue == null || nowValue.equals("")){
			nowValue = "00";
		}
		Pbtn.setVisibility(View.VISIBLE);
		Pbtn.setImageResource(R.drawable.a_save_n);
		Pbtn.setOnClickListener(onConfirm);
	}
	
	View.OnClickListener onConfirm = new View.OnClickListener() {
		public void onClick(View v) {
			// The labels hold decimal text written by GetDB_Value or NumberPickerHandler.
			int StartValue = Integer.parseInt(tv_start_hr.getText().toString());
			int EndValue = Integer.parseInt(tv_end_hr.getText().toString());
			if(codelock_kic.equals("kic")){
				StartValue = 0; EndValue = 24;
			}
			ContentValues args = new ContentValues();
			byte[] InputValue = String_Byte.HextoByteArray(nowValue);
			// For example, nowValue "02" with hours 6 and 23 packs to {0x02, 0x06, 0x17}; in kic
			// mode the hours are always 0 and 24.
			byte[] BigA = { InputValue[0], (byte)StartValue, (byte) EndValue };
			String Value_Str = String_Byte.bytArrayToHex(BigA);
			args.put("Value", BigA);
			args.put("Value_Str", Value_Str);
			args.put("ParamSync", "1");
			// Writes the row directly rather than through GetParam.SetParamValue, so
			// ParamActivity_1.MakeDeviceChange is not called from this form.
			Infos.singleton().W_db_Open("Update","DID_Str= ? and ParamID_Str= '28'",
					new String[]{get_DID_Str},
					MyApp.mContext,
					false,
					args,"tbModalParam");
			Wifi_Sync wifi_sync = new Wifi_Sync();
			wifi_sync.Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);
			fa.getSupportFragmentManager().popBackStack();
		}
	};
	
	View.OnClickListener onNone = new View.OnClickListener() {
		public void onClick(View v) {
			// Choosing none only resets the mode; the hour labels keep their values and are still
			// saved.
			nowValue = "00";
			ShowUI(nowValue);
		}
	};
	View.OnClickListener onPress = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles the press flag by adding or removing 2, keeping KIC_Value between 0 and 3
			// while IsPress matches it. ShowUI then rebuilds nowValue.
			if(codelock_kic.equals("kic")){
				if(IsPress){
					IsPress = false;
					KIC_Value = KIC_Value - 2;
				}
				else{
					IsPress = true;
					KIC_Value =  KIC_Value + 2;
				}				
				ShowUI(nowValue);
				return;
			}
			nowValue = "02";
			ShowUI(nowValue);
		}
	};
	View.OnClickListener onProximity = new View.OnClickListener() {
		public void onClick(View v) {
			// Same toggle as press but with weight 1; for example, press on plus proximity on
			// gives 3.
			if(codelock_kic.equals("kic")){
				if(IsProximity){
					IsProximity = false;
					KIC_Value = KIC_Value - 1;
				}
				else{
					IsProximity = true;
					KIC_Value =  KIC_Value + 1;
				}				
				ShowUI(nowValue);
				return;
			}
			nowValue = "01";
			ShowUI(nowValue);
		}
	};
	View.OnClickListener onPickStartClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			final number_picker date = new number_picker(
                	new NumberPickerHandler(),  
                	"1000",
                      start_int,24,0, 
                      fa); 
			// The result reaches NumberPickerHandler as a Message, so it is handled after this
			// click returns, by which time IsStart is already true.
			date.show();
			IsStart = true;
		}
	};
	View.OnClickListener onPickEndClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			final number_picker date = new number_picker(
               	new NumberPickerHandler(),  
               	"1000",
                     end_int,24,0, 
                     fa); 
			date.show();
			// Marks the next picked value as the end hour.
			IsStart = false;
		}
	};
	View.OnClickListener onBackPress = new View.OnClickListener() {
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
	
	//Check DID
	public static void IsDID_Available(){
 		QuaretorMain_1.DID_Denounce(get_DID_Str);
 	}
}
