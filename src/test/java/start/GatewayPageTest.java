/*
 * Pairs a lock of a model that offers both gateway and Wi-Fi setup, waits until the local store
 * records its claim, and opens its info page. It then checks that both rows are laid out and that
 * tapping the gateway row replaces the tab content with the gateway page.
 */
package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import quaretor.wifi.gateway.Gateway_Activity;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.gatewaypage")   // a sandbox of its own: a fresh app process
public class GatewayPageTest {

    @Test
    public void theGatewayPage_opensFromTheLockPage() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Gil", "gil@example.com", "latch-5");
        BleLock lock = LockJobs.pairedLock(main, "A2B3C4D5", 0x08, 0x0a01, "Front");   // the catalogue's gateway model
        // The info page is opened only after Infos records the claim for the lock's hex DID.
        LockJobs.runUntil("the lock's claim", () -> Infos.singleton().IsCliam(String_Byte.bytArrayToHex(lock.did)));
        AppHost.click(main.findViewById(R.id.img_info));
        assertTrue(page(main) instanceof a_DeleteableListInfo);
        View gateways = main.findViewById(R.id.rl_gateway_setup);
        // A view can report isShown while laid out at zero height, so both checks are needed to
        // prove the row is really visible.
        assertTrue(gateways.isShown() && gateways.getHeight() > 0);
        View wifiSetup = main.findViewById(R.id.rl_wifi_setup);             // a Wi-Fi model's lock page offers Wi-Fi setup
        assertTrue(wifiSetup.isShown() && wifiSetup.getHeight() > 0);
        AppHost.click(gateways);
        assertTrue(page(main) instanceof Gateway_Activity);
        // A positive height shows that the gateway page's new-gateway section has been laid out.
        assertTrue(main.findViewById(R.id.ll_set_new_gateway).getHeight() > 0);
        lock.stop();
    }
}
