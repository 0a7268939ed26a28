package start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.junit.runners.model.InitializationError;

import java.io.File;

import cloud.CloudServer;

/**
 * The start: runs the app in its host here, Robolectric (`mvn -B -q test -Dtest=StartApp`).
 * Robolectric creates MyApp from the manifest; this starts the cloud stand-in, opens the launcher
 * through its manifest intent, prints the texts of the screen that leads to and saves its picture
 * as target/start-screen.png. The picture is drawn in NATIVE graphics where Robolectric's native
 * runtime exists (Linux x86_64, macOS, Windows), else sketched from the view tree. The name keeps
 * it out of the test run.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    /** Asks for NATIVE graphics where this machine has Robolectric's native runtime. */
    public static class Runner extends RobolectricTestRunner {
        static {
            String os = System.getProperty("os.name").toLowerCase(), arch = System.getProperty("os.arch");
            String lib = os.contains("mac") ? "mac/%s/librobolectric-nativeruntime.dylib"
                    : os.contains("win") ? "windows/%s/robolectric-nativeruntime.dll" : "linux/%s/librobolectric-nativeruntime.so";
            arch = arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : "aarch64";
            if (Runner.class.getClassLoader().getResource("native/" + String.format(lib, arch)) != null)
                System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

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
