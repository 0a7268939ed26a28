/*
 * Starts from the net-code page that NetCodeTest builds and switches it to an automatic code
 * repeated daily. It then fills in the client email, sends, and waits until a code in the form
 * "1234 5678" shows.
 */
package start;

import android.view.View;
import android.widget.EditText;

import com.melrato.ble.quaretor.R;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.lock.BleLock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.netcodetad")   // a sandbox of its own: a fresh app process
public class NetCodeTadTest {
    @Test
    public void anAutomaticTadRepeatedDaily_isSentWithItsStartingRepeats() throws Exception {
        BleLock lock = NetCodeTest.netCodePage();
        QuaretorMain_1 main = (QuaretorMain_1) AppHost.top();
        AppHost.click(LockJobs.page(main).getView().findViewById(R.id.ll_Auto_TAD));
        AppHost.click(LockJobs.page(main).getView().findViewById(R.id.ll_TAD_Day));     // Repeat daily
        // The form is read only after both clicks, so the email field and the send button are
        // looked up on the page as it stands then.
        View form = LockJobs.page(main).getView();
        ((EditText) form.findViewById(R.id.txt_ClientEmail)).setText("bob@example.com");
        AppHost.click(form.findViewById(R.id.SendBtn));
        NetCodeTest.assertCodeShown(main);
        lock.stop();
    }
}
