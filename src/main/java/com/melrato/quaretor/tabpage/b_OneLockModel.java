/*
 * Shows the screen for a single lock and turns taps on its views into lock actions. Every action
 * works on the first device ID in MyApp.LockMac.DID_Str and passes its state through static fields
 * in GlobalVar and MyApp. It then either starts a scan (AutoScan_21 on API 21 and up, AutoScan
 * below) or calls PureControl directly. mHandler_KeepConnect is created in onCreateView and
 * carries all delayed work: the repeating StartKeepConnect runnable and the delayed resets of
 * Continue_OtherLink. The static Show_ContinueLink writes the connection state into the title of
 * the most recently inflated layout.
 */
package com.melrato.quaretor.tabpage;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyEditText;
import com.melrato.ble.quaretor.R;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class b_OneLockModel extends Fragment {
	 /**
	  * These layouts are static so that the static Show_ContinueLink can reach ll without an
	  * instance. Each call to onCreateView overwrites them with the newest inflation.
	  */
	 private static LinearLayout ll, ll_Sync_Comm, ll_Random, ll_CycleConnect
             , ll_IntervalTime;
    private LinearLayout  ll_empty ;
	private ImageView img_lock_one, img_CycleConnect;
    private FragmentActivity fa;
    /**
     * Reconnect path, also called by StartKeepConnect with a null view when BLE_DisConnected is
     * set. It replaces mHandler_KeepConnect with a new Handler, prepares the message handler and
     * action code for the first lock, and sets the manual-lock flags. It starts a "KeepConnect"
     * scan only on API 21 and up.
     */
    View.OnClickListener onKeepConnect = new View.OnClickListener(){
		@Override
		public void onClick(View v)
        {
			mHandler_KeepConnect = new Handler();
            MyHandler mMyHandler = new MyHandler(fa
                    , null, "", MyApp.LockMac.DID_Str.get(0));
            QuaretorMain_1.mMsg = mMyHandler.getInstance();
            GlobalVar.ActionCode_lock
                    = new a_getActionCode_Unlock()
                    .GetActionCode(MyApp.LockMac.DID_Str.get(0));
            boolean IsLocked = new a_getActionCode_Unlock()
                    .IsLocked_Deadbolt(MyApp.LockMac.DID_Str.get(0));

            // The instance is never referenced again, so only the work done by its constructor has
            // any effect.
            ClearGlobal_Var mClearGlobal_Var = new ClearGlobal_Var();

            // Both flags are set before the scan object is built, so the scan starts with manual
            // mode on and auto events off.
            GlobalVar.ManualLock = true;
            GlobalVar.RunAutoEvent = false;

            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                AutoScan_21 mAutoScan_21 = new AutoScan_21(
                        MyApp.LockMac.DID_Str.get(0), true, "KeepConnect");
            }
		}
	};
	/**
	 * Runs when the lock image is tapped. It shows the unlock dialog, using the same string for
	 * title and content with a close button, then starts an "Unlock" scan with the scanner that
	 * matches the API level.
	 */
	View.OnClickListener onUnlock = new View.OnClickListener(){
		@Override
		public void onClick(View v) 
        {
            MyHandler mMyHandler = new MyHandler(fa, null, ""
                    , MyApp.LockMac.DID_Str.get(0));
            QuaretorMain_1.mMsg = mMyHandler.getInstance();
            GlobalVar.ActionCode_lock
                    = new a_getActionCode_Unlock().GetActionCode(
                    MyApp.LockMac.DID_Str.get(0));
            boolean IsLocked = new a_getActionCode_Unlock().IsLocked_Deadbolt(
                    MyApp.LockMac.DID_Str.get(0));

            String CloseStr = fa
                    .getString(R.string.close);
			String ShowTitle = fa
                    .getString(R.string.ShowUnlock_title);
			MyHandler.ShowMsg(ShowTitle, ShowTitle, CloseStr, true, fa);

            ClearGlobal_Var mClearGlobal_Var = new ClearGlobal_Var();

            GlobalVar.ManualLock = true;
            GlobalVar.RunAutoEvent = false;

            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                AutoScan_21 mAutoScan_21 = new AutoScan_21(true
                        , MyApp.LockMac.DID_Str.get(0), "Unlock");
            }
            else{
                AutoScan mAutoScan = new AutoScan(true, MyApp.LockMac.DID_Str.get(0), "Unlock");
            }
		}		
	};

	/**
	 * Opens the device setup fragment with an empty Bundle under the tag
	 * "a_ALDeviceSetupFragment".
	 */
	View.OnClickListener onAddClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) 
			{
		   		Bundle mBundle = new Bundle();
                a_ALDeviceSetup mALDeviceSetup = new a_ALDeviceSetup();
                Fragment_Initial.Initial_FragParam(fa, mALDeviceSetup, mBundle
                        ,true, "a_ALDeviceSetupFragment");
			}		
	};

    /**
     * Period of the keep-connect cycle in seconds. It is static, so every instance shares the
     * value the watcher last set.
     */
    public static int ConnectCycleValue = 5;
    public static Handler mHandler_KeepConnect;

    /**
     * Runs Sync_Sub at once when no link is being kept. Otherwise it waits 1000 ms on
     * mHandler_KeepConnect, so it needs onCreateView to have created that handler first.
     */
    View.OnClickListener onSync = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            if (!GlobalVar.Continue_Link){
                Sync_Sub();
            }
            else{
                mHandler_KeepConnect.postDelayed(new Runnable() {
                    public void run() {
                        Sync_Sub();
                    }
                }, 1000);
            }
        }
    };
//random test /////////////////////////////////////////////
    View.OnClickListener onRandom = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            // Stored globally before the scan starts, so the scan and later code read the same
            // device ID.
            GlobalVar.OpenLock_DID = MyApp.LockMac.DID_Str.get(0);
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                AutoScan_21 mAutoScan_21 = new AutoScan_21(true, GlobalVar.OpenLock_DID, "Random_Test");
            }
            else{
                AutoScan mAutoScan = new AutoScan(true, GlobalVar.OpenLock_DID, "Random_Test");
            }

        }
    };

//Keep Connect Cycle /////////////////////////////////////////////
    private boolean IsCycleConnect;
    /**
     * Toggles the repeating keep-connect cycle and swaps the check icon to show its state. Turning
     * it off removes the pending StartKeepConnect. Turning it on posts StartKeepConnect at once,
     * or after 1000 ms when Continue_Link is set.
     */
    View.OnClickListener onCycleConnect = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            if (IsCycleConnect){
                IsCycleConnect = false;
                img_CycleConnect.setImageResource(R.drawable.check_button_n);
                mHandler_KeepConnect.removeCallbacks(StartKeepConnect);
            }
            else{
                IsCycleConnect = true;
                img_CycleConnect.setImageResource(R.drawable.check_button_c);
                if (!GlobalVar.Continue_Link){
                    mHandler_KeepConnect.postDelayed(StartKeepConnect, 0);
                }
                else{
                    mHandler_KeepConnect.postDelayed(StartKeepConnect, 1000);
                }
            }
        }
    };

    /**
     * Pops this fragment off the back stack and marks the home lock list as the current page.
     */
    View.OnClickListener onBackPress=new View.OnClickListener(){
        @Override
    public void onClick(View v) 
        {
            fa.getSupportFragmentManager().popBackStack();
            MyApp.ListPage = "HomeLock";
        }
    };
    private MyEditText edt_CycleConnect;

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Integer.parseInt throws NumberFormatException unless the text is a decimal int. A
            // value of 0 or less makes StartKeepConnect use the default of 5 seconds.
            if (s.length() > 0){
                ConnectCycleValue = Integer.parseInt(s.toString());
            }
            else{
                ConnectCycleValue = 5;
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    // Reconnects when disconnected, otherwise keeps the link alive; repeats every ConnectCycleValue seconds
    private Runnable StartKeepConnect = new Runnable() {
        public void run() {
            // Pending copies are cleared first, so at most one run stays queued even when
            // onCreateView and onCycleConnect have both posted it.
            mHandler_KeepConnect.removeCallbacks(StartKeepConnect);
            if(GlobalVar.BLE_DisConnected){
                onKeepConnect.onClick(null);
            }
            else{
                new PureControl(MyApp.mContext).OnKeepConnect();
            }
            // A value of 3 reschedules after 3000 ms, and 0 or -2 after 5000 ms. The long
            // multiplier keeps large values such as 3,000,000 seconds from overflowing int.
            mHandler_KeepConnect.postDelayed(this, (ConnectCycleValue > 0 ? ConnectCycleValue : 5) * 1000L);
        }
    };

	/**
	 * fa must be set and ll inflated before InitialSet runs, because every listener and lookup
	 * uses them.
	 */
	@Override
	public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		fa = super.getActivity();
    	ll = (LinearLayout) inflater.inflate(R.layout.b_one_lock_connect, container, false);
    	
	    img_lock_one = (ImageView) ll.findViewById(R.id.img_lock_one);
		img_lock_one.setImageResource(R.drawable.icon_granted);
		img_lock_one.setOnClickListener(onUnlock);
        // Created here on the main thread, so every runnable posted to it runs on the UI thread.
        // The delayed work in the click listeners needs it to exist.
        mHandler_KeepConnect = new Handler();

        // IsCycleConnect survives on the fragment instance when only its view is recreated, so the
        // cycle restarts with the new view.
        if (IsCycleConnect){
            mHandler_KeepConnect.postDelayed(StartKeepConnect, 0);
        }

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
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * Only StartKeepConnect is removed here. The null check covers the case where the view was
	 * never created.
	 */
	@Override
	public void onDestroy() {
		if (mHandler_KeepConnect != null) {
			mHandler_KeepConnect.removeCallbacks(StartKeepConnect);
		}
		super.onDestroy();
	}
    /**
     * Writes the two link flags to ble_write.txt, shows a lock or unlock message, and sends the
     * "Unlock" command through PureControl to the first lock's MAC. After 1500 ms it clears
     * Continue_OtherLink.
     */
    private void Unlock_Sub(){
        file_stream.writeText_continue("Info", "ble_write.txt"
                , "GlobalVar.Continue_Link: " + GlobalVar.Continue_Link + "\n", true);
        file_stream.writeText_continue("Info", "ble_write.txt"
                , "Continue_OtherLink: " + GlobalVar.Continue_OtherLink + "\n", true);
        ClearGlobal_Var mClearGlobal_Var = new ClearGlobal_Var();
        MyHandler mMyHandler = new MyHandler(fa, null, "", MyApp.LockMac.DID_Str.get(0));
        QuaretorMain_1.mMsg = mMyHandler.getInstance();
        GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(MyApp.LockMac.DID_Str.get(0));
        boolean IsLocked = new a_getActionCode_Unlock().IsLocked_Deadbolt(MyApp.LockMac.DID_Str.get(0));
		// When the deadbolt reads as not locked, the lock title is shown; otherwise the unlock
		// title.
		if (!IsLocked){
            MyHandler.ShowMsg(fa.getString(R.string.ShowLock_title)
                    , fa.getString(R.string.ShowLock_title)
                            , fa.getString(R.string.close), true, fa);
		}
		else{
            MyHandler.ShowMsg(fa.getString(R.string.ShowUnlock_title)
                    , fa.getString(R.string.ShowUnlock_title)
                            , fa.getString(R.string.close), true, fa);
		}
        GlobalVar.ble_Comm = "Unlock";
        GlobalVar.OpenLock_DID = MyApp.LockMac.DID_Str.get(0);
        // OpenLock_DID was just taken from index 0, so indexOf returns 0. DID_Str,
        // OriginalMAC_Addr and MAC_Addr are read as parallel lists by this shared index.
        int IndexNow = MyApp.LockMac.DID_Str.indexOf(GlobalVar.OpenLock_DID);
        String OriginalMAC_Addr = MyApp.LockMac.OriginalMAC_Addr.get(IndexNow);
        MyApp.mDeviceAddress = MyApp.LockMac.MAC_Addr.get(IndexNow);
        new PureControl(MyApp.mContext).OnAuthtClick(null);
        mHandler_KeepConnect.postDelayed(new Runnable() {
            public void run() {
                GlobalVar.Continue_OtherLink = false;
            }
        }, 1500);
    }
    /**
     * Same sequence as Unlock_Sub, but with the sync-only message and a cancel button, ble_Comm
     * set to "Sync_Only", and Continue_OtherLink cleared after 5000 ms.
     */
    private void Sync_Sub(){
        file_stream.writeText_continue("Info", "ble_write.txt"
                , "GlobalVar.Continue_Link: " + GlobalVar.Continue_Link + "\n", true);
        file_stream.writeText_continue("Info", "ble_write.txt"
                , "Continue_OtherLink: " + GlobalVar.Continue_OtherLink + "\n", true);
        ClearGlobal_Var mClearGlobal_Var = new ClearGlobal_Var();
        MyHandler mMyHandler = new MyHandler(fa, null, "", MyApp.LockMac.DID_Str.get(0));
        QuaretorMain_1.mMsg = mMyHandler.getInstance();
        QuaretorMain_1.mMsg = mMyHandler.getInstance();
        MyHandler.ShowMsg(fa.getString(R.string.SyncOnly_title)
                , fa.getString(R.string.SyncOnly_cont)
                        , fa.getString(R.string.cancel)
                                , true, fa);
        GlobalVar.ble_Comm = "Sync_Only";
        GlobalVar.OpenLock_DID = MyApp.LockMac.DID_Str.get(0);
        int IndexNow = MyApp.LockMac.DID_Str.indexOf(GlobalVar.OpenLock_DID);
        String OriginalMAC_Addr = MyApp.LockMac.OriginalMAC_Addr.get(IndexNow);
        MyApp.mDeviceAddress = MyApp.LockMac.MAC_Addr.get(IndexNow);
        new PureControl(MyApp.mContext).OnAuthtClick(null);
        mHandler_KeepConnect.postDelayed(new Runnable() {
            public void run() {
                GlobalVar.Continue_OtherLink = false;
            }
        }, 5000);
    }
    /**
     * Wires the header buttons, the title and the three option rows. It needs ll to be inflated
     * and must run before the user can tap anything.
     */
    private void InitialSet(){
        final ImageButton btn_Onright = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
        final ImageButton btn_Onleft = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        btn_Onleft.setImageResource(R.drawable.a_back_n);
        btn_Onleft.setVisibility(View.VISIBLE);
        btn_Onleft.setOnClickListener(this.onBackPress);
        ((TextView) ll.findViewById(R.id.titleText)).setText(R.string.menu_title_lock);
        btn_Onright.setVisibility(View.VISIBLE);
        btn_Onright.setOnClickListener(onAddClick);


        // The left button ends up invisible even though it was made visible above, so its back
        // listener receives no taps.
        btn_Onleft.setVisibility(View.INVISIBLE);
        ll_Sync_Comm = (LinearLayout) this.ll.findViewById(R.id.ll_Sync_Comm);
        ll_Sync_Comm.setOnClickListener(onSync);
        ll_Random = (LinearLayout) this.ll.findViewById(R.id.ll_Random);
        ll_Random.setOnClickListener(onRandom);
        ll_CycleConnect = (LinearLayout) this.ll.findViewById(R.id.ll_CycleConnect);
        ll_CycleConnect.setOnClickListener(onCycleConnect);
        img_CycleConnect = (ImageView) this.ll.findViewById(R.id.img_CycleConnect);
        edt_CycleConnect = (MyEditText) this.ll.findViewById(R.id.edt_CycleConnect);
        edt_CycleConnect.addTextChangedListener(watcher);
    }

    /**
     * Any exception, for example when ll has not been inflated yet, is caught and ignored. In that
     * case the call simply changes nothing. Both branches set the text size to 22 and differ only
     * in the status text.
     */
    public static void Show_ContinueLink(){
        try {
            TextView Txt_title = (TextView) ll.findViewById(R.id.titleText);
            if (GlobalVar.BLE_DisConnected) {
                Txt_title.setTextSize(22);
                Txt_title.setText("Dis-Connected");
            } else {
                Txt_title.setTextSize(22);
                Txt_title.setText("Connected");
            }
        }
        catch(Exception e){
        }
    }
}
