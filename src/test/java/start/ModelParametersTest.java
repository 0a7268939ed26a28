/*
 * Drives the app from sign-up through pairing a VariCode lock to its parameter list. It checks
 * which parameter rows the list offers. It then follows the Rem_Behavior_Form page, through the
 * client-type choice and the lock list, to the net-code settings page. The lock stub is stopped at
 * the end.
 */
package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import quaretor.melrato.quaretor.netcode.Netcode_Setting;
import quaretor.param.Rem_Behavior_Form;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.modelparams")   // a sandbox of its own: a fresh app process
public class ModelParametersTest {
    @Test
    public void aVariCodeLocksOwnParameters_offerItsFormsAndVariCodes() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Kit", "kit@example.com", "bolt-8");
        BleLock lock = LockJobs.pairedLock(main, "A9B8C7D6", 0x0E, 0x0a03, "Studio");   // VariCode lock: remote sensors, net codes
        AppHost.click(main.findViewById(R.id.img_info));
        AppHost.click(main.findViewById(R.id.RL_param));
        // findViewWithTag returns null when no child carries the tag, so this proves the row was
        // never added, not merely hidden.
        assertNull(main.findViewById(R.id.ll_param_list).findViewWithTag("28"));        // no keypad illumination on this model
        AppHost.click(main.findViewById(R.id.ll_param_list).findViewWithTag("45"));    // remote behaviour
        assertTrue(page(main) instanceof Rem_Behavior_Form);

        LockJobs.clientType(main, R.id.ll_varicode_choose);
        AppHost.click(page(main).getView().findViewById(R.id.rightMenuBtn));
        AppHost.click(page(main).getView().findViewById(R.id.listItemBG));   // the lock "Studio": its net-code mode synced
        // If the assertion fails, its message lists every text on screen, which shows the page
        // that was reached instead.
        assertTrue(AppHost.texts(main).toString(), page(main) instanceof Netcode_Setting);
        lock.stop();
    }
}
