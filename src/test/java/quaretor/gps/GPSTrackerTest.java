/*
 * Drives GPSTracker with simulated location fixes and checks that a lock set up for GPS unlock
 * becomes armed once the fixes fall inside its radius. The test grants location permission, builds
 * the database, writes one lock, and sets the signed-in flag and the lock's GPS state, centre and
 * radius. It then starts the tracker and sends two fixes through the shadow LocationManager. The
 * main looper is drained after each fix so the callback runs before the checks. Afterwards the
 * tracker must report the last fix, the lock's state must have moved from 4 to 5, and the global
 * BLE command must be AutoUnlock.
 */
package quaretor.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {
    private static final String DID = "4a4b4c4d4e4f50515253545556575859";

    @Test
    public void fixesNearALockSetForGpsUnlockArmIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant, getLocation could not register for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        API_DBHelper.tableCreate(app);
        Infos.singleton().appendDeviceList("Front", "", "Owner", MyApp.simNum, String_Byte.HextoByteArray(DID),
                String_Byte.HextoByteArray("00"), null, null, "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "",
                "1.0.2", 0, "", "", "", "0", "", "", "", "", 1, "melrato/odin/0000/00", "1", 1, "", null, "", "0", "",
                "DD:EE:01", "AA:BB:CC:DD:EE:01", "0", "1", 0, "1", "tbDeviceList");
        // Signed in; the lock was left (state 4) and sits at 25.0330, 121.5654 with a 200 m radius
        ContentValues cv = new ContentValues();
        cv.put("IsLogin", "1");
        // The GPS path is expected to act only while the app is signed in.
        Infos.singleton().W_db_Open("Update", "", null, app, false, cv, "tbParam");
        cv = new ContentValues();
        cv.put("IsGPS_Unlock", "4");
        cv.put("Locate_X", 25.0330);
        cv.put("Locate_Y", 121.5654);
        cv.put("Locate_Distance", 200);
        // Only the row whose DID_Str matches this lock gets the GPS state and position.
        Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID}, app, false, cv, "tbDeviceList");

        // As QuaretorMain_1 does when a lock uses GPS unlock
        GPSTracker gps = new GPSTracker(app);
        gps.getLocation();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        long now = System.currentTimeMillis();
        // About 111 m north and 40 m west of the lock, inside the 200 m radius.
        lm.simulateLocation(fix(25.0340, 121.5650, now));
        // Delivers the queued location callback before the next fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Six seconds later and about 60 m from the lock, still inside the radius.
        lm.simulateLocation(fix(25.0335, 121.5652, now + 6000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(25.0335, gps.getLatitude(), 1e-9);
        assertEquals(121.5652, gps.getLongitude(), 1e-9);
        // The lock was left in state 4 and must now read 5.
        assertEquals("5", Infos.singleton().IsGPS_Unlock(DID));
        assertEquals("AutoUnlock", GlobalVar.ble_Comm);
        // Removes the location listener so updates do not carry on after the test.
        gps.stopUsingGPS();
    }

    private static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        return l;
    }
}
