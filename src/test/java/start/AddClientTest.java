package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.ota.controller.SummaryController;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import nfc.ota.ChooseClient_Activity;
import quaretor.wifi.comm.Phone_OTA_Client;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.addclient")   // a sandbox of its own: a fresh app process
public class AddClientTest {
    @Test
    public void aPhoneClientAddedToAnAdministeredLock_isSummedUpGetsTheKey_thenIsSuspendedRenamedAndDeleted_goneAfterTheLocksSync() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ann", "ann@example.com", "door-7");
        BleLock lock = LockJobs.pairedLock(main, "A0B2C4D6", 0x0A, 0x0a01, "Porch");
        // two other accounts sign up on their own phones, whose app reports its release as this one does; each is invited with a message
        String[] tokens = new String[2];
        JsonObject[] keys = new JsonObject[2];
        for (int i = 0; i < 2; i++) {
            String name = i == 0 ? "Bea" : "Cy", email = name.toLowerCase() + "@example.com", note = "Hello " + name;
            call(server, "/api/account/validate/send/", null, "{\"email\":\"" + email + "\"}");
            String token = tokens[i] = call(server, "/api/account/validate/", null, "{\"email\":\"" + email + "\",\"code\":\"" + server.validationCode(email)
                    + "\",\"app_username\":\"" + name + "\",\"password\":\"p\",\"public_key\":\"\",\"device_type\":\"Android\",\"app_version\":\"1.0.0\"}").get("token").getAsString();

            LockJobs.clientType(main, R.id.ll_phone_choose);
            AppHost.type(main, R.id.email, email);
            AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
            LockJobs.runUntil("the lock list", () -> !(page(main) instanceof ChooseClient_Activity));
            AppHost.click(page(main).getView().findViewById(R.id.listItemBG));   // the lock "Porch"
            assertTrue(String.valueOf(page(main)), page(main) instanceof Phone_OTA_Client);
            List<String> phone = AppHost.texts(main);
            assertTrue(phone.toString(), phone.contains(email) && phone.contains("Porch") && phone.contains(main.getString(R.string.UI_OTA_access)));
            AppHost.type(main, R.id.txt_message, note);

            AppHost.click(page(main).getView().findViewById(R.id.rl_Accessright));
            assertTrue(String.valueOf(page(main)), page(main) instanceof AccessRightActivity);
            AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));   // save
            assertTrue(String.valueOf(page(main)), page(main) instanceof SummaryController);
            List<String> summary = AppHost.texts(main);
            assertTrue(summary.toString(), summary.contains(name) && summary.contains(email) && summary.contains("Porch") && summary.contains(note));

            // its send: the key reaches the stand-in, which gives the other account its event for the lock, with the message
            AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
            LockJobs.runUntil(name + "'s key event", () -> events(server, token).contains("FIRST_CREDENTIAL Porch " + note));
            for (JsonElement e : JsonParser.parseString(read(open(server, "/api/event/", token))).getAsJsonArray())
                if (e.getAsJsonObject().has("action_url"))   // the key itself, as her phone fetches it
                    keys[i] = JsonParser.parseString(read(open(server, e.getAsJsonObject().get("action_url").getAsString().replaceAll(".*/api/", "/api/"), token))).getAsJsonObject();
            closeMessage();
        }
        // each key its own TID of the lock: its SN and its key
        assertNotEquals(keys[0].get("DID_TID_SN"), keys[1].get("DID_TID_SN"));
        assertNotEquals(keys[0].get("S2_DID_TID_Key"), keys[1].get("S2_DID_TID_Key"));
        String token = tokens[0];

        // Bea's phone accepts the key (the client its key event names); Ann closes the send's message and her app polls its events
        for (JsonElement e : JsonParser.parseString(read(open(server, "/api/event/", token))).getAsJsonArray())
            if (e.getAsJsonObject().get("operation").getAsString().equals("FIRST_CREDENTIAL")) {
                JsonObject key = e.getAsJsonObject();
                read(open(server, "/api/client/" + key.get("action_url").getAsString().replaceAll(".*/ota/(\\d+)/$", "$1") + "/set_active/?seq_number="
                        + key.get("seq_number").getAsString() + "&roll_number=" + key.get("roll_number").getAsString(), token));
            }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) alarms.fireAlarm(due);   // 15 minutes pass: Ann's app polls its events
        closeMessage();

        // the Users tab: Bea's row, once active, its suspend, then its delete, confirmed; the cloud takes each and tells her phone
        AppHost.click(main.findViewById(R.id.rl_Clients));
        LockJobs.runUntil("Bea's row, active, on the Users tab", () -> row(main, "Bea") != null && row(main, "Bea").findViewById(R.id.img_suspend_clients).isShown());
        AppHost.click(row(main, "Bea").findViewById(R.id.img_suspend_clients));
        LockJobs.runUntil("Bea's suspension", () -> events(server, token).contains("NOTIFY_SUSPEND_CLIENT Porch"));
        LockJobs.runUntil("Bea's row offering Restore", () -> row(main, "Bea") != null
                && ((TextView) row(main, "Bea").findViewById(R.id.tv_suspend)).getText().toString().equals(main.getString(R.string.Client_Restore)));
        closeMessage();

        // her row's Info, its nickname, the Change Nickname page: saved, it names her row
        AppHost.click(row(main, "Bea").findViewById(R.id.img_info));
        AppHost.click(page(main).getView().findViewById(R.id.rl_nickNM));
        AppHost.type(main, R.id.edt_gw_name, "Trixie");
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("Trixie"));
        AppHost.click(page(main).getView().findViewById(R.id.leftMenuBtn));
        LockJobs.runUntil("Trixie's row", () -> row(main, "Trixie") != null);

        AppHost.click(row(main, "Trixie").findViewById(R.id.img_delete));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn));
        LockJobs.runUntil("Bea's deletion", () -> events(server, token).contains("NOTIFY_DELETE_CLIENT Porch"));
        closeMessage();

        // the lock takes the deletion at its next sync, from the Locks tab (tapped again while the app's own refresh holds the tabs); then her row is gone
        for (long end = System.currentTimeMillis() + 30000; !AppHost.texts(main).contains(main.getString(R.string.Logs)) && System.currentTimeMillis() < end; ) {
            Thread.sleep(600);              // a person's pace: the tabs take no tap within 500 ms of the last
            AppHost.click(main.findViewById(R.id.rl_Locks));
        }
        AppHost.click(main.findViewById(R.id.img_sync));
        LockJobs.runUntil("the sync's end", LockJobs::sessionOver);
        Thread.sleep(600);
        AppHost.click(main.findViewById(R.id.rl_Clients));
        LockJobs.runUntil("the Users tab without her", () -> row(main, "Trixie") == null && row(main, "Cy") != null);
        lock.stop();
    }

    /** A person closes the message shown over the screen (the app's "Code Set" after each client change). */
    private static void closeMessage() {
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null && shown.isShowing()) AppHost.click(shown.findViewById(R.id.negativeBtn));
    }

    /** The Users tab's row that shows name, as laid out on the screen; null for none. */
    private static View row(QuaretorMain_1 main, String name) {
        ListView list = main.findViewById(R.id.dataList);
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty())
                return list.getChildAt(i);
        }
        return null;
    }


    /** The other phone's events: operation, lock name and message of each. */
    static String events(CloudServer server, String token) {
        StringBuilder out = new StringBuilder();
        try {
            for (JsonElement e : JsonParser.parseString(read(open(server, "/api/event/", token))).getAsJsonArray())
                out.append(e.getAsJsonObject().get("operation").getAsString()).append(' ').append(e.getAsJsonObject().get("lock_name").getAsString())
                        .append(' ').append(e.getAsJsonObject().get("message").getAsString()).append('\n');
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toString();
    }

    /** The other phone's request: a JSON POST to the stand-in. */
    static JsonObject call(CloudServer server, String path, String token, String json) throws IOException {
        HttpURLConnection c = open(server, path, token);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        String text = read(c);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static HttpURLConnection open(CloudServer server, String path, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) body.write(b);
        }
        return body.toString("UTF-8");
    }
}
