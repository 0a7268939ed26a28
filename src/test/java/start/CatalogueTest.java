/*
 * Signs up, reads the firmware_v2 list from the catalogue file the CloudServer serves, and waits
 * until the app's parameter list holds every served model code. It then asserts that the list
 * equals the served codes in the same order and that a MIME type built for each model has five
 * slash-separated parts.
 */
package start;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melrato.ble.quaretor.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.catalogue")   // a sandbox of its own: a fresh app process
public class CatalogueTest {

    @Test
    public void afterSignUp_everyServedModelIsInTheParameterList_withVersionsItsReadersParse() throws Exception {
        AppHost.signUp(AppHost.start(), "Dee", "dee@example.com", "latch-4");
        List<String> served = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/catalogue.json"))))
                .getAsJsonObject().getAsJsonArray("firmware_v2")) {
            String model = e.getAsJsonObject().get("model_code_name").getAsString();
            if (!model.equals("0000")) served.add(model);     // the marker row, read only as the first line
        }
        // Polls settle() for up to 30 s; MyApp.getParam is null until the app has loaded its
        // parameters, so the null check comes before containsAll.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (MyApp.getParam == null || !MyApp.getParam.ModelID.containsAll(served)); Thread.sleep(50))
            AppHost.settle();
        // List equality also checks order and that nothing else was added.
        assertEquals(served, MyApp.getParam.ModelID);
        for (String model : served) {                         // a BLE session of a lock of each model builds its MIME type
            // The return value is ignored; the shared GlobalVar.MimeType that the call sets is
            // checked after each model.
            API_MimeTypeParse.getMimeType(model + "123456789abc");
            assertEquals(5, GlobalVar.MimeType.split("/").length);
        }
    }
}
