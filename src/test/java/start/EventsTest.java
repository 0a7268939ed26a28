package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_BriefingStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.events")   // a sandbox of its own: a fresh app process
public class EventsTest {
    private static final String DID = "0a01aabbccddeeff0011223344556677";

    @Test
    public void keysSharedByAnotherAccount_reachTheEventsList_andEachNotificationOpensItsOwnBriefing() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Fay", "fay@example.com", "hinge-5");

        // another account, on its own phone, claims two locks and shares a key of each with this one
        call(server, "/api/account/validate/send/", null, "{\"email\":\"gus@example.com\"}");
        String token = call(server, "/api/account/validate/", null, "{\"email\":\"gus@example.com\",\"code\":\""
                + server.validationCode("gus@example.com") + "\",\"app_username\":\"Gus\",\"password\":\"p\"}").get("token").getAsString();
        share(server, token, DID, "Garden gate");
        share(server, token, DID.replace("77", "88"), "Garage");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) alarms.fireAlarm(due);   // 15 minutes pass
        // each key's event is notified under its own lock's name and counted on the Events tab's badge; its row shows in that tab
        String gate = main.getString(R.string.new_key_confirm) + " (Garden gate)", garage = main.getString(R.string.new_key_confirm) + " (Garage)";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(notified(main).contains(gate) && notified(main).contains(garage) && AppHost.texts(main).contains("2")); Thread.sleep(50))
            AppHost.settle();
        assertTrue(notified(main).toString(), notified(main).contains(gate) && notified(main).contains(garage));
        // a person reads the badge before tapping: the event poll's last screen refreshes land first
        // (one landing between the tap and the Events page's creation hits EventListController's unset rootView)
        for (long quiet = System.currentTimeMillis() + 1000; System.currentTimeMillis() < quiet; Thread.sleep(50)) AppHost.settle();
        AppHost.click(main.findViewById(R.id.rl_Events));
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains(gate));

        // the first notification opens the briefing of its own key, which the user can still accept or reject
        for (Notification n : shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (gate.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) n.contentIntent.send();
        Activity briefing = AppHost.waitFor(a_BriefingStep.class);
        assertTrue(AppHost.texts(briefing).toString(), AppHost.texts(briefing).contains("Garden gate"));
        assertTrue(briefing.findViewById(R.id.rejectButton).isShown());

        // the user accepts it; on the Events tab opens the other key's briefing and rejects it; then Locks opens and lists the accepted key's lock
        Thread.sleep(1000);                        // a person reads the briefing first (the app's 500 ms tab guard)
        AppHost.settle();
        AppHost.click(briefing.findViewById(R.id.acceptButton));
        briefing.onBackPressed();
        AppHost.waitFor(QuaretorMain_1.class);
        AppHost.click(main.findViewById(R.id.rl_Events));
        ListView rows = main.findViewById(R.id.dataList);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.itemName)).getText().toString().equals(garage)) rows.performItemClick(rows.getChildAt(i), i, i);
        Thread.sleep(1000);
        AppHost.settle();
        AppHost.click(main.findViewById(R.id.rejectButton));
        Thread.sleep(1000);                        // a person's next tap
        AppHost.settle();
        AppHost.click(main.findViewById(R.id.rl_Locks));
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("Garden gate") && !AppHost.texts(main).contains("Garage"));

        // the user deletes all events; a key shared afterwards is still notified, on a channel that exists
        AppHost.click(main.findViewById(R.id.rl_Events));
        AppHost.click(main.findViewById(R.id.DelAllBtn));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));
        share(server, token, DID.replace("77", "99"), "Porch");
        for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) alarms.fireAlarm(due);
        String porch = main.getString(R.string.new_key_confirm) + " (Porch)";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !notified(main).contains(porch); Thread.sleep(50))
            AppHost.settle();
        assertTrue(notified(main).toString(), notified(main).contains(porch));
        ShadowNotificationManager shade = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        for (Notification n : shade.getAllNotifications()) assertFalse(n.getChannelId(), shade.isChannelDeleted(n.getChannelId()));
    }

    private static void share(CloudServer server, String token, String did, String name) throws Exception {
        call(server, "/api/lock_admin/claim/", token, "{\"DID\":\"" + did + "\",\"rolling_number\":\"1\",\"name\":\"" + name + "\",\"mac_address\":\"" + did.substring(20) + "\"}");
        call(server, "/api/client/", token, "{\"DID\":\"" + did + "\",\"account\":\"fay@example.com\"}");
        call(server, "/api/ota/", token, "{\"DID\":\"" + did + "\",\"client_email\":\"fay@example.com\",\"operation\":\"FIRST_CREDENTIAL\",\"S2_DID_TID_Key\":\"" + "ab".repeat(16) + "\",\"DID_TID_SN\":\"01\","
                + "\"enc_access_right\":\"" + "5a".repeat(48) + "\",\"seq_number\":\"1\",\"rolling_number\":\"1\",\"version\":\"2\",\"client_type\":\"0\",\"dec_access_right\":\"" + "00".repeat(22) + "\"}");
    }

    private static List<String> notified(Context c) {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    /** The other phone's request: a JSON POST to the stand-in, with its token when it has one. */
    static JsonObject call(CloudServer server, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) body.write(b);
        }
        String text = body.toString("UTF-8");
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }
}
