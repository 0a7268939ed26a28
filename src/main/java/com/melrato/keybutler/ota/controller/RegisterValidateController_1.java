/*
 * An Android activity that takes the validation code sent to the address passed in the "Account"
 * extra and submits it through login_backup.SendValidate on a worker thread. On success it writes
 * login flags to tbParam and clears local tables, then either finishes the activity or starts an
 * automatic download. UI work from other threads goes through two handlers: message codes sent to
 * the MyHandler kept in QuaretorMain_1.mMsg, and the inner MyHandler_top kept in the static mMsg.
 * Other code reaches this screen through the static methods LoginOK, Validate_Close_UnstableWifi,
 * RefreshWait_Validate and RefreshDownLoad_Percentage, which use static views and a handler set in
 * onCreate, so they need the activity to have been created.
 */
package com.melrato.keybutler.ota.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quaretor.server.backup.Download_Convert;
import quaretor.server.backup.Test_download;
import quaretor.server.login_out.login_backup;
import quaretor.server.xml.ScreenLock_LoginHash;
import quaretor.server.xml.parameter_HardCode;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.process_handle.ProcessPriorityThreadFactory;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.UI_Focus_Disable;
import nfc.api.general_fun.file_stream;

public class RegisterValidateController_1 extends Activity{
	/**
	 * Static, like the other static views, so the static methods below can reach it; all of them
	 * are assigned in findViews.
	 */
	private static EditText mCode;
	private TextView mEmail,mMainTitle , confirm_next,tv_resend_code;
	private static ImageButton mConfirm,leftMenuBtn;
	private Button resend_code;
	private static TextView down_percent;
	private static RelativeLayout rl_wait;
	/**
	 * Created at the end of onCreate on the main thread, so the messages it receives are handled
	 * on the UI thread.
	 */
	private static MyHandler_top mMsg;
	private Dialog mDialog;
	
    private String ValidationCode ="";	
    /**
     * nowEmail is copied from getEmail on every resume and is the address both resend paths send
     * to.
     */
    private String nowEmail = "", getEmail = "";
	private AsyncTask<Void, Long, Result> mTask;
	View.OnClickListener onChangeMail_Click = new View.OnClickListener() {
		public void onClick(View v) {
			onChangeEmailClick(null);			
		}
	};
	View.OnClickListener onResend_Click = new View.OnClickListener() {
		public void onClick(View v) {	
			onResendCodeClick(null);
		}
	};
    /**
     * RunValidate starts its own thread, so running this Runnable returns at once.
     */
    public Runnable UI_RunValidate = new Runnable() {			
		@Override
		public void run() {			
			RunValidate(MyApp.mContext);			
		}
	};	
	//--Confirm
	View.OnClickListener onConfirm = new View.OnClickListener() {
		public void onClick(View v) {	
				    // Input is locked before validating; message 3 in MyHandler_top unlocks the
				    // code field again after any failure.
				    UI_Focus_Disable.Foccus_Disable(mCode,RegisterValidateController_1.this,false);
					UI_Focus_Disable.FloatWindow_Disable(RegisterValidateController_1.this);
		            RunValidate(MyApp.mContext);			
				
		}
	};
	//Back 
	View.OnClickListener onBackPress = new View.OnClickListener() {			
		public void onClick(View v) {			
			finish();			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota_register_validate);
		// A MyHandler is built for this activity, then the instance for this activity is stored in
		// QuaretorMain_1.mMsg, through which MsgShow sends its codes.
		new MyHandler(this, null,"","");
		QuaretorMain_1.mMsg = MyHandler.getInstance(this);		
		MyApp.IsFront=true;
		Intent iin = getIntent();
		if (iin != null) {
			Bundle b = iin.getExtras();
			if (b != null) {
				// Stays empty if there are no extras, or becomes null if the bundle lacks
				// "Account"; initEmail then leaves the label unchanged.
				getEmail = b.getString("Account");
			}
		}		
		findViews();
		initCaptionBar();
		mMsg = new MyHandler_top();	
	}
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onBackPressed(){   	 
    		// Back does nothing while IsLoginStatus is true; RunValidate sets it on success and
    		// clears it on every failure path.
    		if (RegisterInfoController_1.IsLoginStatus==false) super.onBackPressed();   
    }
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so nowEmail always matches the current extra before a resend.
		initEmail();
		confirm_next.setTextColor(Color.WHITE);mEmail.setTextColor(Color.WHITE);	
		MyApp.ListPage = "ValidatePage";		
	}	
	@Override
	public void onStop() {
		super.onStop();
		MyApp.NowState ="";		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApp.ListPage ="";		
	}
	
	private void findViews() {
		mCode = (EditText) findViewById(R.id.code);
		mEmail = (TextView) findViewById(R.id.email);
		mConfirm = (ImageButton) findViewById(R.id.rightMenuBtn);
		leftMenuBtn =  (ImageButton)findViewById(R.id.leftMenuBtn); 
		leftMenuBtn.setImageResource(R.drawable.a_back_n); 
		mMainTitle = (TextView) findViewById(R.id.titleText);
		confirm_next = (TextView) findViewById(R.id.confirm_next);
		resend_code = (Button)findViewById(R.id.resend_code);
		tv_resend_code = (TextView)findViewById(R.id.tv_resend_code);
		rl_wait = (RelativeLayout)findViewById(R.id.rl_wait);
		down_percent = (TextView)findViewById(R.id.down_percent);
		leftMenuBtn.setVisibility(View.VISIBLE);			
		leftMenuBtn.setOnClickListener(onBackPress);					
		// Regaining focus re-enables the field that the confirm click disabled.
		mCode.setOnFocusChangeListener(new View.OnFocusChangeListener()	{
    		@Override
    		public void onFocusChange(View v, boolean hasFocus) {
    			if (hasFocus){
    				UI_Focus_Disable.Foccus_Disable(mCode,RegisterValidateController_1.this,true);   				
    		      }   			
    		}
    	});		
	}
	private void initCaptionBar(){		
		findViewById(R.id.leftMenuBtn).setVisibility(View.VISIBLE);																					
		// The right-hand header button stays hidden; confirmation goes through the confirm_next
		// text instead.
		mConfirm.setVisibility(View.INVISIBLE);
		confirm_next.setOnClickListener(onConfirm);	
		mMainTitle.setText(R.string.register);
		tv_resend_code.setOnClickListener(onResend_Click);
		
	}
	private void initEmail(){
		if (getEmail!=null) mEmail.setText(getEmail);
		nowEmail = getEmail;
	}
	/**
	 * Sub_SendCode runs on a thread of its own, and the dialog shows its answer on the UI thread.
	 * Only SUCCESS, CONNECTION_FAILED and SERVER_CRASHED are handled; any other Result throws.
	 */
	public void onResendCodeClick(View v){
		final a_CustomDialog dlg_code = new a_CustomDialog(this);
    	dlg_code.show();
    	dlg_code.setTitleText(MyApp.mContext.getString(R.string.please_wait));
    	dlg_code.setMessageText(MyApp.mContext.getString(R.string.please_wait));
		new Thread(new Runnable() {
			public void run() {
				// Sub_SendCode blocks until the server answers, so it runs here and not on the UI
				// thread.
				final Result result = Sub_SendCode(nowEmail);
				runOnUiThread(new Runnable() {
					public void run() {
						switch (result) {
							case SUCCESS:
								dlg_code.setTitleText(MyApp.mContext.getString(R.string.success));
								dlg_code.setMessageText(MyApp.mContext.getString(R.string.validation_code_resend));				
								break;
							case CONNECTION_FAILED:			
								dlg_code.setTitleText(MyApp.mContext.getString(R.string.connection_failed));
								dlg_code.setMessageText(MyApp.mContext.getString(R.string.connection_failed));																						
								break;
							case SERVER_CRASHED:		
								dlg_code.setTitleText(MyApp.mContext.getString(R.string.connection_failed));
								dlg_code.setMessageText(MyApp.mContext.getString(R.string.connection_failed));								
								break;
							default:
								throw new IllegalArgumentException();
						}		
						// The confirm button is added only after a result is shown, so the wait
						// dialog cannot be dismissed before then.
						dlg_code.setPositiveButton(R.string.confirm,new a_CustomDialog.onPositiveClickListener() {					
							@Override
							public void onClick(boolean isOK) {
								dlg_code.dismiss();								
							}
						}, false, 0);						
					}
				});
			}
		}).start();
	}
	private class CheckDuplicateEmailTask extends AsyncTask<Void, Long, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			// Checks the email stored in Infos, not nowEmail, and keeps only the Result.
			return AccountApi.getPublicInfo(Infos.singleton().getEmail()).result;
		}		
	}	
	/**
	 * Resends the code to nowEmail in the background and reports with a toast; like
	 * onResendCodeClick, any other Result throws.
	 */
	private class ResendTask extends AsyncTask<Void, Long, Result> {

		@Override
		protected com.melrato.keybutler.ota.model.Result doInBackground(Void... params) {
			return SigningApi.sendValidationCode(nowEmail);
		}

		@Override
		protected void onPostExecute(com.melrato.keybutler.ota.model.Result result) {
			switch (result) {
				case SUCCESS:
				Toast.makeText(getApplicationContext(),getString(R.string.validation_code_resend), Toast.LENGTH_LONG).show();
					break;
				case CONNECTION_FAILED:			
					Toast.makeText(getApplicationContext(), getString(R.string.connection_failed), Toast.LENGTH_LONG).show();					
					break;
				case SERVER_CRASHED:		
					Toast.makeText(getApplicationContext(), getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
					break;
				default:
					throw new IllegalArgumentException();
			}
		}	
	}		
	
	/**
	 * Resets IsLogin to "0" and blanks Email in tbParam before closing, so the previous screen can
	 * take a different address.
	 */
	public void onChangeEmailClick(View v){
		ContentValues values = new ContentValues();				
		values.put("IsLogin", "0");
		values.put("Email", "");
		Infos.singleton().W_db_Open("Update","",null,MyApp.mContext,false,values,"tbParam");
		finish();
		
	}
	/**
	 * Validates off the UI thread: an empty code shows message 63 and returns without a server
	 * call; otherwise it sets LoginStatus to "Login", shows message 76 and sends the code. On
	 * success the path depends on the backup flag and IsAutoDownload; on failure, or on any
	 * exception, it clears LoginStatus and IsLoginStatus and posts message 3.
	 */
	public void RunValidate(final Context mContext){
		new Thread(new Runnable() {			
			public void run() {
				
				Message msg_mask = new Message();
				// The check uses the trimmed text, so a code of "   " counts as empty, but the
				// text sent at SendValidate is not trimmed.
				if (mCode.getText().toString().trim().equals("")){
					MsgShow(63);
					UI_Focus_Disable.Foccus_Disable(mCode,RegisterValidateController_1.this,true); 				
					return;
				}
				try	{	
					String Account=Infos.singleton(mContext).getUserName();
					String CountryNum = Infos.singleton().getParamEmail();				
					String mEmail_tmp = mEmail.getText().toString().trim();
					boolean isPassword = Infos.singleton(mContext).getIsPassword();
					boolean IsBackupCloud = Infos.singleton(mContext).getIsBackup();
					GlobalVar.LoginStatus = "Login";					
					MsgShow(76);
					login_backup mlogin = new login_backup(Account, mEmail_tmp, isPassword, IsBackupCloud, mContext);
					boolean IsAutoDownload = false;					
					// For example, a stored login value of "3" turns on the automatic download
					// branch, while "2" does not.
					if (Infos.singleton().getLogin().equals("1") || Infos.singleton().getLogin().equals("3"))
								IsAutoDownload = true;
				    ValidationCode = mCode.getText().toString();
					Result result= mlogin.SendValidate(mCode.getText().toString(),IsAutoDownload);						 
				    if (result== Result.SUCCESS)
				    {
				    	RegisterInfoController_1.IsLoginStatus = true;	
				    	
				    	// With backup off, settings are saved before the tables are deleted, so
				    	// BeforeSaveDB must run first.
				    	if (!Infos.singleton(MyApp.mContext).getIsBackup()){
				    		
				    		BeforeSaveDB();
							ContentValues values = new ContentValues();				
							values.put("IsLogin", "1");	
							values.put("CloudCentric", "0");
							// CloudCentric is written "0" and then "1" in two separate updates, so
							// "1" is the value left stored.
							Infos.singleton().W_db_Open("Update","",null,MyApp.mContext,false,values,"tbParam");
							ContentValues values1 = new ContentValues();				
							values1.put("CloudCentric", "1");
							Infos.singleton().W_db_Open("Update","",null,MyApp.mContext,false,values1,"tbParam");
							TransferDB  mTransferDB = new TransferDB(RegisterValidateController_1.this);
						    mTransferDB.DeleteAllTables();
				    		QuaretorMain_1.StatusPage = "";
				    		GlobalVar.LoginStatus = "";
				    		finish();
				    		mlogin.MSG_Code(24);
				    	}
				    	else{				    		
				    		// This branch neither finishes the activity nor clears LoginStatus;
				    		// the static LoginOK and Validate_Close_UnstableWifi post the messages
				    		// that close the screen.
				    		if (IsAutoDownload)	{					    					    	    			
									 								    	    				
								    file_stream.writeText_continue("Info", "DownTime.txt", "validate download: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n"
								    		, true);
								    Test_download t = new Test_download(mContext);
									t.Start_Download();
				    		}
				    		else{				    											       											         										       																       
				    		
				    			// Unlike the no-backup path, this branch deletes the tables before
				    			// writing tbParam and also resets TutorialShow to "0".
				    			BeforeSaveDB();//Save the download latest		
					    		TransferDB  mTransferDB2 = new TransferDB(RegisterValidateController_1.this);
					    	    mTransferDB2.DeleteAllTables(); 
					    	    ContentValues values = new ContentValues();
					    	    values.put("TutorialShow", "0");								
								values.put("IsLogin", "1");
								values.put("CloudCentric", "0");
								Infos.singleton().W_db_Open("Update","",null,MyApp.mContext,false,values,"tbParam");						
								ContentValues values1 = new ContentValues();				
								values1.put("CloudCentric", "1");
								Infos.singleton().W_db_Open("Update","",null,MyApp.mContext,false,values1,"tbParam");
								GlobalVar.LoginStatus = "";
								finish();
								mlogin.MSG_Code(24);
				    		}
				    	}
				    }					    
				    else//Wrong Code
					{					    	
				    	// A rejected code only resets state and unlocks the input; other failures
				    	// first show messages 78 and 18.
				    	if (result == Result.REQUEST_DATA_INVALID)
				    	{
				    		GlobalVar.LoginStatus = "";
							RegisterInfoController_1.IsLoginStatus = false;
							Message msg = new Message();
							msg.what = 3;
							mMsg.sendMessage(msg);
						   }
				    		
				    		else 
				    			{
				    				MsgShow(78);
				    				MsgShow(18);	
				    				GlobalVar.LoginStatus = "";
									RegisterInfoController_1.IsLoginStatus = false;
									Message msg = new Message();
									msg.what = 3;
									mMsg.sendMessage(msg);
			    				}					    	
					    	
					}
				}	
				catch (Exception e){
					// Any exception, including one thrown by BeforeSaveDB or the database writes,
					// ends here with message 78 and unlocked input.
					new LogException(e,"RunValidate");				
					GlobalVar.LoginStatus = "";
					MsgShow(78);
					RegisterInfoController_1.IsLoginStatus = false;
					Message msg = new Message();
					msg.what = 3;
					mMsg.sendMessage(msg);
				}				
			}
		}).start();	
	}
	/**
	 * Shows message 20, reloads the hard-coded parameters with IsUnderXML cleared, queues a
	 * Request_UpdateAccount and starts the login-hash write. It then polls IsXML_LoginHashDone
	 * once per second until it returns true. The check runs before each sleep, so a call blocks
	 * for at least one second and must stay off the UI thread.
	 */
	public static void BeforeSaveDB()
	{
		Download_Convert.Show_Msg(20, true);//MSG show download status
		boolean tmp  = false;
		parameter_HardCode.IsUnderXML = false;
		parameter_HardCode.getXml();				
		Request_UpdateAccount account = new Request_UpdateAccount(MyApp.mContext);
		PendingRequestMaker.singleton(MyApp.mContext).put(account);
		ScreenLock_LoginHash.CheckLoginHash_Block(); //To XML
		// Wait until the login hash has been written to XML
		while(tmp==false){
			tmp= Infos.singleton().IsXML_LoginHashDone();
			try{Thread.sleep(1000);}catch(Exception ef){new LogException(ef);}    						
		}    	        	            				           	       	
	}
	/**
	 * Touches views directly, so it must be called on the UI thread.
	 */
	public static void RefreshWait_Validate(){
		rl_wait.setVisibility(View.VISIBLE);
		mConfirm.setVisibility(View.INVISIBLE);
	}	
	public static void RefreshWait_Validate_Close(){
		rl_wait.setVisibility(View.GONE);		
	}
	/**
	 * Posting to mMsg moves the dialog work onto the UI thread, so this can be called from any
	 * thread.
	 */
	public static void Validate_Close_UnstableWifi(){
	    Message msg = new Message();
        msg.what = 2;//Unstable Wi-Fi dialog
        mMsg.sendMessage(msg);
	}
	/**
	 * A new Message is made for each call, because a Message cannot be sent twice. The handler is
	 * fetched again each time and stored in QuaretorMain_1.mMsg.
	 */
	private void MsgShow(int input){
		Message msg_mask = new Message();
		msg_mask.what = input;		
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(msg_mask);
	}
	public static void RefreshDownLoad_Percentage(int input)
    {    	
		// Also touches the view directly; for example, 45 shows "45%".
		down_percent.setText(Integer.toString(input)+"%");
    }
	/**
	 * Message 1 makes MyHandler_top finish the activity.
	 */
	public static void LoginOK(){
	    Message msg = new Message();
	    msg.what = 1;
	    mMsg.sendMessage(msg);
	}
	/**
	 * Code 1 finishes the activity, code 2 shows the unstable Wi-Fi dialog and finishes once it is
	 * confirmed, and code 3 unlocks the code field; other codes are only passed to the base
	 * Handler.
	 */
	class MyHandler_top extends Handler{	    		
	@Override
    public void handleMessage(Message msg) {	   	    
	    	 switch (msg.what){
	    	 case 1://after Login 
	    		finish();	    			    		  	        						
	    		 break;
	    	 case 2:
	    		 final a_CustomDialog dlg_close = new a_CustomDialog(RegisterValidateController_1.this);
	    		 dlg_close.show();
	    		 dlg_close.setTitleText(MyApp.mContext.getString(R.string.Wifi_Fail_title));
	    		 dlg_close.setMessageText(MyApp.mContext.getString(R.string.Wifi_Issue_cont));
	    		 dlg_close.setPositiveButton(R.string.confirm,new a_CustomDialog.onPositiveClickListener() {						
						@Override
						public void onClick(boolean isOK) {							
							dlg_close.dismiss();
							finish();							
						}
					}, false, 0);	    		 
	    		 break;
	    	 case 3:					
	    		 UI_Focus_Disable.Foccus_Disable(mCode,RegisterValidateController_1.this,true); 		
				 break;
	    		 
	    	 }		
	    	super.handleMessage(msg);
	    	}	    	   	
	}	
	/**
	 * Submits the send to a new cached pool and blocks on get(). The result starts as
	 * CONNECTION_FAILED, so if get() throws, for example because the send call itself threw, that
	 * value is returned after logging.
	 */
	public static Result Sub_SendCode(final String SendCode) {
		ExecutorService executorService = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory(1));
		Future<Result> mOTAlog = executorService.submit (new Callable<Result>() {	   		
			@Override
			public Result call() {								
				return SigningApi.sendValidationCode(SendCode);				
			}
		});
		Result result = Result.CONNECTION_FAILED;
		try {			
			result = mOTAlog.get();						
		} catch (Exception e) {				
			 new LogException(e);
		}	
		return result;
		
    }
}
