package com.melrato.keybutler.ota.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melrato.ble.quaretor.R;

import ralroRio.nfc.AppSetupActivity;

/**
 * Shown after the server no longer knows the account and the app's data was wiped
 * (OTA_Data_Process.Re_StartPrepare). Confirming starts over at the setup screen.
 */
public class Invalid_Account extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invalid_account);
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(Invalid_Account.this, AppSetupActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(it);
				finish();
			}
		});
	}
}
