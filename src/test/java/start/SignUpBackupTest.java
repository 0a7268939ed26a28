/*
 * Opens account creation from the launcher and checks that cloud backup starts on in the Infos
 * singleton. Tapping the backup row asks for confirmation, and its positive button must turn
 * backup off.
 */
package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.signupbackup")   // a sandbox of its own: a fresh app process
public class SignUpBackupTest {

    @Test
    public void tappingTheBackupRowAtSignUp_turnsCloudBackupOffOnceConfirmed() throws Exception {
        AppHost.start();
        AppHost.click(AppHost.launch().findViewById(R.id.btn_create_account));
        RegisterInfoController_1 form = AppHost.waitFor(RegisterInfoController_1.class);
        assertTrue(Infos.singleton(form).getIsBackup());

        AppHost.click(form.findViewById(R.id.rl_backupCloud));
        // The positive button of the noBackup_cont dialog is the confirmation; until it is
        // pressed, the setting is still expected to be on.
        AppHost.click(AppHost.waitForDialog(form.getString(R.string.noBackup_cont)).findViewById(R.id.positiveBtn));
        assertFalse(Infos.singleton(form).getIsBackup());
    }
}
