/*
 * A start screen with two buttons, sign in and create account, each opening
 * RegisterInfoController_1 with the "LoginInfo_TYPE" extra set to "SignIn" or "CreateAccount". It
 * also shows the app version.
 */
package com.melrato.keybutler.ota.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.util.AppInfos;

import nfc.api.API_AllActivity;

public class Register_Info_Main extends Activity{
	
	private Button ConfirmBtn;
	private Button btn_sign_in;
	private Button btn_create_account;
	private TextView  tv_app_version;

	/**
	 * Builds a fresh Bundle and Intent on each click, so repeated taps start separate activity
	 * instances.
	 */
	View.OnClickListener onSignIn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle b = new Bundle();
	        b.putString("LoginInfo_TYPE", "SignIn");
			Intent intent = new Intent();
            intent.putExtras(b);
	        intent.setClass(Register_Info_Main.this, RegisterInfoController_1.class);
	        startActivity(intent);                         
		}
	};
	View.OnClickListener onCreateAccount = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle b = new Bundle();
	        b.putString("LoginInfo_TYPE", "CreateAccount");
			Intent intent = new Intent();
            intent.putExtras(b);
	        intent.setClass(Register_Info_Main.this, RegisterInfoController_1.class);
	        startActivity(intent);   
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_register_info_main);
		Setting();
	}
	@Override
	public void onResume() {
		super.onResume();
		// A new API_AllActivity is built with this activity on every resume, not just once in
		// onCreate.
		new API_AllActivity(this);
	}
	@Override
	public void onBackPressed(){   		
		super.onBackPressed();
	}	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	private void Setting() {
		tv_app_version = (TextView)findViewById(R.id.tv_app_version);
		btn_sign_in = (Button)findViewById(R.id.btn_sign_in);
		btn_create_account =  (Button)findViewById(R.id.btn_create_account);

		btn_sign_in.setOnClickListener(onSignIn);
		btn_create_account.setOnClickListener(onCreateAccount);
		// The label joins the app_version string, the version name read by AppInfos and a fixed
		// tag in parentheses.
		tv_app_version.setText(getString(R.string.app_version) +": "+AppInfos.getAppVersionName(this)+"(20231001)");
	}
}
