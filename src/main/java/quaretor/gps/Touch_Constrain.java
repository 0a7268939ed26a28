/*
 * Edits one device's touch-range settings: an enable flag and an RSSI distance, saved as
 * ConstraintEnable and Rssi_Distance in tbDeviceList. onCreateView loads the stored distance,
 * mirrors it into MyApp.tempRssi_Set, wires the checkbox and seek bar, and sets up the title bar.
 * The test button writes "Scan_Test" to GlobalVar.ble_Comm and starts a background thread that
 * polls that global every 500 ms, sends message codes to QuaretorMain_1.mMsg depending on its
 * value, and stops when it changes or after about ten polls. StartMonitor is the flag shared
 * between the UI thread and that polling thread.
 */
package quaretor.gps;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;

public class Touch_Constrain extends Fragment
{
	private LinearLayout ll;
	private FragmentActivity fa;
	/**
	 * Static, so shared by all instances; used only to post ScanBLE with no delay.
	 */
	private static Handler handler_scan_test = new Handler();
	private String get_DID_Str = "";
	private RelativeLayout rl_auto_unlock;
	private RelativeLayout rl_auto_enable;
	private ImageView cb_auto_enable;
	private Button rssi_TestBtn;
	private LinearLayout auto_head;
	/**
	 * Stored as a positive number, but the seek bar listener makes it negative; onConfirm flips
	 * the sign back before saving.
	 */
	private int Touch_Rssi = -50;
	/**
	 * Stops a second polling thread from starting; the loop runs while it is true and clears it
	 * itself.
	 */
	public boolean StartMonitor = false;
	/**
	 * Counts 500 ms polls and is reset to 0 when the loop exits.
	 */
	private int ScanCount = 0;
	private boolean IsEnable = false;
	public static boolean Touch_Page = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		fa = super.getActivity();

		ll = (LinearLayout)inflater.inflate(R.layout.a_rssi_adjust,container,false);
		Intent intent = fa.getIntent();

		Bundle bundle=this.getArguments();
		QuaretorMain_1.StatusPage = "Touch_Constain";


		// The bundle is read only inside this branch; if it is skipped, get_DID_Str stays "" and
		// InitialSet leaves the title unset.
		if (intent != null)
		{
			get_DID_Str = bundle.getString("DID");
			Touch_Rssi = Infos.singleton().getTouchConstrain(get_DID_Str);
			// A stored 0 is replaced with a default of 50.
			if(Touch_Rssi ==0)
				Touch_Rssi = 50;

			MyApp.tempRssi_Set = Touch_Rssi*-1; //同步設定值置換
			Setting();
		}
		Touch_Page = true;
		InitialSet();
		return ll;
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		new API_AllActivity(fa);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void Setting()
	{
		rl_auto_enable = (RelativeLayout)ll.findViewById(R.id.rl_auto_enable);
		rl_auto_enable.setOnClickListener(onEnable);
		cb_auto_enable = (ImageView)ll.findViewById(R.id.cb_auto_enable);
		auto_head = (LinearLayout)ll.findViewById(R.id.auto_head);
		boolean result = Infos.singleton().IsEnableConstraint(get_DID_Str);
		// When the constraint is off, the auto_head panel starts hidden.
		if (!result)
		{
			auto_head.setVisibility(View.GONE);
			IsEnable=false;
			cb_auto_enable.setImageResource(R.drawable.check_button_n);
		}
		else
		{
			IsEnable=true;
			cb_auto_enable.setImageResource(R.drawable.check_button_c);
		}

		SeekBar sb_function = (SeekBar)ll.findViewById(R.id.rssi_DistanceBar);
		// A stored 50 gives progress 50; dragging to progress 70 sets Touch_Rssi to -30.
		sb_function.setProgress(100-Touch_Rssi);
		sb_function.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				Touch_Rssi = progress-100;
				MyApp.tempRssi_Set = Touch_Rssi ; //同步設定值置換

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});
	}

	View.OnClickListener onConfirm = new Button.OnClickListener()
	{
		public void onClick(View v) {
				ContentValues cv = new ContentValues();

				// The magnitude is saved, so -30 is written as 30.
				if(Touch_Rssi<0)
					Touch_Rssi = Touch_Rssi*-1;

			    // The flag is stored as the string "1" or "0".
			    if (IsEnable)
					cv.put("ConstraintEnable","1");
				else
					cv.put("ConstraintEnable","0");


			    cv.put("Rssi_Distance",Touch_Rssi);
				Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[] {get_DID_Str}, MyApp.mContext, false, cv, "tbDeviceList");

				fa.getSupportFragmentManager().popBackStack();
		}
	};
	View.OnClickListener onEnable = new Button.OnClickListener()
	{
		public void onClick(View v) {

			 // Only the in-memory flag and the views change here; nothing is saved until
			 // onConfirm.
			 if(IsEnable)
			 {
				 IsEnable = false;
				 auto_head.setVisibility(View.GONE);
				 cb_auto_enable.setImageResource(R.drawable.check_button_n);
			 }
			 else
			 {
				 auto_head.setVisibility(View.VISIBLE);
				 IsEnable = true;
				 cb_auto_enable.setImageResource(R.drawable.check_button_c);
			 }
		}
	};

	private void LockSearch()
	{
		// A check that is still polling is left to finish on its own.
		if (StartMonitor)
			return;
		// Globals are cleared before the command and DID are set, so that the reset cannot
		// overwrite them.
		new ClearGlobal_Var();
		GlobalVar.ble_Comm = "Scan_Test";
		GlobalVar.OpenLock_DID = get_DID_Str;
		StartMonitor = true;
		QuaretorMain_1.mMsg = MyHandler.getInstance(true);
		MyHandler.ShowMsg(getString(R.string.SyncOnly_cont), getString(R.string.SyncOnly_cont),getString(R.string.cancel),true,fa);
		// Removing pending callbacks first keeps at most one ScanBLE queued.
		handler_scan_test.removeCallbacks(ScanBLE);
		handler_scan_test.postDelayed(ScanBLE, 0);
	}

	private Runnable ScanBLE =	new Runnable() {
		public void run() {
			Rssi_LockCheck();
		}
	};

	private void Rssi_LockCheck()
	{
		new Thread(new Runnable()
		{
				public void run()
				{
					while(StartMonitor)
					{
						try
						{
							// The first check happens 500 ms after start; the timeout branch needs
							// ScanCount above 10, which is reached on the 11th poll, about 5.5 s
							// in.
							Thread.sleep(500);
							ScanCount++;

							if(GlobalVar.ble_Comm.equals("AutoUnlock"))
							{
								Message m0 = new Message();
								m0.what=82;
								QuaretorMain_1.mMsg.sendMessage(m0);
							}
							else if(GlobalVar.ble_Comm.equals("AutoUnlock_OutOfRange"))
							{
								Message m0 = new Message();
								m0.what=81;
								QuaretorMain_1.mMsg.sendMessage(m0);
							}
							else if(ScanCount>10 && GlobalVar.ble_Comm.equals("Scan_Test"))
							{
								ScanCount = 0;
								StartMonitor = false;
								GlobalVar.ManualLock = false;
								new ClearGlobal_Var();
								GlobalVar.ble_Comm = "";
								GlobalVar.ble_Comm_Scan = "";

								Message m0 = new Message();
								m0.what=84;
								QuaretorMain_1.mMsg.sendMessage(m0);
							}

							// Any value other than "Scan_Test", including the two handled above,
							// ends the loop, so codes 82 or 81 are sent at most once per test.
							if(!GlobalVar.ble_Comm.equals("Scan_Test"))
							{
								StartMonitor = false;
								GlobalVar.ManualLock = false;

								new ClearGlobal_Var();
								GlobalVar.ble_Comm = "";
								GlobalVar.ble_Comm_Scan = "";
							}
						}
						catch (InterruptedException e)
						{
							new LogException(e);
						}
					}
					// Reset so that the next test counts from zero.
					ScanCount = 0;
				}
		}).start();
	}

	View.OnClickListener onRssi_Test = new Button.OnClickListener()
	{
		public void onClick(View v) {
			  LockSearch();
		}
	};
	private void InitialSet()
	{

		rssi_TestBtn = (Button)ll.findViewById(R.id.rssi_TestBtn);
		rssi_TestBtn.setOnClickListener(onRssi_Test);

		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton RightBtn = (ImageButton)ll.findViewById(R.id.rightMenuBtn);
		ImageButton leftBtn = (ImageButton)ll.findViewById(R.id.leftMenuBtn);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(onBackPress);
		TextView head = (TextView)ll.findViewById(R.id.titleText);
		// The title shows the lock name only when a DID was read.
		if(get_DID_Str !=null && !get_DID_Str.equals(""))
			head.setText(Infos.singleton().getLockNameByDID(get_DID_Str));

		RightBtn.setVisibility(View.VISIBLE);
		RightBtn.setImageResource(R.drawable.a_save_n);
		// The save icon is wired to onConfirm.
		RightBtn.setOnClickListener(onConfirm);
	}

	View.OnClickListener onBackPress = new Button.OnClickListener()
	{
		public void onClick(View v)
		{
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
