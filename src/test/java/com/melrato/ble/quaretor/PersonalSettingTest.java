/*
 * Checks the account page's back-up-now action end to end. A signed-up app first gets two
 * administered locks written straight into its device list. The test then clicks through the
 * Settings tab and the account page to the backup button and waits for the upload confirmation
 * dialog. Finally it downloads the first backup page from the cloud with the account's token and
 * asserts that each lock's DID is on it.
 */
package com.melrato.ble.quaretor;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CloudServer;
import general.ssl.nfc.Call_SSL;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.personal")   // a sandbox of its own: a fresh app process
public class PersonalSettingTest {
    /**
     * DIDs as 32 lower-case hex digits, because the stored DIDs are lowercased before they are
     * compared with these. The first four digits also form each lock's name.
     */
    private static final String[] LOCKS = {"5a5b5c5d5e5f60616263646566676869", "6a6b6c6d6e6f70717273747576777879"};

    @Test
    public void backupNowSendsTheLocalLocksToTheCloud() throws Exception {
        // signUp takes the running server as its first argument, so the server has to be started
        // first.
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Bea", "bea@example.com", "door-77");
        // Two locks this phone administers, with their keys kept as pairing keeps them
        byte[] rand = "RandomSimNO-abcd".getBytes();
        // The key is the first 16 bytes of an AES encryption of a fixed text, under the first 16
        // bytes of the SID that GetSID derives from MyApp.simNum and the random.
        byte[] key = Arrays.copyOf(NDKactivity.CallAesEncrypt("DID_FID key 0123".getBytes(),
                Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, rand), 16)), 16);
        // Each lock gets its DID as bytes, the same random and key, and MAC-like fields that end
        // in the DID's first two hex digits, so the two locks' addresses differ.
        for (String did : LOCKS)
            Infos.singleton().appendDeviceList("Lock " + did.substring(0, 4), "", "Bea", MyApp.simNum, String_Byte.HextoByteArray(did),
                    String_Byte.HextoByteArray("00"), rand, key, "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "",
                    "1.0.2", 0, "", "", "", "0", "", "", "", "", 1, "melrato/odin/0000/00", "1", 1, "", null, "", "0", "",
                    "DD:EE:" + did.substring(0, 2), "AA:BB:CC:DD:EE:" + did.substring(0, 2), "", "1", 0, "1", "tbDeviceList");

        // Settings tab, its account page, back up now
        AppHost.click(main.findViewById(R.id.rl_Settings));
        AppHost.click(main.findViewById(R.id.rl_PersonalBtn));
        AppHost.click(main.findViewById(R.id.ll_backup_now));
        // Waiting for the upload-OK text makes sure the upload has finished before the cloud is
        // queried.
        AppHost.waitForDialog(main.getString(R.string.UploadOK_cont));

        // Only page 1 of the BPSLock backups is read, so both locks must fit on that page.
        Page page = BackupApi.download(Infos.singleton().getToken(), "BPSLock", 1).data;
        List<String> stored = new ArrayList<>();
        // DIDs are lowercased, so the match does not depend on the case in which the backup
        // returns them.
        for (JsonElement lock : page.getResults())
            stored.add(lock.getAsJsonObject().get("DID").getAsString().toLowerCase());
        // The failure message names the missing DID and everything that was stored.
        for (String did : LOCKS)
            assertTrue(did + " in " + stored, stored.contains(did));
    }
}
