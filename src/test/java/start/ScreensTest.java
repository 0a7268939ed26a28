/*
 * Checks the main screen after a fresh sign-up. The Locks and Settings tabs must sit in one row,
 * and the tab content must fill most of the window. Each tab click must swap the page shown. The
 * Settings page's download row must hand an install intent to another app. Each assertion on
 * page(main) depends on the page the click before it left showing, so the steps must keep their
 * order.
 */
package start;

import static start.LockJobs.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.melrato.ble.quaretor.R;
import com.melrato.ble.quaretor.Setting;
import com.melrato.keybutler.ota.controller.EventListController;
import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.screens")   // a sandbox of its own: a fresh app process
public class ScreensTest {

    @Test
    public void theMainScreen_showsItsTabsInOneRow_andEachTabOpens() throws Exception {
        CloudServer server = AppHost.start();
        QuaretorMain_1 main = AppHost.signUp(server, "Dee", "dee@example.com", "latch-4");
        View locks = main.findViewById(R.id.rl_Locks), settings = main.findViewById(R.id.rl_Settings);
        // Equal top edges mean the two tabs are laid out side by side, not stacked.
        assertEquals(locks.getTop(), settings.getTop());
        // The content must take over half the window's height: with a 1000-pixel decor view, it
        // must be taller than 500.
        assertTrue(main.findViewById(R.id.realtabcontent).getHeight() > main.getWindow().getDecorView().getHeight() / 2);
        assertTrue(page(main) instanceof QuaretorActivity);
        AppHost.picture(main, new File("target/screens-main.png"));

        AppHost.click(main.findViewById(R.id.rl_Events));
        assertTrue(page(main) instanceof EventListController);
        // Clients shows the same page type as the start, so this also checks that switching back
        // from Events works.
        AppHost.click(main.findViewById(R.id.rl_Clients));
        assertTrue(page(main) instanceof QuaretorActivity);
        AppHost.click(main.findViewById(R.id.rl_Settings));
        assertTrue(page(main) instanceof Setting);

        // Download the app: the installer, another app, is handed the private file through the app's provider
        AppHost.click(page(main).getView().findViewById(R.id.ll_ApkDownload));
        // This waits until an intent handed outside the app has been recorded.
        LockJobs.runUntil("the installer", () -> !AppHost.elsewhere.isEmpty());
        Intent install = AppHost.elsewhere.get(0);
        assertEquals("content", install.getData().getScheme());
        // Both the content scheme and the read-grant flag are needed for the receiving app to open
        // a file private to this one.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
