/*
 * Checks the daylight-saving parameter page under a southern time zone: choosing a custom period
 * opens a start-date picker, and the period saved from the suggested dates matches what GetParam
 * reports for the lock. The default time zone is set before the app starts and restored after each
 * test, so later code in the sandbox sees the original zone.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import quaretor.param.GetParam;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.daylightsaving")   // a sandbox of its own: a fresh app process
public class DaylightSavingTest {
    /**
     * Captured when the test instance is built, before the test body changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aCustomDaylightSavingStart_opensItsDatePicker_andTheSouthernPeriodIsSavedAsShown() throws Exception {
        // Set before AppHost.start() so the app sees this zone from its first screen.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));   // south: its daylight saving runs across the new year
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Ida", "ida@example.com", "bolt-3");
        BleLock lock = new BleLock("D1E2F3A4", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x0D}, 0x0a01, "1.0.7");
        // The page is found below by the tag "33", this parameter's key.
        lock.parameters.put(0x33, new byte[8]);   // a lock that keeps a daylight-saving period
        LockJobs.pair(main, lock, "Porch");

        AppHost.click(main.findViewById(R.id.img_info));
        AppHost.click(main.findViewById(R.id.RL_param));
        AppHost.click(main.findViewById(R.id.ll_param_list).findViewWithTag("33"));
        AppHost.click(main.findViewById(R.id.ll_endable));      // Custom period
        AppHost.click(main.findViewById(R.id.ll_start_date));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker is the latest dialog Robolectric recorded; the title and confirm checks show
        // it is the start-date one.
        assertTrue(picker != null && picker.isShowing());
        assertEquals(main.getString(R.string.start), ((TextView) picker.findViewById(R.id.title)).getText().toString());
        assertTrue(picker.findViewById(R.id.confirm).isShown());
        AppHost.click(picker.findViewById(R.id.confirm));               // the suggested start kept
        AppHost.click(LockJobs.page(main).getView().findViewById(R.id.rightMenuBtn));   // Save
        String did = String_Byte.bytArrayToHex(lock.did);
        // The DST bytes stored for this lock, as hex, must equal GetParam's value for parameter
        // 33, so what is saved and what is read back agree.
        assertEquals(String_Byte.bytArrayToHex(Infos.singleton().getPairDST(did)), new GetParam().GetValue(did, "33"));
        assertEquals("the custom choice is kept for the page's next opening", "3", Infos.singleton().Is_DST_Enable(did));
        lock.stop();
    }
}
