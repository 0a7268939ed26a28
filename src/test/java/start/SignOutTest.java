/*
 * Walks a full sign-out and sign-in. Settings leads to the personal page, whose logout row ends
 * the session. The confirmation's negative button leads to the Register_Info_Main screen. Signing
 * in there with the same email and password shows a success dialog. That dialog must come back on
 * the recreated activity, and its positive button must open the main screen.
 */
package start;

import static org.junit.Assert.assertFalse;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.controller.Register_Info_Main;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.signout")   // a sandbox of its own: a fresh app process
public class SignOutTest {

    @Test
    public void signOut_returnsToTheLauncher_andSignInLeadsBackToMain() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Cid", "cid@example.com", "засов-3");     // beyond Latin-1: sign-in sends it in a query

        AppHost.click(main.findViewById(R.id.rl_Settings));
        AppHost.click(main.findViewById(R.id.rl_PersonalBtn));
        AppHost.click(main.findViewById(R.id.ll_logout));
        // The dialog is found by its message text, so it must show the logout_OK_cont string.
        Dialog signedOut = AppHost.waitForDialog(main.getString(R.string.logout_OK_cont));
        AppHost.click(signedOut.findViewById(R.id.negativeBtn));
        Register_Info_Main entry = AppHost.waitFor(Register_Info_Main.class);

        AppHost.click(entry.findViewById(R.id.btn_sign_in));
        RegisterInfoController_1 form = AppHost.waitFor(RegisterInfoController_1.class);
        AppHost.type(form, R.id.email, "cid@example.com");
        AppHost.type(form, R.id.edt_1stPass, "засов-3");
        AppHost.click(form.findViewById(R.id.sign_in));
        // The first success dialog is only awaited, not kept: recreation replaces the activity
        // that owns it.
        AppHost.waitForDialog(form.getString(R.string.login_OK_cont));
        form.recreate();                    // the phone turned while the success message shows: the new screen shows it
        AppHost.settle();
        Dialog signedIn = AppHost.waitForDialog(form.getString(R.string.login_OK_cont));
        // The dialog's context may be wrapped several times. The loop unwraps it down to the
        // owning Activity, which must be the live new instance, not the destroyed old one.
        Context owner = signedIn.getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertFalse(((Activity) owner).isDestroyed());
        AppHost.click(signedIn.findViewById(R.id.positiveBtn));
        AppHost.waitFor(QuaretorMain_1.class);
    }
}
