package quaretor.gps;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;

/**
 * Follows the phone's position for GPS auto unlock. QuaretorMain_1 starts it as a service; the
 * screens make their own instances. All instances share one listener and the last fix, so
 * stopUsingGPS on any instance stops the updates that another one started.
 */
public class GPSTracker extends Service {
	// Location_Change acts only on fixes less than 10 s apart.
	private static final long MIN_TIME_BW_UPDATES = 5 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

	private static Location location;
	private final Context mContext;

	/**
	 * Every new fix is checked against each lock set for GPS unlock.
	 */
	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location new_Location) {
			location = new_Location;
			try {
				String[] gpsLocks = Infos.singleton().getAllAutoLock("0");
				if (gpsLocks == null) return;
				for (String DID_Str : gpsLocks)
					MapsActivity.Location_Change(new_Location, DID_Str);
			} catch (Exception e) {
				new LogException(e, "GPSTracker.onLocationChanged");
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public GPSTracker() {
		mContext = MyApp.mContext;
	}

	public GPSTracker(Context context) {
		mContext = context;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private LocationManager getManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private boolean hasPermission() {
		return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks the GPS and network providers that are on for updates, delivered on the main looper so
	 * callers on any thread may start them, and returns the best fix known so far (null if none).
	 */
	public Location getLocation() {
		if (!hasPermission()) return location;
		LocationManager manager = getManager();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!manager.isProviderEnabled(provider)) continue;
			manager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, listener, Looper.getMainLooper());
		}
		return lastFix();
	}

	public void stopUsingGPS() {
		getManager().removeUpdates(listener);
	}

	/**
	 * The latest fix, or the providers' last known one when no update has come yet.
	 */
	private Location lastFix() {
		if (location == null && hasPermission()) {
			LocationManager manager = getManager();
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
				if (location == null)
					location = manager.getLastKnownLocation(provider);
		}
		return location;
	}

	public double getLatitude() {
		Location now = lastFix();
		return now == null ? 0 : now.getLatitude();
	}

	public double getLongitude() {
		Location now = lastFix();
		return now == null ? 0 : now.getLongitude();
	}

	/**
	 * Distance in metres between two points given in degrees.
	 */
	public double getDistance(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}
}
