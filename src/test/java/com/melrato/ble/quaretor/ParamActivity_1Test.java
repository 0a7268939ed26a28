package com.melrato.ble.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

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
import quaretor.param.GetParam;
import quaretor.param.ReLock_Delay_Form;

@RunWith(RobolectricTestRunner.class)
public class ParamActivity_1Test {
    private static final String DID = "3a3b3c3d3e3f40414243444546474849";
    private FragmentActivity fa;

    @Before
    public void setUp() throws Exception {
        // The tab page that hosts the lock pages, with the one lock this phone administers
        fa = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(fa);
        content.setId(R.id.realtabcontent);
        fa.setContentView(content);
        QuaretorMain_1.ll_head = new LinearLayout(fa);
        Settings.Secure.putString(fa.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        API_DBHelper.tableCreate(fa);
        // The lock's key, kept as pairing keeps it: encrypted under the SIM-derived id
        byte[] rand = "RandomSimNO-abcd".getBytes();
        byte[] sid = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, rand), 16);
        byte[] key = Arrays.copyOf(NDKactivity.CallAesEncrypt("DID_FID key 0123".getBytes(), sid), 16);
        Infos.singleton().appendDeviceList("Front", "", "Owner", MyApp.simNum, hex(DID), hex("00"), rand, key, "", "", "",
                "", "", "", "0", "", "", "", "", "", "", "", "", "", "1.0.2", 0, "", "", "", "0", "", "", "", "", 1,
                "melrato/odin/0000/00", "1", 1, "", null, "", "0", "", "DD:EE:01", "AA:BB:CC:DD:EE:01", "", "1", 0, "1", "tbDeviceList");
        Infos.singleton().appendModalParam(DID, hex("0a"), "auto_locking_delay", hex("05"), "0", "05", "tbModalParam");
        MyApp.getParam.ModelID.add("3a3b");
        MyApp.getParam.Model_withFW.add("3a3b,1.0.2");
        MyApp.getParam.auto_locking_delay_min.add(1);
        MyApp.getParam.auto_locking_delay_max.add(60);
        MyApp.getParam.Access_Right.add("");
    }

    @Test
    public void relockDelayOpenedFromMenuIsQueuedForTheLock() {
        Bundle bundle = new Bundle();
        bundle.putString("DID", DID);
        Fragment_Initial.Initial_FragParam(fa, new ParamActivity_1(), bundle, true, "ParamActivity_1Fragment");
        shadowOf(Looper.getMainLooper()).idle();

        View row = fa.findViewById(R.id.ll_param_list).findViewWithTag("0a");
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof ReLock_Delay_Form);
        TextView delay = (TextView) fa.findViewById(R.id.tv_lock_delay);
        assertEquals("5", delay.getText().toString());

        delay.setText("12");
        fa.findViewById(R.id.ConfirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0c", new GetParam().GetValue(DID, "0a"));
        assertTrue(new GetParam().IsSync(DID, "0a"));
        assertEquals(1, (int) MyApp.LockMac.AdminSync.get(MyApp.LockMac.DID_Str.indexOf(DID)));
        assertTrue(current() instanceof ParamActivity_1);
    }

    private Object current() {
        return fa.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static byte[] hex(String s) {
        return String_Byte.HextoByteArray(s);
    }
}
