package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.Setting;
import com.melrato.keybutler.ota.controller.EventListController;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import cloud.CloudServer;
import nfc.api.TransferDB;
import nfc.ota.ClaimLock;
import quaretor.wifi.gateway.Gateway_Activity;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.screens")   // a sandbox of its own: a fresh app process
public class ScreensTest {

    @Test
    public void theMainScreen_showsItsTabsInOneRow_andEachTabOpens() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Dee", "dee@example.com", "latch-4");
        View locks = main.findViewById(R.id.rl_Locks), settings = main.findViewById(R.id.rl_Settings);
        assertEquals(locks.getTop(), settings.getTop());
        assertTrue(main.findViewById(R.id.realtabcontent).getHeight() > main.getWindow().getDecorView().getHeight() / 2);
        assertTrue(page(main) instanceof QuaretorActivity);
        AppHost.picture(main, new File("target/screens-main.png"));

        AppHost.click(main.findViewById(R.id.rl_Events));
        assertTrue(page(main) instanceof EventListController);
        AppHost.click(main.findViewById(R.id.rl_Clients));
        assertTrue(page(main) instanceof QuaretorActivity);
        AppHost.click(main.findViewById(R.id.rl_Settings));
        assertTrue(page(main) instanceof Setting);
    }

    @Test
    public void theGatewayPage_opensFromTheLockPage() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Gil", "gil@example.com", "latch-5");
        claimedLock("0a01a2a3a4a5a6a7a8a9aaabacadaeaf", "Front", "AA:BB:CC:DD:EE:01");
        Thread.sleep(600);                     // the Locks tab answers 500 ms after the last tab tap
        AppHost.click(main.findViewById(R.id.rl_Locks));
        AppHost.click(main.findViewById(R.id.img_info));
        assertTrue(page(main) instanceof a_DeleteableListInfo);
        View gateways = main.findViewById(R.id.rl_gateway_setup);
        assertTrue(gateways.isShown() && gateways.getHeight() > 0);
        AppHost.click(gateways);
        assertTrue(page(main) instanceof Gateway_Activity);
        assertTrue(main.findViewById(R.id.ll_set_new_gateway).getHeight() > 0);
    }

    @Test
    public void aLockIsRenamedFromItsPage() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Ida", "ida@example.com", "latch-6");
        claimedLock("0a01b2b3b4b5b6b7b8b9babbbcbdbebf", "Front", "AA:BB:CC:DD:EE:02");
        Thread.sleep(600);                     // the Locks tab answers 500 ms after the last tab tap
        AppHost.click(main.findViewById(R.id.rl_Locks));
        AppHost.click(main.findViewById(R.id.img_info));
        View rename = main.findViewById(R.id.rl_name);
        assertTrue(rename.isShown() && rename.getHeight() > 0);
        AppHost.click(rename);
        AppHost.type(main, R.id.edt_original, "Back door");
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        assertTrue(String.valueOf(page(main)), page(main) instanceof a_DeleteableListInfo);
        assertEquals("Back door", Infos.singleton().getLockNameByDID("0a01b2b3b4b5b6b7b8b9babbbcbdbebf"));
        assertEquals("Back door", ((android.widget.TextView) main.findViewById(R.id.tv_name)).getText().toString());
    }

    /** A lock of the gateway model (0a01) as pairing leaves it (key, admin row, log table), then claimed by the app on the cloud. */
    private static void claimedLock(String did, String name, String mac) throws Exception {
        Locks.adminLock(did, name, "1", "melrato/odin/0000/00", mac);
        String fid = Infos.singleton().getFid();
        Infos.singleton().appendClientList(Locks.hex(did), mac, Locks.hex("00"), name, "1", "", System.currentTimeMillis(),
                "", "", "", "", "", Locks.hex(fid), fid, "M", null, null, null, 0, 0, "", "", "", "1", 0, "1", "1", "0", "tbClientList");
        Infos.singleton().W_db_Open("Create", "Create table IF not EXISTS tbLog_" + did + TransferDB.CreateLog_sql, null, MyApp.mContext, false, null, "");
        ContentValues key = new ContentValues();
        key.put("SeqHashKey", new byte[16]);
        Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{did}, MyApp.mContext, false, key, "tbDeviceList");
        MyApp.getLock();
        ClaimLock.Prepare_ClaimLock(MyApp.mContext, false);
        for (long end = System.currentTimeMillis() + 20000; !Infos.singleton().IsCliam(did); Thread.sleep(50)) {
            assertTrue("claim", System.currentTimeMillis() < end);
            AppHost.settle();
        }
    }

    private static Fragment page(QuaretorMain_1 main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
