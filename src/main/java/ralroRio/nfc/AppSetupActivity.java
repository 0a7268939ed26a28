/*
 * Runs the app's NFC entry page: it checks login and device support when created, then hands each
 * scanned tag to one of several flows chosen by shared state in MyApp and GlobalVar. onCreate
 * prepares parameters, the database and the pending intent used for foreground dispatch, then
 * feeds the launching intent to onNewIntent. onNewIntent reads the first NDEF record, sets
 * GlobalVar.MimeType and routes on MyApp.StartPairing, MyApp.NowState and the payload. Results
 * come back through MyHandler_top as message codes, which call ShowInfo to build a result dialog
 * from tbDeviceList. Timers on mHandlerTime close the page and clear GlobalVar.BlockSync.
 */
package ralroRio.nfc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import quaretor.server.xml.ParamConvert;
import quaretor.server.xml.parameter_HardCode;

import norviRix.ClientSocket;

import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.P2P_Activity;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.Register_Info_Main;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_DB_Check_Write;
import nfc.api.API_Device_Oriented;
import nfc.api.API_MimeTypeParse;
import nfc.api.API_PRCProcess;
import nfc.api.API_Pairing;
import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.Sync_Response;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Besides the lifecycle, it is the adapter's NDEF push source: createNdefMessage builds the
 * outgoing message, and the push-complete callback does nothing.
 */
public class AppSetupActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback   {

	/**
	 * Static, so every instance shares one handle; ShowAlertDialogAnd3Button reopens it from
	 * helper if it has been closed.
	 */
	private static SQLiteDatabase W_db;
	private API_DBHelper helper;
	public static NfcAdapter mAdapter;	
    private NdefMessage Push_msg;
    public static String MAC_addr,Wifi_mac;
    /**
     * Runs the page-close and sync-unblock timers. A Handler made without a Looper binds to the
     * thread that builds the activity, so these Runnables run on the UI thread.
     */
    private Handler mHandlerTime = new Handler() ;
    /**
     * Passed to API_Device_Oriented.MainFlow so results come back as message codes; onCreate and
     * the socket branch replace it with a fresh MyHandler_top.
     */
    private Handler mMsg = new MyHandler_top();
    private CustomDialog dlg;
    public static PendingIntent mPendingIntent;
    public static PopupWindow pop;
	private boolean GoBT=false;
	private String TAG = "ViewTag";
	public static String PassFirst = "First";
	public static int IsFirst=1;
	int ActivityID=0;
	/**
	 * Starts as 16 zero bytes and is replaced by the MainFlow result or by message code 2;
	 * ShowInfo hex-encodes it to find the device row and icon.
	 */
	private byte[] DID_byte = new byte[16];

	// closes the page unless an IPA admin flow is running
	private Runnable timerRun_Count_Down = new Runnable() {
		@Override
		public void run() {
			if(!MyApp.NowState.equals("IPA_Admin_Start")){
				AppSetupActivity.this.finish();
				MyApp.NowState="";
			}
		}
	};

	// releases the sync block set when an intent is handled
	private Runnable timerRun_Sync_Block = new Runnable() {
		@Override
		public void run() {
			GlobalVar.BlockSync=false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent= getIntent();
		intent.getAction();
		intent.getData();
		
		// Loads the parameter list before the hard-coded fallback check below reads
		// MyApp.getParam.
		ParamConvert paramConvert=new ParamConvert(MyApp.mContext);
		paramConvert.GetParam_List("Xml.txt",false);
		String SendMsg="AppSetupAct: \n";
		file_stream.writeText_continue("Info1", "State.txt", SendMsg,true);
		
		String CreatID="First";
		
		LogShow.Log_Show("SysTime", CreatID+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

		TransferDB transferDB=new TransferDB(this);
		LogShow.Log_Show("SysTime", "TransferDB:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		new API_PRCProcess(this);
		LogShow.Log_Show("SysTime", "API_PRCProcess:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		new Sync_Response(this);
		LogShow.Log_Show("SysTime", "Sync_Response:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

	 	try{
	 		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
	 		LogShow.Log_Show("SysTime", "KeyguardManager:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
	 		// Read once here; a locked screen later makes the page finish instead of handling the
	 		// launching intent.
	 		boolean isLocked = km.inKeyguardRestrictedInputMode();
		 	mAdapter = NfcAdapter.getDefaultAdapter(this);

		    MyApp.simNum = MyApp.AssignSIMNO();
    		
    		LogShow.Log_Show("SysTime", "mAdapter:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

	    	helper = new API_DBHelper(this);

		    W_db = helper.getWritableDatabase();
		    API_DBHelper.tableCreate(this);

		    LogShow.Log_Show("SysTime", "API_DBHelper.tableCreate:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

		    // Hard-coded parameters are written only when no parameter set is loaded or its FW_Ver
		    // list is empty.
		    if(MyApp.getParam==null||MyApp.getParam.FW_Ver.size()==0)
		    	parameter_HardCode.WriteHardCode();

		    LogShow.Log_Show("SysTime", "parameter_HardCode:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		    
		    LogShow.Log_Show("SysTime", "Before getLogin().equals:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

		    // Any login flag other than "1" leaves the page. NowState becomes ChangeUserNM, which
		    // also stops the BLE branch below from processing the intent, because onCreate keeps
		    // running after finish().
		    if(!Infos.singleton(this).getLogin().equals("1")){
		    	LogShow.Log_Show("SysTime", "After getLogin().equals:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

		        MyApp.NowState="ChangeUserNM";
		        String getAccount="";
		        Intent intent1 = getIntent();
		        if(intent1!=null){
		        	getAccount = intent1.getStringExtra("Account");
		        }
		        // The "LoginOK" extra shows a confirmation dialog whose close button opens
		        // registration. Without it, registration starts at once unless the current list
		        // page is ValidatePage.
		        if(getAccount!=null&&getAccount.equals("LoginOK")){
		        	final a_CustomDialog dlg = new a_CustomDialog(AppSetupActivity.this);
		    		dlg.show();
		    		dlg.setTitleText(getString(R.string.success));
		    		dlg.setMessageText("\n"+getString(R.string.logout_OK_cont));
		    		dlg.setPositiveButton(R.string.close, new a_CustomDialog.onPositiveClickListener() {
		    			@Override
		    			public void onClick(boolean check) {
		    	    		Intent intent = new Intent();
		    	    		intent.setClass(AppSetupActivity.this, Register_Info_Main.class);
		    	    		startActivity(intent);	
		    	    		dlg.dismiss();
		    	    		AppSetupActivity.this.finish();
		    			}
		
		    		},false,R.string.cancel);
		        }else{
			        if(MyApp.ListPage==null||(MyApp.ListPage!=null&&!MyApp.ListPage.equals("ValidatePage"))){
			        	SendMsg="getAccount.equals(LoginOK)\n";
			    		file_stream.writeText_continue("Info1", "State.txt", SendMsg,true);
			    		Intent registerIntent = new Intent();
			    		registerIntent.setClass(this, Register_Info_Main.class);
			    		startActivity(registerIntent);
			        }
		    		
		    		this.finish();
		        }

		        MyApp.ClosePage="";
		    }

		    LogShow.Log_Show("SysTime", "Before API_DB_Check_Write.DBInitialWrite:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		    
		    try{
		    	// Wrapped in its own try, so a failed initial write is logged and setup still goes
		    	// on to the NFC and BLE steps.
		    	API_DB_Check_Write.DBInitialWrite(null,this);
		    }catch(Exception e){
		  		new LogException(e,"API_DB_Check_Write.DBInitialWrite");	
		    }
		    
		    LogShow.Log_Show("SysTime", "After API_DB_Check_Write.DBInitialWrite:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

	    	// SINGLE_TOP makes foreground dispatch deliver tags to this running instance through
	    	// onNewIntent. FLAG_MUTABLE lets the system add the tag extras to the intent.
	    	mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		    boolean hasBLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		    LogShow.Log_Show("SysTime", "hasBLE:"+hasBLE+", "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		    
		    // Both BLE hardware and API level 18 or newer are needed before any intent is
		    // processed; otherwise an error message code is sent instead.
		    if (hasBLE && (android.os.Build.VERSION.SDK_INT>=18)) {

		   		// Skipped while the login change is pending or the app is restarting from the
		   		// background; the else branch only consumes the background-restart marker.
		   		if (!(MyApp.NowState.equals("ChangeUserNM"))&&!(MyApp.State_ReStart.equals("back_ground"))){

		    		try{
			    		LogShow.Log_Show("SysTime", "Before get Intent:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			    		
			    		// The launching intent is processed only when no sync block is active and
			    		// the main page is not closing. If the keyguard is up, the state is reset
			    		// and the page closes.
			    		if(!GlobalVar.BlockSync&&!(MyApp.NowState.equals("closeMain")))
			    			if (!isLocked){
					        	onNewIntent(this.getIntent());
					        }else{
					            MyApp.NowState="";
					            finish();
					        }
			    					    			
		    		}catch(Exception e){
    					new LogException(e,"Before get Intent:");
    					finish();
		    		}   
		        	 		        	
		    	}else{
		    		LogShow.Log_Show("SysTime", "MyApp.State_ReStart assing blank"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

		    		MyApp.State_ReStart="";
		    	}

	        } else {
	        	LogShow.Log_Show("SysTime", "android.os.Build.VERSION.SDK_INT<18:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
	        	MyApp.SupportBLE=false;
	        	
	        	mMsg = new MyHandler_top();	 
				Message message = new Message();
				
				// The API level is checked first. For example, a device on API 17 gets code 7 and
				// UnsupportVersion even if it has BLE. Only API 18 or newer without BLE gets code
				// 8.
				if(android.os.Build.VERSION.SDK_INT<18){
					message.what = 7;
					GlobalVar.ErrorStatus="UnsupportVersion";
				}else if(!hasBLE){
					message.what = 8;
					GlobalVar.ErrorStatus="UnsupportBLE";
				}

				mMsg.sendMessage(message);	
	        }

	    }catch(Exception e){		    	
	    	LogShow.Log_Show("SysTime", "Excpetion :"+e.toString()+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
	    	new LogException(e,"AppSetupActivity.create");	
			// The database is closed only on failure; in normal use it stays open until the helper
			// is closed in onDestroy.
			if(W_db!=null)
				W_db.close();
	    }
	}
	
	@Override
	public void onPause(){
		try {
			super.onPause();
			// Foreground dispatch may be active only while the activity is resumed, so it must be
			// turned off here to match the enable in onResume.
			if(mAdapter!=null)
				mAdapter.disableForegroundDispatch(this);
		} catch (Exception e) {
			new LogException(e,"AppSetupActivity.onPause()");	
		}
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		LogShow.Log_Show("SysTime", "AppSetup onResume"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

		try {
		    mAdapter = NfcAdapter.getDefaultAdapter(this);	   
			if(mAdapter!=null){
			    // Registers this activity as the push message source and as the push-complete
			    // listener for each resume.
			    mAdapter.setNdefPushMessageCallback(this, this);
			    mAdapter.setOnNdefPushCompleteCallback(this, this);

			    // A static MAC address, when known, is also pushed as a plain text record built by
			    // newTextRecord.
			    if(MAC_addr!=null){
			        NdefMessage msg = new NdefMessage(new NdefRecord[] {newTextRecord(MAC_addr)});  
			        mAdapter.enableForegroundNdefPush(this, msg);
			    }
			
			    IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			    try {
			        // Accepts NDEF intents of any MIME type. A malformed type is rethrown and
			        // caught by the outer catch, so dispatch is then left disabled.
			        filter.addDataType("*/*");                                
			    }
			    catch (Exception e) {
			    	new LogException(e,"AppSetupActivity.onResume()");	
					throw new RuntimeException("fail", e);
			    }
			      
			    IntentFilter[] mFilters = new IntentFilter[] {
			            filter,
			    }; 
			      
			    // The tech list names only NfcF; tags that are not NDEF are matched only through
			    // this entry.
			    String[][] mTechLists = new String[][]{                             
			    new String[]{ NfcF.class.getName() }};
			         
			    // Uses mPendingIntent from onCreate, so onCreate must have run first. Matched tags
			    // then arrive in onNewIntent.
			    mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists); 
			}
		} catch (Exception e) {
			LogShow.Log_Show("SysTime", "AppSetup onResume Excpetion "+e.toString()+", "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			new LogException(e,"AppSetupActivity.onResume()");
			// A security failure is recorded as NoNFC for the status dialog; other failures are
			// only logged.
			if(e.toString().contains("Security"))
				GlobalVar.ErrorStatus="NoNFC";
		}
	}
	   
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Ends card-ID capture when the page is no longer visible, so a later scan is not treated
		// as a card registration.
		MyApp.GetCardID=false;
	}
	
	@Override
	protected void onDestroy()
	{
		// The dialog is dismissed before the activity goes away so its window is not left attached
		// to a finished activity.
		if (dlg != null && dlg.isShowing())
		{
			dlg.dismiss();
			dlg = null;
		}
		if (helper != null)
		{
			helper.close();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// A touch-down that reaches the activity, meaning one that no child view handled, closes
		// the page.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			this.finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
	   
	  
	public void PassWordOnClick(View view) {
		
	}	
    
  	public void UserOnclick(View view) throws Exception {
  		
  	}
    
  	public void NFC_ExitOnClick(View view) {
  		// Ends the whole app process, not only this activity.
  		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
   		
	@Override
	public void onNewIntent(Intent intent) {
		// While GlobalVar.BlockSync is set, any incoming intent just closes the page. When an
		// intent is accepted, a task is queued that clears the flag two seconds later.
		if(!GlobalVar.BlockSync){
			mHandlerTime.postDelayed(timerRun_Sync_Block,2000);
			try{   
		         
		          super.onNewIntent(intent); //must have
		          String action = intent.getAction();
		          
		          LogShow.Log_Show("SysTime", "action:"+action+", "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		          
		          if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
		                  NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
		                  NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) { //if get intent                	  
		        	  
	        	  		LogShow.Log_Show("SysTime", "inside onNewIntent"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
	        	  	  
		                  // Tag and IsoDep handle are kept in GlobalVar so the pairing and device
		                  // flows below can talk to the card. The IsoDep handle is null when the
		                  // tag does not support IsoDep.
		                  GlobalVar.tag =  intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		                  GlobalVar.myCard = IsoDep.get(GlobalVar.tag);
		                  GlobalVar.MsgID.clear();
	
		                  NdefMessage[] msgs =  getNdefMessages(intent); //try to parse the caught intent by passing it to our method
		                  
		                  // The type of the first record becomes the shared MIME type that later
		                  // decides whether a result dialog is shown.
		                  GlobalVar.MimeType = new String(msgs[0].getRecords()[0].getType());
		                  // The offset is the MIME type length minus 11; for example, a type 20
		                  // characters long gives 9.
		                  GlobalVar.OffSet=GlobalVar.MimeType.length()-(4+7);
		                  API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, "",this);
		                		  
		                  String mData = "";
		     			  try {
		     				 NdefMessage msg=msgs[0];
		     				 NdefRecord NdefR=msg.getRecords()[0]; 
		     				 byte[] Byte_Data=NdefR.getPayload();
		     			    	
		     				// The payload is decoded as UTF-8 and trimmed, then used below to spot
		     				// socket connection data.
		     				mData = new String(Byte_Data, "UTF-8").trim();
		     				} catch (UnsupportedEncodingException e) {
		     					new LogException(e,"AppSetupActivity.onNewIntent");			     						
		     				}
		     				// Card-ID capture runs before the mode branches and does not exclude
		     				// them. The tag UID is hex-encoded and stored through initial_PLM5100.
		     				if(MyApp.GetCardID){
		                        GlobalVar.tag =  intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		     					String CardID=bytesToHexString(GlobalVar.tag.getId());
		     					if(CardID!=null&&!CardID.equals("")){
		     						boolean result=initial_PLM5100(CardID);
		     						if(result)
		     							Toast.makeText(this, R.string.createID_OK_cont, Toast.LENGTH_LONG).show();
		     						else
		     							Toast.makeText(this, R.string.createID_NG_cont, Toast.LENGTH_LONG).show();
		     					}
		     					
		     					MyApp.GetCardID=false;
		     				}
		     				
		    				// The branches below are exclusive and checked in order: pairing, IPA
		    				// admin, running update, firmware start, socket payload, and finally
		    				// the default device flow.
		    				if(MyApp.StartPairing.equals("Start")||MyApp.StartPairing.equals("Motion")) {		    					

		    					try{
	
			    					// Pairing uses the DIN and name fields held in MyApp. Only a
			    					// success without a NoPairing status stops pairing and closes
			    					// the page; an exception also closes it.
			    					boolean PairOK=API_Pairing.PairingProcedure(MyApp.pairing_din.getText().toString(), MyApp.pairing_nm.getText().toString(), GlobalVar.myCard,this);
			                		if(PairOK&&!GlobalVar.ErrorStatus.equals("NoPairing")){
			                    		MyApp.StartPairing="Stop";
			                    		GlobalVar.ErrorStatus="";
			                    		this.finish();
			                		}
	     						}catch(Exception e){
	     							new LogException(e,"AppSetupActivity.onNewIntent");
			    					finish();
	     						}
		    				}else if(MyApp.NowState.equals("IPA_Admin_Start")||
		    						 MyApp.NowPage.equals("IPAPair")){
		    					// Entering through the IPAPair page also sets NowState to
		    					// IPA_Admin_Start, which keeps the countdown timer and handler
		    					// code 3 from closing the page.
		    					try {
		    						MyApp.NowState="IPA_Admin_Start";
		    						DID_byte=API_Device_Oriented.MainFlow("IPA",GlobalVar.myCard, mMsg,true,this,W_db,helper);
		    						
		    					} catch (IOException e) {
		    						new LogException(e,"AppSetupActivity.onNewIntent");			     							
		    					}
		    				}else if(MyApp.NowState.equals("KeepUpdate")){
		    					// nothing to do while an update is running
		    				}else if(MyApp.NowState.equals("StartFW")){
		    					// Firmware start is logged to its own file before MainFlow runs in
		    					// StartFW mode.
		    					String SendMsg="AppSetup_StartFW:"+MyApp.NowState+"\n";
		    					file_stream.writeText_continue("Info", "StartFW.txt", SendMsg,true);
		    					DID_byte=API_Device_Oriented.MainFlow("StartFW",GlobalVar.myCard,mMsg,true,this,W_db,helper);
		    				}else if(mData.length()==53&& 	mData.indexOf(":") == 2 &&
		    						 mData.substring(14, 15).equals(":")){

		    					// The payload must be 53 characters long with ':' at index 2 and
		    					// at index 14; for example, "ab:cdefghijkl:…" of that length
		    					// qualifies. Such a payload goes to ClientSocket after a
		    					// one-second pause.
		    					Thread.sleep(1000);

		    					ClientSocket clientSocket = new ClientSocket(this, mData);
			    				mMsg = new MyHandler_top();	
			    				MyApp.NowState="";
		    				}else{
			    				// The default device flow runs only from an idle or PRC_Push
			    				// state; other states leave the tag unprocessed.
			    				if(MyApp.NowState.equals("")||MyApp.NowState.equals("PRC_Push")){
			    					try {
				    					LogShow.Log_Show("SysTime", "Before Unlock Sync:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			    						DID_byte=API_Device_Oriented.MainFlow("",GlobalVar.myCard, mMsg,true,this,W_db,helper);
				    					LogShow.Log_Show("SysTime", "After Unlock Sync:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			    					} catch (InterruptedException e) {
										new LogException(e,"AppSetupActivity.onNewIntent");				    	    		        									
			    					} catch (IOException e) {
										new LogException(e,"AppSetupActivity.onNewIntent");				    	    		        									
			    					}
			    				}
		    				}

	    				// In auto pairing, the page closes only while pairing has not stopped and
	    				// the main activity is the current page. Otherwise it closes only after a
	    				// pairing error.
	    				if(MyApp.NowState.equals("Auto_Paring")){
							if(!MyApp.StartPairing.equals("Stop")&&MyApp.NowPage.equals("MainActivity"))
			    				this.finish();
			    	    }else{
			    	    	if(MyApp.StartPairing.equals("Error"))
			    	    		this.finish();
			    	    }

		    		  } 
		        else {   
		        	  // Non-NFC intents open the main page with input mode 3 unless a PRC push,
		        	  // missing-TID or PRC message state is active.
		        	  if(!MyApp.NowState.equals("PRC_Push")&&!MyApp.NowState.equals("NO_TID")&&!MyApp.NowState.equals("PRC_ShowMsg")){
		        		  LogShow.Log_Show("SysTime", "No NFC flow :"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		        		  Intent mainIntent = new Intent();
		        		  mainIntent.setClass(this, QuaretorMain_1.class);
		        		  mainIntent.putExtra("input_mode", 3);
		        		  startActivity(mainIntent);
		        		  finish();
		        	  }else if(MyApp.NowState.equals("NO_TID")){
		        		  // Sets the status and a fixed MIME type so the check below shows the
		        		  // NO_TID message instead of closing the page.
		        		  GlobalVar.ErrorStatus="NO_TID";
		        		  GlobalVar.MimeType="melrato/odin";
		        		  LogShow.Log_Show("SysTime", "NO_TID :"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		        	  }else if(!MyApp.NowState.equals("PRC_ShowMsg")){
		        		  // The branches above leave PRC_Push as the only state that reaches here,
		        		  // and it opens the P2P page.
		        		  LogShow.Log_Show("SysTime", "PRC_ShowMsg :"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		        		  Intent p2pIntent = new Intent();
		        		  p2pIntent.setClass(this, P2P_Activity.class);
		        		  startActivity(p2pIntent);
		        		  finish();
		        	  }
		          }
		        
				// The result dialog depends on the MIME type containing the predefined prefix;
				// without it the page closes unless GoBT is set.
				if(GlobalVar.MimeType.indexOf(GlobalVar.MimeType_Predefine)>-1){

					LogShow.Log_Show("SysTime", "GlobalVar.MimeType.indexOf(GlobalVar.MimeType_Predefine)> -1 :"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));

	        			// No dialog is shown during auto pairing, after pairing has stopped,
	        			// during firmware start or update, or after an IPA_OK result.
	        			if(!(MyApp.NowState.equals("Auto_Paring"))&&
	        				!MyApp.StartPairing.equals("Stop")&&
        					 !(MyApp.NowState.equals("StartFW"))&&!GlobalVar.ErrorStatus.equals("IPA_OK")
        					&&!(MyApp.NowState.equals("KeepUpdate"))
        				){
	        					        			
		        			try {		        			
			        			// A PRC MIME type or an IsShown state only resets NowState,
			        			// because that flow has already shown its own message.
			        			if(GlobalVar.MimeType.equals("melrato/odin_PRC")||(MyApp.NowState.equals("IsShown")))
			        				MyApp.NowState="";
			        			else{
			        				String SendMsg="1st Msg ,\n";
			        				file_stream.writeText_continue("Info", "log.txt", SendMsg,true);
			    	            	ShowInfo(GlobalVar.ErrorStatus,false,DID_byte,false);
			    	            	// Removing the pending countdown before reposting it makes
			    	            	// every shown result restart a full five-second close delay.
			    	            	mHandlerTime.removeCallbacks(timerRun_Count_Down);
					        		MyApp.ClosePage="stop";
					        		mHandlerTime.postDelayed(timerRun_Count_Down,5000);
			    					GlobalVar.ErrorStatus="";
			        			}
		        			} catch (Exception e) {
		        				new LogException(e,"AppSetupActivity.onNewIntent");			     					
		        			} 
	
	        			}else if(!MyApp.NowState.equals("Auto_Paring")&&!MyApp.NowState.equals("StartFW"))
	        				MyApp.NowState="";
    	        }else{
		        	if (!GoBT)
		        		finish();
		        	LogShow.Log_Show("SysTime", "GoBT :"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
		        }

				LogShow.Log_Show("SysTime", "AppSetup Final:"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
			}catch(Exception e){
				new LogException(e,"AppSetupActivity.onNewIntent");
				// Any unexpected failure, including a tag with no NDEF messages list, is logged
				// and closes the page.
				finish();
			}
		}else{
			finish();
		}
	}

	NdefMessage[] getNdefMessages(Intent intent){
		String action = intent.getAction();
		NdefMessage[] msgs;
		// Only TAG_DISCOVERED and NDEF_DISCOVERED are read. Any other action, including
		// TECH_DISCOVERED, finishes the activity and returns null.
		if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)||NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if(rawMsgs!=null){
				msgs = new NdefMessage[rawMsgs.length];
				for(int i=0;i<rawMsgs.length;i++){
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			}else{
				// no NDEF content: hand back a single empty record
				byte[] empty = new byte[0];
				// Callers index [0] of the message and [0] of its records; this keeps that
				// indexing valid, and the MIME type then becomes an empty string.
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
				msgs = new NdefMessage[]{new NdefMessage(new NdefRecord[]{record})};
			}
		}else{
			finish();
			msgs = null;
		}
		return msgs;
	}

	public static NdefRecord newTextRecord(String text){
		// Builds an NFC Forum Text record. The status byte's low bits hold the language code
		// length, and its high bit is 0, marking UTF-8.
		byte[] langBytes = Locale.ENGLISH.getLanguage().getBytes(Charset.forName("US-ASCII"));
		byte[] textBytes = text.getBytes(Charset.forName("UTF-8"));
		// status byte carries the length of the language code
		char status = (char) langBytes.length;
		// Layout is status byte, language code, then text. For example, "AB" with language "en"
		// gives 5 bytes: 2, 'e', 'n', 'A', 'B'.
		byte[] data = new byte[langBytes.length + 1 + textBytes.length];
		data[0] = (byte) status;
		System.arraycopy(langBytes, 0, data, 1, langBytes.length);
		System.arraycopy(textBytes, 0, data, langBytes.length + 1, textBytes.length);
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
	}

	public void ShowInfo(String status, boolean showProgress, byte[] didBytes, boolean callThread){
		try {
			// Index 0 holds the title string resource and index 1 holds the message; 0 means none
			// and becomes an empty string.
			int[] resIds = NewShowUI.StateShowUI_New(status);
			String title;
			if(resIds[0]!=0)
				title = getString(resIds[0]);
			else
				title = "";
			String message;
			if(resIds[1]!=0)
				message = getString(resIds[1]);
			else
				message = "";
			// A dialog appears only when both title and message exist. An IPA_OK status instead
			// shortens the close delay to 100 ms.
			if(!title.equals("")&&!message.equals("")){
				if(!GlobalVar.ErrorStatus.equals("IPA_OK")){
					ShowAlertDialogAnd3Button(title, message, "", status, showProgress, didBytes, callThread);
					GlobalVar.ModalID_Str="";
				}else{
					mHandlerTime.removeCallbacks(timerRun_Count_Down);
					mHandlerTime.postDelayed(timerRun_Count_Down,100);
				}
			}
		} catch (Exception e) {
			new LogException(e,"ShowInfo");
		}
	}

	private void ShowAlertDialogAnd3Button(String title, String message, String prefix, String status, boolean showProgress, byte[] didBytes, boolean callThread){
		if(!message.equals("")){
			// Any dialog still showing is replaced, so at most one result dialog is open at a
			// time.
			if(dlg!=null&&dlg.isShowing()){
				dlg.dismiss();
				dlg=null;
			}
			dlg = new CustomDialog(this);
			// In thread mode the countdown is cancelled and the dialog's CallThread runs, with a
			// 500 ms wait before showing.
			if(callThread){
				mHandlerTime.removeCallbacks(timerRun_Count_Down);
				dlg.CallThread();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					new LogException(e,"ShowAlertDialogAnd3Button");
				}
				dlg.show();
			}else
				dlg.show();
			dlg.setProgressBar(showProgress);

			String DID_Str;
			// The device ID is hex-encoded and used both for the icon name and as the tbDeviceList
			// key.
			if(didBytes!=null)
				DID_Str = String_Byte.bytArrayToHex(didBytes);
			else
				DID_Str = "00000000000000000000000000000000";

			if(!status.equals("ComError")&&!status.equals("")&&!DID_Str.equals("00000000000000000000000000000000")){
				String iconName = "icon_admin_lock_"+DID_Str.substring(0, 4);
				// The icon name is "icon_admin_lock_" plus the first four hex characters, looked
				// up in another package's drawables. getIdentifier returns 0 when no such drawable
				// exists.
				int identifier = getResources().getIdentifier(iconName, "drawable", "com.melrato.keybutler");
				dlg.setICon(identifier);
			}

			// W_db is static and can be closed by another instance or by onCreate's error path, so
			// it is reopened from this instance's helper.
			if(!W_db.isOpen())
				W_db = helper.getWritableDatabase();
			Cursor cursor = W_db.rawQuery("select LowBattery, Lock_NickNM, DeviceNM from tbDeviceList where DID_Str='"+DID_Str+"'", null);
			cursor.moveToFirst();
			String lockName;
			// For a known device outside the PRC type, a LowBattery value of "1" replaces title
			// and message with the low-battery text and icon. The lock name is the nickname, or
			// the device name when the nickname is empty.
			if(cursor.getCount()>0&&!GlobalVar.MimeType.equals("melrato/odin_PRC")){
				if(cursor.getString(0).equals("1")){
					title = getString(R.string.Tran_MesBox_cont_Battery);
					String batteryMsg = prefix+title;
					dlg.setMessageICon(R.drawable.icon_low_battery);
					message = title;
				}
				if(!cursor.getString(1).equals(""))
					lockName = cursor.getString(1);
				else
					lockName = cursor.getString(2);
			}else{
				lockName = "";
			}
			// For the PRC MIME type the device name is always used, ignoring any nickname.
			if(GlobalVar.MimeType.equals("melrato/odin_PRC")&&cursor.getCount()>0)
				lockName = cursor.getString(2);

			// OK_icon has three outcomes: "false" shows the denied icon, "true" shows the granted
			// icon, and any other value passes the granted icon with false.
			if(GlobalVar.OK_icon.equals("false"))
				dlg.setGrantedICon(R.drawable.message_denied, true);
			else if(GlobalVar.OK_icon.equals("true"))
				dlg.setGrantedICon(R.drawable.icon_granted, true);
			else
				dlg.setGrantedICon(R.drawable.icon_granted, false);

			// On a granted result the lock name becomes the title. A title longer than 16
			// characters turns off the left icon in either layout.
			if(GlobalVar.OK_icon.equals("true")){
				if(lockName.length()>16)
					dlg.DisableLeftICon();
				dlg.setMessageText("\n"+message+"\n");
				dlg.setTitleText(lockName.trim());
			}else{
				dlg.setMessageText("\n"+message);
				dlg.setTitleText(title);
				if(title.length()>16)
					dlg.DisableLeftICon();
			}

			// An unlock success with no matching device name closes the dialog right after it was
			// built.
			if(lockName.equals("")&&status.equals("Unlock_OK"))
				dlg.dismiss();

			// Closing the dialog ends the page and clears the shared MIME type. If the NFC adapter
			// exists but is off, the NFC settings screen is opened.
			dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() {
				@Override
				public void onClick(boolean check) {
					AppSetupActivity.this.finish();
					GlobalVar.MimeType="";
					if(AppSetupActivity.mAdapter!=null&&!AppSetupActivity.mAdapter.isEnabled()){
						if(Build.VERSION.SDK_INT>=16){
							Intent intent = new Intent("android.settings.NFC_SETTINGS");
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							AppSetupActivity.this.startActivity(intent);
						}else{
							Intent intent = new Intent("android.settings.NFC_SETTINGS");
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							AppSetupActivity.this.startActivity(intent);
						}
					}
				}
			},false,0);
			// The cursor is closed last because lockName and the battery flag are read from it
			// above.
			cursor.close();
		}
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event){
		// Each push gets a new UUID, stored in GlobalVar.uuid_str, so every push's payload
		// differs.
		GlobalVar.uuid_str = UUID.randomUUID().toString();
		// The record type is the current shared MIME type; the payload is MAC_addr followed by the
		// UUID, both as US-ASCII.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType.getBytes(Charset.forName("US-ASCII")),
				new byte[0], (MAC_addr+GlobalVar.uuid_str).getBytes(Charset.forName("US-ASCII")));
		Push_msg = new NdefMessage(new NdefRecord[]{record});
		return Push_msg;
	}

	private String bytesToHexString(byte[] src){
		StringBuilder builder = new StringBuilder("");
		// Null or empty input returns null, not "", which the card-ID caller checks.
		if(src==null||src.length<=0)
			return null;
		char[] buffer = new char[2];
		for(int i=0;i<src.length;i++){
			// Each byte becomes two lowercase hex digits, high nibble first; for example, byte
			// 0xA5 gives "a5". The unsigned shift and the 0x0F mask keep negative bytes correct.
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			builder.append(buffer);
		}
		return builder.toString();
	}

	private boolean initial_PLM5100(String CardID){
		// The query only counts rows to decide between update and insert.
		Cursor cursor = W_db.rawQuery("SELECT * FROM tbMfg_PLM5100", null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
		if(count>0){
			ContentValues values = new ContentValues();
			values.put("CR_UID_Str", CardID);
			// A null where clause updates every row, so an existing table ends with the new card
			// ID in all of its rows.
			W_db.update("tbMfg_PLM5100", values, null, null);
			return true;
		}
		// Both paths return true, so the caller always shows the success toast.
		API_DBHelper.appendMfg_PLM5100(CardID, W_db, "tbMfg_PLM5100");
		return true;
	}

	@Override
	public void onNdefPushComplete(NfcEvent event){
		
	}

	/**
	 * Receives result codes from the device flows on the UI thread. Codes 5 to 8 show the status
	 * dialog with a progress bar, and unknown codes are ignored.
	 */
	class MyHandler_top extends Handler {
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				// Shows the result, then clears NowState unless firmware start is in progress, so
				// the next tag uses the default flow.
				case 1:
					ShowInfo(GlobalVar.ErrorStatus,false,DID_byte,false);
					if(!MyApp.NowState.equals("StartFW"))
						MyApp.NowState="";
					break;
				// msg.obj carries the device ID as a String. A non-empty ID also marks
				// State_ReStart as "true", and an empty or null ID clears DID_byte.
				case 2:
				{
					String did = (String) msg.obj;
					if(did!=null&&!did.equals("")){
						// getBytes uses the platform default charset, so DID_byte holds the
						// characters' bytes, not decoded hex.
						DID_byte = did.getBytes();
						MyApp.State_ReStart="true";
					}else{
						DID_byte = null;
					}
					ShowInfo(GlobalVar.ErrorStatus,false,DID_byte,false);
					break;
				}
				// Does the same as the countdown task: it closes the page unless an IPA admin flow
				// is running.
				case 3:
					if(!MyApp.NowState.equals("IPA_Admin_Start")){
						AppSetupActivity.this.finish();
						MyApp.NowState="";
					}
					break;
				// Forces the Sync_Data status and shows it in thread mode, which cancels the
				// pending close timer.
				case 4:
					GlobalVar.ErrorStatus="Sync_Data";
					ShowInfo(GlobalVar.ErrorStatus,false,DID_byte,true);
					break;
				case 5:
					ShowInfo(GlobalVar.ErrorStatus,true,DID_byte,false);
					break;
				case 6:
					ShowInfo(GlobalVar.ErrorStatus,true,DID_byte,false);
					break;
				case 7:
					ShowInfo(GlobalVar.ErrorStatus,true,DID_byte,false);
					break;
				case 8:
					ShowInfo(GlobalVar.ErrorStatus,true,DID_byte,false);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
}
