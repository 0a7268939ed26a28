/*
 * Shows and edits three IFTTT switches stored as "0" or "1" text in the tbParam table, plus a
 * masked secret key. onCreateView inflates the layout, binds views and listeners, sets up the
 * header, then calls GetValue. GetValue reads the table, forces every switch off while no secret
 * key is stored, and redraws the check images. Each switch handler refuses with a message while
 * the key is empty; otherwise it writes the inverted value and calls GetValue again, so after each
 * write the screen shows what was read back from the table. The key row opens a Single_Form
 * fragment.
 */
package quaretor.wifi.ifttt;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.change.form.Single_Form;
import com.melrato.keybutler.ota.storage.Infos;

public class IFTTT_Activity extends Fragment{
	
	private FragmentActivity fa;
	private LinearLayout ll;
	private View rl_SecretKey,rl_self_unlock,rl_others_unlock,rl_access_denied;
	private TextView tv_SecretKey;
	private ImageView img_self_unlock,img_others_unlock,img_denied;
	
	/**
	 * Defaults kept when tbParam has no row or a column is null; a stored "1" sets a flag and any
	 * other non-null text clears it.
	 */
	private boolean IsLock=false,IsDenied=false,IsOthers=false;
	/**
	 * Empty means no key is set, which blocks every toggle and makes GetValue force the flags off.
	 */
	private String SecretKey_Str="";	
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {		
		fa = super.getActivity();

		ll = (LinearLayout) inflater.inflate(R.layout.ifttt, container, false);
		// Order matters: Initial_set binds the views that GetValue and ShowStatus write to, so it
		// must run first.
		Initial_set();
		InitialSet();
		GetValue();
		return ll;
	}
	
	
	@Override public void onPause() {
	    super.onPause();
	    
	}
	
	@Override public void onResume() {
	    super.onResume();
	}	
	
	@Override public void onStop() {
	    super.onStop();
	}
	
	@Override public void onDestroy() {
	    super.onDestroy();
	}	
	
	private void Initial_set(){
		rl_SecretKey=ll.findViewById(R.id.rl_SecretKey);
		rl_self_unlock=ll.findViewById(R.id.rl_self_unlock);
		rl_access_denied=ll.findViewById(R.id.rl_access_denied);
		rl_others_unlock=ll.findViewById(R.id.rl_others_unlock);
		
		
		rl_SecretKey.setOnClickListener(onSecretKey);
		rl_self_unlock.setOnClickListener(onSelf_Unlock);
		rl_access_denied.setOnClickListener(onAccess_Denied);
		rl_others_unlock.setOnClickListener(onOthers_Unlock);
		
		tv_SecretKey=(TextView) ll.findViewById(R.id.tv_SecretKey);
		
		img_self_unlock=(ImageView)  ll.findViewById(R.id.img_self_unlock);
		img_denied=(ImageView)  ll.findViewById(R.id.img_denied);
		img_others_unlock=(ImageView)  ll.findViewById(R.id.img_others_unlock);

	}
	
	private void GetValue(){
		String strSql = "SELECT SecretKey, IFTTT_Lock, IFTTT_Denied, IFTTT_Others FROM tbParam ";
    	Cursor cursor = null;
    	// Only the first row is read, and the query has no WHERE clause, so the table's row order
    	// decides which row that is.
    	cursor = Infos.singleton().W_db_Open("Run", strSql, null, MyApp.mContext, true, null, "");				
    	cursor.moveToFirst();
    	
    	// With no row the flags and key keep their current values, and an empty key then triggers
    	// the reset below.
    	if(cursor.getCount()>0)
    	{	
	    	if (cursor.getString(0)!=null) SecretKey_Str=cursor.getString(0);
	    	if (cursor.getString(1)!=null) IsLock=cursor.getString(1).equals("1")?true:false;
	    	if (cursor.getString(2)!=null) IsDenied=cursor.getString(2).equals("1")?true:false;
	    	if (cursor.getString(3)!=null) IsOthers=cursor.getString(3).equals("1")?true:false;
    	}
    	
    	// Example: key "" with IFTTT_Lock "1" stored sets all three flags false and rewrites the
    	// three columns as "0", so an on-state is not kept without a key.
    	if (SecretKey_Str.equals("")){
    		IsDenied=false;
    		IsLock=false;
    		IsOthers=false;
    		ContentValues Params_Update=new ContentValues();
    		Params_Update.put("IFTTT_Lock", "0");
    		Params_Update.put("IFTTT_Denied", "0");
    		Params_Update.put("IFTTT_Others", "0");
    		Infos.singleton().W_db_Open("Update", "",null, fa, false, Params_Update,"tbParam");
    	}
    	// The cursor is closed after the reset write, then ShowStatus draws the values just
    	// loaded.
    	cursor.close();
    	ShowStatus();
	}
	
		private void ShowStatus(){
			// An empty key leaves the layout's own text in tv_SecretKey; a stored key is never
			// shown, only sixteen asterisks.
			if (!SecretKey_Str.equals("")) tv_SecretKey.setText("****************");
			if (IsLock) img_self_unlock.setImageResource(R.drawable.check_button_c); else img_self_unlock.setImageResource(R.drawable.check_button_n);
			if (IsDenied) img_denied.setImageResource(R.drawable.check_button_c); else img_denied.setImageResource(R.drawable.check_button_n);
			if (IsOthers) img_others_unlock.setImageResource(R.drawable.check_button_c); else img_others_unlock.setImageResource(R.drawable.check_button_n);
		}
	


		private void ShowMsg(){
			// Stores the MyHandler instance in QuaretorMain_1.mMsg before showing the
			// no-secret-key dialog with a single close button.
			QuaretorMain_1.mMsg=MyHandler.getInstance();
			MyHandler.ShowMsg(fa.getString(R.string.ifttt_noSecretKey_title),fa.getString(R.string.ifttt_noSecretKey_cont),
					fa.getString(R.string.close),false,fa);
		}
	
	//-----------------Initial Set
	

	private void InitialSet(){
		//-----隱藏title
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		
		//----- Header
		ImageButton btn=(ImageButton)ll.findViewById(R.id.rightMenuBtn);
		// Only the back button and title stay in this layout's header; QuaretorMain_1's own header
		// is hidden just above.
		btn.setVisibility(View.INVISIBLE);
		
		btn=(ImageButton)ll.findViewById(R.id.leftMenuBtn);
		btn.setImageResource(R.drawable.a_back_n);
		// Unlike the test screen, the back button is visible here, and onBackPress pops the
		// activity's fragment back stack.
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(onBackPress);				
		
		TextView menuTitle =(TextView) ll.findViewById(R.id.titleText);
		menuTitle.setText(R.string.ifttt_title);
	}
	
	
//--------Set Title button_listen
	
	View.OnClickListener onSecretKey=new View.OnClickListener() {
	 	   
        @Override
        public void onClick(View v) {
           Bundle args = new Bundle();
           Single_Form currentFragment = new Single_Form();
           // Opens Single_Form with an empty Bundle; the stored key is reloaded only when
           // onCreateView or a toggle calls GetValue again.
           Fragment_Initial.Initial_FragParam(fa , currentFragment, args ,true,"Single_FormFragment");
       }
    };
    
	View.OnClickListener onSelf_Unlock=new View.OnClickListener() {
	 	   
        @Override
        public void onClick(View v) {
           if (SecretKey_Str.equals("")) ShowMsg();
           else{
        	   ContentValues Params_Update=new ContentValues();          	   
        	   // The value written is the opposite of the flag last read, so IsLock true writes
        	   // "0"; GetValue then rereads it, and the check image follows the table rather than
        	   // a local toggle.
        	   if (IsLock) Params_Update.put("IFTTT_Lock", "0");
        	   else Params_Update.put("IFTTT_Lock", "1");
				
				Infos.singleton().W_db_Open("Update", "",null, fa, false, Params_Update,"tbParam");
				GetValue();
           }
       }
    };  
    
    View.OnClickListener onOthers_Unlock=new View.OnClickListener() {
	 	   
        @Override
        public void onClick(View v) {
           if (SecretKey_Str.equals("")) ShowMsg();
           else{
        	   ContentValues Params_Update=new ContentValues();          	   
        	   // Same toggle pattern as self unlock, on the IFTTT_Others column.
        	   if (IsOthers) Params_Update.put("IFTTT_Others", "0");
        	   else Params_Update.put("IFTTT_Others", "1");
				
				Infos.singleton().W_db_Open("Update", "",null, fa, false, Params_Update,"tbParam");
				GetValue();       	   
           }
       }
    };    
	
    View.OnClickListener onAccess_Denied=new View.OnClickListener() {
   	   
	       @Override
	       public void onClick(View v) {
	          if (SecretKey_Str.equals("")) ShowMsg();
	          else{
	       	   ContentValues Params_Update=new ContentValues();
	      	   
	       	   // Same toggle pattern, on the IFTTT_Denied column.
	       	   if (IsDenied) Params_Update.put("IFTTT_Denied", "0");
	       	   else Params_Update.put("IFTTT_Denied", "1");
					
				Infos.singleton().W_db_Open("Update", "",null, fa, false, Params_Update,"tbParam");             	  
	       	   GetValue(); 
	          }
	      }
	   };  
	 
	
	View.OnClickListener onBackPress=new View.OnClickListener() {
	 	   
        @Override
        public void onClick(View v) {
           fa.getSupportFragmentManager().popBackStack();
        }
    };    
    
}
