package start;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.controller.Register_Info_Main;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import stubs.lock.BleLock;
import stubs.lock.NfcLock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcLock.class, instrumentedPackages = "sandbox.restore")   // a sandbox of its own: a fresh app process
public class RestoreTest {

    @Test
    public void locksBackedUpAtSignOut_comeBackAtSignIn() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Dee", "dee@example.com", "gate-9");
        BleLock front = LockJobs.pairedLock(main, "7A7B7C7D", 0x0a, 0x0a01, "Front door");
        BleLock garage = LockJobs.pairedLock(main, "8A8B8C8D", 0x0b, 0x0a01, "Garage");
        NfcTapTest.tap(front);              // an NFC tap on each: its sync, then the backup
        NfcTapTest.tap(garage);
        front.stop();                       // out of range: what comes back comes from the backup
        garage.stop();

        // Sign out with backup on: the locks go up first, then the sign-in downloads them into emptied tables
        AppHost.click(main.findViewById(R.id.rl_Settings));
        AppHost.click(main.findViewById(R.id.rl_PersonalBtn));
        AppHost.click(main.findViewById(R.id.ll_logout));
        AppHost.click(AppHost.waitForDialog(main.getString(R.string.logout_OK_cont)).findViewById(R.id.negativeBtn));
        AppHost.click(AppHost.waitFor(Register_Info_Main.class).findViewById(R.id.btn_sign_in));
        RegisterInfoController_1 form = AppHost.waitFor(RegisterInfoController_1.class);
        AppHost.type(form, R.id.email, "dee@example.com");
        AppHost.type(form, R.id.edt_1stPass, "gate-9");
        Thread.sleep(600);                     // as a person types: the Locks page is built only 500 ms after the last tab tap (Settings)
        AppHost.click(form.findViewById(R.id.sign_in));
        AppHost.click(AppHost.waitForDialog(form.getString(R.string.login_OK_cont)).findViewById(R.id.positiveBtn));

        // The Locks tab's list, row by row (a short screen lays out only the first), once the page is back
        QuaretorMain_1 again = AppHost.waitFor(QuaretorMain_1.class);
        List<String> shown = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; !shown.contains("Garage") && System.currentTimeMillis() < end; Thread.sleep(50), AppHost.settle()) {
            ListView list = again.findViewById(R.id.dataList);
            shown.clear();
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
                shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title_btn)).getText().toString());
        }
        assertTrue(shown + " " + AppHost.texts(AppHost.top()) + AppHost.top(), shown.contains("Front door") && shown.contains("Garage"));
    }
}
