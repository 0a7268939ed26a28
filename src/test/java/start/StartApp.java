package start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import cloud.CloudServer;

/**
 * The start: runs the app in its host here, Robolectric (`mvn -B -q test -Dtest=StartApp`).
 * Robolectric creates MyApp from the manifest; this starts the cloud stand-in, opens the launcher
 * through its manifest intent, prints the texts of the screen that leads to and saves its picture
 * as target/start-screen.png. The picture needs NATIVE graphics (Robolectric's native runtime:
 * Linux x86_64, macOS, Windows). The name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer server = AppHost.start();
        System.out.println("[start] " + RuntimeEnvironment.getApplication().getClass().getName()
                + " created; cloud stand-in at " + server.url());
        Activity screen = AppHost.launch();
        System.out.println("[start] screen: " + screen.getClass().getName());
        for (String text : AppHost.texts(screen))
            System.out.println("[start]   " + text);
        File picture = new File("target/start-screen.png");
        AppHost.picture(screen, picture);
        System.out.println("[start] picture: " + picture.getAbsolutePath());
    }
}
