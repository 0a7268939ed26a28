/*
 * Presents a sign-in and create-account form, stores the password and cloud-backup switches in the
 * tbParam table through Infos, and runs register, login and forgot-password requests on background
 * threads through login_backup. Workers report back by posting Message codes: codes 1 and 2 go to
 * the static MyHandler_top mMsg, and other codes go through MyHandler.getInstance() to
 * QuaretorMain_1.mMsg. Views, handlers and the success dialog that static methods reach (rl_wait,
 * down_percent, the password fields, mEmail, dlg, mMsg) are static, so those methods only work
 * once onCreate has run findViews and set mMsg. A successful login ends in ShowOK_Msg, whose close
 * button restarts the app at AppSetupActivity in a cleared task.
 */
package com.melrato.keybutler.ota.controller;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import quaretor.server.backup.Test_download;
import quaretor.server.login_out.login_backup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.CustomDialog.onPositiveClickListener;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.ui.Dialogs;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.UI_Focus_Disable;
import nfc.api.general_fun.file_stream;

import ralroRio.nfc.AppSetupActivity;

public class RegisterInfoController_1 extends Activity{
    // main button
    View.OnClickListener onConfirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The application context is used with NEW_TASK and CLEAR_TASK, so the existing task,
        	// including this activity, is replaced by AppSetupActivity.
        	Intent intent = new Intent(MyApp.mContext,AppSetupActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			MyApp.mContext.startActivity(intent);
        }
    };

    // enable ota
    private CompoundButton.OnCheckedChangeListener onEnableOtaChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean otaEnabled) {
            // Checked shows and enables the email row; unchecked clears the email text and hides
            // the row.
            if(otaEnabled){
                enableOta();
            }else{
                disableOta();
            }
        }
    };
    
    // Back
    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Routing through onBackPressed makes the on-screen back button obey the same
        	// IsLoginStatus lock as the hardware back key.
        	onBackPressed();
        }
    };
    
    // Enable Password
    View.OnClickListener onPassCheck = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			ContentValues data = new ContentValues();
			// The stored IsPassword flag, not the checkbox image, decides the direction. Turning
			// the password off needs a confirmation and also turns backup off, since onBackupCheck
			// will not switch backup on without a password. Turning it on happens at once, with no
			// dialog.
			if (Infos.singleton(MyApp.mContext).getIsPassword()) {
				final CustomDialog dialog = new CustomDialog(RegisterInfoController_1.this);
				dialog.show();
				dialog.setMessageText(R.string.noPassword_cont);
				dialog.setTitleText(R.string.noPassword_title);
				dialog.setPositiveButton(R.string.yes, new onPositiveClickListener() {
					@Override
					public void onClick(boolean check) {
						cb_enablePass.setImageResource(R.drawable.check_button_n);
						cb_backupCloud.setImageResource(R.drawable.check_button_n);
						edt_1stPass.setVisibility(View.GONE);
						edt_2ndPass.setVisibility(View.GONE);
						//Update to DB
						data.put("IsPassword", "0");
						data.put("IsBackup", "0");
						// Both flags are written in one tbParam update, so the stored state and
						// the two checkbox images change together.
						Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
					}
				}, true,0);
			} else {
				cb_enablePass.setImageResource(R.drawable.check_button_c);
				edt_1stPass.setVisibility(View.VISIBLE);
				edt_2ndPass.setVisibility(View.VISIBLE);
				//Update to DB
				data.put("IsPassword", "1");
				Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
			}
		}
	};

	// Enable BackupCloud
	View.OnClickListener onBackupCheck = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With a password set, the click toggles backup, asking for confirmation only when
			// turning it off. Without a password, a click while backup is off shows the "password
			// first" message, and a click while backup is on does nothing.
			if (Infos.singleton(MyApp.mContext).getIsPassword()) {
				if (Infos.singleton().getIsBackup()) {
					final CustomDialog dialog = new CustomDialog(RegisterInfoController_1.this);
					dialog.show();
					dialog.setMessageText(R.string.noBackup_cont);
					dialog.setTitleText(R.string.noPassword_title);
					dialog.setPositiveButton(R.string.yes, new onPositiveClickListener() {
						@Override
						public void onClick(boolean check) {
							cb_backupCloud.setImageResource(R.drawable.check_button_n);
							//Update to DB
							ContentValues data = new ContentValues();
							data.put("IsBackup", "0");
							Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
							cb_backupCloud.setImageResource(R.drawable.check_button_n);
						}
					}, true,0);
				} else {
					cb_backupCloud.setImageResource(R.drawable.check_button_c);
					//Update to DB
					ContentValues data = new ContentValues();
					data.put("IsBackup", "1");
					Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
				}
			} else {
				if(!Infos.singleton().getIsBackup()){
					MyHandler.ShowMsg(getString(R.string.PasswordFirst_title),getString(R.string.PasswordFirst_cont),getString(R.string.close),false,RegisterInfoController_1.this);
				}
			}
		}
	};

	// Create Acount
	View.OnClickListener onCreate_Account = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// CreateAccount makes CheckColumn demand every field. It also makes the next onSignIn
			// click only switch the layout back instead of logging in, because onSignIn checks the
			// flag and then clears it.
			CreateAccount = true;
			LayoutParams LP = (RelativeLayout.LayoutParams) rl_sing_in.getLayoutParams();
			// onSignIn removes this left-alignment rule again when the form returns to sign-in
			// mode.
			LP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tv_sign_in.setVisibility(View.GONE);
			tv_create_account.setVisibility(View.GONE);

			tv_sign_in.setOnClickListener(onSignIn);
			//Show
			findViewById(R.id.name).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_create_account).setVisibility(View.VISIBLE);
			findViewById(R.id.edt_2ndPass).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_enablePass).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_backupCloud).setVisibility(View.VISIBLE);
			//Hidden
			findViewById(R.id.tv_forgot_pass).setVisibility(View.GONE);
			//Enable to Password and Cloud
			ContentValues data = new ContentValues();
			data.put("IsPassword", "1");
			data.put("IsBackup", "1");
			Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
			GetDB_Data();
		}
	};
	
	// Sign in
	View.OnClickListener onSignIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// The layout is first reset to sign-in mode. Logging in only happens when the form was
			// already in sign-in mode, so from the create-account view the first tap switches
			// modes and a second tap logs in.
			tv_sign_in.setTextColor(Color.WHITE);
			UI_Focus_Disable.Foccus_Disable(edt_1stPass,RegisterInfoController_1.this,false);
			UI_Focus_Disable.Foccus_Disable(edt_2ndPass,RegisterInfoController_1.this,false);
			UI_Focus_Disable.FloatWindow_Disable(RegisterInfoController_1.this);
			//Show
			LayoutParams LP = (RelativeLayout.LayoutParams) rl_sing_in.getLayoutParams();
			LP.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	edt_1stPass.setVisibility(View.VISIBLE);
			tv_sign_in.setTextColor(getResources().getColor(R.color.table_content_text_color));
			//Hidden
			findViewById(R.id.name).setVisibility(View.GONE);
			findViewById(R.id.edt_2ndPass).setVisibility(View.GONE);
			findViewById(R.id.rl_enablePass).setVisibility(View.GONE);
			findViewById(R.id.rl_backupCloud).setVisibility(View.GONE);
			findViewById(R.id.tv_create_account).setVisibility(View.GONE);
			findViewById(R.id.tv_forgot_pass).setVisibility(View.VISIBLE);
			//Sign in
			if(CreateAccount==false){
				if(CheckColumn()){
					boolean EnablePass = Infos.singleton(MyApp.mContext).getIsPassword();
					boolean EnableBackup = Infos.singleton(MyApp.mContext).getIsBackup();
					///Check Account have been signup already?
					MyApp.register_email=mEmail.getText().toString().trim();
					///
					String account_db = Infos.singleton().getParamEmail();
					// Validate is true when backup is on and the stored account email is null,
					// empty or different from the typed one. For example, with backup on, stored
					// "a@x" and typed "b@x", RunLogin opens the validation screen. With the same
					// email typed, it completes the login directly.
					if(EnableBackup &&  //Backup will enable
							(account_db == null || account_db.equals("") || !account_db.equals(MyApp.register_email))){
						RunLogin(MyApp.register_nm,MyApp.register_email,EnablePass,EnableBackup,edt_1stPass.getText().toString(),true,RegisterInfoController_1.this);
					}else{
						RunLogin(MyApp.register_nm,MyApp.register_email,EnablePass,EnableBackup,edt_1stPass.getText().toString(),false,RegisterInfoController_1.this);
					}
				}
			}
			CreateAccount = false;
        }
	};
	
	// Create Account
	View.OnClickListener onNext = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// This listener is attached to tv_create_account, so that label is the submit button
			// for a new account. Setting CreateAccount before CheckColumn selects the full
			// registration checks.
			CreateAccount = true;
			if(CheckColumn()){
				boolean EnablePass = Infos.singleton(MyApp.mContext).getIsPassword();
				boolean EnableBackup = Infos.singleton(MyApp.mContext).getIsBackup();
				MyHandler handler1 = new MyHandler(RegisterInfoController_1.this,null,"","");
				// The wait dialog's handler is installed as QuaretorMain_1.mMsg before the worker
				// starts, so codes posted during registration reach this dialog.
				QuaretorMain_1.mMsg = handler1.getInstance();
				handler1.ShowMsg(getString(R.string.please_wait),getString(R.string.SyncOnly_cont),getString(R.string.cancel),true,RegisterInfoController_1.this);
				///
				MyApp.register_nm=mName.getText().toString().trim();
				MyApp.register_email=mEmail.getText().toString().trim();
				RunRegister(MyApp.register_nm,MyApp.register_email,EnablePass,EnableBackup,RegisterInfoController_1.this,false);
			}
		}
	};
	
	// Forget Password
	View.OnClickListener onForget = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(CheckColumn()){
				final boolean IsPass = Infos.singleton(MyApp.mContext).getIsPassword();
				final boolean IsBackup = Infos.singleton(MyApp.mContext).getIsBackup();
				// PleaseWait posts code 23 through the shared MyHandler before the request thread
				// starts.
				PleaseWait();
				MyApp.register_nm=mName.getText().toString().trim();
				MyApp.register_email=mEmail.getText().toString().trim();
				new Thread(new Runnable() {
					public void run() {
						login_backup clistserver = new login_backup(
								MyApp.register_nm, MyApp.register_email,IsPass,IsBackup,
								RegisterInfoController_1.this);
						Result returncode = clistserver.forgetPass(MyApp.register_email);
						// Only REQUEST_DATA_INVALID produces a message (code 38) from this
						// activity; other results post nothing here.
						if(returncode==Result.REQUEST_DATA_INVALID){
							///SendMsgRegister
							SendMsgCode(38);
							///
						}
					}
				}).start();
			}
		}
	};
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	private static a_CustomDialog dlg;
	/**
	 * Created in onCreate on the UI thread, so LoginOK_UI posted to it runs on the main thread.
	 */
	private static Handler handler_loginOK;
	private static RelativeLayout rl_wait;
	private RelativeLayout rl_backupCloud,rl_enablePass,rl_previous,rl_sing_in;
	private static TextView down_percent;
	private TextView mEmailTitleColon,tv_previous;
	private TextView mMainTitle,tv_sign_in,tv_create_account;
	private ImageButton mConfirm;
	private ImageButton leftMenuBtn;
	private ImageView cb_enablePass,cb_backupCloud;
	private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	private static final int REQUEST_EXTERNAL_STORAGE = 2;
	private static EditText edt_1stPass,edt_2ndPass;
	private TextView tv_forgot_pass;
	private TextView mEmailTitle,tv_app_version;
	/**
	 * Set true when a login with backup starts its download, and cleared by message code 1. While
	 * true, back presses are ignored.
	 */
	public static boolean IsLoginStatus=false;
	private EditText mName;
	private static EditText mEmail;
	/**
	 * True while the form is in create-account mode; it selects which fields CheckColumn requires.
	 */
	private boolean CreateAccount = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_register_info);
		//
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Runtime permissions exist only from API 23. There, an explanation dialog comes first,
		// and its close button requests coarse location. onRequestPermissionsResult then continues
		// to the storage permission.
		if (currentapiVersion >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				final CustomDialog dialog1 = new CustomDialog(RegisterInfoController_1.this);
				dialog1.show();
				dialog1.setMessageText(R.string.GPS_cont);
				dialog1.setTitleText(R.string.GPS_title);
				dialog1.setPositiveButton(R.string.close, new onPositiveClickListener() {
					@Override
					public void onClick(boolean check) {
						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
					}
				}, false,0);
			}
		}
		//
		MyApp.IsLogin_Var = false;
		// MyApp.IsLogin_Var is cleared each time the screen is created.
		MyApp.IsLogin_Var = false;
		handler_loginOK=new Handler();
		MyHandler handler1 = new MyHandler(this,null,"","");
		// Installs a MyHandler bound to this activity as QuaretorMain_1.mMsg, so codes posted
		// through SendMsgCode are shown here.
		QuaretorMain_1.mMsg = handler1.getInstance(this);
		// findViews must run before GetDB_Data, initCaptionBar and initOTASection, because they
		// all use the views it looks up.
		this.findViews();
		GetDB_Data();
		initCaptionBar();
		initOTASection();
		if (isGhost())
			showGhostDialog();
		// LoginOK and RunRegister's code 2 post to this static handler, so they depend on onCreate
		// having reached this line.
		mMsg = new MyHandler_top();
		// An intent extra LoginInfo_TYPE of "CreateAccount" opens the screen straight in
		// create-account mode by calling the listener with a null view, which it does not use.
		String purpose = getIntent().getStringExtra("LoginInfo_TYPE");
		if(purpose!=null && purpose.equals("CreateAccount")){
			onCreate_Account.onClick(null);
		}
		// dlg must exist here because onResume, which always follows onCreate, calls
		// dlg.isShowing(). A success dialog still showing from the instance this one replaces is
		// kept, so onResume shows the message again.
		if(dlg==null || !dlg.isShowing()) dlg=new a_CustomDialog(this);
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION:
				// Both a grant and a refusal lead to the storage check; a refusal first shows an
				// explanation, and its close button continues the chain.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Call_SD_Permission();
				}else{
					final CustomDialog dialog = new CustomDialog(RegisterInfoController_1.this);
					dialog.show();
					dialog.setMessageText(R.string.GPS_cont_NO);
					dialog.setTitleText(R.string.GPS_title_NO);
					dialog.setPositiveButton(R.string.close, new onPositiveClickListener() {
						@Override
						public void onClick(boolean check) {
							Call_SD_Permission();
						}
					}, false,0);
				}
				break;
			case REQUEST_EXTERNAL_STORAGE:
				// Only an explicit refusal shows a dialog. An empty result array, as after a
				// cancelled request, shows nothing.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
					final CustomDialog dialog = new CustomDialog(RegisterInfoController_1.this);
					dialog.show();
					dialog.setMessageText(R.string.SD_cont_NO);
					dialog.setTitleText(R.string.SD_title_NO);
				}
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	///External_SDCard
	private void Call_SD_Permission(){
		// Only reached from onRequestPermissionsResult, which follows a runtime request, so
		// checkSelfPermission is used on API 23 or later.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			final CustomDialog dialog1 = new CustomDialog(RegisterInfoController_1.this);
			dialog1.show();
			dialog1.setMessageText(R.string.External_SD_cont);
			dialog1.setTitleText(R.string.External_SD_title);
			dialog1.setPositiveButton(R.string.yes, new onPositiveClickListener() {
				@Override
				public void onClick(boolean check) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
				}
			}, false,0);
		}
	}
	/**
	 * Requests both read and write storage together with code REQUEST_EXTERNAL_STORAGE. The answer
	 * arrives in the given activity's onRequestPermissionsResult.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
		}
	}
    /////////////////////////////////////////////////////////////////////////////////////////
	//////////
	@Override
	public void onPause() {
		super.onPause();
		// Copies the typed name and email to MyApp so findViews can refill them in the next
		// instance of this screen.
		MyApp.register_nm = mName.getText().toString().trim();
		MyApp.register_email = mEmail.getText().toString().trim();
	}
	
	@Override
	public void onBackPressed() {
		// While a backup download after login is in progress, the back press is swallowed.
		if(IsLoginStatus==false){
			super.onBackPressed();
		}
	}

	///Resume
	 public void onResume() {
		 super.onResume();
		// onSignIn passes false for the password fields, and here they are passed true again each
		// time the screen returns to the foreground.
		tv_sign_in.setTextColor(Color.WHITE);
		UI_Focus_Disable.Foccus_Disable(edt_1stPass, RegisterInfoController_1.this, true);
		UI_Focus_Disable.Foccus_Disable(edt_2ndPass,RegisterInfoController_1.this,true);
		// dlg is replaced with one bound to this activity before showing, so the dialog's window
		// belongs to the visible instance.
		if(dlg.isShowing()==true){
			dlg = new a_CustomDialog(this);
			ShowOK_Msg();
		}
	 }
	 ///Stop
	 @Override
	 public void onStop(){
		 super.onStop();
		 UI_Focus_Disable.FloatWindow_Disable(this);
	 }
	 ///
	 @Override
	 public void onDestroy(){
		super.onDestroy();
	 }

	private void findViews() {
		mMainTitle = (TextView) findViewById(R.id.titleText);
		mConfirm = (ImageButton) this.findViewById(R.id.rightMenuBtn);
		tv_sign_in = (TextView) findViewById(R.id.sign_in);
		tv_sign_in.setTextColor(Color.WHITE);
		tv_create_account = (TextView) findViewById(R.id.tv_create_account);
		tv_create_account.setTextColor(Color.WHITE);
		tv_previous = (TextView) findViewById(R.id.tv_previous);
		leftMenuBtn =(ImageButton) findViewById(R.id.leftMenuBtn);
		rl_previous = (RelativeLayout) findViewById(R.id.rl_previous);
		
		cb_enablePass = (ImageView) findViewById(R.id.cb_enablePass);
		cb_backupCloud = (ImageView) findViewById(R.id.cb_backupCloud);
		tv_forgot_pass = (TextView) findViewById(R.id.tv_forgot_pass);
		
		tv_app_version = (TextView)findViewById(R.id.tv_app_version);
		
		// The password fields are static; Focus_Normal and the worker in RunRegister read them
		// through the class.
		edt_1stPass = (EditText) findViewById(R.id.edt_1stPass);
		edt_2ndPass = (EditText) findViewById(R.id.edt_2ndPass);
		
		rl_enablePass = (RelativeLayout) findViewById(R.id.rl_enablePass);
		rl_backupCloud = (RelativeLayout) findViewById(R.id.rl_backupCloud);
		
		rl_sing_in = (RelativeLayout) findViewById(R.id.rl_sing_in);
		
		rl_wait = (RelativeLayout) findViewById(R.id.rl_wait);
		down_percent = (TextView) findViewById(R.id.down_percent);

		mName = (EditText) findViewById(R.id.name);
		// Refills the form from values saved in onPause; initOTASection can later overwrite the
		// email with the stored one.
		mName.setText(MyApp.register_nm);
		mEmail = (EditText) findViewById(R.id.email);
		mEmail.setText(MyApp.register_email);
		
		// The version label joins the app_version string with the version name reported by
		// AppInfos.
		tv_app_version.setText(getString(R.string.app_version)+": "+AppInfos.getAppVersionName(this)+"(20231001)");
		////
		edt_1stPass.addTextChangedListener(watcher);
		edt_2ndPass.addTextChangedListener(watcher);
		mEmail.addTextChangedListener(watcher);
		///
		mEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					UI_Focus_Disable.Foccus_Disable(mEmail, RegisterInfoController_1.this,true);
					UI_Focus_Disable.Foccus_Disable(edt_1stPass, RegisterInfoController_1.this,true);
					UI_Focus_Disable.Foccus_Disable(edt_2ndPass,RegisterInfoController_1.this,true);
				}
			}
		});
		
		edt_1stPass.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					UI_Focus_Disable.Foccus_Disable(mEmail, RegisterInfoController_1.this,true);
					UI_Focus_Disable.Foccus_Disable(edt_1stPass, RegisterInfoController_1.this,true);
					UI_Focus_Disable.Foccus_Disable(edt_2ndPass,RegisterInfoController_1.this,true);
				}
			}
		});
		
		edt_2ndPass.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					UI_Focus_Disable.Foccus_Disable(mEmail, RegisterInfoController_1.this,true);
					UI_Focus_Disable.Foccus_Disable(edt_1stPass, RegisterInfoController_1.this,true);
					UI_Focus_Disable.Foccus_Disable(edt_2ndPass,RegisterInfoController_1.this,true);
				}
			}
		});
	}
	
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Set up the on click listeners of the caption bar and the sign-in section.
	 */
	private void initCaptionBar() {
		// tv_sign_in is bound again to the same listener inside onCreate_Account; only these
		// bindings decide what each label does.
		tv_sign_in.setOnClickListener(onSignIn);
		tv_create_account.setOnClickListener(onNext);
		tv_forgot_pass.setOnClickListener(onForget);
		rl_enablePass.setOnClickListener(onPassCheck);
		rl_backupCloud.setOnClickListener(onBackupCheck);
		//
		leftMenuBtn.setOnClickListener(onBackClick);
	}
	
	/**
	 * Initialize ota section, fill in the saved email.
	 */
	private void initOTASection() {
		// A stored email takes priority over the MyApp.register_email value placed by findViews.
		if(Infos.singleton().hasEmail()) {
			mEmail.setText(Infos.singleton().getEmail());
		}
	}
	
	//Get DB Proper
	private void GetDB_Data(){
		// The checkboxes mirror the stored flags. This runs at creation and after onCreate_Account
		// rewrites the flags, so images and database agree.
		if ((Infos.singleton(MyApp.mContext).getIsPassword())) {
			cb_enablePass.setImageResource(R.drawable.check_button_c);
		} else {
			cb_enablePass.setImageResource(R.drawable.check_button_n);
		}
		if ((Infos.singleton(MyApp.mContext).getIsBackup())) {
			cb_backupCloud.setImageResource(R.drawable.check_button_c);
		} else {
			cb_backupCloud.setImageResource(R.drawable.check_button_n);
		}
	}
	
	/**
	 * Show and enable the email field of the ota section.
	 */
	private void enableOta() {
		// mEmailTitleColon must have been assigned before these toggles run, or the colour calls
		// will throw.
		mEmail.setFocusableInTouchMode(true);
		mEmailTitleColon.setTextColor(getResources().getColor(R.color.table_content_text_color));
		mEmail.setVisibility(View.VISIBLE);
		mEmailTitleColon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clear, disable and hide the email field of the ota section.
	 */
	private void disableOta() {
		mEmail.setText("");
		mEmail.setFocusable(false);
		mEmailTitleColon.setTextColor(getResources().getColor(R.color.disabled_2));
		mEmail.setVisibility(View.INVISIBLE);
		mEmailTitleColon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Save all ota info what we validated ok in its own columns of db.
	 * 
	 * @param ota_gcm_id
	 * @return if save data success in DB.
	 */
	private boolean saveOtaInfo(String ota_gcm_id) {
		// The non-short-circuit &= runs all three setters even if an earlier one fails, and the
		// result is true only if each returns true. For example, true, false, true gives false.
		int ota_app_version = AppInfos.getAppVersionCode(this);
		boolean result = true;

        result &= Infos.singleton().setEmail(mEmail.getText().toString().trim());
		result &= Infos.singleton().setGcmRegistrationId(ota_gcm_id);
		result &= Infos.singleton().setAppVersionWhileGcmRegistered(ota_app_version);

		return result;
	}

	/**
	 * Jump to register validate activity.
	 */
	private void goToRegisterValidateActivity() {
		Intent intent = new Intent();
		// The validation screen receives the account under the "Account" extra, taken from
		// MyApp.register_email.
		intent.putExtra("Account", MyApp.register_email);
		intent.setClass(this, RegisterValidateController_1.class);
		this.startActivity(intent);
	}

	private boolean isGooglePlayServicesAvailable() {
		// Any status other than ConnectionResult.SUCCESS, such as missing or outdated services,
		// counts as unavailable.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		return resultCode == ConnectionResult.SUCCESS;
	}

	private boolean isGhost() {
		// Calling equals on the extra only after the null check means a missing extra counts as
		// not ghost and cannot throw.
		String PassRegister = getIntent().getStringExtra("PassRegister");
		if (PassRegister != null && PassRegister.equals("Register"))
			return true;
		else
			return false;
	}

	private void showGhostDialog() {
		Dialogs.showGhostExplanationDialog(this, null);
	}
	
	//Run Register
	public void RunRegister(final String UserNM,final String email,final boolean IsPassword,final boolean IsBackup,final Context mContext,final boolean signUp_wihtoutPass) {
		// With the password disabled, the field is cleared before the worker reads it, so
		// register_opearion receives an empty password.
		if(!IsPassword){
			edt_1stPass.setText("");
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					login_backup clistserver = new login_backup(UserNM, email, IsPassword,IsBackup, mContext);
					//Register
					Result returncode = clistserver.register_opearion(edt_1stPass.getText().toString(),signUp_wihtoutPass);
					// SIGN_UP_NO_PASSWORD is handled by code 2 in MyHandler_top. It asks the user
					// to confirm, then calls RunRegister again with signUp_wihtoutPass set to
					// true.
					if(returncode==Result.SIGN_UP_NO_PASSWORD){
						Message message = new Message();
						message.what = 2;
						mMsg.sendMessage(message);
						return;
					}
					//Check Result
					if (returncode != null && returncode == Result.SUCCESS) {
						///////////////////////////////////////////////////////////////
						// Delete All of Item
						TransferDB transfer = new TransferDB(MyApp.mContext);
						// On success, every local table is deleted before the new name and email
						// are written with IsLogin "2", so data from a previous account does not
						// carry over.
						transfer.DeleteAllTables();
						// Update Param
						ContentValues data = new ContentValues();
						data.put("UseNM", MyApp.register_nm);
						data.put("Email", MyApp.register_email);
						data.put("IsLogin", "2");
						Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
						goToRegisterValidateActivity();
					///////////////////////////////////////////////////////////////
					}
				} catch (Exception e) {
					// Any exception posts code 77 and then code 18, the same pair RunLogin posts
					// for a connection failure, and it resets LoginStatus.
					new LogException(e, "RunRegister");
					///
					SendMsgCode(77);
					SendMsgCode(18);
					///
					GlobalVar.LoginStatus = "";
				}
			}
		}).start();
	}
	
	public void RunLogin(final String UserNM,final String email,final boolean IsPassword,final boolean IsBackup,final String Password,final boolean Validate,final Context mContext) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// LoginStatus is reset to "" on the validation, failure and exception paths.
					// It stays "Login" after the backup-download and direct-login paths.
					GlobalVar.LoginStatus = "Login";
					///
					String new_email = mEmail.getText().toString().trim();
					Infos.singleton(MyApp.mContext).getEmail();
					// The stored account email is read before login, so the later comparison is
					// against the account that was in use before this attempt.
					String email_0 = Infos.singleton(MyApp.mContext).getParamEmail();
					///
					login_backup clistserver = new login_backup(UserNM, email, IsPassword,IsBackup, mContext);
					String test_time=MyApp.mSDF_min.format(new Date(System.currentTimeMillis()));
					// A timestamped line is appended to sign.txt before the server call.
					file_stream.writeText_continue("Info1", "sign.txt","Before LoginResult: "+test_time+"\n", true);
					Result returncode = clistserver.login(email, Password,Validate,IsPassword);
					if (returncode == Result.SUCCESS) {
						ContentValues data = new ContentValues();
						///To Validate Password
						if(Validate==true){
							SendMsgCode(77);
							Intent intent = new Intent();
							intent.putExtra("Account", new_email);
							intent.setClass(RegisterInfoController_1.this, RegisterValidateController_1.class);
							startActivity(intent);
							GlobalVar.LoginStatus="";
							//Update Status
							data.put("IsLogin", "3");
							Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
						}else{
							//Down Load Test
							if ((Infos.singleton(MyApp.mContext).getIsBackup())) {
								file_stream.writeText_continue("Info", "DownTime.txt","Down laod comm: "+ MyApp.mSDF_min.format(new Date(System.currentTimeMillis()))+"\n", true);
								data.put("IsLogin", "4");
								IsLoginStatus = true;
								Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
								Test_download test_load = new Test_download(mContext);
								test_load.Start_Download();
							}else{
								
								RegisterValidateController_1.BeforeSaveDB();
								///
								if(new_email.equals(email_0)==false&&email_0!=null&&email_0.equals("")==false){
									TransferDB transfer = new TransferDB(MyApp.mContext);
									transfer.DeleteAllTables();
								}
								RegisterValidateController_1.BeforeSaveDB();
								////
								data.put("IsLogin", "1");
								if (IsPassword)
									data.put("IsPassword", "1");
								Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
								QuaretorMain_1.StatusPage = "Login";
								clistserver.MSG_Code(24);
							}
						}
					} else {
						///Fail
						clistserver.MSG_Code(77);
						if(returncode == Result.CONNECTION_FAILED){
							clistserver.MSG_Code(18);
						}
						GlobalVar.LoginStatus = "";
						///
						clistserver.MSG_Code(100);
					}
				} catch (Exception e) {
					new LogException(e, "RunLogin");
					///
					SendMsgCode(77);
					SendMsgCode(18);
					///
					GlobalVar.LoginStatus = "";
					///
					SendMsgCode(100);
				}
			}
		}).start();
	}
	
	/**
	 * It will check the column has data or not
	 */
	private boolean CheckColumn() {
		// In create mode with a password, name, email and both passwords must be non-empty and
		// equal; for example, "abc" and "abd" give the mismatch message. In create mode without a
		// password, only name and email are required. In sign-in mode, only the email is required.
		// The checks use untrimmed text, so a field of spaces passes.
		if(CreateAccount){
			if (Infos.singleton(MyApp.mContext).getIsPassword()) {
				//If Password enable
				if (mName.getText().toString().equals("")
						|| mEmail.getText().toString().equals("") 
						|| edt_1stPass.getText().toString().equals("")
						|| edt_2ndPass.getText().toString().equals("")) {
						MyHandler.ShowMsg(getString(R.string.Msg_FieldWrong_title), MyApp.mContext.getString(R.string.Msg_FieldWrong_General_cont), getString(R.string.close),false,RegisterInfoController_1.this);
						return false;
				} else {
					//Check the password if same as or not
					if (!edt_1stPass.getText().toString().equals(edt_2ndPass.getText().toString())) {
						MyHandler.ShowMsg(getString(R.string.Wifi_Fail_title), MyApp.mContext.getString(R.string.PWD_NoMatchCode_cont),getString(R.string.close), false, RegisterInfoController_1.this);
						return false;
					}
				}
			} else {
				if (mName.getText().toString().equals("")
						|| mEmail.getText().toString().equals("")) {
						MyHandler.ShowMsg(getString(R.string.Msg_FieldWrong_title), getString(R.string.Msg_FieldWrong_General_cont), getString(R.string.close),false,RegisterInfoController_1.this);
						return false;
				}
			}
		}else{
			if (mEmail.getText().toString().equals("")){
				MyHandler.ShowMsg(getString(R.string.Msg_FieldWrong_title), getString(R.string.Msg_FieldWrong_General_cont), getString(R.string.close),false,RegisterInfoController_1.this);
				return false;
			}
		}
		return true;
	}
	
	private void PleaseWait(){
		// Posts code 23 through SendMsgCode, so it reaches whichever MyHandler is current.
		SendMsgCode(23);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private void SendMsgCode(int what_msg){
		Message message = new Message();
		message.what = what_msg;
		// The handler is fetched again on every call, so the message goes to the MyHandler most
		// recently installed, not one captured earlier.
		QuaretorMain_1.mMsg = MyHandler.getInstance();
		QuaretorMain_1.mMsg.sendMessage(message);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//Set Refresh
	public static void RefreshWait_Register() {
		try {
			// If this is called before onCreate has run findViews, rl_wait is null; the resulting
			// exception is logged rather than thrown to the caller.
			rl_wait.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			new LogException(e, "RefreshWait_Register");
		}
	}
	///////
	public static void RefreshWait_Register_Close() {
		try {
			rl_wait.setVisibility(View.GONE);
		} catch (Exception e) {
			new LogException(e, "RefreshWait_Register_Close");
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static void RefreshDownLoad_Percentage(int percent){
		// There is no guard here: down_percent must already be set by findViews. A percent of 42
		// shows "42%".
		down_percent.setText(Integer.toString(percent)+"%");
	}
	
	public static void LoginOK(){
		Message message = new Message();
		message.what = 1;
		// Safe to call from a worker thread, because the message is handled on the thread of the
		// handler created in onCreate.
		mMsg.sendMessage(message);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// 在MyHandler內讓UI執行，需先呼叫MyHandler 並使用   Message message = new Message(); + handler.sendMessage
	class MyHandler_top extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 1 queues a Request_CheckApp with PendingRequestMaker, unlocks the back key and
			// shows the success dialog. Code 2 closes the wait message and asks whether to
			// register without a password. Other codes fall through to the base handler.
			switch (msg.what) {
			case 1: 
				Request_CheckApp request_Check_App = new Request_CheckApp("handleMessage(Message msg)");
				PendingRequestMaker.singleton(MyApp.mContext).put(request_Check_App);
				IsLoginStatus = false;
				ShowOK_Msg();
				break;
				case 2:
					MyHandler.CloseMsgAnyWay();
					final CustomDialog dialog = new CustomDialog(RegisterInfoController_1.this);
					dialog.show();
					dialog.setMessageText(R.string.signup_without_password);
					dialog.setTitleText(R.string.warning);
					dialog.setPositiveButton(R.string.yes, new onPositiveClickListener() {
						@Override
						public void onClick(boolean check) {
							MyHandler handler1 = new MyHandler(RegisterInfoController_1.this,null,"","");
							QuaretorMain_1.mMsg = handler1.getInstance();
							// A fresh wait dialog is installed as QuaretorMain_1.mMsg before the
							// repeated registration, as in onNext.
							handler1.ShowMsg(getString(R.string.please_wait),getString(R.string.SyncOnly_cont),getString(R.string.cancel),true,RegisterInfoController_1.this);
							///
							boolean EnablePass = Infos.singleton(MyApp.mContext).getIsPassword();
							boolean EnableBackup = Infos.singleton(MyApp.mContext).getIsBackup();
							RunRegister(MyApp.register_nm,MyApp.register_email,EnablePass,EnableBackup,RegisterInfoController_1.this,true);
						}
					}, true,R.string.cancel);
					break;
			}
			if (msg != null)
				super.handleMessage(msg);
		}
	}
	private static MyHandler_top mMsg;

	public enum Purpose {FIRST_TIME_USE, CHANGE_EMAIL;}
	
	
	private Runnable LoginOK_UI = new Runnable() {
		@Override
		public void run() {
			// MyApp.NowState is cleared and the MyHandler message closed. Then the app restarts at
			// AppSetupActivity in a cleared task, and this activity is finished.
			MyApp.NowState = "";
			MyHandler.CloseMsg();
			Intent intent = new Intent(MyApp.mContext,AppSetupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			MyApp.mContext.startActivity(intent);
			finish();
		}
	};
	
	private void ShowOK_Msg() {
		// dlg is shown before its title, message and button are set, so the same dialog object is
		// reused across calls.
		dlg.show();
		dlg.setProgressBar(false);
		dlg.setTitleText(getString(R.string.success));
		dlg.setMessageText(getString(R.string.login_OK_cont));
		dlg.setPositiveButton(R.string.close,new a_CustomDialog.onPositiveClickListener() {
			@Override
			public void onClick(boolean check) {
				// Posting LoginOK_UI with zero delay runs the navigation on a later pass of the
				// main loop, after the dismiss has been processed.
				dlg.dismiss();
				handler_loginOK.postDelayed(LoginOK_UI, 0);
			}
		}, false, R.string.close);
	}
	
	/////////////////////////
	public static void Focus_Normal(){
		// Works on the static password fields, so it requires an instance whose findViews has run.
		RegisterInfoController_1.edt_1stPass.setCursorVisible(true);
		RegisterInfoController_1.edt_2ndPass.setCursorVisible(true);
	}
}
