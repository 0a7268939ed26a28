/*
 * Fragment that edits parameter "40" of a device as a single byte shown on a SeekBar. onCreateView
 * reads the DID from the arguments, loads the stored value into the bar and its label, and sets up
 * the header buttons. Moving the bar updates nowPeriod and the label. Save encodes nowPeriod as
 * one byte, stores it through GetParam.SetParamValue, which marks it for sync and requests a Wi-Fi
 * sync, and then pops the back stack.
 */
package quaretor.param;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.R;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.String_Byte;

public class NetCode_Grace_Adjust extends Fragment{
	private LinearLayout ll; //LayOut
	private String get_DID_Str = ""; //The DID String is come from last Form
	private TextView tv_show_minute;
	private FragmentActivity fa;
	/**
	 * Current bar value, shared by the SeekBar listener and the save handler.
	 */
	private int nowPeriod = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fa = super.getActivity();
		//Initial LayOut Page
		ll = (LinearLayout) inflater.inflate(R.layout.a_netcode_grace_adjust, container,
				false);
		
		Intent intent = fa.getIntent();
		Bundle bundle = getArguments();
		// Loading depends on the activity intent being non-null, but the DID comes from the
		// fragment arguments. tv_show_minute and the bar listener are only set up inside Setting.
		if(intent !=null){
			get_DID_Str = bundle.getString("DID");
			Setting();
		}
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
	
	private void Setting(){//Get value from param record and set the seek bar
		nowPeriod = 0;
		GetParam Property  = new GetParam();
		String nowValue = Property.GetValue(get_DID_Str, "40"); //Get Param value
		// An empty string means no stored row, so the period stays 0. Otherwise the first byte is
		// used; for example, "0F" gives 15.
		if(!nowValue.equals(""))
			nowPeriod = String_Byte.HextoByteArray(nowValue)[0];
		
		tv_show_minute = (TextView) ll.findViewById(R.id.tv_show_minute);
		SeekBar seekbar = (SeekBar) ll.findViewById(R.id.MinuteBar);
		// The progress is set before the listener is attached, so the label for the loaded value
		// is written by the next line rather than by onProgressChanged.
		seekbar.setProgress(nowPeriod);
		tv_show_minute.setText(Integer.toString(nowPeriod)+" "+fa.getString(R.string.NetCodeGrace_Period_unit));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change updates both the saved value and the label text, which
				// stays in the form "<n> <unit>".
				nowPeriod = progress;
				tv_show_minute.setText(Integer.toString(nowPeriod)+" "+fa.getString(R.string.NetCodeGrace_Period_unit));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}});
	}
	
	private void InitialSet(){
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		//Set Title & Button
		ImageButton Pbtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);//Save
		ImageButton Sbtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);//Back
		Sbtn.setImageResource(R.drawable.a_back_n);
		Sbtn.setVisibility(View.VISIBLE);
		Sbtn.setOnClickListener(onBackPress);
		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.NetCodeGrace_Period);
		Pbtn.setVisibility(View.VISIBLE);
		Pbtn.setImageResource(R.drawable.a_save_n);
		Pbtn.setOnClickListener(onConfirm);
	}
	
	View.OnClickListener onConfirm = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The cast keeps the low eight bits; for example, 30 becomes 0x1E.
			byte[] ArrayCombine = { (byte) nowPeriod };
			String Value_Str = String_Byte.bytArrayToHex(ArrayCombine);
			GetParam Property  = new GetParam();
        	// Passing null for both views skips GetParam's title and status refresh, since this
        	// form has neither.
        	Property.SetParamValue(get_DID_Str, "40", 
        		              Value_Str,    					
        		              ArrayCombine,
        		              fa,
        		              null,null);
        	
			// Returns to the previous form only after the row is written and the sync is
			// requested.
			fa.getSupportFragmentManager().popBackStack();
		}
	};
	
	View.OnClickListener onBackPress = new View.OnClickListener() {
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
