package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import nfc.ota.ChooseClient_Activity;
import quaretor.wifi.comm.IPA_Pass_Activity_007;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.pincode")   // a sandbox of its own: a fresh app process
public class PinCodeTest {
    @Test
    public void twoPinCodesAdded_reachTheLockAtItsSync() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ivy", "ivy@example.com", "latch-3");
        BleLock lock = LockJobs.pairedLock(main, "D1E2F3A4", 0x0D, 0x0c02, "Gate");    // a KIC code lock
        lock.holdClientToConfirm("Kit");        // a former admin's client, reported at the next sync to be confirmed
        addCode(main, "Dan", "1357");
        addCode(main, "Eve", "2468");

        Thread.sleep(600);                  // a person's pace: the tabs take no tap within 500 ms of the last
        AppHost.click(main.findViewById(R.id.rl_Locks));
        LockJobs.runUntil("the lock list", () -> AppHost.texts(main).contains(main.getString(R.string.Logs)));
        AppHost.click(main.findViewById(R.id.img_sync));
        LockJobs.runUntil("both codes at the lock", () -> lock.codes.size() == 2);
        LockJobs.runUntil("the sync's end", LockJobs::sessionOver);
        Cursor rows = Infos.singleton().W_db_Open("Run", "select UserName, ClientStatus from tbClientList where DID_Str=? and IsCard='P' order by UserName",
                new String[]{String_Byte.bytArrayToHex(lock.did)}, main, true, null, "");
        assertEquals(2, rows.getCount());
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())    // reported back by the lock: no longer adding (C, C1)
            assertEquals(rows.getString(0), "1", rows.getString(1));
        rows.close();
        AppHost.click(main.findViewById(R.id.rl_Clients));          // Users, Dan's Info: active, not adding
        LockJobs.runUntil("the users list", () -> AppHost.texts(main).contains("Dan"));
        PairSyncTest.assertToConfirm(main, "Kit");
        View dan = CardAtLockTest.row(main.getWindow().getDecorView(), "Dan");
        while (dan.findViewById(R.id.img_info) == null) dan = (View) dan.getParent();
        AppHost.click(dan.findViewById(R.id.img_info));
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains(main.getString(R.string.UI_AR_Normal)));
        AppHost.click(main.findViewById(R.id.rl_AccessRight));      // Dan's access right, its action row: enable all (all 3 are suspended), save
        AppHost.click(page(main).getView().findViewById(R.id.rl_action));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.ll_restore));
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        rows = Infos.singleton().W_db_Open("Run", "select a.SuspendFlag from tbAccessRight_4byte a join tbClientList c using (DID_Str, FID_Str) where c.UserName='Dan'",
                null, main, true, null, "");
        assertEquals(3, rows.getCount());
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())
            assertEquals("0", rows.getString(0));
        rows.close();

        // a phone client invited to the code lock with a message in brackets: the invitation the other account gets carries it as typed
        AddClientTest.call(server, "/api/account/validate/send/", null, "{\"email\":\"kai@example.com\"}");
        String token = AddClientTest.call(server, "/api/account/validate/", null, "{\"email\":\"kai@example.com\",\"code\":\""
                + server.validationCode("kai@example.com") + "\",\"app_username\":\"Kai\",\"password\":\"p\",\"device_type\":\"Android\",\"app_version\":\"1.0.0\"}").get("token").getAsString();
        Thread.sleep(600);                  // a person's pace before the Users tab
        LockJobs.clientType(main, R.id.ll_phone_choose);
        AppHost.type(main, R.id.email, "kai@example.com");
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        LockJobs.runUntil("the lock list", () -> !(page(main) instanceof ChooseClient_Activity));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));   // the lock "Gate"
        AppHost.type(main, R.id.txt_message, "Back door [side]");
        AppHost.click(page(main).getView().findViewById(R.id.SendBtn));
        LockJobs.runUntil("Kai's invitation", () -> AddClientTest.events(server, token).contains("NOTIFY_FIRST_CREDENTIAL Gate"));
        assertTrue(AddClientTest.events(server, token), AddClientTest.events(server, token).contains("NOTIFY_FIRST_CREDENTIAL Gate Back door [side]\n"));
        lock.stop();
    }

    /** Clients tab, +, client type Code, the lock, the code twice and a name, Add Code; the "Sync Needed" note closed. */
    private static void addCode(QuaretorMain_1 main, String name, String code) throws Exception {
        LockJobs.clientType(main, R.id.ll_password_choose);
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));   // the lock "Gate"
        assertTrue(page(main) instanceof IPA_Pass_Activity_007);
        View form = page(main).getView();
        ((TextView) form.findViewById(R.id.edt_initPassCode)).setText(code);
        ((TextView) form.findViewById(R.id.edt_finalPassCode)).setText(code);
        ((TextView) form.findViewById(R.id.etd_userNM)).setText(name);
        AppHost.click(form.findViewById(R.id.SendBtn));
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(main).toString(), note.isShowing());
        AppHost.click(note.findViewById(R.id.negativeBtn));    // Close
    }
}
