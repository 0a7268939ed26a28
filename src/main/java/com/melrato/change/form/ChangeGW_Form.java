/*
 * Shows a screen for renaming one gateway. The DID passed in the fragment arguments selects the
 * gateway's ID and current name from tbGatewayList, and that name fills the edit box. Saving
 * writes the edited name back to the row with that gateway ID. Both save and back then pop the
 * fragment back stack.
 */
package com.melrato.change.form;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.UI_Focus_Disable;

public class ChangeGW_Form extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;	
	private EditText edt_gw_name;
	private String GW_NM="";
	private String GatewayID="";
	/**
	 * Static, so one value is shared by every instance and can be read by IsDID_Available without
	 * an instance.
	 */
	private static String get_DID_Str="";

	/**
	 * InitialSetting must run before the DID_Denounce check because it sets get_DID_Str; when the
	 * check returns true, null is returned and InitialSet never wires the buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa=super.getActivity();
	    ll=(LinearLayout)inflater.inflate(R.layout.a_change_gw_nm ,container , false);
		InitialSetting();
		if(QuaretorMain_1.DID_Denounce(get_DID_Str))
		   {return null;}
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
        UI_Focus_Disable.FloatWindow_Disable(fa);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Loads only when both the host intent and the arguments exist, otherwise the fields keep
	 * their empty defaults; only the first matching row is read, and a null column leaves its
	 * field as "".
	 */
	private void InitialSetting(){
    	Intent intent=fa.getIntent();
    	Bundle bundle_1=getArguments();
    	if(intent!=null && bundle_1!=null) {
    	   get_DID_Str=bundle_1.getString("DID");
    	   Cursor cur=Infos.singleton().W_db_Open("Run","select GatewayID, GatewayNM from tbGatewayList where DID_Str = ?",new String[]{get_DID_Str},MyApp.mContext, true, null, "");
    	   cur.moveToFirst();
    	   if(cur.getCount()>0){
    		 if(cur.getString(0)!=null)
             GatewayID=cur.getString(0);
    		 if(cur.getString(1)!=null)
    	     GW_NM=cur.getString(1);   		 
    	   }
    	   cur.close();
    	}
	}
		
  private void InitialSet(){
    QuaretorMain_1.ll_head.setVisibility(View.GONE);	
    ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
	
    edt_gw_name=(EditText)ll.findViewById(R.id.edt_gw_name);
    edt_gw_name.setText(GW_NM);
    
    ImageButton r_Btn=(ImageButton)ll.findViewById(R.id.rightMenuBtn);
    ImageButton l_Btn=(ImageButton)ll.findViewById(R.id.leftMenuBtn);
    l_Btn.setImageResource(R.drawable.a_back_n);
    l_Btn.setVisibility(View.VISIBLE);
    l_Btn.setOnClickListener(onBackPress);	 
    ((TextView)ll.findViewById(R.id.titleText)).setText(R.string.UI_change_gw_name);	
	r_Btn.setVisibility(View.VISIBLE);
	r_Btn.setImageResource(R.drawable.a_save_n);	
	r_Btn.setOnClickListener(onConfirm);	
  }
     
  /**
   * The name is checked after trimming but stored untrimmed, so "  Hall " keeps its spaces; an
   * empty or all-space entry skips the update yet still leaves the screen.
   */
  View.OnClickListener onConfirm=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
           ContentValues gw_cv=new ContentValues();
           String GW_name=edt_gw_name.getText().toString();
		   if(GW_name!=null){
		      if(!GW_name.trim().equals("")){
		         gw_cv.put("GatewayNM", GW_name);
		         Infos.singleton().W_db_Open("Update", "GatewayID= ?", new String[]{GatewayID}, MyApp.mContext, false, gw_cv, "tbGatewayList");
		      }  
		   }
		   // The listener ignores its view argument, so passing null reuses the back behaviour.
		   onBackPress.onClick(null);
		}	  
   };
  
   View.OnClickListener onBackPress=new View.OnClickListener(){
	@Override
	public void onClick(View v) {
	   fa.getSupportFragmentManager().popBackStack();
	}
  };
  
  /**
   * Checks the DID last loaded by any instance and discards the result.
   */
  public static void IsDID_Available(){
	  QuaretorMain_1.DID_Denounce(get_DID_Str);
  }
	  
}
