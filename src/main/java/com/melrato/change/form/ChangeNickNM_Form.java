/*
 * Shows a screen for editing the nickname tied to one FID. The DID and FID come from the fragment
 * arguments, the current nickname is looked up by FID, and it fills an edit box guarded by a
 * byte-count watcher. Saving writes the trimmed name into the NickNM column of both tbClientList
 * and tbDeleteList for that FID, then pops the fragment off the back stack as back does. The DID
 * sits in a static field shared by every instance.
 */
package com.melrato.change.form;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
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

public class ChangeNickNM_Form extends Fragment {
	private FragmentActivity fa;
	private LinearLayout ll;	
	private EditText edt_gw_name;
	private String Nick_NM="";
	private String get_FID_Str="";
	private static String get_DID_Str="";
	// Keeps the nickname within 16 bytes by dropping the last character
	TextWatcher watcher=new TextWatcher(){
    @Override
    public void afterTextChanged(Editable s) {
    	// Bytes use the platform default charset, UTF-8 on Android, so adding one 3-byte character
    	// after 15 ASCII ones gives 18 bytes and that character is dropped, leaving 15. Deleting
    	// changes the text, which calls this method again until it fits, so a 20-character ASCII
    	// paste ends at 16 characters.
    	if(s.toString().getBytes().length>16){
	    	 s.delete(s.length()-1,s.length() );            		
		 }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

   }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

   }
  };
	/**
	 * InitialSetting sets get_DID_Str before DID_Denounce inspects it; a true result returns null
	 * before the watcher and buttons are attached.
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


	private void InitialSetting(){
    	Intent intent=fa.getIntent();
    	Bundle bundle_1=getArguments();
    	if(intent!=null ) {
    	   get_DID_Str=bundle_1.getString("DID");
    	   get_FID_Str=bundle_1.getString("FID_Str");
    	   Nick_NM=Infos.singleton().getNickNNM(get_FID_Str);    	      		 
    	}
	}
		
  private void InitialSet(){
    QuaretorMain_1.ll_head.setVisibility(View.GONE);	
    ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
	
    edt_gw_name=(EditText)ll.findViewById(R.id.edt_gw_name);
    edt_gw_name .setText(Nick_NM);
    // The watcher is added after setText, so a stored nickname over 16 bytes is shown whole and
    // only later edits are cut.
    edt_gw_name.addTextChangedListener(watcher);  
    
    ImageButton r_Btn=(ImageButton)ll.findViewById(R.id.rightMenuBtn);
    ImageButton l_Btn=(ImageButton)ll.findViewById(R.id.leftMenuBtn);
    l_Btn.setImageResource(R.drawable.a_back_n);
    l_Btn.setVisibility(View.VISIBLE);
    l_Btn.setOnClickListener(onBackPress);	 
    ((TextView)ll.findViewById(R.id.titleText)).setText(R.string.UI_change_nick_name);	
	r_Btn.setVisibility(View.VISIBLE);
	r_Btn.setImageResource(R.drawable.a_save_n);	
	r_Btn.setOnClickListener(onConfirm);	
  }
     
  /**
   * The entry is trimmed and written even when empty, so clearing the box stores an empty
   * nickname; the same value goes to both tables under the same FID, and the screen closes
   * afterwards either way.
   */
  View.OnClickListener onConfirm=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
           ContentValues nm_cv=new ContentValues();
		   String new_NickNM=edt_gw_name.getText().toString().trim();
		   if(new_NickNM!=null){
		     nm_cv.put("NickNM", new_NickNM);
		     Infos.singleton().W_db_Open("Update", "FID_Str= ?", new String[]{get_FID_Str}, MyApp.mContext, false, nm_cv, "tbClientList");
		     ContentValues dl_nm_cv=new ContentValues();
		     dl_nm_cv.put("NickNM", new_NickNM);
		     Infos.singleton().W_db_Open("Update", "FID_Str= ?",  new String[]{get_FID_Str}, MyApp.mContext, false, dl_nm_cv, "tbDeleteList");		     		     
		   }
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
   * Checks the DID last loaded by any instance and ignores the result.
   */
  public static void IsDID_Available(){
	  QuaretorMain_1.DID_Denounce(get_DID_Str);
  }
  
}
