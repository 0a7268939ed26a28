/*
 * Records lock events, shows system notifications and keeps the screen awake for a short time.
 * NotificationShow and NotificationLog each do their work on a new thread and return at once. The
 * work saves an event through saveAndRefreshUI and may vibrate for 500 ms. NotificationLog can
 * then post AutoNotification on QuaretorMain_1.handler. That Runnable sets the keep-screen-on
 * flag, and WakeupRelease clears it 5000 ms later, so the screen stays on about 5.5 s after the
 * event. NotificationShow clears GlobalVar.RunAutoEvent when its branch finishes.
 */
package nfc.api.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import quaretor.gps.Auto_Unlock_Form;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.LogEvent;
import com.melrato.keybutler.ota.model.event.LocalEvent_AutoUnlock;
import com.melrato.keybutler.ota.model.event.LocalEvent_DenounceLock;
import com.melrato.keybutler.ota.model.event.LocalEvent_GPS_Unlock;
import com.melrato.keybutler.ota.model.event.LocalEvent_LowBattery;
import com.melrato.keybutler.ota.model.event.LocalEvent_OverridePassgeMode;
import com.melrato.keybutler.ota.model.event.LocalEvent_TempDenial;
import com.melrato.keybutler.ota.model.event.WifiEvent_SendLogV2;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.Extend_Static;
import nfc.api.general_fun.LogException;

public class NotificationMM {

	private static PowerManager.WakeLock wakeLock;

	/*
	 * Auto remind to wake screen
	 */
	public static Runnable AutoNotification=new Runnable() 
	{
		// Requires Extend_Static.getContext() to be an Activity and QuaretorMain_1.handler to be
		// set. Otherwise the exception is only logged and no release is scheduled. On success the
		// keep-screen-on flag is cleared about 5000 ms later by WakeupRelease.
		public void run() 
		{		
			try 
			{
				((Activity) Extend_Static.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				QuaretorMain_1.handler.postDelayed(WakeupRelease, 5000);
			}
			catch (Exception e) 
			{
				LogException _LE=new LogException(e);
			}
		}
	};


	/*
	 * Wake remind release then screen will sleep
	 */
	public static Runnable WakeupRelease=new Runnable() 
	{
		// Reads the context again when it runs, so it clears the flag on whichever Activity is
		// current at that moment. A context that is not an Activity throws ClassCastException,
		// which is only logged.
		public void run() 
		{		
			try 
			{
				((Activity) Extend_Static.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			catch (Exception e) 
			{
				LogException _LE=new LogException(e);
			}
		}
	};

	
	/**
	 * Pid is the notification id, so a second call with the same Pid replaces the notification
	 * already shown instead of adding one.
	 */
	public static void NotificationMake(String Title, String Text, int Pid, Context contex)
	{
		// Use the NotificationManager to show the notification
		NotificationManager nm = (NotificationManager) contex.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.notification_icon;        // icon from resources

		// The Intent has no target, and the request code is always 0. With FLAG_UPDATE_CURRENT,
		// every call therefore shares one PendingIntent. setAutoCancel removes the notification
		// when it is tapped.
		PendingIntent intent = PendingIntent.getActivity(contex, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(contex)
													.setContentTitle(Title)
													.setContentText(Text)
													.setSmallIcon(icon)
													.setContentIntent(intent)
													.setAutoCancel(true);

		Notification notification = builder.build();
		// Sound and vibration take effect through the defaults field of the built object, because
		// that object is the one passed to notify.
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        builder.setDefaults(notification.defaults);
		nm.notify(Pid, notification);
	}
	
	
	/**
	 * Type picks exactly one branch by case-sensitive equality. Nothing is recorded for "SendLog"
	 * or an unknown Type, but RunAutoEvent is still cleared. LockNM must not be null, because each
	 * recording branch calls trim on it.
	 */
	public static void NotificationShow(final String Type, final String DID_Str, final String LockNM, final String ClientNM, final Context mContext)
	{	
		try
		{
			// The try around the thread only catches failures to create or start it. An exception
			// thrown inside run ends the thread and is not logged here.
			new Thread() {
				public void run() 
				{		
					if(Type.equals("GPS_Lock"))
					{
						new LocalEvent_GPS_Unlock(mContext, DID_Str, LockNM.trim()).saveAndRefreshUI();

						// The GPS branch asks IsVibrate with the key "gps", and every other
						// vibrating branch uses "touch". The Vibrator comes from MyApp.mContext,
						// not from mContext.
						if(Auto_Unlock_Form.IsVibrate("gps", DID_Str))
						{
							//For Vibrate
							Vibrator vd = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
							vd.vibrate(500);
						}
					}
					else if(Type.equals("autoLock"))
					{	
						// Fetches the admin rolling number stored for this DID and passes it on as
						// a decimal string, for example 42 becomes "42".
						String iRollingNo =Integer.toString(Infos.singleton().getAdminRollingNO(DID_Str));
						new LocalEvent_AutoUnlock(mContext, DID_Str, LockNM.trim(), null, iRollingNo).saveAndRefreshUI();

						if(Auto_Unlock_Form.IsVibrate("touch", DID_Str))
						{
							//For Vibrate
							Vibrator vd = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
							vd.vibrate(500);
						}
					}
					else if(Type.equals("Denounce"))
					{	
						new LocalEvent_DenounceLock(mContext, DID_Str, LockNM.trim()).saveAndRefreshUI();
						
						// Denounce never vibrates. It posts an extra unlock refresh to the UI
						// handler only while MyApp.ListPage is "HomeLock".
						if (MyApp.ListPage.equals("HomeLock"))
			    		{
							CoreDB.RefreshUI RFUI = new CoreDB.RefreshUI("Unlock_Refresh",true);
							MyApp.handler_event_UI.post(RFUI);
			    		}
					}
					else if(Type.equals("SendLog"))
					{	
						//Not use right now
					}
					else if(Type.equals("OutOfRange"))
					{
						String iRollingNo =Integer.toString(Infos.singleton().getAdminRollingNO(DID_Str));
						// Records the same auto-unlock event as "autoLock", but with
						// BleErrorType.InvalidRSSI as its error instead of null.
						new LocalEvent_AutoUnlock(mContext, DID_Str, LockNM.trim(), BleErrorType.InvalidRSSI, iRollingNo).saveAndRefreshUI();

						if(Auto_Unlock_Form.IsVibrate("touch", DID_Str))
						{
							//For Vibrate
							Vibrator vd = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
							vd.vibrate(500);
						}
					}
					else if(Type.equals("TempDenial"))
					{	
						new LocalEvent_TempDenial(mContext, DID_Str, LockNM.trim()).saveAndRefreshUI();

						if(Auto_Unlock_Form.IsVibrate("touch", DID_Str))
						{
							//For Vibrate
							Vibrator vd = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
							vd.vibrate(500);
						}
					}
					else if(Type.equals("LowBattery"))
					{	
						// Takes the message text from resources through mContext, so it follows
						// that context's locale.
						String NotiMSG=mContext.getString(R.string.UI_LowBattery_FW_cont);

						new LocalEvent_LowBattery(mContext, DID_Str, LockNM.trim(), NotiMSG).saveAndRefreshUI();

						if(Auto_Unlock_Form.IsVibrate("touch", DID_Str))
						{
							//For Vibrate
							Vibrator vd = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
							vd.vibrate(500);
						}
					}
					else if(Type.equals("OverriderPassage"))
					{	
						new LocalEvent_OverridePassgeMode(mContext, DID_Str, LockNM.trim(), null).saveAndRefreshUI();

						if(Auto_Unlock_Form.IsVibrate("touch", DID_Str))
						{
							//For Vibrate
							Vibrator vd = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
							vd.vibrate(500);
						}
					}
					
					// Runs only when the branch above finishes without throwing. An exception
					// there ends the thread with the flag left as it was.
					GlobalVar.RunAutoEvent=false;
				}
			}.start();
		} 
		catch (Exception e) 
		{
			LogException _LE=new LogException(e);
		}				
	}
	
	
	/**
	 * Only event numbers that LogEvent.getByNumber knows and that need a notification are
	 * recorded. The lock name is looked up again from Infos by DID rather than taken from LockNM.
	 */
	public static void NotificationLog(final String DID_Str, final String FID_Str, final String LockNM, final String ClientNM, final int EventNO, final long TimeSTP, final Context mContext)
    {
		new Thread() 
		{
            public void run() 
            {
            	LogEvent logEvent = LogEvent.getByNumber(EventNO);
            	if (logEvent != null && logEvent.needNotification())
	            { 
            		new WifiEvent_SendLogV2(MyApp.mContext, DID_Str, FID_Str, Infos.singleton().getLockNameByDID(DID_Str), ClientNM, TimeSTP, logEvent).saveAndRefreshUI();
            		
            		// Wake the screen for the notification
            		if(QuaretorMain_1.handler!=null)
        			{
        				// When the handler is null, the event is still saved but the screen is not
        				// kept on.
        				QuaretorMain_1.handler.postDelayed(NotificationMM.AutoNotification, 500);
        			}
            	}
            }
		}.start();
	}
}
