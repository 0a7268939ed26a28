package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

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
    public void aKeySharedByAnotherAccount_reachesTheEventsList() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Fay", "fay@example.com", "hinge-5");

        // another account, on its own phone, claims a lock and shares a key with this one
        call(server, "/api/account/validate/send/", null, "{\"email\":\"gus@example.com\"}");
        String token = call(server, "/api/account/validate/", null, "{\"email\":\"gus@example.com\",\"code\":\""
                + server.validationCode("gus@example.com") + "\",\"app_username\":\"Gus\",\"password\":\"p\"}").get("token").getAsString();
        call(server, "/api/lock_admin/claim/", token, "{\"DID\":\"" + DID + "\",\"rolling_number\":\"1\",\"name\":\"Garden gate\"}");
        call(server, "/api/client/", token, "{\"DID\":\"" + DID + "\",\"account\":\"fay@example.com\"}");
        call(server, "/api/ota/", token, "{\"DID\":\"" + DID + "\",\"client_email\":\"fay@example.com\",\"operation\":\"FIRST_CREDENTIAL\","
                + "\"seq_number\":\"1\",\"rolling_number\":\"1\",\"version\":\"1\",\"client_type\":\"0\",\"dec_access_right\":\"\"}");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) alarms.fireAlarm(due);   // 15 minutes pass
        // the Events tab's layout does not inflate yet (issue 13): the key's event is looked for in
        // the notification it sends, with the title its Events row shows
        String title = main.getString(R.string.new_key_confirm) + " (Garden gate)";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !notified(main).contains(title); Thread.sleep(50))
            AppHost.settle();
        assertTrue(notified(main).toString(), notified(main).contains(title));
    }

    private static List<String> notified(Context c) {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    /** The other phone's request: a JSON POST to the stand-in, with its token when it has one. */
    private static JsonObject call(CloudServer server, String path, String token, String json) throws Exception {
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
