package com.melrato.keybutler.accessright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.SummaryController;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import general.ssl.nfc.Call_SSL;
import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import quaretor.wifi.comm.ParamList;

/** The new client flow: the access right set for the client leads to the summary that sends it. */
@RunWith(RobolectricTestRunner.class)
public class AddClientSummaryTest {
    private static final String DID = "5a5b5c5d5e5f60616263646566676869";
    private FragmentActivity fa;
    private ParamList.Param_List models;

    @Before
    public void setUp() throws Exception {
        fa = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(fa);
        content.setId(R.id.realtabcontent);
        fa.setContentView(content);
        QuaretorMain_1.ll_head = new LinearLayout(fa);
        Settings.Secure.putString(fa.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        API_DBHelper.tableCreate(fa);
        // A lock this phone administers, its key kept as pairing keeps it, and its TID for clients
        byte[] rand = "RandomSimNO-efgh".getBytes();
        byte[] sid = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, rand), 16);
        byte[] key = Arrays.copyOf(NDKactivity.CallAesEncrypt("DID_FID key 4567".getBytes(), sid), 16);
        Infos.singleton().appendDeviceList("Back", "", "Owner", MyApp.simNum, hex(DID), hex("00"), rand, key, "", "", "",
                "", "", "", "1", "", "", "", "", "", "", "", "", "", "1.0.2", 0, "", "", "", "0", "", "", "", "", 1,
                "pkinnomercy/5a5b/08/08/03", "1", 1, "", null, "", "0", "", "DD:EE:02", "AA:BB:CC:DD:EE:02", "", "1", 0, "1", "tbDeviceList");
        Infos.singleton().appendPRC_TID(hex(DID), new byte[16], new byte[16], hex("0005"), "A", hex("00112233"), 1, "", "tbPRC_TID");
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

    private static byte[] hex(String s) {
        return String_Byte.HextoByteArray(s);
    }
}
