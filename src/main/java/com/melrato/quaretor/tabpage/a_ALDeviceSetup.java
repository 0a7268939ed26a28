/*
 * Collects a device identifier (DIN) and a name for adding a lock, and starts BLE pairing from the
 * header's save button. On view creation it checks location permissions from API 23, and GPS
 * hardware and provider state from API 24. Its dialogs either request the permission or leave the
 * page, and from API 31 it also requests Bluetooth permissions. Both input fields are published
 * through static MyApp fields, and they are prefilled and locked for models "2100" and "7100".
 * onResume marks the page in MyApp.ListPage, onPause copies the name to GlobalVar.SelectDeviceNM,
 * and onDestroy dismisses the tracked dialog and restores ListPage.
 */
package com.melrato.quaretor.tabpage;

import android.Manifest;
import android.app.Service;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.CustomDialog.onPositiveClickListener;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import nfc.api.GlobalVar;
import nfc.api.general_fun.UI_Focus_Disable;

public class a_ALDeviceSetup extends Fragment{
	private FragmentActivity fa;
	private LinearLayout ll;
 private LinearLayout ll_empty;
 private TextView LockDIN;
 /**
  * Static, and overwritten by each new dialog, so it holds only the latest one; onDestroy
  * dismisses that one and clears the reference.
  */
 private static CustomDialog dlg;
	/**
	 * Request codes matched in onRequestPermissionsResult. Only the coarse location and Bluetooth
	 * codes have a case there, so a fine location result falls to default.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 0X01;
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 0X02;
	private static final int PERMISSION_REQUEST_BLE = 3;
	
	public a_ALDeviceSetup() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
	
		fa = super.getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.a_add_lock_setup, container, false);
		
		//android 6.0 以後 並檢查對Access Location的權限
		if (Build.VERSION.SDK_INT >= 23) {
	    	 // When fine location is missing, the system request with code 0x02 is not made until
	    	 // the user presses the dialog's close button.
	    	 if (fa.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    		 dlg = new CustomDialog(fa);
	    		 dlg.show();
	    		 dlg.setMessageText(R.string.GPS_cont);
	    		 dlg.setTitleText(R.string.GPS_title);
	    		 dlg.setPositiveButton(R.string.close, new onPositiveClickListener() {
	    			 @Override
	    			 public void onClick(boolean show) {
	    				 a_ALDeviceSetup.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
	    			 }
	    		 }, false, 0);
	         } else {
	        	 //Android 7.0 確也在gps 啟動的時候要確認gps 開啟 且有DeviceFeature
	    		 if (Build.VERSION.SDK_INT >= 24) {
	    			 PackageManager pm = fa.getPackageManager();
	    			 boolean hasGPS = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	    			 LocationManager locationManager = (LocationManager) fa.getSystemService(Service.LOCATION_SERVICE);
	    			 boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    			 // With the permission already granted, a device lacking GPS hardware, or one
	    			 // whose GPS provider is off, gets a dialog whose close button leaves the page
	    			 // through onBackPress.
	    			 if (!hasGPS || !isGPSEnable) {
	    				 dlg = new CustomDialog(fa);
	    				 dlg.show();
	    				 dlg.setMessageText(R.string.GPS_cont_NO_Enable);
	    				 dlg.setTitleText(R.string.GPS_FailGetLocate_title);
						dlg.setPositiveButton(R.string.close, new onPositiveClickListener() {
							@Override
							public void onClick(boolean show) {
								onBackPress.onClick(null);

							}
						}, false,0);
	    			 }
	    		 }
			}
	     }
	    	
		// Runs independently of the block above. With neither location permission granted on API
		// 23+, two dialogs open, fine first and then coarse, and dlg ends up holding the coarse
		// one.
		if (Build.VERSION.SDK_INT >= 23) {
	    	if (fa.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    		dlg = new CustomDialog(fa);
	    		dlg.show();
	    		dlg.setMessageText(R.string.GPS_cont);
	    		dlg.setTitleText(R.string.GPS_title);
	    		dlg.setPositiveButton(R.string.close, new onPositiveClickListener() {
	    			@Override
	    			public void onClick(boolean show) {
							a_ALDeviceSetup.this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
	    			}
	    		}, false, 0);
	    	} else if (fa.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    		//Android 7.0 確也在gps 啟動的時候要確認gps 開啟 且有DeviceFeature
	    		 if (Build.VERSION.SDK_INT >= 24) {
	    			 // Reached only when coarse location is granted but fine is not; the same GPS
	    			 // check as above then runs.
	    			 PackageManager pm = fa.getPackageManager();
	    			 boolean hasGPS = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	    			 LocationManager locationManager = (LocationManager) fa.getSystemService(Service.LOCATION_SERVICE);
	    			 boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    			 if (!hasGPS || !isGPSEnable) {
	    				 dlg = new CustomDialog(fa);
	    				 dlg.show();
	    				 dlg.setMessageText(R.string.GPS_cont_NO_Enable);
	    				 dlg.setTitleText(R.string.GPS_FailGetLocate_title);
						dlg.setPositiveButton(R.string.close, new onPositiveClickListener() {
							@Override
							public void onClick(boolean show) {
								onBackPress.onClick(null);

							}
						}, false,0);
					}
				}
			}
	    }
		
		// Requested on every view creation without checking current state; the result arrives with
		// code 3.
		if (Build.VERSION.SDK_INT >= 31) {
			//S 需要requset 給予 跟blue tooth相關權限
			requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}, PERMISSION_REQUEST_BLE);
		}
		
		// The fields are held in static MyApp fields, which onPause and onPairSave read. They keep
		// pointing at this layout's views until the next onCreateView replaces them.
		MyApp.pairing_din = (EditText)ll.findViewById(R.id.inputDIN);
		MyApp.pairing_nm = (EditText)ll.findViewById(R.id.inputDeviceName);
		MyApp.pairing_nm.addTextChangedListener(watcher);
		MyApp.pairing_din.addTextChangedListener(watcher_din);
		
		LockDIN = (TextView) ll.findViewById(R.id.LockDIN);
		
		Bundle bundle = getArguments();
		
		// Model_Mfg stays empty without arguments and becomes null when the bundle lacks the key,
		// hence the null check. Any value other than "2100" or "7100" leaves both fields editable.
		String Model_Mfg = "";
		if (bundle != null) {
			Model_Mfg = bundle.getString("Model_Mfg");
		}
		if (Model_Mfg != null) {
			if (Model_Mfg.equals("2100")) {
				MyApp.pairing_din.setText("rs2100");
				MyApp.pairing_nm.setText("RS2100_Factory");
				// Prefilled fields are made unfocusable so they cannot be edited, and each tap on
				// LockDIN increments ShowDIN_int.
				MyApp.pairing_din.setFocusable(false);
				MyApp.pairing_nm.setFocusable(false);
				LockDIN.setOnClickListener(onShowDIN);
			}else if (Model_Mfg.equals("7100")){
				MyApp.pairing_din.setText("pl7100");
				MyApp.pairing_nm.setText("PL7100_Factory");
				MyApp.pairing_din.setFocusable(false);
				MyApp.pairing_nm.setFocusable(false);
				LockDIN.setOnClickListener(onShowDIN);
			}
		}
		
		ll_empty = (LinearLayout) ll.findViewById(R.id.ll_empty);
		// Setting even an empty listener makes ll_empty clickable, so taps on it are consumed
		// instead of reaching views behind it.
		ll_empty.setOnClickListener(onBackClick);
		
		InitialSet();
		return ll;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION: {
				// grantResults can be empty when the request is interrupted, so its length is
				// checked before reading index 0. A denial shows a dialog whose close button
				// leaves the page.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					dlg = new CustomDialog(fa);
					dlg.show();
					dlg.setMessageText(R.string.GPS_cont_NO);
					dlg.setTitleText(R.string.GPS_title_NO);
					dlg.setPositiveButton(R.string.close, new onPositiveClickListener() {
						@Override
						public void onClick(boolean show) {
							onBackPress.onClick(null);
						}
					}, false, 0);
				}
			}
			break;
			case PERMISSION_REQUEST_BLE: {
				// Only grantResults[0], the BLUETOOTH_SCAN result, is checked; the other two
				// Bluetooth results do not change the outcome.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					dlg = new CustomDialog(fa);
					dlg.show();
					dlg.setMessageText(R.string.GPS_cont_NO);
					dlg.setTitleText(R.string.GPS_title_NO);
					dlg.setPositiveButton(R.string.close, new onPositiveClickListener() {
						@Override
						public void onClick(boolean show) {
							onBackPress.onClick(null);
						}
					}, false, 0);
				}
			}
			break;
			default:
				break;
		}
		
	}
	OnClickListener onBackClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	OnClickListener onShowDIN = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			ShowDIN_int ++;
		}
	};
	
	private int ShowDIN_int = 0;
	
	@Override
	public void onPause() {
		super.onPause();

		// Copies the name field on every pause, so GlobalVar holds the latest name after the page
		// is left.
		GlobalVar.SelectDeviceNM = MyApp.pairing_nm.getText().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		MyApp.IsFront = true;
		
		MyApp.ListPage = "a_ALDeviceSetup";
	}

	@Override
	public void onStop() {
		super.onStop();
		
		UI_Focus_Disable.FloatWindow_Disable(fa);
	}

	@Override
	public void onDestroy() {
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
		super.onDestroy();
		// Reset only when ListPage still names this page or is empty, so a value set by a page
		// shown since then is kept.
		if (MyApp.ListPage.equals("a_ALDeviceSetup") || MyApp.ListPage.equals("")) {
			MyApp.ListPage = "HomeLock";
		}
	}
   
	OnClickListener onBackPress=new OnClickListener(){
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
			MyApp.ListPage = "HomeLock";
		}
	};
	
	/**
	 * Does nothing unless QuaretorMain_1.EnableBlueTooth() returns true. An empty DIN shows an
	 * error dialog. Otherwise ClearGlobal_Var is constructed and "Pairing" is written to ble_Comm
	 * and copied into ble_Comm_Scan. A new MyHandler is then built and published to
	 * QuaretorMain_1.mMsg, the pairing message is shown and ManualLock is set.
	 */
	OnClickListener onPairSave=new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (QuaretorMain_1.EnableBlueTooth()) {
				if (!MyApp.pairing_din.getText().toString().equals("")) {
					new ClearGlobal_Var();
					GlobalVar.ble_Comm = "Pairing";
					GlobalVar.ble_Comm_Scan = GlobalVar.ble_Comm;
					new MyHandler(fa, null, "", "");
					QuaretorMain_1.mMsg = MyHandler.getInstance();
					MyHandler.ShowMsg(a_ALDeviceSetup.this.fa.getString(R.string.ShowPair_title), a_ALDeviceSetup.this.fa.getString(R.string.ShowPair_cont),
							fa.getString(R.string.ShowPair_cont), false, fa);
					GlobalVar.ManualLock = true;
				} else {
					// This local dialog shadows the static dlg, so onDestroy does not dismiss it.
					a_CustomDialog dlg = new a_CustomDialog(fa);
					dlg.show();
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.Msg_FieldWrong_title);
					dlg.setMessageText(R.string.Msg_FieldWrong_DIN_cont);
				}
			}
		}
	};
	
	private void InitialSet() {
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		final ImageButton rightMenuBtn = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		rightMenuBtn.setVisibility(View.INVISIBLE);
		
		final ImageButton leftMenuBtn = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		leftMenuBtn.setImageResource(R.drawable.a_back_n);
		leftMenuBtn.setVisibility(View.VISIBLE);
		leftMenuBtn.setOnClickListener(onBackPress);
		
		final TextView titleText = (TextView) ll.findViewById(R.id.titleText);
		titleText.setText(R.string.add_lock);
		
		// The right button, hidden above, ends up visible as the save button that runs onPairSave.
		rightMenuBtn.setVisibility(View.VISIBLE);
		rightMenuBtn.setImageResource(R.drawable.a_save_n);
		rightMenuBtn.setOnClickListener(onPairSave);

    }
	
	/**
	 * Applied to the name field: it removes every apostrophe and keeps the text within 16 bytes in
	 * the platform's default charset.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {	
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (arg0.toString().contains("'")) {
				SpannableStringBuilder str = new SpannableStringBuilder(arg0.toString().replace("'", ""));
				// Editing arg0 re-enters afterTextChanged, which checks the text again. The chain
				// ends once no apostrophe remains and the text is 16 bytes or fewer.
				arg0.replace(0,arg0.length(), str);
			}
			// Removes the last character, not necessarily the one just typed, and re-entry repeats
			// this until the limit holds. Pasting 20 ASCII letters leaves 16; in UTF-8 a sixth
			// 3-byte character (18 bytes) is dropped, leaving 15.
			if (arg0.toString().getBytes().length > 16) {
				arg0.delete(arg0.length() - 1, arg0.length());
			}
		}
	};
	
	TextWatcher watcher_din = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {	
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};
}
