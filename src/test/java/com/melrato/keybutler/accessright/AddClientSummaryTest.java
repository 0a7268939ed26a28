package com.melrato.keybutler.accessright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.SummaryController;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.Fragment_Initial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quaretor.wifi.comm.ParamList;
import start.Locks;

/** The new client flow: the access right set for the client leads to the summary that sends it. */
@RunWith(RobolectricTestRunner.class)
public class AddClientSummaryTest {
    private static final String DID = "5a5b5c5d5e5f60616263646566676869";
    private FragmentActivity fa;
    private ParamList.Param_List models;

    @Before
    public void setUp() throws Exception {
        // A lock this phone administers, its key kept as pairing keeps it, and its TID for clients
        fa = Locks.pageHost();
        Locks.adminLock(DID, "Back", "1", "pkinnomercy/5a5b/08/08/03", "AA:BB:CC:DD:EE:02");
        Infos.singleton().appendPRC_TID(Locks.hex(DID), new byte[16], new byte[16], Locks.hex("0005"), "A", Locks.hex("00112233"), 1, "", "tbPRC_TID");
        models = MyApp.getParam;
        MyApp.getParam = new ParamList.Param_List();       // its model's row, the only one
        MyApp.getParam.ModelID.add("5a5b");
        MyApp.getParam.Model_withFW.add("5a5b,1.0.2");
        MyApp.getParam.netcode_schedule.add("");
        MyApp.getParam.Access_Right.add("");
        MyApp.getParam.EndVer.add("0702");
    }

    @After
    public void tearDown() {
        MyApp.getParam = models;
    }

    @Test
    public void savingANewClientsRightOpensItsSummary() {
        Bundle send = new Bundle();
        send.putString("DID", DID);
        send.putString("FID_Str", "00112233");
        send.putString("email_mode", "eve@example.com");
        send.putString("ClientNM", "Eve");
        send.putString("Command_OTA_IPA ", "Add_Client");
        Fragment_Initial.Initial_FragParam(fa, new AccessRightActivity(), send, true, "AccessRightActivityFragment");
        shadowOf(Looper.getMainLooper()).idle();

        fa.findViewById(R.id.rightMenuBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = fa.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertTrue(page instanceof SummaryController);
        assertEquals(DID, page.getArguments().getString("DID"));
        assertEquals("Eve", page.getArguments().getString("ClientNM"));
        assertEquals(DID, ((Credential) page.getArguments().getSerializable("CredentialStr")).DID);
    }
}
