package com.melrato.ble.quaretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.Fragment_Initial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quaretor.param.GetParam;
import quaretor.param.ReLock_Delay_Form;
import start.Locks;

@RunWith(RobolectricTestRunner.class)
public class ParamActivity_1Test {
    private static final String DID = "3a3b3c3d3e3f40414243444546474849";
    private FragmentActivity fa;

    @Before
    public void setUp() throws Exception {
        // The tab page that hosts the lock pages, with the one lock this phone administers
        fa = Locks.pageHost();
        Locks.adminLock(DID, "Front", "0", "melrato/odin/0000/00", "AA:BB:CC:DD:EE:01");
        Infos.singleton().appendModalParam(DID, Locks.hex("0a"), "auto_locking_delay", Locks.hex("05"), "0", "05", "tbModalParam");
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
}
