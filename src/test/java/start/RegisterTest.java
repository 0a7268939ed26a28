/*
 * Creates an account and enters the validation code the in-test cloud server issued for that
 * email, then confirms the sign-in dialog. It checks that the main screen opens on the lock title
 * with its four tabs shown.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.register")   // a sandbox of its own: a fresh app process
public class RegisterTest {

    @Test
    public void registerValidateAndSignIn_reachesMainScreenWithItsTabs() throws Exception {
        CloudServer server = AppHost.start();
        RegisterValidateController_1 validate = AppHost.createAccount("Ann", "ann@example.com", "door-42");
        // The code is read back from the server for that address, so the test types exactly what
        // the server expects.
        AppHost.type(validate, R.id.code, server.validationCode("ann@example.com"));
        AppHost.click(validate.findViewById(R.id.confirm_next));
        Dialog signedIn = AppHost.waitForDialog(validate.getString(R.string.login_OK_cont));
        AppHost.click(signedIn.findViewById(R.id.positiveBtn));

        QuaretorMain_1 main = AppHost.waitFor(QuaretorMain_1.class);
        assertEquals(main.getString(R.string.menu_title_lock), ((TextView) main.findViewById(R.id.titleText)).getText().toString());
        // isShown is true only when the view and every ancestor are visible, so each tab must
        // really be on screen.
        for (int tab : new int[]{R.id.rl_Locks, R.id.rl_Clients, R.id.rl_Events, R.id.rl_Settings})
            assertTrue(main.findViewById(tab).isShown());
    }
}
