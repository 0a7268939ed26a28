package start;

import static org.junit.Assert.assertEquals;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import nfc.api.general_fun.String_Byte;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.twolocks")   // a sandbox of its own: a fresh app process
public class TwoLocksTest {

    @Test
    public void aSecondLockPairs_whileTheFirstAdvertises_eachUnderItsOwnName() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Fay", "fay@example.com", "bolt-9");
        BleLock front = new BleLock("C3D4E5F6", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x03}, 0x0a01, "1.0.7");
        BleLock back = new BleLock("D4E5F6A7", new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x04}, 0x0a01, "1.0.7");
        front.advertise();

        LockJobs.addLock(main, front, "Front door");
        LockJobs.runUntil("the front door's pairing and sync", () -> front.paired && LockJobs.sessionOver());
        back.advertise();                  // the second lock put in range while the first one advertises
        LockJobs.addLock(main, back, "Back door");
        LockJobs.runUntil("the back door's pairing and sync", () -> back.paired && LockJobs.sessionOver());

        assertEquals("Front door", Infos.singleton().getLockNameByDID(String_Byte.bytArrayToHex(front.did)).trim());
        assertEquals("Back door", Infos.singleton().getLockNameByDID(String_Byte.bytArrayToHex(back.did)).trim());
        front.stop();
        back.stop();
    }
}
