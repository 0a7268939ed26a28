/*
 * Lets the user view and change one device's relock delay, stored as Temp_LockDelay in the
 * tbDeviceList row matching the DID passed in the fragment arguments. onResume reads the DID and
 * picker bounds, then stops early if QuaretorMain_1.DID_Denounce returns true; otherwise it shows
 * the stored value and sets up the title bar. Tapping the delay row opens number_picker in units
 * of 5, and NumberPickerHandler turns the picked index back into seconds in the text view. Either
 * confirm control parses that text, writes it to the database and pops the back stack.
 */
package quaretor.gps;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.Number_Check;

public class TempReLock_Delay_Form extends Fragment
{
	private LinearLayout ll;
	private TextView tv_lock_delay;
	private LinearLayout ll_relock_delay;
	private MyButton ConfirmBtn;
	private int nowValue = 0;
	private FragmentActivity fa;
	private int MaxValue,MinValue;
	/**
	 * Static so that the static IsDID_Available can reach it; it holds the DID most recently read
	 * by InitialSetting.
	 */
	private static String get_DID_Str = "";

	/**
	 * Public flag set to true each time the view is created.
	 */
	public static boolean Relock_Delay_Page = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = super.getActivity();
		ll = (LinearLayout)inflater.inflate(R.layout.b_relock_delay,container,false);
		Relock_Delay_Page = true;
		return ll;
	}
	@Override
	public void onResume() {
		super.onResume();

		// Must run before the DID check because it is what loads get_DID_Str from the arguments.
		InitialSetting();

		if(QuaretorMain_1.DID_Denounce(get_DID_Str))
			return;

		GetDB_Value();
		InitialSet();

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

	private void InitialSetting()
	{
		get_DID_Str = this.getArguments().getString("DID");
		tv_lock_delay = (TextView)ll.findViewById(R.id.tv_lock_delay);
		ll_relock_delay = (LinearLayout)ll.findViewById(R.id.ll_relock_delay);
		ll_relock_delay.setOnClickListener(onPickTimeClick);
		ParamConvert pam = new ParamConvert(fa);
		// pos indexes the per-device limit lists; for example a stored maximum of 60 gives a
		// picker maximum of 12.
		int pos = pam.getIndexByDID(get_DID_Str);
		// the picker works in steps of 5
		MaxValue = MyApp.getParam.temp_locking_delay_max.get(pos)/5;
		MinValue = MyApp.getParam.temp_locking_delay_min.get(pos)/5;
		ConfirmBtn = (MyButton)ll.findViewById(R.id.ConfirmBtn);
		ConfirmBtn.setOnClickListener(onConfirm);
	}

	View.OnClickListener onConfirm = new View.OnClickListener()
	{
		public void onClick(View v) {
			// 5 is the fallback when the text fails the numeric check; "15" is saved as 15.
			int reLockValue = 5;
			if (Number_Check.isNumeric(tv_lock_delay.getText().toString()))
				reLockValue = Integer.parseInt(tv_lock_delay.getText().toString());

			ContentValues cv = new ContentValues();
			cv.put("Temp_LockDelay",reLockValue);
			// Only the row whose DID_Str equals this fragment's DID is updated.
			Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[] {get_DID_Str}, MyApp.mContext, false, cv, "tbDeviceList");

			fa.getSupportFragmentManager().popBackStack();

			return;
		}
	};

	private void GetDB_Value()
	{
		// nowValue also sets the picker's starting index.
		nowValue = Infos.singleton().GetTempDelay_Value(get_DID_Str);
		tv_lock_delay.setText(Integer.toString(nowValue));
	}

	View.OnClickListener onPickTimeClick = new View.OnClickListener()
	{
		public void onClick(View v) {
			callPicker("1000");
		}
	};
	private void callPicker(String LockID)
	{
		// The start index is nowValue/5, so a stored 20 opens at 4; nowValue is not changed by
		// picking, so reopening starts from the stored value again.
		number_picker mNum = new number_picker(new NumberPickerHandler(), LockID, nowValue/5,MaxValue,MinValue,5,fa);
		mNum.show();
	}

	class NumberPickerHandler extends Handler
	{
		public void handleMessage(final Message msg)
		{
			// The picked index is scaled by 5, so index 3 shows "15"; a single-digit result such
			// as 5 is padded to "05", which Integer.parseInt in onConfirm reads back as 5.
			String Value = Integer.toString(msg.getData().getInt(number_picker.setValue)*5);
			if(Value.length()==1)
				Value = "0" +Value;
			tv_lock_delay.setText(Value);

			super.handleMessage(msg);
		}
	}
	private void InitialSet()
	{
		// The shared main header is hidden so this layout's own title bar, with back and save
		// buttons, takes its place.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		ImageButton RightBtn = (ImageButton)ll.findViewById(R.id.rightMenuBtn);
		ImageButton leftBtn = (ImageButton)ll.findViewById(R.id.leftMenuBtn);
		leftBtn.setImageResource(R.drawable.a_back_n);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(onBackPress);
		TextView head = (TextView)ll.findViewById(R.id.titleText);
		head.setText(R.string.Param_auto_relock_delay);
		RightBtn.setVisibility(View.VISIBLE);
		RightBtn.setImageResource(R.drawable.a_save_n);
		// The save icon runs the same handler as ConfirmBtn.
		RightBtn.setOnClickListener(onConfirm);
	}
	View.OnClickListener onBackPress = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			fa.getSupportFragmentManager().popBackStack();
		}
	};
	/**
	 * Re-runs the DID check using the static DID, without needing a fragment instance.
	 */
	public static void IsDID_Available()
	{
		QuaretorMain_1.DID_Denounce(get_DID_Str);
	}
}
