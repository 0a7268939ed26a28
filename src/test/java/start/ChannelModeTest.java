/*
 * Pairs a BleLock whose parameter 0x25 holds ten time slots, suspends the first slot on the
 * parameter page and checks that the lock receives it at the next sync. The slot bytes are laid
 * out before pairing so the page can list them. The test then taps through the lock info, the
 * parameter list and the slot list, saves, goes back to the lock list and syncs, waiting until the
 * lock's stored byte changes.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.channelmode")   // a sandbox of its own: a fresh app process
public class ChannelModeTest {

    @Test
    public void aChannelModeSlotSuspendedOnACodeLock_reachesTheLockAtTheNextSync() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Cy", "cy@example.com", "gate-5");
        BleLock lock = new BleLock("B7C8D9E0", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x0E}, 0x0c01, "1.0.7");
        // 48 bytes: header bytes 0 to 3, slot k at offset 4 + 4k for k from 0 to 9, and the time
        // stamp in bytes 44 to 47, which are left zero.
        byte[] slots = new byte[48];            // type 1, length 42, ff 03, ten 4-byte slots, a time stamp
        slots[0] = 1;
        slots[1] = 42;
        slots[2] = (byte) 0xff;
        slots[3] = 3;
        System.arraycopy(new byte[]{0x1F, (byte) 0xE0, (byte) 0xC1, 0x21}, 0, slots, 4, 4);   // Mon-Fri 08:00 ~ 18:00
        // Starting at i = 1 leaves slot 0 as set above and marks the first byte of slots 1 to 9,
        // at offsets 8 to 40.
        for (int i = 1; i < 10; i++) slots[4 + 4 * i] = (byte) 0x80;                          // the rest suspended
        lock.parameters.put(0x03, new byte[]{0});
        lock.parameters.put(0x25, slots);
        LockJobs.pair(main, lock, "Gate");

        AppHost.click(main.findViewById(R.id.img_info));
        AppHost.click(main.findViewById(R.id.RL_param));
        // The page is reached through parameter 03's tag, which the test gives one zero byte
        // above.
        AppHost.click(main.findViewById(R.id.ll_param_list).findViewWithTag("03"));
        ListView list = LockJobs.page(main).getView().findViewById(R.id.dataList_CodeFree);
        View first = list.getChildAt(0);
        assertEquals("08:00 ~ 18:00", ((TextView) first.findViewById(R.id.tv_week_title)).getText().toString());
        AppHost.click(first.findViewById(R.id.cbImg_day_lockout));     // slot 0 suspended
        AppHost.click(LockJobs.page(main).getView().findViewById(R.id.rightMenuBtn));   // save
        // Two back presses leave the slot page and then the parameter list, returning toward the
        // lock list.
        main.onBackPressed();
        main.onBackPressed();
        LockJobs.runUntil("the lock list", () -> main.findViewById(R.id.img_sync) != null);
        AppHost.click(main.findViewById(R.id.img_sync));
        // Slot 0 began as 0x1F; with the 0x80 bit that marks the other slots suspended, its first
        // byte becomes 0x9F.
        LockJobs.runUntil("the lock's slot 0 suspended", () -> lock.parameters.get(0x25)[4] == (byte) 0x9F);
        lock.stop();
    }
}
