/*
 * Another account, created through the server's API, claims a lock and sends this account a
 * FIRST_CREDENTIAL holding a TID key that the lock holds for client 1. Firing the app's alarms
 * brings the key's notification, which opens its briefing, and accepting it adds the lock under
 * the other account's name. Auto unlock by GPS is then enabled twice. The map is left first by its
 * left button, which turns location off again, and then by its right button, which keeps it on. A
 * walk away and back finally opens the lock, and the lock keeps its name.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_BriefingStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import quaretor.gps.MapsActivity;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.guestautounlock")   // a sandbox of its own: a fresh app process
public class GuestAutoUnlockTest {

    @Test
    public void aReceivedKeySetToUnlockByLocation_opensTheLockWhenThePhoneWalksUp_andTheLockKeepsItsName() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        final QuaretorMain_1 home = AppHost.signUp(server, "Fay", "fay@example.com", "hinge-5");

        // another account's lock, paired by its admin, holds a client whose TID key goes to this account
        BleLock lock = new BleLock("C1D2E3F4", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x31}, 0x0a01, "1.0.7");
        // The same bytes go to holdClient and, as hex, into S2_DID_TID_Key, so the lock and the
        // credential share one key.
        byte[] tidKey = "guest TID key 01".getBytes();
        lock.holdClient(1, tidKey);
        String did = String_Byte.bytArrayToHex(lock.did);
        StringBuilder mac = new StringBuilder();
        // Reverses the byte order, so 12 34 56 78 9A 31 becomes "319a78563412".
        for (int i = 5; i >= 0; i--) mac.append(String.format("%02x", lock.mac[i]));   // as the lock advertises it
        EventsTest.call(server, "/api/account/validate/send/", null, "{\"email\":\"gus@example.com\"}");
        // The server's validation code for the address completes the sign-up and returns the token
        // used by the requests that follow.
        String token = EventsTest.call(server, "/api/account/validate/", null, "{\"email\":\"gus@example.com\",\"code\":\""
                + server.validationCode("gus@example.com") + "\",\"app_username\":\"Gus\",\"password\":\"p\"}").get("token").getAsString();
        EventsTest.call(server, "/api/lock_admin/claim/", token, "{\"DID\":\"" + did + "\",\"rolling_number\":\"1\",\"name\":\"Garden gate\",\"mac_address\":\"" + mac + "\"}");
        EventsTest.call(server, "/api/client/", token, "{\"DID\":\"" + did + "\",\"account\":\"fay@example.com\"}");
        EventsTest.call(server, "/api/ota/", token, "{\"DID\":\"" + did + "\",\"client_email\":\"fay@example.com\",\"operation\":\"FIRST_CREDENTIAL\","
                + "\"S2_DID_TID_Key\":\"" + String_Byte.bytArrayToHex(tidKey) + "\",\"DID_TID_SN\":\"01\",\"enc_access_right\":\"" + "5a".repeat(48) + "\","
                + "\"seq_number\":\"1\",\"rolling_number\":\"1\",\"version\":\"2\",\"client_type\":\"0\",\"dec_access_right\":\"" + "00".repeat(22) + "\"}");

        // the key's notification opens its briefing; the user accepts it
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        // Fires each alarm the app has scheduled, so the work they trigger runs now rather than
        // after its interval.
        for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) alarms.fireAlarm(due);
        // The title is the new_key_confirm string followed by the lock's name in parentheses, as
        // the app's notification shows it.
        String title = home.getString(R.string.new_key_confirm) + " (Garden gate)";
        LockJobs.runUntil("the key's notification", () -> notification(home, title) != null);
        notification(home, title).contentIntent.send();
        Activity briefing = AppHost.waitFor(a_BriefingStep.class);
        Thread.sleep(1000);                        // a person reads the briefing first: the app drops a Locks refresh within 500 ms of the last
        AppHost.settle();
        AppHost.click(briefing.findViewById(R.id.acceptButton));
        // A non-empty lock name for the DID means the acceptance has reached the local store.
        LockJobs.runUntil("the received key's lock", () -> !Infos.singleton().getLockNameByDID(did).isEmpty());
        briefing.onBackPressed();                  // the phone's Back key
        QuaretorMain_1 main = AppHost.waitFor(QuaretorMain_1.class);
        assertTrue("the key's lock in the Locks tab: " + AppHost.texts(main), AppHost.texts(main).contains("Garden gate"));

        // the phone stands at the lock; its key's page, auto unlock, the lock's place on the map
        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // The first fix puts the phone at the lock's own coordinates before auto unlock is set up.
        gps.simulateLocation(fix(25.0330, 121.5654));
        lock.advertise();
        AppHost.click(main.findViewById(R.id.img_info));
        assertTrue(page(main).findViewById(R.id.rl_auto_unlock).isShown());
        AppHost.click(page(main).findViewById(R.id.rl_auto_unlock));
        AppHost.click(page(main).findViewById(R.id.rl_auto_gps));
        AppHost.click(AppHost.waitForDialog(main.getString(R.string.AutoUnlock_GPS_cont)).findViewById(R.id.positiveBtn));
        assertTrue(page(main).findViewById(R.id.rl_location_gps).isShown());
        AppHost.click(page(main).findViewById(R.id.rl_location_gps));
        MapsActivity map = AppHost.waitFor(MapsActivity.class);
        String looking = map.getString(R.string.SyncOnly_cont);
        // The map's look-up has ended once the SyncOnly_cont text is gone from the top activity.
        LockJobs.runUntil("the map's look-up of the lock", () -> !AppHost.texts(AppHost.top()).contains(looking));
        AppHost.click(map.findViewById(R.id.leftMenuBtn));      // left by Back, no place saved: location shows off again
        AppHost.waitFor(QuaretorMain_1.class);
        // Leaving by the left button saves no place, so the location row must be hidden again.
        assertTrue("no place, yet the location row shows", !page(main).findViewById(R.id.rl_location_gps).isShown());
        AppHost.click(page(main).findViewById(R.id.rl_auto_gps));
        AppHost.click(AppHost.waitForDialog(main.getString(R.string.AutoUnlock_GPS_cont)).findViewById(R.id.positiveBtn));
        AppHost.click(page(main).findViewById(R.id.rl_location_gps));
        map = AppHost.waitFor(MapsActivity.class);
        LockJobs.runUntil("the map's look-up of the lock", () -> !AppHost.texts(AppHost.top()).contains(looking));
        // The right button leaves the map with the place kept, unlike the left button above.
        AppHost.click(map.findViewById(R.id.rightMenuBtn));
        AppHost.waitFor(QuaretorMain_1.class);              // back on the auto-unlock page, location now on: its save
        AppHost.click(page(main).findViewById(R.id.rightMenuBtn));

        // the phone walks away, then back up to the lock, a fix a second
        for (double[] at : new double[][]{{25.0530, 121.5654}, {25.0530, 121.5655}, {25.0331, 121.5654}, {25.0330, 121.5654}}) {
            gps.simulateLocation(fix(at[0], at[1]));
            AppHost.settle();
            Thread.sleep(1000);
        }
        // the lock opens under the received key, and the key's lock keeps its name
        LockJobs.runUntil("the lock opening", () -> lock.unlocked);
        // The name is read only after the session has ended, so any renaming during the unlock
        // would already be stored.
        LockJobs.runUntil("the session's end", LockJobs::sessionOver);
        assertEquals("Garden gate", Infos.singleton().getLockNameByDID(did));
        lock.stop();
    }

    /**
     * Returns the tab fragment's view, whereas LockJobs.page returns the fragment itself.
     */
    private static View page(QuaretorMain_1 main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
    }

    /**
     * Returns the first notification whose title matches, or null while none has been posted;
     * runUntil polls this until it is non-null.
     */
    private static Notification notification(Context c, String title) {
        for (Notification n : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    private static Location fix(double lat, double lon) {
        // Each fix is stamped with the current time, so a fix simulated later is newer than the
        // one before.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
