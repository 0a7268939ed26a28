package start;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Bundle;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import nfc.api.general_fun.String_Byte;
import quaretor.wifi.comm.IPA_Pass_Activity_007;
import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.cardatlock")   // a sandbox of its own: a fresh app process
public class CardAtLockTest {

    @Test
    public void aCardSetAtTheLock_isStoredAtTheNextSync() throws Exception {
        CloudServer server = AppHost.start();
        LockJobs.bluetoothOn();
        QuaretorMain_1 main = AppHost.signUp(server, "Hal", "hal@example.com", "tumbler-2");
        BleLock lock = LockJobs.pairedLock(main, "F6A7B8C9", 0x06, model(), "Office");
        String did = String_Byte.bytArrayToHex(lock.did);

        // The card page as the lock picker of the Clients tab's card mode opens it (QuaretorActivity mode 11)
        Bundle send = new Bundle();
        send.putString("DID", did);
        send.putString("Command_OTA_IPA ", "Command_IPA");
        Fragment_Initial.Initial_FragParam(main, new IPA_Pass_Activity_007(), send, true, "IPA_Pass_ActivityFragment");
        AppHost.settle();
        AppHost.click(main.findViewById(R.id.ipa_command));
        LockJobs.runUntil("the set-at-lock session", () -> main.findViewById(R.id.ipa_sync).isClickable());
        lock.presentCard();
        AppHost.click(main.findViewById(R.id.ipa_sync));
        LockJobs.runUntil("the card's client row", () -> Infos.singleton().W_db_Open("Run",
                "select * from tbClientList where DID_Str=? and IsCard='C'", new String[]{did}, main, true, null, "").getCount() > 0);
        LockJobs.runUntil("the sync's end", LockJobs::sessionOver);
        Cursor card = Infos.singleton().W_db_Open("Run", "select SN_Str, FID_Str from tbClientList where DID_Str=? and IsCard='C'",
                new String[]{did}, main, true, null, "");
        assertEquals(1, card.getCount());
        card.moveToFirst();
        assertEquals(model() == 0x0a01 ? "01" : "0001", card.getString(0));         // its SN: one byte at protocol 07, two from 08
        assertEquals(String_Byte.bytArrayToHex(lock.cards.get(0)), card.getString(1));
        lock.stop();
    }

    /** The lock's model: a protocol-07 lever lock. */
    int model() {
        return 0x0a01;
    }
}
