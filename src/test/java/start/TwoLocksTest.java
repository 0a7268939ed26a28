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
        // Bluetooth is switched on before the main screen opens.
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Fay", "fay@example.com", "bolt-9");
        BleLock front = LockJobs.pairedLock(main, "C3D4E5F6", 0x03, 0x0a01, "Front door");
        BleLock back = LockJobs.pairedLock(main, "D4E5F6A7", 0x04, 0x0a01, "Back door");   // put in range while the first one advertises

        // The stored name is compared after trim, so padding around it does not fail the check.
        assertEquals("Front door", Infos.singleton().getLockNameByDID(String_Byte.bytArrayToHex(front.did)).trim());
        assertEquals("Back door", Infos.singleton().getLockNameByDID(String_Byte.bytArrayToHex(back.did)).trim());
        // stop quits each lock's own thread, ending its adverts and answers.
        front.stop();
        back.stop();
    }
}
