/*
 * Runs a repeated Bluetooth LE transmission test from a screen where the user enters a MAC
 * address, a package length and an interval. Start resets the counters and launches an AutoScan_21
 * scan with those values, and Stop clears the shared comm string and asks PureControl to
 * disconnect. Progress comes back through RefreshUI_BLE_Test, whose run calls the static
 * UpdateStatus; that method counts responses and disconnects, and restarts the test after a
 * disconnect. Views and counters are static so this static path can reach the screen built by the
 * latest onCreateView, which must run before any status update.
 */
package ble_test;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import nfc.api.GlobalVar;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.file_stream;

public class Main_Test extends Fragment {

	private FragmentActivity fa;
	private LinearLayout ll;
	/**
	 * Static, unlike the other layouts, because UpdateStatus restarts the test by clicking it
	 * after a disconnect.
	 */
	private static RelativeLayout rl_Start;
	private RelativeLayout rl_Stop,rl_Odin_Lock;
	private EditText edt_MAC, edt_PackageLen,edt_Interval ;
	
	private ImageView img_Odin_Lock;
	/**
	 * Static so the static UpdateStatus can write to them; they point at the views of the most
	 * recently created instance.
	 */
	private static TextView tv_Current_Cycle,tv_Fail_Cycle,tv_StartDate;
	public static TextView tv_Status;

	public static Handler mHandler_KeepConnect_BLE_Test,mHandler_Status_BLE_Test;
	private boolean IsOdinLock=false;
	/**
	 * OK_Qty counts "GetResponse" updates and Fail_Qty counts "DisConnected" ones;
	 * ConnectCycleValue holds the entered interval, or 0 when that text fails the numeric check.
	 */
	public static int OK_Qty=0, Fail_Qty=0, ConnectCycleValue=0;
	public static String DataLen_Str;
	
	View.OnClickListener onStart=new View.OnClickListener() {
	 	   
		 @Override
	  	 public void onClick(View v) {
			 file_stream.writeText_continue("Info", "ble_write.txt", "Press Start "+"\n",true);

			 ClearGlobal_Var cgv=new ClearGlobal_Var();
			cgv=null;
			GlobalVar.ManualLock=true;
			OK_Qty=0;
			Fail_Qty=0;
			tv_Fail_Cycle.setText(Integer.toString(Fail_Qty));
			tv_Current_Cycle.setText(Integer.toString(OK_Qty));
			
			// Kept in a public static field, so the package length typed at Start can be read
			// outside this fragment.
			DataLen_Str=edt_PackageLen.getText().toString();
			String Interval_Str=edt_Interval.getText().toString();
			String MAC_STR=edt_MAC.getText().toString();
			// An interval the isNumeric check rejects falls back to 0 instead of reaching
			// parseInt.
			if (Number_Check.isNumeric(Interval_Str)) ConnectCycleValue=Integer.parseInt(Interval_Str);
			else ConnectCycleValue=0;
			
			// When the package length is rejected, no scan starts and the status text is left
			// unchanged, although the counters above were already zeroed.
			if (Number_Check.isNumeric(DataLen_Str)) {
					// The lock flag toggled by onOdinLock is read only here, so a toggle affects
					// only the next Start.
					new AutoScan_21(MAC_STR,"BLE_Test",Integer.parseInt(DataLen_Str),IsOdinLock);
					tv_Status.setText("Connecting");
		    }
	  	}
	 };
	 
	 
	 View.OnClickListener onStop=new View.OnClickListener() {
	 	   
		 @Override
	  	 public void onClick(View v) {
			ClearGlobal_Var cgv=new ClearGlobal_Var();
			cgv=null;
			GlobalVar.ble_Comm = "";
			// The disconnect goes through the PureControl singleton built on the application
			// context rather than this fragment's activity.
			PureControl.getInstance(MyApp.mContext).OnDisconnectClick("Stop Connect");
			tv_Status.setText("Idle");
			
	  	}
	 };
	 
	 View.OnClickListener onOdinLock=new View.OnClickListener() {
		 	   
		 @Override
	  	 public void onClick(View v) {
			 ClearGlobal_Var cgv=new ClearGlobal_Var();
			 cgv=null;
			 IsOdinLock=!IsOdinLock;
			 
			 if (IsOdinLock)
				 img_Odin_Lock.setImageResource(R.drawable.check_button_c);
			 else
				 img_Odin_Lock.setImageResource(R.drawable.check_button_n);
	  	}
	 };
	 
	 View.OnClickListener onBackPress=new View.OnClickListener() {
	 	   
		 @Override
	  	 public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
	  	}      
	 };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		fa = super.getActivity();		
		ll = (LinearLayout) inflater.inflate(R.layout.main_test, container, false);
		rl_Start = (RelativeLayout) ll.findViewById(R.id.rl_Start);
		rl_Stop = (RelativeLayout) ll.findViewById(R.id.rl_Stop);
		rl_Odin_Lock = (RelativeLayout) ll.findViewById(R.id.rl_Odin_Lock);
		
		edt_MAC=(EditText) ll.findViewById(R.id.edt_MAC);
		edt_PackageLen=(EditText) ll.findViewById(R.id.edt_PackageLen);
		edt_Interval=(EditText) ll.findViewById(R.id.edt_Interval);
	
		img_Odin_Lock=(ImageView) ll.findViewById(R.id.img_Odin_Lock);

		tv_Current_Cycle  = (TextView)ll.findViewById(R.id.tv_Current_Cycle);
		tv_Fail_Cycle = (TextView) ll.findViewById(R.id.tv_Fail_Cycle);
		tv_Status = (TextView)ll.findViewById(R.id.tv_Status);

		rl_Start.setOnClickListener(onStart);
		rl_Stop.setOnClickListener(onStop);
		rl_Odin_Lock.setOnClickListener(onOdinLock);

		// Both handlers are created on the thread running onCreateView, the main thread, so
		// runnables posted to them may change views.
		mHandler_KeepConnect_BLE_Test = new Handler();
		mHandler_Status_BLE_Test=new Handler();

		return ll;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		// Runs on every resume, so the status reads "Idle" whenever the screen returns, even while
		// a test is still running.
		InitialSet();
	}
	
	@Override 
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onDestroy() {

	    super.onDestroy();
	}

	/**
	 * 
	 * 初始變數設定
	 * 
	 */
	private void InitialSet(){	
		
		tv_Status.setText("Idle");
		
			//----- 重新設計header
		((ImageButton)ll.findViewById(R.id.rightMenuBtn)).setVisibility(View.INVISIBLE);
		ImageButton menuBtn =(ImageButton)ll.findViewById(R.id.rightMenuBtn);
			
		ImageButton menuBtn_back =(ImageButton)ll.findViewById(R.id.leftMenuBtn);
		menuBtn_back.setImageResource(R.drawable.a_back_n);
		// The back button gets its icon and listener but stays invisible on this screen.
		menuBtn_back.setVisibility(View.INVISIBLE);
		menuBtn_back.setOnClickListener(onBackPress);				
			
		TextView menuTitle =(TextView) ll.findViewById(R.id.titleText);
		menuTitle.setText("Transmissin Test");
		menuTitle.setTextColor(Color.RED);
			
	}	
	
	/**
	 * A disconnect counts a failure and restarts through Start, which zeroes both counters, so
	 * they are saved and then restored. Example: OK 5, Fail 1 becomes Fail 2, Start sets both to
	 * 0, and the restore gives 5 and 2. The label then shows "Idle", overwriting the "Connecting"
	 * set by Start; any code other than these two is shown as received.
	 */
	private static void UpdateStatus(String Status_Cde,boolean IsUpdate){
		if (Status_Cde.equals("DisConnected")) {
			Fail_Qty++;
			int okQty=OK_Qty, failQty=Fail_Qty;
			rl_Start.callOnClick();
			OK_Qty=okQty;
			Fail_Qty=failQty;
			tv_Fail_Cycle.setText(Integer.toString(Fail_Qty));
			tv_Current_Cycle.setText(Integer.toString(OK_Qty));
			Status_Cde="Idle";
		} else if (Status_Cde.equals("GetResponse")) {
			OK_Qty++;
			tv_Current_Cycle.setText(Integer.toString(OK_Qty));
		}
		tv_Status.setText(Status_Cde);
	}

	/**
	 * When run, it passes its stored status code and flag to UpdateStatus, so it has to run on the
	 * main thread because that method changes views.
	 */
	public static class RefreshUI_BLE_Test implements Runnable {

		private String StatusCode;
		private boolean UpdateDB;

		public RefreshUI_BLE_Test(String Status_Code, boolean IsUpdateDB) {
			StatusCode = Status_Code;
			UpdateDB = IsUpdateDB;
		}

		public void run() {	
			Main_Test.UpdateStatus(StatusCode, UpdateDB);	
		}
	}		

		
}
