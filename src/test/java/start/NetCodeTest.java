package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Pattern;

import cloud.CloudServer;
import quaretor.melrato.quaretor.netcode.Netcode_Setting;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.netcode")   // a sandbox of its own: a fresh app process
public class NetCodeTest {
    @Test
    public void aNetCodeAskedForAnAdministeredLock_isShown() throws Exception {
        BleLock lock = netCodePage();
        QuaretorMain_1 main = (QuaretorMain_1) AppHost.top();
        AppHost.click(page(main).getView().findViewById(R.id.SendBtn));
        assertCodeShown(main);
        lock.stop();
    }

    /** From sign-up, a KIC code lock paired and synced, the Users tab's add-user page, up to the lock's net-code page. */
    static BleLock netCodePage() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ann", "ann@example.com", "door-7");
        BleLock lock = LockJobs.pairedLock(main, "C0D2E4F6", 0x0C, 0x0c02, "Shed");   // a KIC code lock, paired and synced
        LockJobs.clientType(main, R.id.ll_netcode_choose);
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));   // the lock "Shed"
        assertTrue(page(main) instanceof Netcode_Setting);
        return lock;
    }

    /** A code ("1234 5678") shows within 30 s. */
    static void assertCodeShown(QuaretorMain_1 main) throws Exception {
        Pattern code = Pattern.compile(".*\\b\\d{4} \\d{4}$");
        for (long end = System.currentTimeMillis() + 30000; !shows(main, code) && System.currentTimeMillis() < end; Thread.sleep(50))
            AppHost.settle();
        assertTrue(AppHost.texts(main).toString(), shows(main, code));
    }

    private static boolean shows(QuaretorMain_1 main, Pattern p) {
        for (String t : AppHost.texts(main)) if (p.matcher(t).matches()) return true;
        return false;
    }
}
