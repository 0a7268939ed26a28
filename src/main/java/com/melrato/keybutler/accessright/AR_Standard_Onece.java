/*
 * Lets the user pick one access-right type for a device: "0" standard, "1" once or "2" tech.
 * onResume reads the arguments, wires the rows and loads the current value.
 * ParamConvert.IsCodeLock decides whether that value comes from AccessRight_4byte.temp_AccessData
 * or from AccessRight. Tapping a row only changes nowValue and redraws the check marks. Confirm
 * writes the choice back to the same static holder and pops the fragment, while back pops without
 * writing.
 */
package com.melrato.keybutler.accessright;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;

import nfc.api.API_AllActivity;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;

public class AR_Standard_Onece extends Fragment {
	private RelativeLayout rl_AR_Std,rl_AR_Once,rl_AR_Tech;
	private LinearLayout ll;
	private String get_DID_Str="";
	private FragmentActivity fa;
	/**
	 * Holds the selected code as a string and is reset to "0" in onDestroy.
	 */
	private String nowValue="0";
	private String CommType="";
	private MyButton ConfirmBtn;
	private boolean IsCodeLock=false;
	private ImageView img_std,img_once,img_tech;
	
	@Override
	public View onCreateView(LayoutInflater Inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.fa = super.getActivity();
		ll = (LinearLayout) Inflater.inflate(R.layout.b_ar_type, container, false);
		
		return ll;
	}


	
	@Override
	public void onResume() {
		super.onResume();
		// Setup runs on every resume, not once in onCreateView, so arguments are re-read and
		// nowValue is reloaded from the stored value. A pick that was never confirmed is therefore
		// lost if the fragment pauses and resumes.
		InitialSetting();
		InitialSet();
		// Code locks start from the value stored with the 4-byte right, with null defaulting to
		// "0"; other locks from AccessRight.AR_Type.
		if(IsCodeLock) {
			if(AccessRight_4byte.temp_AccessData.AR_Type==null)
				AccessRight_4byte.temp_AccessData.AR_Type="0";
			nowValue=AccessRight_4byte.temp_AccessData.AR_Type;
		}else
			nowValue=AccessRight.AR_Type;
		ShowUI(nowValue);
		new API_AllActivity(fa);
	}
	
	@Override
	public void onStop() {
	   super.onStop();		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		nowValue="0";
	}	
	
	private void InitialSetting() {
		Bundle  bundle = this.getArguments();
		get_DID_Str=bundle.getString("DID");
		CommType=bundle.getString("Command_OTA_IPA ");
		IsCodeLock=new ParamConvert(fa).IsCodeLock(get_DID_Str);
		rl_AR_Std = (RelativeLayout) ll.findViewById(R.id.rl_AR_Std);
		rl_AR_Once = (RelativeLayout) ll.findViewById(R.id.rl_AR_Once);
		rl_AR_Tech = (RelativeLayout) ll.findViewById(R.id.rl_AR_Tech);
		// The tech row starts hidden and is shown only when the command type equals
		// "Command_IPA_Pass".
		rl_AR_Tech.setVisibility(View.GONE);
		if(!CommType.equals("Command_IPA")) {
				if(CommType.equals("Command_IPA_Pass"))
					rl_AR_Tech.setVisibility(View.VISIBLE);
		}
		
		img_std = (ImageView) ll.findViewById(R.id.img_std);
		img_once = (ImageView) ll.findViewById(R.id.img_once);
		img_tech = (ImageView) ll.findViewById(R.id.img_tech);
		
		rl_AR_Std.setOnClickListener(onStd);
		rl_AR_Once.setOnClickListener(onOnce);
		rl_AR_Tech.setOnClickListener(onTech);

		ConfirmBtn = (MyButton) ll.findViewById(R.id.ConfirmBtn);
		ConfirmBtn.setOnClickListener(onConfirm);
	}
	
	
    View.OnClickListener onConfirm = new View.OnClickListener() {
    public void onClick(View v) {
    		if(IsCodeLock) {
        		// Code locks keep the choice in AccessRight_4byte.temp_AccessData; other locks
        		// keep it in the static AccessRight.AR_Type, where the previous screen can read
        		// it.
        		AccessRight_4byte.temp_AccessData.AR_Type=nowValue;		
        		nowValue.equals("1");
    		}else {
        		AccessRight.AR_Type=nowValue;		
    		}
    	fa.getSupportFragmentManager().popBackStack();
    }
    };
    
    View.OnClickListener onStd = new View.OnClickListener() {
        public void onClick(View v) {
        	nowValue="0";
        	ShowUI(nowValue);
        }
        };
        
   View.OnClickListener onOnce = new View.OnClickListener() {
   		public void onClick(View v) {
   			nowValue="1";
   			ShowUI(nowValue);
   		}
   	};
        
   View.OnClickListener onTech = new View.OnClickListener() {
        public void onClick(View v) {
        	nowValue="2";
        	ShowUI(nowValue);
        }
    };
    
    /**
     * Clears all three marks, then checks exactly one. Any value other than "1" or "2" checks
     * standard, so "5" shows as standard.
     */
    private void ShowUI(String nowValue) {
    	img_std.setImageResource(R.drawable.check_button_n);
    	img_once.setImageResource(R.drawable.check_button_n);
    	img_tech.setImageResource(R.drawable.check_button_n);
    	if(nowValue.equals("1")) {
    		img_once.setImageResource(R.drawable.check_button_c);
    	}else if(nowValue.equals("2")) {
    		img_tech.setImageResource(R.drawable.check_button_c);
    	}else {
    		img_std.setImageResource(R.drawable.check_button_c);
    	}
    }
		
	private void InitialSet() {
		// Hides the shared header in QuaretorMain_1 and uses this layout's own title bar, with
		// only the back button visible.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton btnBack = (ImageButton) ll.findViewById(R.id.leftMenuBtn);		
		btnBack.setImageResource(R.drawable.a_back_n);
		btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(onBackPress);
        
        TextView grid_title = (TextView) ll.findViewById(R.id.titleText);
        grid_title.setText(R.string.AR_Type);
	}
	
    /**
     * Back pops without copying nowValue, so the stored type stays as it was.
     */
    View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    	fa.getSupportFragmentManager().popBackStack();
		}
	};
}
