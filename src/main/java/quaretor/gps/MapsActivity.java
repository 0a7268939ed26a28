/*
 * Lets the user pick a lock's location and radius on a Google map and saves both to the device's
 * row in tbDeviceList. A long press moves the center, and the seek bar sets a radius of at least
 * 200 m. Once the map is ready, a Bluetooth scan for the device starts along with a background
 * monitor. If the monitor times out it sends a broadcast, which the receiver registered in
 * onResume turns into a dialog. The static Location_Change compares each new GPS fix with the
 * stored lock location and updates the IsGPS_Unlock status and the global BLE command, sharing the
 * static map, tracker and LockX/LockY with the activity.
 */
package quaretor.gps;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

/**
 * Implements the map-ready, click and long-click callbacks so that onMapReady can register this
 * activity as the map's own listener.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback , GoogleMap.OnMapClickListener,GoogleMap.OnMapLongClickListener{

    private SupportMapFragment mapFragment;
    private GoogleApiClient client;
    final int RQS_GooglePlayServices = 1;
    /**
     * Static so that the static Location_Change can draw on the map; it is null before onMapReady
     * and after onDestroy, and Location_Change checks for that.
     */
    private static GoogleMap mMap;

    /**
     * Latitude and longitude of the lock circle's center; they are read when drawing, overwritten
     * by a long press or a GPS refresh, and written by the save button.
     */
    public static double LockX;
    public static double LockY;
    private static int allow_Difference =200;
    /**
     * Shared by the activity and Location_Change; Location_Change builds one from the application
     * context if it is null.
     */
    private static GPSTracker gps_Obj;
    private static LatLng nowLocate;
    private double nowX,nowY;

    private ImageView rightMenuBtn;
    private RelativeLayout rl_GPS_Auto;
    private ImageView img_GPS_Auto;
    private boolean IsGPS_Available = false;
    /**
     * Radius in metres; min_distance is both the lowest radius allowed and the zero point of the
     * seek bar.
     */
    private int  target_Distance = 0,min_distance=200;
    private String get_DID_Str;

    private BroadcastReceiver Info_recieve;
    private boolean StartMonitor=false;
    private int ScanCount=0;
    /**
     * The monitor thread's broadcast and the receiver's filter must use this same action string
     * for the timeout dialog to appear.
     */
    private final String InfoGPA_Warn="com.android.gps_warn";
    public static boolean GPS_Page;

    private TextView titleText,tv_show_scale;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Replaces the handler for every thread in the process: any uncaught exception is appended
        // to log_monitor1.txt, then the activity finishes and the process exits.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread t, Throwable e)
            {
                String Err_text = e.toString();
                file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- MapsActivity,"  + MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + Err_text, true);
                MapsActivity.this.finish();
                System.exit(1);
            }
        });
        GPS_Page=true;
        InitialSet();
        // Must run after InitialSet, which creates gps_Obj; calling the listener with a null view
        // is fine because it never reads the view.
        onGPS_Available.onClick(null);
    }

    @Override
    protected void onResume () {
        super.onResume();
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // Showing status
        if(resultCode != ConnectionResult.SUCCESS) GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);

        // Registered here and unregistered in onPause, so the timeout broadcast only shows its
        // dialog while the activity is in the foreground.
        IntentFilter Info_Filter = new IntentFilter(InfoGPA_Warn);
        Info_recieve = new Info_Reciver();
        registerReceiver(Info_recieve, Info_Filter);
    }
    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(Info_recieve);
    }
    @Override
    protected void onDestroy() {
        // Clearing the statics makes Location_Change skip map drawing once the activity is gone;
        // it rebuilds the tracker itself when needed.
        mMap = null;
        gps_Obj = null;
        super.onDestroy();
    }
    private void InitialSet() {
        titleText=(TextView)this.findViewById(R.id.titleText);
        titleText.setText(R.string.lock_locate);
        tv_show_scale=(TextView)this.findViewById(R.id.tv_show_scale);
        rl_GPS_Auto = (RelativeLayout)this.findViewById(R.id.rl_GPS_Auto);
        img_GPS_Auto= (ImageView)this.findViewById(R.id.img_GPS_Auto);

        // A yellow title marks a non-production backend.
        if(!Infos.singleton().isBackendProduction()) titleText.setTextColor(Color.YELLOW);

        this.findViewById(R.id.rightMenuBtn).setVisibility(View.VISIBLE);
        ImageView btn = (ImageView) this.findViewById(R.id.leftMenuBtn);
        btn.setVisibility(View.VISIBLE);
        btn.setImageResource(R.drawable.a_back_n);
        btn.setOnClickListener(onFinish);
        rightMenuBtn= (ImageView) this.findViewById(R.id.rightMenuBtn);
        rightMenuBtn.setImageResource(R.drawable.a_save_n);
        rightMenuBtn.setOnClickListener(onSave);

        // The "DID" extra becomes get_DID_Str, which keys every Infos lookup and database update
        // on this screen.
        Intent intent=this.getIntent();
        if(intent!=null) {
            Bundle bundle= intent.getExtras();
             get_DID_Str=bundle.getString("DID");
        }
        rl_GPS_Auto.setOnClickListener(onGPS_Available);

        // Needs both img_GPS_Auto and get_DID_Str, so it has to come after they are set.
        UpdateUI();
        // Clamps the stored radius: 0 or 150 becomes 200, while 350 stays 350.
        if((target_Distance=Infos.singleton().getGPS_Distance(get_DID_Str)) < min_distance) target_Distance = min_distance;

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        gps_Obj = new GPSTracker(MapsActivity.this);
        LockX= gps_Obj.getLatitude();
        LockY=gps_Obj.getLongitude();
        SetScanFret(min_distance);
        tv_show_scale.setText(Integer.toString(target_Distance)+" m");
        SeekBar DistanceBar = (SeekBar)this.findViewById(R.id.DistanceBar);
        // Progress is an offset from min_distance, so a radius of 350 gives progress 150. It is
        // set before the listener is attached, so no redraw fires while mMap may still be null.
        DistanceBar.setProgress(target_Distance -min_distance);
        DistanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int now_distance=min_distance +progress;
                tv_show_scale.setText(Integer.toString(now_distance)+" m");
                // Each change clears the map and redraws the circle and red marker;
                // DrawGPS_Location then adds the current-position marker again and moves the
                // camera to it.
                mMap.clear();
                mMap.addCircle(new CircleOptions()
                        .center(new LatLng(LockX,LockY))
                        .radius(now_distance)
                                .fillColor(0x40ff0000)
                                .strokeColor(Color.RED)

                );
                LatLng now_XY=new LatLng(LockX,LockY);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(now_XY));
                mMap.addMarker(new MarkerOptions().position(now_XY)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                ).showInfoWindow();
                // Stored so that a later save or long press uses the new radius.
                target_Distance =now_distance;
                DrawGPS_Location();

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        double[] Locate = Infos.singleton().getLockLocate(get_DID_Str);
        // A stored latitude of 0 counts as no saved location, so the current GPS fix becomes the
        // center. Otherwise the stored point is used and the current position is drawn as well.
        if(Locate[0]==0) {
            LockX = gps_Obj.getLatitude();
            LockY = gps_Obj.getLongitude();
        }else {
            LockX = Locate[0];
            LockY = Locate[1];
            DrawGPS_Location();
        }
        // create marker
        mMap.addCircle(new CircleOptions()
                .center(new LatLng(LockX,LockY))
                        .radius(target_Distance)
                        .fillColor(0x40ff0000)
                        .strokeColor(Color.RED));
        LatLng Locate_XY = new LatLng(LockX,LockY);
        MarkerOptions marker_Lock= new MarkerOptions();

        marker_Lock.position(Locate_XY);
        mMap.addMarker(marker_Lock);
        // Move the camera instantly to the lock.
        // Zoom in, animating the camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(Locate_XY));
        // Zoom level 15 is animated after the camera has jumped to the center.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLongClickListener(this);

        // The scan starts only once the map exists.
        LockSearch();
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // A long press moves the center to the pressed point and redraws the circle with the
        // current radius, plus a marker titled "lat : lng".
        LockX = latLng.latitude;
        LockY = latLng.longitude;
        mMap.clear();
        mMap.addCircle(new CircleOptions()
                .center(new LatLng(LockX,LockY))
                .radius(target_Distance)
                .fillColor(0x40ff0000)
                .strokeColor(Color.RED));
        MarkerOptions mark_Lock = new MarkerOptions();
        mark_Lock.position(latLng);
        mark_Lock.title(latLng.latitude+" : "+latLng.longitude);
        mMap.addMarker(mark_Lock);
        DrawGPS_Location();
    }

    private View.OnClickListener onGPS_Available = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LockX=gps_Obj.getLatitude();
            LockY=gps_Obj.getLongitude();
            // A fix counts as failed when either coordinate is exactly 0, and the user is then
            // told the location could not be read.
            if((LockX!=0)&&(LockY!=0)) {
                ContentValues contentValues = new ContentValues();
            }else {
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(getString(R.string.GPS_FailGetLocate_title), getString(R.string.GPS_FailGetLocate_cont), getString(R.string.close), false, MapsActivity.this);
            }
            UpdateUI();
        }
    };
    private View.OnClickListener onFinish = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MapsActivity.this.finish();
        }
    };
    private View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If ShowLeash returns true, nothing is saved and the screen stays open.
            if(QuaretorMain_1.ShowLeash(get_DID_Str,true,MapsActivity.this)) return;
            ContentValues contentValues = new ContentValues();
            contentValues.put("Locate_Distance", target_Distance);
            contentValues.put("Locate_X", LockX);
            contentValues.put("Locate_Y", LockY);
            // Updates the row whose DID_Str matches, writing the radius and center, then closes
            // the screen.
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{get_DID_Str}, MyApp.mContext, false, contentValues, "tbDeviceList");
            MapsActivity.this.finish();
        }
    };

    /**
     * Acts only when the login flag is "1". res is the whole-metre distance from the stored lock
     * to the new fix, and target is the stored radius; a radius of 0 returns early. Inside the
     * radius, a stored status of "5" or "4" is written as "5", and any other status is written as
     * "3". Outside the radius, a non-empty status is written as "4".
     */
    public static void Location_Change(Location new_Location,String DID_Str) {
        if(!Infos.singleton(MyApp.mContext).getLogin().equals("1")) return;
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng nowLocate=new LatLng(new_Location.getLatitude(),new_Location.getLongitude());
        markerOptions.position(nowLocate);
        if(gps_Obj==null) gps_Obj = new GPSTracker(MyApp.mContext);
        double[] Locate = Infos.singleton().getLockLocate(DID_Str);
        // The cast truncates, so 199.9 m becomes 199 and counts as inside a 200 m radius.
        int res = (int)gps_Obj.getDistance(Locate[0],Locate[1],nowLocate.latitude,nowLocate.longitude);
        int DeviceIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
        SetScanFret(res);
        int target=Infos.singleton().getGPS_Distance(DID_Str);
        if(target==0) return;
        String LockStatus=Infos.singleton().IsGPS_Unlock(DID_Str);
        // Seconds since the epoch; this is the unit of the 10-second freshness checks and of
        // LastGetTime.
        int getTime=(int)(System.currentTimeMillis()/1000);
        file_stream.writeText_continue("Info", "GPS_locate.txt", "getTime: " + Integer.toString(getTime) + "\n", true);
        ContentValues contentValues = new ContentValues();
        if(res <= target) {
            // Only act when the previous reading is less than 10 seconds old
            if(MyApp.LockMac.LastGetTime.get(DeviceIndex)+10 > getTime) {
                String nowStatus = "3";
                if(LockStatus.equals("5")) {
                    contentValues.put("IsGPS_Unlock", "5");
                    nowStatus=LockStatus;
                }else if(LockStatus.equals("4")) {
                    contentValues.put("IsGPS_Unlock", "5");
                    nowStatus = "5";
                }else {
                    String UpdateStatus = "3";
                    contentValues.put("IsGPS_Unlock", UpdateStatus);
                    file_stream.writeText_continue("Info", "GPS_locate.txt", "nowStatus: " + nowStatus + "\n", true);
                    file_stream.writeText_continue("Info", "GPS_locate.txt", "UpdateStatus: " + UpdateStatus + "\n", true);
                }

                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, contentValues, "tbDeviceList");
                DeviceIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                // Keeps the in-memory status list in step with the database row just written.
                MyApp.LockMac.GPS_Unlock_SetDB.set(DeviceIndex, nowStatus);
                file_stream.writeText_continue("Info", "GPS_locate.txt", MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "nowStatus: " + nowStatus + ",  distance:" + res + ",  target:" + target + ", " + DID_Str + "\n", true);
                // Setting both global commands to "AutoUnlock" is left to other code to act on.
                if (nowStatus.equals("5")&&(DeviceIndex >= 0)) {
                    GlobalVar.ble_Comm = "AutoUnlock";
                    GlobalVar.ble_Comm_Scan = "AutoUnlock";
                }

            }
        }else {
                if (!LockStatus.equals("")&&(DeviceIndex >= 0)) {
                    if(MyApp.LockMac.LastGetTime.get(DeviceIndex)+10 > getTime) {
                        String UpdateStatus = "4";
                        contentValues.put("IsGPS_Unlock", UpdateStatus);
                        Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, MyApp.mContext, false, contentValues, "tbDeviceList");
                        file_stream.writeText_continue("Info", "GPS_locate.txt", MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "nowStatus: " + LockStatus + ",  distance:" + res + ",  target:" + target + ", " + DID_Str + "\n", true);
                    }else {
                        file_stream.writeText_continue("Info", "GPS_locate.txt", MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "AbnormalStatus: " + LockStatus + ",  distance:" + res + ",  target:" + target + ", " + DID_Str + "\n", true);
                    }
                }
            // Clears an "AutoUnlock" command that is still pending once the lock is no longer
            // under GPS, so an outside reading does not leave it set.
            if(!Infos.singleton().IsLockUnderGPS(DID_Str)) {
                if ((GlobalVar.ble_Comm != null) && (GlobalVar.ble_Comm.equals("AutoUnlock"))) {
                    GlobalVar.ble_Comm = "";
                    GlobalVar.ble_Comm_Scan = "";
                }
            }
        }

        // Stores this reading's time for the next call's freshness check, so after a gap the first
        // reading only records the time and the following one acts.
        MyApp.LockMac.LastGetTime.set(DeviceIndex,getTime);
        if(mMap!=null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(nowLocate));
            mMap.addMarker(markerOptions);
        }
    }
    /**
     * Asks the tracker to refresh its fix through getLocation.
     */
    private static void SetScanFret(int res) {
        gps_Obj.getLocation();
    }
    private void  UpdateUI() {
        // An empty IsGPS_Unlock value means GPS unlocking is off; the checkbox image shows the
        // result.
        IsGPS_Available= !Infos.singleton().IsGPS_Unlock(get_DID_Str).equals("");
        if(IsGPS_Available) img_GPS_Auto.setImageResource(R.drawable.check_button_c); else img_GPS_Auto.setImageResource(R.drawable.check_button_n);
    }
    /**
     * Sets the manual-lock globals for this device and starts the scanner that matches the API
     * level, using AutoScan_21 on 21 and above. It then shows a cancelable message and starts the
     * monitor thread.
     */
    private void LockSearch() {
        ClearGlobal_Var clearV  = new ClearGlobal_Var();
        GlobalVar.ManualLock = true;
        GlobalVar.OpenLock_DID = get_DID_Str;
        if(Build.VERSION.SDK_INT>=21)
            new AutoScan_21(true,get_DID_Str,"Scan_Only_GPS");
        else new AutoScan(true, get_DID_Str,"Scan_Only_GPS");

        StartMonitor = true;
        MyHandler.ShowMsg(getString(R.string.SyncOnly_cont), getString( R.string.SyncOnly_cont), getString(R.string.cancel), true, this);
        GPS_LockCheck();
    }
    /**
     * Polls every 500 ms while StartMonitor is true. The loop stops when MyApp.BLE_Block becomes
     * true, clearing the command and closing the message. It also stops when ScanCount reaches 21
     * (about 10.5 s), and then sends the InfoGPA_Warn broadcast.
     */
    private void GPS_LockCheck()
    {
        Runnable runnable = new Runnable(){
            @Override
            public void run(){
                while(StartMonitor){
                    try {
                        Thread.sleep(500);
                        ScanCount++;
                        if ((MyApp.BLE_Block)) {
                            StartMonitor = false;
                            GlobalVar.ManualLock = false;

                            GlobalVar.ble_Comm = "";
                            ClearGlobal_Var clear = new ClearGlobal_Var();
                            MyHandler.CloseMsg();
                        }
                        if (ScanCount > (20)) { //10sec
                            ScanCount = 0;
                            StartMonitor = false;
                            GlobalVar.ManualLock = false;
                            ClearGlobal_Var clear = new ClearGlobal_Var();
                            Intent intent= new Intent(InfoGPA_Warn);
                            MyApp.mContext.sendBroadcast(intent);
                        }
                    }catch(InterruptedException e) {new LogException(e);}

                }
                // Resets the counter so the next monitor run starts from zero.
                ScanCount = 0;
            }
        };
        new Thread(runnable).start();
    }
    /**
     * Adds an azure marker at the tracker's current fix and moves the camera there; mMap must be
     * non-null when this is called.
     */
    private void DrawGPS_Location() {
        LatLng gps_Now = new LatLng(gps_Obj.getLatitude(),gps_Obj.getLongitude());
        MarkerOptions Marker_Now= new MarkerOptions();
        Marker_Now.position(gps_Now);
        Marker_Now.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        mMap.addMarker(Marker_Now);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(gps_Now));
    }

    /**
     * Handles the monitor's timeout broadcast by closing the scanning message and showing a
     * dialog. When that dialog is closed, the screen finishes if the lock has no stored location
     * (latitude 0); otherwise the save button is hidden.
     */
    private class Info_Reciver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            MyHandler.CloseMsg();
            String LockName= Infos.singleton().getLockNameByDID(get_DID_Str);
            a_CustomDialog dialog= new a_CustomDialog(MapsActivity.this);
            dialog.show();
            dialog.setTitleText(R.string.LockNotScan_title);
            dialog.setMessageText(R.string.LockNotScan_cont);
            dialog.setPositiveButton(R.string.close, new a_CustomDialog.onPositiveClickListener() {
                @Override
                public void onClick(boolean IsChecked) {

                    if(Infos.singleton().getLockLocate(get_DID_Str)[0]==0) MapsActivity.this.finish();
                    else rightMenuBtn.setVisibility(View.INVISIBLE);
                }
            }, false, R.string.close);

        }
    }

}
