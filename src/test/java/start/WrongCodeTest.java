package start;

import static org.junit.Assert.assertTrue;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.wrongcode")   // a sandbox of its own: a fresh app process
public class WrongCodeTest {

    @Test
    public void wrongValidationCode_isRefusedWithTheAppsMessage() throws Exception {
        CloudServer server = AppHost.start();
        RegisterValidateController_1 validate = AppHost.createAccount("Bob", "bob@example.com", "gate-7");
        String code = server.validationCode("bob@example.com");
        // This picks a code sure to be wrong: "000000", unless that is the issued code, then
        // "111111".
        AppHost.type(validate, R.id.code, code.equals("000000") ? "111111" : "000000");
        AppHost.click(validate.findViewById(R.id.confirm_next));

        AppHost.waitForDialog(validate.getString(R.string.WrongValidationCode_cont));
        // A refused code must leave the validation screen on top.
        assertTrue(AppHost.top() instanceof RegisterValidateController_1);
    }
}
