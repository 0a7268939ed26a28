/*
 * A fragment for adding a user code or a code card to a lock: onCreateView reads the lock DID and
 * mode from its arguments, takes access-right data handed over through
 * AccessRight.temp_AccessData, and shows either the password fields or the card buttons. In
 * password mode, onSend checks the two typed codes, queues an "AddPassWord" Wi-Fi request and
 * records the new client and its access rights in Infos. In card mode, the command button starts a
 * Bluetooth scan for the lock, and a broadcast handled by IPA_Reciver then moves the user on to
 * the sync button. The receiver is registered in onResume and unregistered in onPause, so they
 * must stay paired.
 */
package quaretor.wifi.comm;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.comm_request;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_Password_BLE_way;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.GuestAccessLockInfo;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class IPA_Pass_Activity extends Fragment {
	private FragmentActivity fa;
	/**
	 * DID of the target lock; its first four characters pick the model entry that holds the code
	 * limits.
	 */
	private String get_DID_Str = "";
	private LinearLayout ll;
	private LinearLayout ll_type_password;
	private LinearLayout ll_type_card;
	private LinearLayout ll_Accessright;
	private TextView tv_LockNM;
	private TextView tv_access;
	private MyButton ipa_command;
	private MyButton ipa_sync;
	private TextView tv_Code_digit;
	private TextView edt_initPassCode;
	private TextView edt_finalPassCode;
	private TextView etd_userNM;
	private Button SendBtn;
	private byte[] AccessData;
	/**
	 * Static, so the mode outlives this instance and is shared by every instance of the fragment.
	 */
	private static String IPA_Mode = "";
	private BroadcastReceiver IPA_receive;
	/**
	 * Position of this lock's model in MyApp.getParam lists; it selects the digit and length
	 * limits used by Initial_set, onSend and the watcher.
	 */
	private int Index =0;
	private BluetoothAdapter mBluetoothAdapter = null ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_password_client, container, false);
			
			Intent i = fa.getIntent();
			Bundle b = getArguments();
        if(i!=null){
        	get_DID_Str = b.getString("DID");
        	// The key includes a trailing space; OnAccessClick writes the same key back, so both
        	// must stay identical.
        	IPA_Mode = b.getString("Command_OTA_IPA ");
        	Index = MyApp.getParam.ModelID.indexOf(get_DID_Str.substring(0,4));
        }
		
        //顯示上一頁傳過來的資料
        if(AccessRight.temp_AccessData==null){
        	new AccessRight(fa);
        	AccessRight.temp_AccessData = AccessRight.Std_AccessData;
        }
		AccessData=AccessRight.temp_AccessData;
		// Clearing the static handoff stops a later screen from picking up this data; the fragment
		// keeps its own reference in AccessData.
		AccessRight.temp_AccessData = null;
        int AccessMode = GuestAccessLockInfo.getAccessMode(AccessData);
        
		
		Initial_set();
		Infos GDB = Infos.singleton(fa);
		String LockNM = GDB.getLockNameByDID(get_DID_Str);
		tv_LockNM.setText(LockNM);
		tv_access.setText(AccessMode);
		
		// The mode moves StatusPage from "Client_Access_IPA" to the card or password page; the
		// other branches leave it unchanged.
		if(QuaretorMain_1.StatusPage.equals("Client_AccessC") || QuaretorMain_1.StatusPage.equals("Client_AccessP")){
			
		}else if(QuaretorMain_1.StatusPage.equals("Client_Access_IPA")){
			if(IPA_Mode!=null && IPA_Mode.equals("Command_IPA")){//新增密碼卡
				QuaretorMain_1.StatusPage ="Client_IPA_Card";
			}else if(IPA_Mode!=null && IPA_Mode.equals("Command_IPA_Pass")){//新增密碼
				QuaretorMain_1.StatusPage ="Client_IPA_Password";
			}
		}else{
			if(IPA_Mode!=null && IPA_Mode.equals("Command_IPA")){//新增密碼卡
				
			}else if(IPA_Mode!=null && IPA_Mode.equals("Command_IPA_Pass")){//新增密碼
				
			}
		}	
		
		return ll;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Each onResume builds a new receiver, so this call must undo that registration before the
		// next resume registers another.
		this.fa.unregisterReceiver(IPA_receive);
	}
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter mFilter01 = new IntentFilter( "com.android.IPA_1st") ;
		IPA_receive = new IPA_Reciver();
		this.fa.registerReceiver(IPA_receive, mFilter01);
		mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
		EnableBlueTooth();		
		
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	private void Initial_set(){
		SendBtn = (Button) ll.findViewById(R.id.SendBtn);
		SendBtn.setOnClickListener(onSend);
		
		tv_Code_digit = (TextView)ll.findViewById(R.id.tv_Code_digit);
		
		edt_initPassCode = (EditText) ll.findViewById(R.id.edt_initPassCode);
		edt_finalPassCode = (EditText) ll.findViewById(R.id.edt_finalPassCode);
		etd_userNM = (EditText) ll.findViewById(R.id.etd_userNM);
		
		tv_LockNM = (TextView) ll.findViewById(R.id.tv_LockNM);
		tv_access = (TextView) ll.findViewById(R.id.tv_access);
		
		ll_Accessright = (LinearLayout) ll.findViewById(R.id.ll_Accessright);
		View ll_Role = ll.findViewById(R.id.ll_AR_Type);
		ll_Role.setVisibility(View.GONE);//取消role設定
		// Devices with protocol below 7 open the access-right editor; protocol 7 and above get
		// OnAccess_4byte_Click instead.
		if(GlobalVar.DeviceProtocol<7){
			ll_Accessright.setOnClickListener(OnAccessClick);
		}else{
			ll_Accessright.setOnClickListener(OnAccess_4byte_Click);
		}
		ll_type_password = (LinearLayout)ll.findViewById(R.id.ll_type_password);
		ll_type_card = (LinearLayout)ll.findViewById(R.id.ll_type_card);
		ipa_command = (MyButton) ll.findViewById(R.id.ipa_command);
		ipa_sync = (MyButton) ll.findViewById(R.id.ipa_sync);
		// Only one of the two layouts is shown: password fields for "Command_IPA_Pass", card
		// buttons for "Command_IPA"; any other mode leaves both as the layout defines them.
		if(IPA_Mode!=null && IPA_Mode.equals("Command_IPA_Pass")){
			ll_type_password.setVisibility(View.VISIBLE);
			ll_type_card.setVisibility(View.GONE);
			// Builds the allowed digit range for the hint, e.g. a model with min digit 1 and max
			// digit 6 shows "1 ~ 6".
			String Code_digit = MyApp.getParam.code_min_digit.get(Index) + " ~ "+MyApp.getParam.code_max_digit.get(Index);
			tv_Code_digit.setText(String.format(fa.getString(R.string.IPA_EdtCode), Code_digit));
			// One watcher serves both code fields, so each field is filtered by the same model
			// limits.
			edt_initPassCode.addTextChangedListener(watcher);
			edt_finalPassCode.addTextChangedListener(watcher);
		}else if(IPA_Mode!=null && IPA_Mode.equals("Command_IPA")){
			ll_type_password.setVisibility(View.GONE);
			ll_type_card.setVisibility(View.VISIBLE);
			ipa_command.setOnClickListener(onIPACommand_Click);
			ipa_sync.setOnClickListener(onIPA_Sync_Click);
			// The sync button starts disabled and dimmed; IPA_Reciver enables it once the lock
			// reports the first step.
			ipa_sync.setClickable(false);
			ipa_sync.setTextColor(ipa_sync.getTextColors().withAlpha(100));
			ipa_sync.setAlpha((float)100);
		}
		
	}

	View.OnClickListener onSend = new View.OnClickListener() {
		public void onClick(View view) { 
			
			String pwd1 = edt_initPassCode.getText().toString();
			String pwd2 = edt_finalPassCode.getText().toString();
			String userNM = etd_userNM.getText().toString();
			boolean FullCode = true;
			// Validation stops at the first failure: a blank user name is reported before the
			// length check. The maximum length is not checked here because the watcher already
			// trims longer input.
			if(userNM.equals("")){
				FullCode = false;
				
				MyHandler.ShowMsg(fa.getString(R.string.Msg_FieldWrong_title), fa.getString(R.string.Msg_FieldWrong_General_cont), fa.getString(R.string.close), false, fa);
			}else if(pwd1.length()<MyApp.getParam.code_min_length.get(Index)||pwd2.length()<MyApp.getParam.code_min_length.get(Index)){
				FullCode = false;
				String s_range=MyApp.getParam.code_min_length.get(Index) + " - "+ MyApp.getParam.code_max_length.get(Index) ;
				MyHandler.ShowMsg(fa.getString(R.string.IPA_CodeLength_title), String.format(getString(R.string.IPA_CodeLength_cont),s_range), fa.getString(R.string.close), false, fa);
			}
			
			if(!FullCode)	return;
			
			// Both entries must match exactly before anything is sent or stored.
			if(pwd1.equals(pwd2)){
				password_class cp = new password_class();
				cp.PWD = TransferCode(pwd2);
				cp.Access_Data = AccessData;
				cp.UserNM = userNM;
				// Queues the add-password request for this lock over Wi-Fi and starts the service
				// that processes pending requests.
				comm_request.Wifi_Comm(get_DID_Str, cp.FID_Str, "AddPassWord", 0, 0, cp,null, fa,"");
				PendingRequestService.start(fa);
				// Keeps the request object in a static field so the Bluetooth path can reach the
				// same password.
				a_Password_BLE_way.temp_Password = cp;
				String FID_Str = cp.FID_Str;
				byte[] FID = String_Byte.HextoByteArray(FID_Str);
				byte[] Bflash_DID = String_Byte.HextoByteArray(get_DID_Str);
				int sn = Infos.singleton(fa).getAddCommSN(get_DID_Str,1);
				String Lock_Name = Infos.singleton(fa).getLockNameByDID(get_DID_Str);
				String AR_Type = cp.AR_Type;
				// Both bytes of the client row's property array are set to 0xFF, and the same
				// array is stored with the access rights below.
				byte []Pro_ary = new byte[2];
				Pro_ary[0] = (byte) 0xFF;
				Pro_ary[1] = (byte) 0xFF;
				// Records the new code user in tbClientList under this lock, using the FID carried
				// by cp and the sequence number from getAddCommSN.
				Infos.singleton().appendClientList(
	        			Bflash_DID, Lock_Name, Pro_ary, userNM, "Y", "",
						System.currentTimeMillis(), "",
						"","","","P", FID, FID_Str, "P",
						null, null, null,
						0,0,"","","","C", sn, "1","1",AR_Type,"tbClientList");
				
				byte[] Flash_Name = null;
				AccessRight.ByteToDBAccess(AccessData, Flash_Name, get_DID_Str, FID_Str, Pro_ary, "");
				
				MyHandler.ShowMsg(fa.getString(R.string.CodeSuccess_title), fa.getString(R.string.CodeSuccess_cont), fa.getString(R.string.close), false, fa);
				// Posts a refresh event so other screens reload the lists that now hold the new
				// client.
				CoreDB.RefreshUI event_RefreshUI = new CoreDB.RefreshUI("Refresh",true);
				MyApp.handler_event_UI.post(event_RefreshUI);
			}else{
				MyHandler.ShowMsg(fa.getString(R.string.IPA_NoMatchCode_title), fa.getString(R.string.IPA_NoMatchCode_cont), fa.getString(R.string.close), false, fa);
			}			
		}
	};
	
	View.OnClickListener OnAccessClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Converts the raw access bytes into an AccessData object and opens the access-right
			// editor with it, the mode and the DID.
			AccessData cp = AccessRight.ToAccessData(AccessData);
			Bundle b3 = new Bundle();
			b3.putSerializable("ACCESS_DATA",cp);
			b3.putInt("access_mode",GuestAccessLockInfo.getAccessMode(AccessData) );
			b3.putString("Command_OTA_IPA ", IPA_Mode);
			b3.putString("DID", get_DID_Str);
			AccessRightActivity nc = new AccessRightActivity();             
			Fragment_Initial.Initial_FragParam(fa, nc, b3,true ,"AccessRightActivityFragment");
		}
	};
	View.OnClickListener OnAccess_4byte_Click = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	View.OnClickListener onIPACommand_Click = new View.OnClickListener() {
		public void onClick(View v) {
			mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
			// Stops here if Bluetooth is off; EnableBlueTooth has already shown the prompt.
			if(!EnableBlueTooth())return;
			int Index_Lock = new ParamConvert(MyApp.mContext).getIndexByDID(get_DID_Str);
        	if(Index_Lock>-1){
        		// Only for locks whose manufacturer code name is "codelocks" with the 50-card
        		// popup flag set to "1": rows for this DID whose SN_Str is not "0000" are counted,
        		// and 51 or more block the scan with a cancelable warning, while exactly 50 still
        		// proceeds.
        		if(MyApp.getParam.manufacturer_code_name.get(Index_Lock).equals("codelocks") && MyApp.getParam.popup_for_adding_more_than_50_cards.get(Index_Lock).equals("1")){
        			int i_Sn = 0;
        			Cursor c = Infos.singleton().W_db_Open
        					("Run","select * from tbClientList where SN_Str<> '0000' and DID_Str= ? ", new String[]{get_DID_Str}, MyApp.mContext, true,null,"");
                    i_Sn = c.getCount();
                    c.close();
    				if(i_Sn>50){
    					new MyHandler(fa, null,"",get_DID_Str);
    					QuaretorMain_1.mMsg = MyHandler.getInstance();
    						
    					MyHandler.ShowMsg(fa.getString(R.string.Card_50_title), fa.getString(R.string.Card_50_cont), fa.getString(R.string.cancel), true, fa);
    					return;
    				}
        		}
        	}
			ClearGlobal_Var Cancel_Global = new ClearGlobal_Var();
			GlobalVar.ManualLock = true;
			// The scan side reads the access data through this static field, so it is set before
			// the scan starts.
			AccessRight.temp_AccessData = AccessData;
			// API level 21 and above use AutoScan_21; older releases use AutoScan; both get the
			// DID and "Command_IPA".
			if (Build.VERSION.SDK_INT >= 21) { // 5.0以上
    			new AutoScan_21(true,get_DID_Str,"Command_IPA");
    		}else{
			new AutoScan(true,get_DID_Str,"Command_IPA");
    		}	
			
			
			// The handler for this DID is stored in QuaretorMain_1.mMsg before the cancelable dialog
			// is shown.
			new MyHandler(fa, null,"",get_DID_Str);
			QuaretorMain_1.mMsg = MyHandler.getInstance();
				
			MyHandler.ShowMsg(fa.getString(R.string.IPA_SetLock), fa.getString(R.string.IPA_SearchLock), fa.getString(R.string.cancel), true, fa);
		}
	};
	View.OnClickListener onIPA_Sync_Click = new View.OnClickListener() {
		public void onClick(View v) {
			mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
			// Sync uses the same Bluetooth check, then sets both BLE command flags to "Sync_Only"
			// before showing the cancelable dialog.
			if(!EnableBlueTooth())return;
			ClearGlobal_Var Cancel_Global = new ClearGlobal_Var();
			GlobalVar.ManualLock = true;
			GlobalVar.ble_Comm="Sync_Only";//實作 Sync_Only
			GlobalVar.ble_Comm_Scan="Sync_Only";//實作 Sync_Only
			
			new MyHandler(fa, null,"",get_DID_Str);
			QuaretorMain_1.mMsg = MyHandler.getInstance();
			MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title), fa.getString(R.string.SyncOnly_cont), fa.getString(R.string.cancel), true, fa);
		}
	};
	/**
	 * Reacts to the "com.android.IPA_1st" broadcast by dimming and disabling the command button
	 * and enabling the sync button, so sync can follow only after that step.
	 */
	private class IPA_Reciver extends BroadcastReceiver{
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	ipa_command.setTextColor(ipa_command.getTextColors().withAlpha(100));
	    	ipa_command.setAlpha((float)100);
	    	ipa_command.setClickable(false);
	    	ipa_sync.setTextColor(ipa_sync.getTextColors().withAlpha(255));
	    	ipa_sync.setAlpha((float)255);
	    	ipa_sync.setClickable(true);
		}   	
	}
	TextWatcher watcher = new TextWatcher() {
	   @Override
	   public void afterTextChanged(Editable s) {
	        // Checks only the newest character: a digit outside the model's min and max digit is
	        // removed and the allowed range shown, e.g. with max digit 6, typing 8 is deleted.
	        if(s.length()>0){
	           // Integer.parseInt throws NumberFormatException if the last character is not a
	           // digit.
	           if(Integer.parseInt(s.subSequence(s.length()-1, s.length()).toString())>(MyApp.getParam.code_max_digit.get(Index)) || Integer.parseInt(s.subSequence(s.length()-1, s.length()).toString())<(MyApp.getParam.code_min_digit.get(Index)))
	           {
	              s.delete(s.length()-1, s.length());
	              String Code_digit = MyApp.getParam.code_min_digit.get(Index) + " - "+MyApp.getParam.code_max_digit.get(Index);
	              MyHandler.ShowMsg(fa.getString(R.string.IPA_CodeScope_title), String.format(getString(R.string.IPA_CodeScope_cont),Code_digit), fa.getString(R.string.close), false, fa);            
	           }
	           // After the digit check, input longer than the model's maximum length loses its
	           // last character, so the field never exceeds that length.
	           if(s.toString().getBytes().length>(MyApp.getParam.code_max_length.get(Index)))
	           {
	              s.delete(s.length()-1, s.length());
	           }
	        }
	   }
	   @Override
	   public void beforeTextChanged(CharSequence s, int start, int count,
	     int after) {
	   }
	   @Override
	   public void onTextChanged(CharSequence s, int start, int before,
	     int count) {
	   }
	  };
	  //**************password數字轉換**************
	  private byte[] TransferCode(String Password){
		 byte[] s_ary = new byte[Password.length()];
		 for(int i=0;i<Password.length();i++){
			 // Each character must be a digit, otherwise Integer.valueOf throws
			 // NumberFormatException.
			 switch(Integer.valueOf(Password.substring(i, i+1))){
			 	case 0: s_ary[i] = (byte) 0x00;break;
			 	case 1: s_ary[i] = (byte) 0x01;break;
			 	case 2: s_ary[i] = (byte) 0x02;break;
			 	case 3: s_ary[i] = (byte) 0x03;break;
			 	case 4: s_ary[i] = (byte) 0x04;break;
			 	case 5: s_ary[i] = (byte) 0x05;break;
			 	case 6: s_ary[i] = (byte) 0x06;break;
			 	case 7: s_ary[i] = (byte) 0x07;break;
			 	case 8: s_ary[i] = (byte) 0x08;break;
			 	case 9: s_ary[i] = (byte) 0x09;break;
			 }
		 }
		 return s_ary;
	 }
	//判斷藍芽是否打開
	private boolean EnableBlueTooth(){
        MyApp.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ;
        // When the adapter is off, BLE_Block is cleared and a dialog offers a button that asks the
        // system to enable Bluetooth with request code 1; the method returns false, so the caller
        // stops and the user presses again after enabling.
        if (!mBluetoothAdapter.isEnabled()){
         MyApp.BLE_Block =false;
              CustomDialog Dialog1 = new CustomDialog(fa);
              Dialog1.show();
              Dialog1.setMessageText(R.string.Tran_UI_EnableBT_cont1);
              Dialog1.setTitleText(R.string.Tran_UI_EnableBT_title);
              Dialog1.setProgressBar(false);
              Dialog1.setPositiveButton(R.string.setting, new CustomDialog.onPositiveClickListener(){
               @Override
               public void onClick(boolean Use_yn) {
                                   Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE) ;
                                   startActivityForResult(enableBT,1);
               }
                            }, true, R.string.cancel);
              return false;
        }
        
        return true;
  }
	 
}
