/*
 * Edits one lock's auto-unlock setup: a touch mode and a GPS mode, which the code keeps mutually
 * exclusive, plus a vibrate flag for each and links to the constraint, map and relock-delay
 * screens. The lock's DID comes from the fragment arguments and is kept in a static field.
 * InitialSetting loads the two static mode flags from Infos (the tbDeviceList row), and onResume
 * reconciles them with the static page flags of Touch_Constrain, MapsActivity and
 * TempReLock_Delay_Form. Mode clicks change only the flags and the UpdateUI rendering until the
 * save button runs SaveDB, while vibrate clicks write to the database at once. onDestroy clears
 * the page flags and wipes the GPS or AutoUnlock columns when no mode remains stored.
 */
package quaretor.gps;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;

public class Auto_Unlock_Form extends Fragment {
	private RelativeLayout rl_auto_touch, rl_vibrate_touch, rl_constrain_touch,
			rl_location_gps, rl_auto_gps, rl_vibrate_gps, rl_constrain_gps,
			rl_gps_lock_delay;
	/**
	 * True when the lock's temp_locking_delay_max entry is above 0; UpdateUI shows the
	 * relock-delay row only while this is set.
	 */
	private boolean IsTempLockDelay;
	private ImageView cb_auto_touch, cb_vibrate_touch, cb_auto_gps,
			cb_vibrate_gps;
	private LinearLayout ll;
	/**
	 * Static, so the chosen modes outlive this fragment instance and are shared with any later
	 * one; each place that turns one on turns the other off.
	 */
	private static boolean AutoCheck_touch, AutoCheck_gps;
	private TextView tv_show_radius, tv_show_location, tv_lockdelay_show;
	private FragmentActivity fa;
	/**
	 * Mirrors of the two digits of the stored AutoVibrate string, used to build the new string
	 * when the other digit is toggled.
	 */
	private boolean VibrateTouch = false, VibrateGPS = false;

	/**
	 * Static DID of the lock being edited; every Infos read and the WHERE argument of every update
	 * use it.
	 */
	private static String get_DID_Str;

	public Auto_Unlock_Form() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.a_auto_unlock, container,
				false);
		// The DID is read from the fragment arguments, not from the activity intent, so callers
		// must put it under the key "DID".
		Intent intent = fa.getIntent();
		Bundle bundle = getArguments();
		if (intent != null)
			get_DID_Str = bundle.getString("DID");

		// Views must be bound here before onResume, because onResume calls UpdateUI and
		// ShowGPS_Status, which use these fields.
		InitialSetting();
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A set Touch_Page flag marks touch as chosen and redraws. A set GPS_Page flag enables GPS
		// only if a location is stored. A location of (0, 0) counts as none, so GPS stays off
		// until a real point has been saved.
		if (Touch_Constrain.Touch_Page) {
			Infos.singleton().getAutounlock_Check(get_DID_Str, "1");
			AutoCheck_touch = true;
			UpdateUI(true, false);
		} else if (MapsActivity.GPS_Page) {

			getLocateDouble = Infos.singleton().getLockLocate(get_DID_Str);
			if (getLocateDouble[0] == 0 && getLocateDouble[1] == 0)
				AutoCheck_gps = false;
			else
				AutoCheck_gps = true;
			ShowGPS_Status();
			UpdateUI(true, false);
		}

		// Runs on every resume because it hides the shared ll_head header and rewires the back and
		// save buttons, which is needed again after a sub-screen has been shown.
		InitialSet();
		new API_AllActivity(fa);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The page flags are reset so that the next instance loads its state from the database
		// instead of being forced into a mode.
		MapsActivity.GPS_Page = false;
		Touch_Constrain.Touch_Page = false;
		TempReLock_Delay_Form.Relock_Delay_Page = false;
		QuaretorMain_1.StatusPage = "";
		super.onDestroy();

		// The flag is rebuilt from the stored IsGPS_Unlock column, so unsaved toggles are dropped.
		// If that column is empty, the radius and coordinates are zeroed as well.
		if (Infos.singleton().IsGPS_Unlock(get_DID_Str).equals(""))
			AutoCheck_gps = false;
		else
			AutoCheck_gps = true;

		if (!AutoCheck_gps) {
			ContentValues cv = new ContentValues();
			cv.put("IsGPS_Unlock", "");
			cv.put("Locate_Distance", 0);
			cv.put("Locate_X", 0);
			cv.put("Locate_Y", 0);
			Infos.singleton().W_db_Open("Update", "DID_Str= ?",
					new String[] { get_DID_Str }, MyApp.mContext, false, cv,
					"tbDeviceList");
		}

		// AutoUnlock is cleared only when neither touch (per getAutounlock_Check) nor GPS is
		// stored for this DID.
		AutoCheck_touch = Infos.singleton().getAutounlock_Check(get_DID_Str, "1");
		if (!AutoCheck_touch && !AutoCheck_gps) {
			ContentValues cv = new ContentValues();
			cv.put("AutoUnlock", "");
			Infos.singleton().W_db_Open("Update", "DID_Str= ?",
					new String[] { get_DID_Str }, MyApp.mContext, false, cv,
					"tbDeviceList");
		}
	}

	private void InitialSetting() {
		cb_auto_touch = (ImageView) ll.findViewById(R.id.cb_auto_touch);
		cb_vibrate_touch = (ImageView) ll.findViewById(R.id.cb_vibrate_touch);
		rl_auto_touch = (RelativeLayout) ll.findViewById(R.id.rl_auto_touch);
		rl_vibrate_touch = (RelativeLayout) ll
				.findViewById(R.id.rl_vibrate_touch);
		rl_constrain_touch = (RelativeLayout) ll
				.findViewById(R.id.rl_constrain_touch);
		rl_location_gps = (RelativeLayout) ll
				.findViewById(R.id.rl_location_gps);
		rl_gps_lock_delay = (RelativeLayout) ll
				.findViewById(R.id.rl_gps_lock_delay);
		cb_auto_gps = (ImageView) ll.findViewById(R.id.cb_auto_gps);
		cb_vibrate_gps = (ImageView) ll.findViewById(R.id.cb_vibrate_gps);
		rl_auto_gps = (RelativeLayout) ll.findViewById(R.id.rl_auto_gps);
		rl_vibrate_gps = (RelativeLayout) ll.findViewById(R.id.rl_vibrate_gps);
		rl_constrain_gps = (RelativeLayout) ll
				.findViewById(R.id.rl_constrain_gps);
		tv_show_radius = (TextView) ll.findViewById(R.id.tv_show_radius);
		tv_show_location = (TextView) ll.findViewById(R.id.tv_show_location);
		tv_lockdelay_show = (TextView) ll.findViewById(R.id.tv_lockdelay_show);

		rl_auto_touch.setOnClickListener(onTouchClick);
		rl_auto_gps.setOnClickListener(onGPS_Click);
		rl_vibrate_touch.setOnClickListener(onTouchVibrate);
		rl_vibrate_gps.setOnClickListener(onGPSVibrate);
		rl_constrain_gps.setOnClickListener(onGPS_Constrain);
		rl_location_gps.setOnClickListener(onGPS_Constrain);
		rl_constrain_touch.setOnClickListener(onTouch_Constrain);

		cb_auto_touch.setVisibility(View.VISIBLE);
		cb_auto_gps.setVisibility(View.VISIBLE);
		// idx is the lock's position in the MyApp.getParam lists; it selects the per-model delay
		// limits and feature switches below.
		int idx = new ParamConvert(MyApp.mContext).getIndexByDID(get_DID_Str);
		IsTempLockDelay = MyApp.getParam.temp_locking_delay_max.get(idx) > 0 ? true
				: false;
		if (!IsTempLockDelay) {
			rl_gps_lock_delay.setVisibility(View.GONE);
		} else {
			rl_gps_lock_delay.setOnClickListener(onLockDelay);
			rl_gps_lock_delay.setVisibility(View.VISIBLE);

			int SetValue = Infos.singleton().GetTempDelay_Value(get_DID_Str);
			// A stored delay of 0 means none is set, so the model default is shown. For example, a
			// stored 0 with a default of 5 displays "5", and a stored 8 displays "8".
			if (SetValue == 0) {
				tv_lockdelay_show.setText(Integer
						.toString(MyApp.getParam.temp_locking_delay_default
								.get(idx)));
			} else
				tv_lockdelay_show.setText(Integer.toString(SetValue));

			// withAlpha(100) on the 0–255 scale fades the value text to show it is read-only here.
			tv_lockdelay_show.setTextColor(tv_lockdelay_show.getTextColors()
					.withAlpha(100));

		}
		VibrateTouch = Auto_Unlock_Form.IsVibrate("touch", get_DID_Str);
		VibrateGPS = Auto_Unlock_Form.IsVibrate("gps", get_DID_Str);
		ShowVibrate();

		idx = new ParamConvert(fa).getIndexByDID(get_DID_Str);
		// When the model's IsAutoUnlock entry is not "1", the touch rows are hidden.
		if (!MyApp.getParam.IsAutoUnlock.get(idx).equals("1")) {
			rl_auto_touch.setVisibility(View.GONE);
			rl_vibrate_touch.setVisibility(View.GONE);
			rl_constrain_touch.setVisibility(View.GONE);
		}

		// Is_locate_autoUnlock other than "1" means the lock has no GPS unlock, so its rows are
		// hidden.
		if (!MyApp.getParam.Is_locate_autoUnlock.get(idx).equals("1")) {
			rl_auto_gps.setVisibility(View.GONE);
			rl_vibrate_gps.setVisibility(View.GONE);
			rl_constrain_gps.setVisibility(View.GONE);
		}

		// Unless StatusPage is "Touch_Constain", both flags come from the database. GPS counts as
		// on only when IsGPS_Unlock is non-empty and the stored location is not (0, 0).
		if (!QuaretorMain_1.StatusPage.equals("Touch_Constain")
				&& !QuaretorMain_1.StatusPage.equals("Touch_Constain")) {
			AutoCheck_touch = Infos.singleton().getAutounlock_Check(get_DID_Str, "1");
			String GPS_Unlock = Infos.singleton().IsGPS_Unlock(get_DID_Str);
			double[] getLocateDouble = Infos.singleton().getLockLocate(
					get_DID_Str);
			if (GPS_Unlock.equals("")
					|| (getLocateDouble[0] == 0 && getLocateDouble[1] == 0))
				AutoCheck_gps = false;
			else
				AutoCheck_gps = true;
		}

		// A set Relock_Delay_Page flag forces GPS on, since the delay row belongs to GPS mode.
		if (TempReLock_Delay_Form.Relock_Delay_Page)
			AutoCheck_gps = true;

		// The refresh pass runs last so the visibility it sets overrides the per-model hiding
		// above for the constraint and location rows.
		UpdateUI(true, false);
		ShowGPS_Status();
	}

	/**
	 * Turning touch on needs confirmation in a red warning dialog; turning it off does not.
	 */
	View.OnClickListener onTouchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AutoCheck_touch) {
				a_CustomDialog dialog = new a_CustomDialog(fa);
				dialog.show();
				dialog.setTitleText(R.string.Warning);
				dialog.setMessageText(fa.getString(R.string.AutoUnlockWarning)
						+ "\n\n" + fa.getString(R.string.AutoUnlock_GPS_cont2));
				dialog.SetMessageColor(Color.RED);
				dialog.SetTitleColor(Color.RED);
				dialog.setPositiveButton(R.string.yes,
						new a_CustomDialog.onPositiveClickListener() {

							@Override
							public void onClick(boolean check) {
								// UpdateUI(false, true) reads the old AutoCheck_touch to draw the
								// new state, so it must run before the flag flips. GPS_Page and
								// Relock_Delay_Page are cleared so that onResume and
								// InitialSetting do not switch GPS back on.
								UpdateUI(false, true);
								AutoCheck_touch = true;
								AutoCheck_gps = false;
								MapsActivity.GPS_Page = false;
								TempReLock_Delay_Form.Relock_Delay_Page = false;
							}
						}, true, R.string.cancel);

			} else {
				UpdateUI(false, true);
				AutoCheck_touch = false;
			}

		}
	};

	/**
	 * Turning GPS on needs a confirmation and a usable location provider; turning it off takes
	 * effect at once.
	 */
	View.OnClickListener onGPS_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!AutoCheck_gps) {
				a_CustomDialog dialog = new a_CustomDialog(fa);
				dialog.show();
				dialog.setTitleText(R.string.AutoUnlock_GPS_title);
				dialog.setMessageText(R.string.AutoUnlock_GPS_cont);
				dialog.setNoteText(R.string.AutoUnlock_GPS_cont2);
				dialog.SetNoteColor(Color.RED);
				dialog.setPositiveButton(R.string.yes,
						new a_CustomDialog.onPositiveClickListener() {

							@Override
							public void onClick(boolean check) {
								// On success, Touch_Page is cleared so that onResume does not
								// re-enable touch, and a refresh redraws from the new flags.
								if (CheckGPS()) {
									AutoCheck_gps = true;
									AutoCheck_touch = false;
									Touch_Constrain.Touch_Page = false;
									UpdateUI(true, false);
								} else {
									MyHandler
											.ShowMsg(
													fa.getString(R.string.GPS_FailGetLocate_title),
													fa.getString(R.string.GPS_FailGetLocate_cont),
													fa.getString(R.string.close),
													false, fa);
								}

							}
						}, true, R.string.cancel);

			} else {
				// Called while AutoCheck_gps is still true, so UpdateUI takes its last branch and
				// hides the GPS rows before the flag is cleared.
				UpdateUI(false, false);
				AutoCheck_gps = false;
			}

		}
	};

	/**
	 * Returns false when the stored string is not exactly two characters or str is neither "touch"
	 * nor "gps". For example, "10" gives true for touch and false for gps.
	 */
	public static boolean IsVibrate(String str, String get_DID_Str) {
		String AutoVibrate = Infos.singleton().getAutoVibrate(get_DID_Str);
		// first digit: touch vibrate, second digit: GPS vibrate
		if (AutoVibrate.length() == 2) {
			if (str.equals("touch")) {
				if (AutoVibrate.substring(0, 1).equals("1"))
					return true;
				else
					return false;

			} else {
				if (str.equals("gps")) {
					if (AutoVibrate.substring(1, 2).equals("1"))
						return true;
					else
						return false;
				}
			}
		}
		return false;
	}

	View.OnClickListener onTouchVibrate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The touch digit is reread from the database and inverted, while the GPS digit comes
			// from the VibrateGPS field. For example, touch on with VibrateGPS false writes "00",
			// and touch off with VibrateGPS true writes "11".
			VibrateTouch = IsVibrate("touch", get_DID_Str);

			ContentValues values = new ContentValues();
			if (VibrateTouch) {
				if (VibrateGPS)
					values.put("AutoVibrate", "01");
				else
					values.put("AutoVibrate", "00");
			} else {
				if (VibrateGPS)
					values.put("AutoVibrate", "11");
				else
					values.put("AutoVibrate", "10");
			}
			Infos.singleton().W_db_Open("Update", "DID_Str= ?",
					new String[] { get_DID_Str }, MyApp.mContext, false,
					values, "tbDeviceList");

			// Rereading after the write makes the checkbox show what was actually stored.
			VibrateTouch = IsVibrate("touch", get_DID_Str);
			ShowVibrate();
		}
	};

	View.OnClickListener onGPSVibrate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Inverts the GPS digit in the same way, keeping the touch digit from VibrateTouch.
			// For example, GPS off with VibrateTouch true writes "11", and GPS on with
			// VibrateTouch false writes "00".
			VibrateGPS = IsVibrate("gps", get_DID_Str);
			ContentValues values = new ContentValues();
			if (VibrateGPS) {
				if (VibrateTouch)
					values.put("AutoVibrate", "10");
				else
					values.put("AutoVibrate", "00");
			} else {
				if (VibrateTouch)
					values.put("AutoVibrate", "11");
				else
					values.put("AutoVibrate", "01");
			}

			Infos.singleton().W_db_Open("Update", "DID_Str= ?",
					new String[] { get_DID_Str }, MyApp.mContext, false,
					values, "tbDeviceList");
			VibrateGPS = IsVibrate("gps", get_DID_Str);
			ShowVibrate();
		}
	};

	/**
	 * Only draws the checkbox images from the two vibrate fields; it reads nothing from the
	 * database.
	 */
	private void ShowVibrate() {
		if (VibrateTouch)
			cb_vibrate_touch.setImageResource(R.drawable.check_button_c);
		else
			cb_vibrate_touch.setImageResource(R.drawable.check_button_n);

		if (VibrateGPS)
			cb_vibrate_gps.setImageResource(R.drawable.check_button_c);
		else
			cb_vibrate_gps.setImageResource(R.drawable.check_button_n);
	}

	View.OnClickListener onTouch_Constrain = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The DID passed here comes from GlobalVar.DID_Get_Str, not from get_DID_Str.
			Bundle bundle = new Bundle();
			bundle.putString("DID", GlobalVar.DID_Get_Str);
			Touch_Constrain mFragment = new Touch_Constrain();

			Fragment_Initial.Initial_FragParam(fa, mFragment, bundle, true,
					"Touch_ConstrainFragment");

		}
	};

	View.OnClickListener onGPS_Constrain = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The map screen opens only when a location provider is usable and
			// QuaretorMain_1.EnableBlueTooth() returns true.
			if (CheckGPS()) {
				if (QuaretorMain_1.EnableBlueTooth()) {
					// The map screen gets this lock's DID under the key "DID".
					Intent i = new Intent(fa, MapsActivity.class);
					i.putExtra("DID", get_DID_Str);
					startActivity(i);
				}
			} else {
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				MyHandler.ShowMsg(
						getString(R.string.GPS_FailGetLocate_title),
						getString(R.string.GPS_FailGetLocate_cont),
						getString(R.string.close), false, fa);
			}
		}
	};

	/**
	 * Returns true only if the device reports the GPS feature and at least one of the GPS or
	 * network providers is enabled. A device without GPS hardware fails even when network location
	 * is on.
	 */
	private boolean CheckGPS() {
		// Check GPS setting
		boolean IsGps = false, Isnetwork = false, Isfeature = false;

		PackageManager pm = fa.getPackageManager();
		Isfeature = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		LocationManager locationManager = (LocationManager) fa
				.getSystemService(Context.LOCATION_SERVICE);

		IsGps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Isnetwork = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return Isfeature && (IsGps || Isnetwork);

	}

	View.OnClickListener onGetLocation = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only shows the failure message; when a provider is usable it does nothing.
			if (!CheckGPS()) {
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				MyHandler.ShowMsg(
						getString(R.string.GPS_FailGetLocate_title),
						getString(R.string.GPS_FailGetLocate_cont),
						getString(R.string.close), false, fa);
			}
		}
	};

	View.OnClickListener onLockDelay = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Bundle bundle = new Bundle();
			bundle.putString("DID", get_DID_Str);
			TempReLock_Delay_Form mFragment = new TempReLock_Delay_Form();

			Fragment_Initial.Initial_FragParam(fa, mFragment, bundle, true,
					"TempReLock_Delay_FormFragment");
		}
	};

	/**
	 * Saving is refused when GPS is chosen but element 0 of the stored location is 0. Otherwise
	 * SaveDB runs and the fragment is popped, even if SaveDB returns early because ShowLeash
	 * returned true.
	 */
	View.OnClickListener onConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			double[] getLocate = Infos.singleton().getLockLocate(get_DID_Str);

			if (AutoCheck_gps && getLocate[0] == 0) {
				QuaretorMain_1.mMsg = MyHandler.getInstance();
				MyHandler.ShowMsg(getString(R.string.Wifi_Fail_title),
						getString(R.string.GPS_notYett_title),
						getString(R.string.close), false, fa);
			} else {
				SaveDB();
				fa.getSupportFragmentManager().popBackStack();
			}

		}
	};

	private void SaveDB() {
		// When ShowLeash returns true for this lock, nothing is written and no cache is refreshed.
		if(QuaretorMain_1.ShowLeash(get_DID_Str,true,fa))
			return;

		// AutoUnlock encodes the mode: "1" for touch, "0" for GPS, "" for none. Touch clears all
		// GPS columns and forces GPS off. GPS keeps the stored radius and coordinates and sets
		// IsGPS_Unlock to "1".
		ContentValues cv = new ContentValues();
		if (AutoCheck_touch) {
			cv.put("AutoUnlock", "1");
			cv.put("IsGPS_Unlock", "");
			cv.put("Locate_Distance", 0);
			cv.put("Locate_X", 0);
			cv.put("Locate_Y", 0);
			AutoCheck_gps = false;
		} else
			cv.put("AutoUnlock", "");

		if (AutoCheck_gps) {
			cv.put("AutoUnlock", "0");
			cv.put("IsGPS_Unlock", "1");
			AutoCheck_touch = false;
		} else {
			cv.put("IsGPS_Unlock", "");
			cv.put("Locate_Distance", 0);
			cv.put("Locate_X", 0);
			cv.put("Locate_Y", 0);
		}
		Infos.singleton().W_db_Open("Update", "DID_Str= ?",
				new String[] { get_DID_Str }, MyApp.mContext, false, cv,
				"tbDeviceList");

		// GPSTracker is started if any lock still uses GPS unlock and stopped otherwise, so
		// location updates follow the saved settings.
		if (Infos.singleton().IsAnyGPS()) {
			GPSTracker gps = new GPSTracker();
			gps.getLocation();
		} else {
			GPSTracker gps = new GPSTracker();
			gps.stopUsingGPS();
		}

		// The MyApp caches are reloaded from the database so that code using them sees the saved
		// modes without a restart. The RSSI is negated, so a stored 70 becomes -70.
		MyApp.getAllAutoLock_Touch = Infos.singleton().getAllAutoLock("1");
		MyApp.getAllAutoLock_GPS = Infos.singleton().getAllAutoLock("0");
		MyApp.SetRssiValue = Infos.singleton().getRSSI() * -1;
		// The per-lock LockMac entries are updated only if this DID is in LockMac.DID_Str.
		// Autounlock_Flag uses the same "0"/"1"/"" encoding as the AutoUnlock column.
		int idx = MyApp.LockMac.DID_Str.indexOf(get_DID_Str);
		if (idx > -1) {
			MyApp.LockMac.GPS_Unlock_SetDB
					.set(idx, Infos.singleton().IsGPS_Unlock(get_DID_Str));
			if (AutoCheck_gps)
				MyApp.LockMac.Autounlock_Flag.set(idx, "0");
			else if (AutoCheck_touch)
				MyApp.LockMac.Autounlock_Flag.set(idx, "1");
			else
				MyApp.LockMac.Autounlock_Flag.set(idx, "");
			MyApp.LockMac.Autounlock_Rssi_Distance.set(idx, Infos.singleton()
					.getTouchConstrain(get_DID_Str));
		}
	}

	View.OnClickListener onBackPress = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fa.getSupportFragmentManager().popBackStack();
		}
	};

	/**
	 * Last location read in onResume; element 0 and element 1 both 0 means no location is stored.
	 */
	private double[] getLocateDouble;

	private void InitialSet() {
		// Hides the shared ll_head header and uses this layout's own title bar: the left button
		// goes back and the right button shows the save icon and runs onConfirm.
		QuaretorMain_1.ll_head.setVisibility(View.GONE);
		((ImageButton) ll.findViewById(R.id.rightMenuBtn))
				.setVisibility(View.INVISIBLE);
		ImageButton ib_setting = (ImageButton) ll
				.findViewById(R.id.rightMenuBtn);
		ImageButton ib_backpage = (ImageButton) ll
				.findViewById(R.id.leftMenuBtn);
		ib_backpage.setImageResource(R.drawable.a_back_n);
		ib_backpage.setVisibility(View.VISIBLE);
		ib_backpage.setOnClickListener(onBackPress);
		TextView titleText = (TextView) ll.findViewById(R.id.titleText);
		// The title is left unchanged when the DID is null or empty.
		if (get_DID_Str != null && !get_DID_Str.equals("")) {

			titleText.setText(Infos.singleton().getLockNameByDID(get_DID_Str));
		}

		ib_setting.setVisibility(View.VISIBLE);
		ib_setting.setImageResource(R.drawable.a_save_n);
		ib_setting.setOnClickListener(onConfirm);
	}

	private void ShowGPS_Status() {

		// Shows the stored radius with a metre suffix, so 50 appears as "50 m". The location text
		// reports "done" only when element 0 of the stored location is non-zero.
		int distance = Infos.singleton().getGPS_Distance(get_DID_Str);

		tv_show_radius.setText(Integer.toString(distance) + " m");
		tv_show_radius.setTextColor(tv_show_radius.getTextColors()
				.withAlpha(100));
		
		if(Infos.singleton().getLockLocate(get_DID_Str)[0] != 0){
			tv_show_location.setText(R.string.GPS_location_done);
		}else
			tv_show_location.setText(R.string.GPS_location_not);
		
		tv_show_location.setTextColor(tv_show_location.getTextColors()
				.withAlpha(100));
	}

	/**
	 * With refresh set, the rows are drawn from the current flags, and a set AutoCheck_touch also
	 * clears AutoCheck_gps. Otherwise the method previews a toggle before the flag changes:
	 * touchToggle draws the opposite of AutoCheck_touch, and the last two branches draw the
	 * opposite of AutoCheck_gps.
	 */
	private void UpdateUI(boolean refresh, boolean touchToggle) {
		if (refresh) {
			if (AutoCheck_touch) {
				cb_auto_touch.setImageResource(R.drawable.check_button_c);
				rl_constrain_touch.setVisibility(View.VISIBLE);
				AutoCheck_gps = false;
				rl_vibrate_gps.setVisibility(View.GONE);
				rl_constrain_gps.setVisibility(View.GONE);
				rl_location_gps.setVisibility(View.GONE);
				rl_gps_lock_delay.setVisibility(View.GONE);
			} else {
				cb_auto_touch.setImageResource(R.drawable.check_button_n);
				rl_vibrate_touch.setVisibility(View.GONE);
				rl_constrain_touch.setVisibility(View.GONE);
			}
			if (AutoCheck_gps) {
				cb_auto_gps.setImageResource(R.drawable.check_button_c);
				rl_location_gps.setVisibility(View.VISIBLE);
				if (IsTempLockDelay)
					rl_gps_lock_delay.setVisibility(View.VISIBLE);
				rl_vibrate_touch.setVisibility(View.GONE);
				rl_constrain_touch.setVisibility(View.GONE);
			} else {
				cb_auto_gps.setImageResource(R.drawable.check_button_n);
				rl_vibrate_gps.setVisibility(View.GONE);
				rl_constrain_gps.setVisibility(View.GONE);
				rl_location_gps.setVisibility(View.GONE);
				rl_gps_lock_delay.setVisibility(View.GONE);
			}
		} else if (touchToggle) {
			// shows the state the touch option is switching to
			if (!AutoCheck_touch) {
				cb_auto_touch.setImageResource(R.drawable.check_button_c);
				rl_constrain_touch.setVisibility(View.VISIBLE);
				cb_auto_gps.setImageResource(R.drawable.check_button_n);
				rl_vibrate_gps.setVisibility(View.GONE);
				rl_constrain_gps.setVisibility(View.GONE);
				rl_location_gps.setVisibility(View.GONE);
				rl_gps_lock_delay.setVisibility(View.GONE);
			} else {
				cb_auto_touch.setImageResource(R.drawable.check_button_n);
				rl_vibrate_touch.setVisibility(View.GONE);
				rl_constrain_touch.setVisibility(View.GONE);
			}
		} else if (!AutoCheck_gps) {
			// shows the state the GPS option is switching to
			cb_auto_gps.setImageResource(R.drawable.check_button_c);
			rl_location_gps.setVisibility(View.VISIBLE);
			if (IsTempLockDelay)
				rl_gps_lock_delay.setVisibility(View.VISIBLE);
			cb_auto_touch.setImageResource(R.drawable.check_button_n);
			rl_vibrate_touch.setVisibility(View.GONE);
			rl_constrain_touch.setVisibility(View.GONE);
		} else {
			cb_auto_gps.setImageResource(R.drawable.check_button_n);
			rl_vibrate_gps.setVisibility(View.GONE);
			rl_constrain_gps.setVisibility(View.GONE);
			rl_location_gps.setVisibility(View.GONE);
			rl_gps_lock_delay.setVisibility(View.GONE);
		}
	}

}
