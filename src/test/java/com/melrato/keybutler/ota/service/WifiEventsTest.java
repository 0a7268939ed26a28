/*
 * Feeds the app what a gateway or a Wi-Fi lock would send and checks what it stores or starts. A
 * gateway status uplink is parsed into the gateway's status time and value and is answered with an
 * acknowledgement downlink. A push broadcast to a registered account leads through
 * EventPushingService to the event poll. A lock's refused-code reply removes only that lock's
 * client row. setUp gives each test created tables, a fixed Android ID, an offline backend and the
 * logged-in flag.
 */
package com.melrato.keybutler.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.receiver.EventPushingReceiver;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;
import quaretor.wifi.comm.wifi_prepare.CombineWifi;
import quaretor.wifi.comm.wifi_response.Response_Parse_Password2;

/** What reaches the app from gateways and Wi-Fi locks: uplinks and pushes. */
@RunWith(RobolectricTestRunner.class)
public class WifiEventsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is fixed before the tables are created, so every run sees the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Both backend domains point at the loopback address, so no request reaches a real server.
        Config.BACKEND_DOMAIN_PRODUCTION = Config.BACKEND_DOMAIN_TESTBED = "http://127.0.0.1:9";
        API_DBHelper.tableCreate(app);
        MyApp.IsLogin_Var = true;
    }

    @Test
    public void aGatewayStatusUplinkIsStoredForItsGateway() {
        // The gateway is listed first, so the uplink has a gateway row to store its status in.
        Infos.singleton().appendGatewayList("A0B1C2D3", "", "Hall", "", "", "", "", "tbGatewayList");
        // Topic, type, flag 00 (gateway reply), sequence, command 08 (status), length 5, time and mission no.
        Uplink up = new Uplink();
        up.gateway_id = "A0B1C2D3";
        up.DID = "";
        // The frame is built with CombineWifiComm and stored as hex. Its five data bytes 65 00 00
        // 01 03 are checked below as status time 0x65000001 (the first four, big-endian) and
        // status 3 (the last byte).
        up.data = String_Byte.bytArrayToHex(CombineWifi.CombineWifiComm("melrato/gatew", new byte[]{1}, new byte[]{0},
                new byte[]{0, 0, 0, 7}, new byte[]{8}, new byte[]{0, 5}, new byte[]{0x65, 0, 0, 1, 3}));
        CoreDB.singleton(app).gotUplinkData(up);
        assertEquals(0x65000001, Infos.singleton().getGatewayStatusTime("A0B1C2D3"));
        assertEquals(3, Infos.singleton().getGatewayStatus("A0B1C2D3"));
        // ... and acknowledged to that gateway: prefix, type, the same sequence, command 08
        Downlink ack = CoreDB.singleton(app).downlinkDataToSend()[0];
        assertEquals("A0B1C2D3", ack.gateway_id);
        // Only the start of the ack is compared, so any bytes after the command are not checked.
        assertTrue(ack.data.startsWith(String_Byte.bytArrayToHex("melrato/gatew".getBytes()) + "01000000070008"));
    }

    @Test
    public void aPushToARegisteredAccountStartsTheEventPoll() {
        // The flag is set before the broadcast, so the receiver handles a registered account.
        Infos.singleton(app).setRegistered(true);
        // An explicit component sends the broadcast to EventPushingReceiver alone, and idling the
        // main looper then lets its onReceive run.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, EventPushingReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services instead of running them. The test therefore takes
        // the recorded intent and runs the service's onHandleIntent itself on this thread.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(EventPushingService.class.getName(), push.getComponent().getClassName());
        Robolectric.buildService(EventPushingService.class, push).create().get().onHandleIntent(push);
        // That handling must in turn have started EventPollingService, which is the next recorded
        // start.
        assertEquals(EventPollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = "sandbox.wifirefused")   // a sandbox of its own: what it starts stays there
    public void aLocksRefusedCodeDeletesItsClientAlone() {
        // One person (the same FID) is a client of two locks; the code the app sent to the first
        // (request 5) comes back refused, status 09.
        String fid = "F1000000000000000000000000000000", first = "A1000000000000000000000000000000";
        // Both client rows share one FID, so the single row left afterwards shows that the removal
        // was limited to one lock.
        for (String did : new String[]{first, "B2000000000000000000000000000000"})
            Infos.singleton().W_db_Open("Create", "insert into tbClientList (DID_Str, FID_Str) values (?, ?)", new String[]{did, fid}, app, false, null, "");
        // The pending request records sequence 5 for the first lock and the FID, and the reply
        // below repeats both.
        Infos.singleton().W_db_Open("Create", "insert into tbWifi_Request (DID_Str, FID_Str, LockSEQ) values (?, ?, 5)", new String[]{first, fid}, app, false, null, "");
        // All other bytes stay zero. Byte 7 holds the LockSEQ 5, and byte 8 holds 0xF1, the first
        // byte of the hex FID F1....
        byte[] reply = new byte[35];        // header, LockSEQ, the FID's first byte, time, result, user ID, SN
        reply[7] = 5;
        reply[8] = (byte) 0xF1;
        Response_Parse_Password2.Response_Pasrse("09", first, reply, app);
        // Exactly one client row for the FID remains, and it belongs to the second lock.
        Cursor left = Infos.singleton().W_db_Open("Run", "select DID_Str from tbClientList where FID_Str=?", new String[]{fid}, app, true, null, "");
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("B2000000000000000000000000000000", left.getString(0));
        left.close();
    }
}
