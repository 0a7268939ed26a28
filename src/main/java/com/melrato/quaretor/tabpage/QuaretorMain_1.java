/*
 * Runs the app's main four-tab screen for locks, clients, events and settings by swapping the
 * fragment in R.id.realtabcontent and highlighting the matching bottom tab. Views, the fragment
 * manager and the activity are held in static fields, so other classes can drive the screen
 * through SetStatus, UpdateEventQty, EnableBlueTooth and the leash checks without a reference to
 * this instance. SetStatus reads the StatusPage string that other code writes and then shows a
 * dialog, starts a BLE scan or rebuilds the tab named by MyApp.ListPage. onCreate must bind the
 * views through SetAssign before any of these static methods run, because they use titleText and
 * the tab widgets directly. Each onResume also restarts the polling, request, general and GPS
 * services.
 */
package com.melrato.quaretor.tabpage;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.gps.GPSTracker;
import quaretor.server.time_zone.time_zone_scan;
import quaretor.server.update_apk.UpdateApp;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.audio.SpeechApiCallback;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.quaretor.CustomDialog;
import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.Setting;
import com.melrato.keybutler.ota.controller.EventListController;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_CheckApp;
import com.melrato.keybutler.ota.receiver.BluetoothReciever;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.readystatesoftware.viewbadger.BadgeView;

import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.LogException;
import nfc.api.notification.NotificationMM;
import nfc.ota.ChooseClient_Activity;
import nfc.ota.ClaimLock;

public class QuaretorMain_1 extends FragmentActivity implements View.OnClickListener, FragmentManager.OnBackStackChangedListener, SpeechApiCallback{
	private static TextView titleText;
    private static	TextView txt_Lock; 
	private static	TextView txt_Client;
	private static	TextView txt_Event; 
	private static	TextView txt_Setting; 
	public static ImageButton rightMenuBtn;	
	public static ImageButton leftMenuBtn;	
	private static ImageButton LockBtn;	
	private static ImageButton ClientBtn;	
	private static ImageButton EventBtn;	
	private static ImageButton SettingBtn;	
	private static 	FragmentManager fragmentManager;
	public static FragmentActivity activity;
	public static LinearLayout ll_head;
	private LinearLayout ll_bottom;
	/**
	 * Status string written by other screens and read by onCreate, CallRegisterPage and SetStatus
	 * to pick a tab, dialog or scan; SetStatus mostly tests substrings, so a value only needs to
	 * contain a keyword such as "ReScan".
	 */
	public static String StatusPage="";
	public static String NowPage="";
	private RelativeLayout rl_Locks; 
	private RelativeLayout rl_Clients; 
	private RelativeLayout rl_Events; 
	private RelativeLayout rl_Settings;
	/**
	 * Gate for setTabSelection: a tab is only rebuilt when this is true, and setTabSelection
	 * clears it again, so every caller sets it just before calling.
	 */
	private	static boolean IsFromSelect=false;
	private 	static int defaultTextColor;
	public static Handler handler = new Handler();
	/**
	 * Static, so the low-battery scan and Log_Service start run once per process, not once per
	 * activity instance.
	 */
	private static	boolean	first_run_main=true;
	/**
	 * Set while the firmware-success dialog is open; the Close button clears it, which cancels the
	 * delayed sync queued in SetStatus.
	 */
	private static boolean goFW_Sync=false;
	/**
	 * Set when the lock tab starts rebuilding and cleared in onStop; while true, further lock-tab
	 * selections are ignored.
	 */
	public static boolean UnderUpdate =false;
    private static final int PERMISSION_REQUEST_BLE = 3;
	private static	a_CustomDialog dlg;
	private static FragmentActivity mactivity;
	private static BadgeView badge_new;
	/**
	 * Time of the last setTabSelection call, used for a 500 ms debounce of the lock tab.
	 */
	private static long getNowTime=0;
	public static MyHandler mMsg;

	/**
	 * Right-hand plus button on the lock tab: opens the device-setup fragment with an empty
	 * bundle.
	 */
	static View.OnClickListener onAddClick = new View.OnClickListener() { public void onClick(View v) {
		Bundle bundle = new Bundle();
		a_ALDeviceSetup DeviceSetup = new a_ALDeviceSetup();
		Fragment_Initial.Initial_FragParam(activity, DeviceSetup, bundle, true, "a_ALDeviceSetupFragment");
	} };

	/**
	 * Right-hand plus button on the client tab; it does nothing unless the app is registered.
	 */
	static View.OnClickListener onAddClient = new View.OnClickListener() { public void onClick(View v) {
		if(Infos.singleton().isRegistered()){
			ClaimLock.Prepare_ClaimLock(MyApp.mContext, true);
			// The aggregate query returns a single row: the DID of some matching lock and the sum
			// of Otp1 across locks with SN_Str '00' or '0000' that are not hidden.
			Cursor Cur = Infos.singleton().W_db_Open("Run", "SELECT DID_Str, sum(Otp1) as ClaimQty FROM tbDeviceList where (SN_Str='00' or SN_Str='0000') and HideLock<>'0' ", null, MyApp.mContext, true, null, "");
			Cur.moveToFirst();
			// Skips both dialog and chooser when no such lock exists and the claim total is 0.
			if(Cur.getString(0)!=null||Cur.getInt(1)!=0){
				// locks exist but none of them can be claimed
				if(Cur.getString(0)!=null&&Cur.getInt(1)==0){
					if(dlg!=null) dlg.dismiss();
					dlg = new a_CustomDialog(activity);
					dlg.show();
					dlg.setProgressBar(false);
					dlg.setTitleText(R.string.UI_RequireSync_title);
					dlg.setMessageText(R.string.UI_NoClaimLock_cont);
				} else{
					// Reached when the claim total is non-zero, so at least one lock can be
					// claimed and the client chooser opens.
					ChooseClient_Activity ChooseClient = new ChooseClient_Activity();
					Fragment_Initial.Initial_FragParam(activity, ChooseClient, null, true, "ChooseClient_ActivityFragment");
					StatusPage="Client_Choose";
					titleText.setText(R.string.Tran_UI_AddNewClient_title);
				}
			}
			Cur.close();
		}
	} };

	@Override public void onBackStackChanged() {
	}

	@Override
	public void SpeechComplete(String SpeechCommand) { 
		// Reacts to any recognised phrase containing "unlock". It acts only on the first lock
		// whose TYPE is "0" or "1" and then stops through the break.
		if(SpeechCommand.contains("unlock")){
			for(int i=0; i<MyApp.LockMac.DID_Str.size();i++){ 
				if(MyApp.LockMac.TYPE.get(i).equals("0")||MyApp.LockMac.TYPE.get(i).equals("1")){
					mMsg = MyHandler.getInstance();
					// The action code is stored globally before the scan starts, because the scan
					// reads it from GlobalVar.
					GlobalVar.ActionCode_lock= new a_getActionCode_Unlock().GetActionCode(MyApp.LockMac.DID_Str.get(i));
					// The message shown depends on the lock's current deadbolt state as reported
					// by IsLocked_Deadbolt.
					if(!new a_getActionCode_Unlock().IsLocked_Deadbolt(MyApp.LockMac.DID_Str.get(i))){ 
						MyHandler.ShowMsg(getString(R.string.ShowLock_title), getString(R.string.ShowLock_title), getString(R.string.close),true,this);
					} else
					{  
						MyHandler.ShowMsg(getString(R.string.ShowUnlock_title), getString(R.string.ShowUnlock_title), getString(R.string.ShowUnlock_title),true,this);
					}
					// Resets shared BLE state and marks the run as manual rather than automatic
					// before the scan starts.
					new ClearGlobal_Var(); 
					GlobalVar.ManualLock=true;
					GlobalVar.RunAutoEvent=false;
					// API 21 and above use AutoScan_21; older devices use AutoScan, with the same
					// arguments.
					if (android.os.Build.VERSION.SDK_INT  >= 21) 
						new com.melrato.quaretor.alarmTimer.AutoScan_21(true,MyApp.LockMac.DID_Str.get(i),"Unlock");
					else
						new com.melrato.quaretor.alarmTimer.AutoScan(true,MyApp.LockMac.DID_Str.get(i),"Unlock");
					break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout must be set before any findViewById; SetAssign binds the rest of the static
		// views.
		setContentView(R.layout.a_only_list_tab_page_1);
		badge_new = new BadgeView(MyApp.mContext, (TextView)findViewById(R.id.tv_UnreadEventQty));
		rightMenuBtn=(ImageButton)findViewById(R.id.rightMenuBtn);	
		leftMenuBtn=(ImageButton)findViewById(R.id.leftMenuBtn);	
		SetAssign();
		fragmentManager=this.getSupportFragmentManager();
		try {  
			activity=this; 
		} catch (Exception ex) {  
			new LogException(ex);
		}			  
		// Read after SetAssign, because txt_Setting is null until then; clearSelection restores
		// this colour on unselected tabs.
		defaultTextColor = txt_Setting.getTextColors().getDefaultColor();
		GlobalVar.AutoCheck=true; 

		if (MyApp.simNum.equals(""))
			MyApp.simNum  = MyApp.AssignSIMNO();
		// During registration the bottom tab bar is hidden and no tab is loaded; any other status
		// goes through CallRegisterPage to choose the first page.
		if(StatusPage==null ||StatusPage.equals("Register_info")){
			ll_bottom.setVisibility(View.GONE);
		}else
			CallRegisterPage();

		UpdateEventQty(false);
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); 
		// Listens for Bluetooth on/off changes for the activity's lifetime; onDestroy unregisters
		// the same receiver.
		registerReceiver(BluetoothReciever.mReceiver, filter);
		// On API 31 and above the BLE scan, connect and advertise permissions are runtime
		// permissions, requested here with code 3.
		if(Build.VERSION.SDK_INT  >= 31){
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}, PERMISSION_REQUEST_BLE );
		}
	} 

	@Override
	public void onResume() { 
		super.onResume();
		// Services are started on every resume, not only on the first.
		CallPolling();
		// Creates a MyHandler bound to this activity, so later MyHandler.getInstance and ShowMsg
		// calls show on the visible screen.
		new MyHandler(this, null, "", "");
		MyApp.IsFront=true;
		MyApp.IsAutoScan=false;
		LogList.LogShow=true;
		if(first_run_main){ 
			CheckLowBattery("");
			Intent intent = new Intent(getApplicationContext(), Log_Service.class);
			MyApp.mContext.startService(intent);
			first_run_main=false;
		}
		// Queues an app-check request tagged with this screen's name each time the screen returns
		// to the front.
		Request_CheckApp app = new Request_CheckApp("QuaretorMain_1");
		PendingRequestMaker.singleton(getApplicationContext()).put(app);
		CallGPS_Service();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();  
		// Undoes the 30-point title size set by Show_ContinueLink.
		titleText.setTextSize(22);
	}

	@Override
	public void onPause() {  
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop(); 
		// Clears the lock-tab rebuild lock and the front and auto-scan flags once the screen is
		// hidden, so the next resume starts unblocked.
		UnderUpdate =false;
		MyApp.IsFront=false;
		MyApp.IsAutoScan=false;
		MyApp.block_freshUI=false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(BluetoothReciever.mReceiver);		
		// Releases the cached lock-list data held by CoreDB after the receiver is removed.
		CoreDB.Null_dataA_temp();
	}

	@Override
	public void onClick(View v) {
		// Setting IsFromSelect lets setTabSelection rebuild the tab; only the lock tab asks for
		// PageReload, which allows an in-place status refresh.
		IsFromSelect=true;
		MyApp.IsAutoScan=false;
		switch (v.getId()) {
		case R.id.rl_Locks:
			setTabSelection(0,true);
			break;
		case R.id.rl_Clients:
			setTabSelection(1,false);
			break;
		case R.id.rl_Events:
			setTabSelection(2,false);
			break; 
		case R.id.rl_Settings:
			setTabSelection(3,false);
			break; 
		default:
			break;
		}
	}
	View.OnClickListener onBackPress = new View.OnClickListener() { public void onClick(View v) {
		QuaretorMain_1.this.onBackPressed();
	} };

	/**
	 * Rebuilds one tab: index 0 locks, 1 clients, 2 events, 3 settings. It does nothing unless the
	 * login flag is "1".
	 */
	private static void setTabSelection(int index, boolean PageReload) {
		if(!Infos.singleton(MyApp.mContext).getLogin().equals("1")) return;
		// Debounce for the lock tab: two selections 300 ms apart return on the second, as do all
		// selections while a rebuild is under way.
		if(index==0&&(UnderUpdate||System.currentTimeMillis()-getNowTime<500)) return; 
		// The timestamp is updated even when IsFromSelect is false and nothing is rebuilt.
		getNowTime=System.currentTimeMillis();
		titleText.setTextSize(22);
		if(IsFromSelect){ 
			clearSelection();
			// Empties the back stack so the new tab fragment is not covered by earlier detail
			// pages.
			ClearFrag();
			IsFromSelect=false; 
			Bundle bundle = new Bundle() ;
			if(fragmentManager==null)
				fragmentManager = activity.getSupportFragmentManager();
			if(activity!=null && !activity.isFinishing()){				
			FragmentTransaction transaction= fragmentManager.beginTransaction();  
			switch (index) { 
			case 0: 
				UnderUpdate =true;
				// Refreshes in place when the lock page is already showing and its cached rows
				// match the lock count, for example 3 rows and 3 locks; any mismatch replaces the
				// whole fragment.
				if(MyApp.ListPage.equals("HomeLock")&&PageReload&&QuaretorActivity.dataA_temp!=null&&
						MyApp.LockMac!=null&&QuaretorActivity.dataA_temp.dataList.size()>0&&
						QuaretorActivity.dataA_temp.dataList.size()==MyApp.LockMac.DID_Str.size()){
					QuaretorActivity.PureUpdateStatus();
				} else{
					QuaretorActivity a_DeviceList = new QuaretorActivity();
					// input_mode 3 tells the shared list fragment to show locks; the client tab
					// below uses input_mode 1.
					transaction.replace(R.id.realtabcontent, a_DeviceList);				bundle.putInt("input_mode", 3);
					if(PageReload)bundle.putString("PureUpdateUI", "true");
					a_DeviceList.setArguments(bundle);
					// commitAllowingStateLoss lets this run from background callbacks after the
					// activity state has been saved.
					transaction.commitAllowingStateLoss();
				}
				MyApp.position_index=0;
				StatusPage="HomeLock";	
				MyApp.ListPage="HomeLock";
				LockBtn.setImageResource(R.drawable.a_icon_lock_p);
				titleText.setText(R.string.menu_title_lock);
				txt_Lock.setTextColor(MyApp.mContext.getResources().getColor(R.color.title_text_color));
				LockBtn.setImageResource(R.drawable.a_icon_lock_p);
				titleText.setText(R.string.menu_title_lock);
				txt_Lock.setTextColor(MyApp.mContext.getResources().getColor(R.color.title_text_color));	
				// On the lock tab the plus button opens device setup; the client tab points the
				// same button at onAddClient.
				rightMenuBtn.setOnClickListener(onAddClick);
				rightMenuBtn.setVisibility(View.VISIBLE);
				leftMenuBtn.setVisibility(View.INVISIBLE); 
				rightMenuBtn.setImageResource(R.drawable.a_plus_n);
				titleText.setText(R.string.menu_title_lock);
				break;
			case 1:
				QuaretorActivity a_ClientList = new QuaretorActivity();
				transaction.replace(R.id.realtabcontent, a_ClientList);
				bundle.putInt("input_mode", 1);
				a_ClientList.setArguments(bundle);
				transaction.commitAllowingStateLoss();
				MyApp.position_index=0;

				MyApp.fromIPA_Page=false;
				StatusPage="HomeClient";	
				MyApp.ListPage="HomeClient"; 

				ClientBtn.setImageResource(R.drawable.a_icon_clients_p);
				titleText.setText(R.string.menu_title_client);
				txt_Client.setTextColor(MyApp.mContext.getResources().getColor(R.color.title_text_color)); 

				rightMenuBtn.setOnClickListener(onAddClient);
				rightMenuBtn.setImageResource(R.drawable.a_plus_n); 
				rightMenuBtn.setVisibility(View.VISIBLE);
				leftMenuBtn.setVisibility(View.INVISIBLE);  
				break;
			case 2:
				EventListController EventList_fragment = new EventListController();
				transaction.replace(R.id.realtabcontent, EventList_fragment); 
				transaction.commitAllowingStateLoss();
				MyApp.ListPage="HomeEvent";	

				EventBtn.setImageResource(R.drawable.a_icon_event_p);
				titleText.setText(R.string.menu_title_event);
				txt_Event.setTextColor(MyApp.mContext.getResources().getColor(R.color.title_text_color)); 	
				rightMenuBtn.setVisibility(View.INVISIBLE);
				leftMenuBtn.setVisibility(View.INVISIBLE);  
				StatusPage="HomeEvent";
				
				break;
			case 3:				 
				Setting ListParam = new Setting();
				transaction.replace(R.id.realtabcontent, ListParam); 
				transaction.commitAllowingStateLoss();
				StatusPage="HomeSetting";	
				MyApp.ListPage="HomeSetting";

				SettingBtn.setImageResource(R.drawable.a_icon_setting_p); 
				titleText.setText(R.string.menu_title_Setting);  
				txt_Setting.setTextColor(MyApp.mContext.getResources().getColor(R.color.title_text_color)); 
				rightMenuBtn.setVisibility(View.INVISIBLE);
				leftMenuBtn.setVisibility(View.INVISIBLE);  
				break;
			} 
			}
			// Cleared again here as well as at the start of the block.
			IsFromSelect=false;
		} 
	}
	/**
	 * Resets all four tabs to their unselected icons and default text colour, so setTabSelection
	 * only has to highlight one.
	 */
	private static void clearSelection() {
		LockBtn.setImageResource(R.drawable.a_icon_lock_n);
		ClientBtn.setImageResource(R.drawable.a_icon_clients_n);
		EventBtn.setImageResource(R.drawable.a_icon_event_n); 
		SettingBtn.setImageResource(R.drawable.a_icon_setting_n); 
		txt_Lock.setTextColor(defaultTextColor);
		txt_Client.setTextColor(defaultTextColor);
		txt_Event.setTextColor(defaultTextColor);
		txt_Setting.setTextColor(defaultTextColor);
	}

	/**
	 * In one-lock mode with exactly one lock, shows the single-lock fragment and the lock-tab
	 * header instead of the list and returns true; otherwise returns false and changes nothing.
	 */
	private static boolean CheckOneLock(){
		if(MyApp.OneLock_Model && MyApp.LockMac.DID_Str.size()==1){
			Bundle bundle = new Bundle() ;
			FragmentTransaction transaction= fragmentManager.beginTransaction();  
			b_OneLockModel LockList = new b_OneLockModel();
	 		transaction.replace(R.id.realtabcontent, LockList);
	 		bundle.putInt("input_mode", 3);
	 		LockList.setArguments(bundle);
			transaction.commitAllowingStateLoss();
			StatusPage="HomeLock";
			MyApp.ListPage="HomeLock";
			LockBtn.setImageResource(R.drawable.a_icon_lock_p);
			titleText.setText(R.string.menu_title_lock);
			txt_Lock.setTextColor(MyApp.mContext.getResources().getColor(R.color.title_text_color));
			LockBtn.setImageResource(R.drawable.a_icon_lock_p);
			titleText.setText(R.string.menu_title_lock);
			txt_Lock.setTextColor(MyApp.mContext.getResources().getColor(R.color.title_text_color));	
			rightMenuBtn.setOnClickListener(onAddClick); 
			rightMenuBtn.setVisibility(View.VISIBLE); 
			leftMenuBtn.setVisibility(View.INVISIBLE); 
			rightMenuBtn.setImageResource(R.drawable.a_plus_n); 
			titleText.setText(R.string.menu_title_lock); 
			return true;
		} else return false;
	}
	
	private void SetAssign(){
		titleText=(TextView)findViewById(R.id.titleText);	
		txt_Lock=(TextView)findViewById(R.id.txt_Lock);
		LockBtn=(ImageButton)findViewById(R.id.LocksBtn);
		rl_Locks= (RelativeLayout)findViewById(R.id.rl_Locks);
		rl_Locks.setOnClickListener(this);
		ClientBtn=(ImageButton)findViewById(R.id.ClientsBtn);
		txt_Client=(TextView)findViewById(R.id.txt_Client);
		rl_Clients= (RelativeLayout)findViewById(R.id.rl_Clients);
		rl_Clients.setOnClickListener(this);
		EventBtn=(ImageButton)findViewById(R.id.EventsBtn);  

		txt_Event=(TextView)findViewById(R.id.txt_Event);
		rl_Events= (RelativeLayout)findViewById(R.id.rl_Events);
		rl_Events.setOnClickListener(this);			
		SettingBtn=(ImageButton)findViewById(R.id.SettingsBtn);			
		txt_Setting=(TextView)findViewById(R.id.txt_Setting);
		rl_Settings= (RelativeLayout)findViewById(R.id.rl_Settings);
		rl_Settings.setOnClickListener(this);	
		ll_head=(LinearLayout)findViewById(R.id.ll_head);	
		ll_bottom=(LinearLayout)findViewById(R.id.ll_bottom);
		// IsFromSelect starts true only when no deletable list fragment is recorded; the record is
		// then cleared for the next start.
		if (GlobalVar.a_DeleteableListFragment==null)IsFromSelect=true;
		GlobalVar.a_DeleteableListFragment=null;	
	} 
	
	/**
	 * Acts on StatusPage. The tests run in order, so the first keyword found wins, for example
	 * "AddClient_Result" before "ConnectFail". If no keyword matches, the page named by
	 * MyApp.ListPage is refreshed. UpdateEventQty runs after every branch.
	 */
	public static void SetStatus(boolean PageReload){
		if(StatusPage.contains("AddClient_Result")){
			IsFromSelect=true;
			MyApp.CloudAddClient=true;
			setTabSelection(1,PageReload);			
			MyHandler.ShowMsg(activity.getString(R.string.CodeSuccess_title), activity.getString(R.string.CodeSuccess_cont),activity.getString(R.string.close),false,activity);
		} else if(StatusPage.contains("ConnectFail")) {    
			CustomDialog dlg = new CustomDialog(activity);
			dlg.show();        
			dlg.setMessageText(R.string.connection_failed);
			dlg.setTitleText(R.string.warning);
		} else if(StatusPage.contains("NOT FOUND")) {   
			// Strips the prefix to get the lock name: "NOT FOUND_Door" gives "Door " followed by
			// the key-deleted text.
			String mess=StatusPage.replace("NOT FOUND_", "")+" "+activity.getString(R.string.key_deleted);
			if(MyApp.ListPage.equals("HomeClient")){
				IsFromSelect=true;
				setTabSelection(1,PageReload);			
			} 
			CustomDialog dlg = new CustomDialog(activity);
			dlg.show();        
			dlg.setMessageText(mess);
			dlg.setTitleText(R.string.warning);
		} else if(StatusPage.contains("NotAdmin")) {   
			CustomDialog dlg = new CustomDialog(activity);
			dlg.show();        
			dlg.setMessageText(R.string.pure_admin);
			dlg.setTitleText("Not 2131428121");
		} else
        if(StatusPage.contains("NewVersion")){
     	   CustomDialog dlg = new CustomDialog(activity);
			dlg.show();
			dlg.setMessageText(String.format(activity.getString(R.string.UI_NewAppCheck),""));
			dlg.setTitleText(String.format(activity.getString(R.string.UI_NewAppAvailable_title),""));
			dlg.setProgressBar(false);
			dlg.setPositiveButton(R.string.yes, new CustomDialog.onPositiveClickListener() { 
				@Override
				public void onClick(boolean doCancel) { 
					// Downloads only over Wi-Fi. The download URL is whatever follows "NewVersion"
					// in StatusPage.
					if(Check_Wifi.isWifiConnected(MyApp.mContext)){
				 		new MyHandler(activity,null,"","");
	       				mMsg=MyHandler.getInstance();
	       				MyHandler.ShowMsg(activity.getString(R.string.please_wait), activity.getString(R.string.UnderDownload), activity.getString(R.string.close),true,activity);
	       				new UpdateApp.DownloadFileFromURL().execute(StatusPage.replace("NewVersion","") ); 
					} else{ 
						new MyHandler(activity,null,"","");
		   				mMsg=MyHandler.getInstance();
		   				MyHandler.ShowMsg(activity.getString(R.string.connection_failed), activity.getString(R.string.check_network_availability), activity.getString(R.string.cancel),true,activity); 
					} 
				} 
			}, true,0);  

		} else
		if(StatusPage.equals("Pairing_Finish")){
			GlobalVar.SelectDeviceNM="";
			MyApp.ListPage="HomeLock";
			// Leaves the pairing page, then after 1000 ms Run_Wait sends message 83, and 500 ms
			// later timer_Sync_Pair syncs the new lock.
			fragmentManager.popBackStack();	
			handler.postDelayed(Run_Wait,1000);  
		} else
		if(StatusPage.equals("Event_Brief")){
			if(MyApp.ListPage.equals("HomeEvent"))UpdateEventQty(false);
		} else if(StatusPage.contains("WifiScan")){ 
			MyApp.IsAutoScan=true;
			if (android.os.Build.VERSION.SDK_INT >= 21)
   			  new com.melrato.quaretor.alarmTimer.AutoScan_21();
			else
				new com.melrato.quaretor.alarmTimer.AutoScan();
		} else
   	   if(StatusPage.contains("FW_toLock")){  
   		   IsFromSelect=true;
   		   setTabSelection(0,PageReload); 
   		   final CustomDialog dlg = new CustomDialog(activity);
   		   dlg.show();
			dlg.setMessageText(R.string.FW_Update_OK_cont);
			dlg.setTitleText(R.string.FW_Update_OK_title);
			goFW_Sync=true;
			dlg.setPositiveButton(R.string.close, new CustomDialog.onPositiveClickListener() { 
				@Override
				public void onClick(boolean doCancel) { 
					goFW_Sync=false;
					GlobalVar.OpenLock_DID="";
				} 
			}, false,R.string.close);   
			// After 50 s the dialog is closed and message 88 sent; 2 s later the firmware record
			// is deleted and a Sync_Only scan runs, but only if Close has not cleared goFW_Sync.
			MyApp.handler_event_UI.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(dlg!=null&&dlg.isShowing())dlg.dismiss();
					
					Message msg =new Message();
					msg.what=88; 
					mMsg=MyHandler.getInstance();
					mMsg.sendMessage(msg);
					MyApp.handler_event_UI.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(goFW_Sync){
								new ClearGlobal_Var();
								API_General_Fun.DeleteSpecificLock_FW(GlobalVar.OpenLock_DID, MyApp.mContext);
								GlobalVar.Sync_GetFW=true;
								GlobalVar.ManualLock=true;
								if (android.os.Build.VERSION.SDK_INT >= 21)
						   			new com.melrato.quaretor.alarmTimer.AutoScan_21(true,GlobalVar.OpenLock_DID,"Sync_Only");
								else
									new com.melrato.quaretor.alarmTimer.AutoScan(true,GlobalVar.OpenLock_DID,"Sync_Only");
							}
						}
					}, 2000); 
					}
			}, 50000);

		} else
   			if(StatusPage.contains("FW_Update")){ 
   				// nothing to do for FW_Update
   			} else  
  		  	   if(StatusPage.contains("ReScan")){
  			// Repeats the last BLE command on the lock in GlobalVar.OpenLock_DID; an AutoUnlock
  			// command also marks the run as an automatic event.
  			if (android.os.Build.VERSION.SDK_INT >= 21) 			  
			  			new com.melrato.quaretor.alarmTimer.AutoScan_21(true,GlobalVar.OpenLock_DID,GlobalVar.ble_Comm);
		   else 
			   		new com.melrato.quaretor.alarmTimer.AutoScan(true,GlobalVar.OpenLock_DID,GlobalVar.ble_Comm);
  			if(GlobalVar.ble_Comm.equals("AutoUnlock")) GlobalVar.RunAutoEvent=true;
  		} else
   	    if (MyApp.ListPage.equals("HomeLock")&&!MyApp.block_freshUI) {
   			IsFromSelect=true;  
   			setTabSelection(0,PageReload); 		 
   	    }else
   			if (MyApp.ListPage.equals("HomeClient")) {	
   	    		IsFromSelect=true;
   				setTabSelection(1,PageReload);
   	    }
   		else if (MyApp.ListPage.equals("ParamActivity_1")){ 
   			ParamActivity_1.PageRefresh(); 
   	    }else
   	    	if(MyApp.ListPage.equals("LogList")){
   	    		// Detaching and reattaching the log fragment recreates its view, which reloads the
   	    		// log list.
   	    		if(LogList.onLogPage&&LogList.LogShow){
   	    			Fragment fg;
   	    			fg = activity.getSupportFragmentManager().findFragmentByTag("LogListFragment");
   	    			android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
   	    			if (transaction != null) {  
   	    				transaction.detach(fg);
   	    				transaction.attach(fg);
   	    				transaction.commit(); 
   	    			}  
   	    		}
   	    	}
   			UpdateEventQty(false);
	}

	/**
	 * Returns true when Bluetooth is on. Otherwise it clears MyApp.BLE_Block, closes any open
	 * a_CustomDialog, offers the system enable-Bluetooth screen and returns false.
	 */
	public static boolean EnableBlueTooth(){  
		PackageManager packageManager = MyApp.mContext.getPackageManager(); 
		packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		final BluetoothAdapter adapter =BluetoothAdapter.getDefaultAdapter();
		if(!adapter.isEnabled()){
			MyApp.BLE_Block=false;
			if(dlg!=null ){
				if(dlg.isShowing()){
					dlg.dismiss();
					dlg=null; 
				} 
			}
			CustomDialog dlg = new CustomDialog(activity);
			dlg.show();
			dlg.setMessageText(R.string.Tran_UI_EnableBT_cont1);
			dlg.setTitleText(R.string.Tran_UI_EnableBT_title);
			dlg.setPositiveButton(R.string.setting, new CustomDialog.onPositiveClickListener() { 
				@Override
				public void onClick(boolean doCancel) {  
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					activity.startActivityForResult(enableIntent, 1);
				} 
			}, true,R.string.cancel);
			
			return false;
		}else return true;
	}	 
	
	/**
	 * popBackStack is asynchronous, so the count does not drop during the loop and one pop is
	 * queued for each entry present at the start.
	 */
	private static void ClearFrag(){
		if (fragmentManager==null)
			fragmentManager = activity.getSupportFragmentManager();
		for(int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) { 
			fragmentManager.popBackStack();	 
		}  
	}

	/**
	 * Shows the unread-event count on the badge and hides it at 0. It rebuilds the event tab when
	 * NotScan is true and events are showing; otherwise it only refreshes the event list if that
	 * page is showing.
	 */
	public static void UpdateEventQty(boolean NotScan){		
		int counter=VisibleEventKeeper.singleton(MyApp.mContext).getCountForUnread();
		if(badge_new!=null){
			badge_new.setText(Integer.toString(counter));
			badge_new.setTextSize(11);
			badge_new.show();
			if(counter==0) badge_new.hide();
		}
		if(NotScan&&MyApp.ListPage.equals("HomeEvent")){  
			IsFromSelect=true;
			setTabSelection(2,true);
		}else if(MyApp.ListPage.equals("HomeEvent"))
		EventListController.UpdateUI();
	}

	/**
	 * Chooses the first page. HomeLock and Register_Validate open the lock tab, and the other
	 * three tab names open their tab. Any other status opens the lock tab only if the back stack
	 * is empty, then is handed to SetStatus.
	 */
	private void CallRegisterPage(){		 
		mMsg = MyHandler.getInstance();
		// Bluetooth is checked first, so the enable prompt appears before the page loads.
		EnableBlueTooth();  
		IsFromSelect=true;
		if(!StatusPage.equals("HomeLock")&&!StatusPage.equals("Register_Validate")){
			if(StatusPage.equals("HomeClient")) setTabSelection(1,false);
			else			if(StatusPage.equals("HomeEvent")) setTabSelection(2,false);
		else			if(StatusPage.equals("HomeSetting")) setTabSelection(3,false); 
		else {  
			if(this.getSupportFragmentManager().getBackStackEntryCount()==0)
			{  
				IsFromSelect=true;
				setTabSelection(0,false);
			} 
			SetStatus(false);
		}	
		} else {
			
			setTabSelection(0,false);
		}	
	} private static Runnable Run_Wait = new Runnable() { public void run() { 
		// First step of the post-pairing sequence: sends message 83, then schedules the sync 500
		// ms later.
		Message msg =new Message();
		msg.what=83;

		mMsg=MyHandler.getInstance();
		mMsg.sendMessage(msg);

		handler.postDelayed(timer_Sync_Pair,500); 
	} };	

	// sync the lock that has just been paired
	private static Runnable timer_Sync_Pair = new Runnable() { public void run() {
		// Uses the DID stored during pairing, then clears it so the sync runs once per pairing.
		GlobalVar.ManualLock=true;
		GlobalVar.ble_Comm="Sync_Only";
		if (Build.VERSION.SDK_INT >= 21)
			new AutoScan_21(true,GlobalVar.Pairing_DID,GlobalVar.ble_Comm);
		else
			new AutoScan(true,GlobalVar.Pairing_DID,GlobalVar.ble_Comm);
		GlobalVar.Pairing_DID="";
	} };
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				data.getStringExtra("com.android.FragActivity");
			}
		}
	}
	
   /**
    * On the first logged-in start, stores TutorialShow "1" in tbParam so the tutorial is not shown
    * again, then posts a lock-list refresh.
    */
   public static void FirstShow()
   {
	   if(Infos.singleton().IsShowFirstTime()){
			if(Infos.singleton().getLogin().equals("1")){   
				ContentValues tbParam_value = new ContentValues();
				tbParam_value.put("TutorialShow", "1");  
				Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, tbParam_value, "tbParam");
				CoreDB.RefreshUI UI = new CoreDB.RefreshUI("Unlock_Refresh",false);
				MyApp.handler_event_UI.post(UI);
			}
	   }
	   
   }
		
    /**
     * Starts the event polling, pending request (YOUNG generation) and general services, then runs
     * the daylight-saving check for the locks.
     */
    public static void CallPolling(){
 		Intent Polling_intent = new Intent(MyApp.mContext, EventPollingService.class);
 		MyApp.mContext.startService(Polling_intent);
 		
		Intent intent = new Intent(MyApp.mContext, PendingRequestService.class);
		intent.putExtra("GENERATION", Generation.YOUNG);
		MyApp.mContext.startService(intent);
		
		Intent intentPKE = new Intent(MyApp.mContext, GeneralService.class);
		MyApp.mContext.startService(intentPKE);
		
		time_zone_scan.ScanDST_Lock();
	} 
   /**
    * Starts GPS tracking at most once, tracked by MyApp.intent_gps, and only for a registered,
    * logged-in user; a location is read at once when any lock uses GPS.
    */
   private void CallGPS_Service()
   {
   	if(MyApp.intent_gps==null){
   		if(Infos.singleton(MyApp.mContext).isRegistered()){
    		if(Infos.singleton(MyApp.mContext).getLogin().equals("1")){
    			MyApp.intent_gps=new Intent(MyApp.mContext,GPSTracker.class);
    			startService(MyApp.intent_gps);
    			if(Infos.singleton().IsAnyGPS()){
    				GPSTracker gps = new GPSTracker(MyApp.mContext);
    				gps.getLocation();
    			}
    		}
    	}
   	}   	
   } 
   
   /**
    * Returns the string form of the fragment now in the tab content area.
    */
   public static String getCurrentFragment() {
       return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).toString();          
   }

   /**
    * Null or empty code returns false. A code with no stored MAC ID clears the back stack and
    * returns true, and a known code returns false.
    */
   public static boolean DID_Denounce(String code)
    { 
    	if (code==null||code.equals(""))return false;
    	String NM_Str="";
    	NM_Str=Infos.singleton().getOriginalMACID(code);		
    	if(NM_Str.equals("")) {
    		ClearFrag();
    		return true;
    	} 
    	else return false;
    }
   
    /**
     * True when leash applies to the lock. The leashed list must be non-empty and longer than the
     * lock index; then MyApp.temp_leash or a "1" entry passes. For leashed ["0","1"], index 1
     * passes and index 0 fails. A prompt is shown only when Show_Prompt is true.
     */
    public static boolean ShowLeash(String lock_did, boolean Show_Prompt,Context mContext)
    {
    	ParamConvert PC = new ParamConvert(MyApp.mContext);
		int LockIndex= PC.getIndexByDID(lock_did);		
		if(MyApp.getParam.leashed.size()==0||MyApp.getParam.leashed.size()<=LockIndex) return false;
		if(!MyApp.temp_leash&&(LockIndex<0||!MyApp.getParam.leashed.get(LockIndex).equals("1"))) return false;
		else{
			if(Show_Prompt){
			String content= String.format(activity.getString(R.string.leash_lockinfo_cont) 	,Infos.singleton().getLockNameByDID(lock_did)); 
			new MyHandler(mContext,null,"","");
   			mMsg=MyHandler.getInstance(mContext);
   			MyHandler.ShowMsg(mContext.getString(R.string.leash_lockinfo_title), content, mContext.getString(R.string.close),true,mContext);
			}
			return true;
		}
  }
    
    /**
     * Applies the same leash test as ShowLeash, but shows the leash prompt whenever it returns
     * true.
     */
    public static boolean ShowLeash_Varicode(String lock_did, int Varicode,Context mContext)
    {
    	ParamConvert PC = new ParamConvert(MyApp.mContext);
		int LockIndex= PC.getIndexByDID(lock_did);		
			if(MyApp.getParam.leashed.size()==0||MyApp.getParam.leashed.size()<=LockIndex) return false;
			if(!MyApp.temp_leash&&(LockIndex<0||!MyApp.getParam.leashed.get(LockIndex).equals("1"))) return false;
		else{
			String content= String.format(activity.getString(R.string.leash_lockinfo_cont) 	,Infos.singleton().getLockNameByDID(lock_did)); 
			new MyHandler(mContext,null,"","");
   			mMsg=MyHandler.getInstance(mContext);
   			MyHandler.ShowMsg(mContext.getString(R.string.leash_lockinfo_title), content, mContext.getString(R.string.close),true,mContext);
  		return true;
		}
  } 
	
	/**
	 * Enlarges the title to 30 points and writes a link label chosen by
	 * GlobalVar.BLE_DisConnected; onBackPressed and setTabSelection set it back to 22.
	 */
	public static void Show_ContinueLink(){
		if(GlobalVar.BLE_DisConnected){
			titleText.setTextSize(30);
			titleText.setText("Connected");
		}
		else{
			titleText.setTextSize(30);
			titleText.setText("Dis-Connected");
		} 
	} 
	
	/**
	 * Runs on a background thread, since it queries the database.
	 */
	public static void CheckLowBattery(final String DID_Str){ 
			new Thread(new Runnable() {
				@Override
				public void run() { 
		// An empty DID checks every lock with SN_Str '0000' and shows a notification for each one
		// whose low-battery flag is "1". A given DID is notified only once, because
		// MyApp.LowBatteryDID_Str records it.
		if(DID_Str.equals("")){
		Cursor Cur = Infos.singleton().W_db_Open("Run", "SELECT DID_Str, DeviceNM FROM tbDeviceList where SN_Str='0000' ", null, MyApp.mContext, true, null, "");
		Cur.moveToFirst();
		for(int i=0;i<Cur.getCount();i++){
			String objCurData_DID=Cur.getString(0);
			String objCurData_NM=Cur.getString(1); 
			if(Infos.singleton().getBatt_Low(objCurData_DID).equals("1")){
				// The lock's previous battery notification is removed before a new one is shown,
				// so notifications do not stack.
				API_General_Fun.DeleteBatteryNotify(objCurData_DID,MyApp.mContext);
				NotificationMM.NotificationShow("LowBattery",objCurData_DID,objCurData_NM, "",MyApp.mContext);
			}
				Cur.moveToNext();	
		}
		Cur.close();
		}else
			if(Infos.singleton().getBatt_Low(DID_Str).equals("1"))
				if(MyApp.LowBatteryDID_Str.indexOf(DID_Str)<0){
			MyApp.LowBatteryDID_Str.add(DID_Str);
			API_General_Fun.DeleteBatteryNotify(DID_Str,MyApp.mContext);
			String objCurData_NM = Infos.singleton().getLockNameByDID(DID_Str);
			NotificationMM.NotificationShow("LowBattery",DID_Str,objCurData_NM, "",MyApp.mContext);
				}
		 }
	}).start(); 
	} 
}
