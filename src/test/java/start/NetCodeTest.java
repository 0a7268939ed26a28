package start;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Pattern;

import cloud.CloudServer;
import quaretor.melrato.quaretor.netcode.Netcode_Setting;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.netcode")   // a sandbox of its own: a fresh app process
public class NetCodeTest {
    @Test
    public void aNetCodeAskedForAnAdministeredLock_isShown() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ann", "ann@example.com", "door-7");
        BleLock lock = LockJobs.pairedLock(main, "C0D2E4F6", 0x0C, 0x0c02, "Shed");   // a KIC code lock, paired and synced
        LockJobs.addUserPage(main);
        AppHost.click(page(main).getView().findViewById(R.id.ll_clientType));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.ll_netcode_choose));
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));   // the lock "Shed"
        assertTrue(page(main) instanceof Netcode_Setting);

        AppHost.click(page(main).getView().findViewById(R.id.SendBtn));
        Pattern code = Pattern.compile(".*\\b\\d{4} \\d{4}$");
        for (long end = System.currentTimeMillis() + 30000; !shows(main, code) && System.currentTimeMillis() < end; Thread.sleep(50))
            AppHost.settle();
        assertTrue(AppHost.texts(main).toString(), shows(main, code));
        lock.stop();
    }

    private static boolean shows(QuaretorMain_1 main, Pattern p) {
        for (String t : AppHost.texts(main)) if (p.matcher(t).matches()) return true;
        return false;
    }

    private static Fragment page(QuaretorMain_1 main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
