/*
 * Drives the app under Robolectric the way a phone and its system would. start() points the app's
 * config at the CloudServer, fakes device features, ANDROID_ID and granted permissions, then
 * empties the activity stack. settle() is the pump every other call goes through: it idles the
 * main looper, completes pending DownloadManager requests, runs started services, opens started
 * activities and closes finishing ones, repeating until a pass changes nothing. The stack and
 * resumed lists hold one entry per open activity at matching indices, and every add or removal
 * touches both. waitFor and waitForDialog repeat settle with short sleeps until a condition holds
 * or the timeout passes, and the sign-up helpers chain clicks and waits through the registration
 * screens.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.controller.RegisterInfoController_1;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cloud.CloudServer;

/**
 * The app in its host here, Robolectric: the cloud stand-in, what the phone reports (Bluetooth LE,
 * NFC, ANDROID_ID, granted permissions), and a small activity manager that opens what the app
 * starts, closes what it finishes and runs the services it starts.
 */
public final class AppHost {
    /**
     * Written into Settings.Secure by start(), so the app reads the same device ID on every run;
     * being public, tests can compare against it.
     */
    public static final String ANDROID_ID = "5f3c9a1e7d2b4c60";
    /**
     * Wall-clock limit for each waitFor and waitForDialog poll loop: one minute.
     */
    private static final long TIMEOUT_MS = 60000;

    /**
     * Built only when null, so later start() calls reuse the same server while the config fields
     * below are rewritten each time.
     */
    private static CloudServer server;
    /**
     * Open activity controllers, bottom first; top() reads the last entry, and index i here pairs
     * with index i in resumed.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Whether the activity at the same index is resumed. open() pauses the top before pushing,
     * settle() resumes an uncovered top that is false here, and close() pauses only entries that
     * are true.
     */
    private static final List<Boolean> resumed = new ArrayList<>();
    /**
     * Incremented before use as the startCommand start id, so the first service start gets 1 and
     * each later one a higher id.
     */
    private static int serviceStarts;

    private AppHost() {
    }

    /** Starts the stand-in server and points the app's backend and app download at it; sets up the phone once. */
    public static CloudServer start() throws IOException {
        if (server == null) server = CloudServer.start("stubs/cloud/catalogue.json");
        Config.BACKEND_DOMAIN_PRODUCTION = server.url();
        Config.BACKEND_DOMAIN_TESTBED = server.url();
        Config.APK_DOWNLOAD_URL = server.url() + "/apk/quaretor.apk";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());   // Download/ etc. in it, as on a phone
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        try {                                  // the person trying the app allows what it asks for
            // Grants every permission the manifest requests, so checkSelfPermission succeeds for
            // them and answerPermissions later reports each as granted.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package must resolve; if it does not, the test fails here instead of
            // running without permissions.
            throw new AssertionError(e);
        }
        // Drops controllers from an earlier start() without destroying them, so the next launch
        // begins on an empty stack.
        stack.clear();
        resumed.clear();
        return server;
    }

    /** Opens the launcher through its manifest intent; returns the screen this leads to. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Goes through the same resolution as any started intent; settle() then opens whatever the
        // launcher itself starts before top() is read.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return top();
    }

    /** Lets the app work (main looper, started activities and services) until a screen of cls is on top. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitFor(Class<T> cls) {
        // Each round settles, checks the top activity, then sleeps 50 ms; the unchecked cast
        // matches because isInstance has just passed.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            settle();
            if (cls.isInstance(top())) return (T) top();
            pause();
        }
        // The failure message carries the top activity's class and visible texts from describe(),
        // or "nothing" with an empty stack.
        throw new AssertionError("no " + cls.getSimpleName() + " on top; showing " + describe());
    }

    /** Waits until a dialog shows this text; returns it. */
    public static Dialog waitForDialog(String text) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            settle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, and the text must equal one shown TextView's
            // whole text, since List.contains compares whole strings, not substrings.
            if (d != null && d.isShowing() && collect(d.getWindow().getDecorView(), new ArrayList<>()).contains(text)) return d;
            pause();
        }
        throw new AssertionError("no dialog saying \"" + text + "\"; showing " + describe());
    }

    /** Creates the account, enters the code the stand-in mailed and signs in: the main screen. */
    public static QuaretorMain_1 signUp(CloudServer server, String name, String email, String password) {
        // Order matters: the server can hold a validation code for this e-mail only after
        // createAccount has submitted the form.
        RegisterValidateController_1 validate = createAccount(name, email, password);
        type(validate, R.id.code, server.validationCode(email));
        click(validate.findViewById(R.id.confirm_next));
        // Waits for the dialog showing the login confirmation string, then taps its positive
        // button before waiting for the main screen.
        click(waitForDialog(validate.getString(R.string.login_OK_cont)).findViewById(R.id.positiveBtn));
        return waitFor(QuaretorMain_1.class);
    }

    /** Create account from the launcher up to the e-mail validation screen. */
    public static RegisterValidateController_1 createAccount(String name, String email, String password) {
        // Starts from a fresh launch, so the create-account button must be shown on whatever
        // screen the launcher leads to.
        click(launch().findViewById(R.id.btn_create_account));
        RegisterInfoController_1 form = waitFor(RegisterInfoController_1.class);
        // type() sets each field's text directly, with no keyboard or focus events; the same
        // password fills both password fields.
        type(form, R.id.name, name);
        type(form, R.id.email, email);
        type(form, R.id.edt_1stPass, password);
        type(form, R.id.edt_2ndPass, password);
        click(form.findViewById(R.id.tv_create_account));
        return waitFor(RegisterValidateController_1.class);
    }

    /**
     * Null when nothing is open; otherwise the activity of the controller open() pushed last.
     */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * A view that is absent gives a NullPointerException and one that is not an EditText a
     * ClassCastException.
     */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps v as a person does: only a view that is shown. */
    public static void click(View v) {
        // performClick would still fire a listener on a hidden view, so this check keeps taps to
        // what a person could reach; a null v fails here with a NullPointerException.
        if (!v.isShown()) throw new AssertionError("not shown, so not tappable: " + v);
        v.performClick();
        // Settling after every tap lets the click's effects (new screens, dialogs, services) run
        // before the caller inspects the UI.
        settle();
    }

    /** The texts a person sees: the screen's shown text views, then a dialog over it. */
    public static List<String> texts(Activity a) {
        // Activity texts come first, then those of the latest dialog only while it shows; an empty
        // list means no visible view carries text.
        List<String> out = collect(a.getWindow().getDecorView(), new ArrayList<>());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Draws the screen into a PNG: real pixels in Robolectric's NATIVE graphics mode; where its
     * native runtime is missing (Linux on Arm), each shown view's box and text from the laid-out tree.
     */
    public static void picture(Activity a, File file) throws IOException {
        View root = a.getWindow().getDecorView();
        // Clamped to at least 1 pixel because neither a Bitmap nor a BufferedImage can be created
        // with a zero size, as before layout.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        // file must have a parent directory, or getParentFile() is null; a failed mkdirs shows up
        // later as an IOException when writing.
        file.getParentFile().mkdirs();
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return;
        }
        // Fallback: a white canvas, then sketch() paints views in tree order so children draw over
        // their parents.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        sketch(root, g);
        ImageIO.write(image, "png", file);
    }

    /**
     * Hidden views skip their whole subtree. Positions come from getLocationInWindow, so each view
     * is placed in window coordinates with no parent offsets added; only ColorDrawable backgrounds
     * are filled, and other drawables are left out.
     */
    private static void sketch(View v, Graphics2D g) {
        if (!v.isShown()) return;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getBackground() instanceof ColorDrawable) {
            g.setColor(new java.awt.Color(((ColorDrawable) v.getBackground()).getColor(), true));
            g.fillRect(at[0], at[1], v.getWidth(), v.getHeight());
        }
        // Gray outlines mark tappable leaf views; the -1 keeps the rectangle inside the box, e.g.
        // a 100 x 40 button at x spans x to x+99.
        if (v.isClickable() && !(v instanceof ViewGroup)) {
            g.setColor(java.awt.Color.GRAY);
            g.drawRect(at[0], at[1], v.getWidth() - 1, v.getHeight() - 1);
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            g.setColor(new java.awt.Color(((TextView) v).getCurrentTextColor(), true));
            // The baseline sits min(height, 20) - 4 px below the top, e.g. 16 px for a 48 px row
            // and 8 px for a 12 px one; long text is neither wrapped nor clipped.
            g.drawString(((TextView) v).getText().toString(), at[0] + 4, at[1] + Math.min(v.getHeight(), 20) - 4);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sketch(((ViewGroup) v).getChildAt(i), g);
    }

    /**
     * Depth first, parent before children, skipping hidden subtrees and empty texts; it appends to
     * out and returns that same list so callers can chain.
     */
    private static List<String> collect(View v, List<String> out) {
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Used only in failure messages, to show which screen is up instead of the expected one.
     */
    private static String describe() {
        Activity a = top();
        return a == null ? "nothing" : a.getClass().getSimpleName() + " " + texts(a);
    }

    /**
     * 50 ms between polls gives other threads time to work; an interrupt ends the test as a
     * failure.
     */
    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The intents handed to other apps' screens (the installer, a share), in order. */
    public static final List<Intent> elsewhere = new ArrayList<>();

    /** Runs what is due: main looper tasks, started services, started and finished activities. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Whole passes repeat until one changes nothing, since each step can trigger the others,
        // such as a download broadcast starting an activity.
        for (boolean moved = true; moved; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // moved is reset from the download step at the start of each pass; the later steps can
            // only set it to true.
            moved = download(app);
            // Drains every queued service start in this pass, counting each as progress.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; moved = true) startService(s);
            // Only one started activity is opened per pass; any others wait for later passes,
            // after the looper has run again.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                moved = true;
            }
            // Walks from the top down, so removing index i leaves the lower indices still valid.
            for (int i = stack.size() - 1; i >= 0; i--)
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    moved = true;
                }
            // An uncovered top was paused and stopped by open(), so it is restarted and resumed,
            // and only one activity is resumed at a time.
            if (!stack.isEmpty() && !resumed.get(stack.size() - 1)) {
                stack.get(stack.size() - 1).restart().resume();
                resumed.set(stack.size() - 1, true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        // Permission requests are answered in place to the requesting activity, with no dialog
        // opened; with nothing open, the intent falls through to normal resolution.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && top() != null) {
            answerPermissions(top(), intent);
            return;
        }
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (to == null) {                      // another app's screen: nothing of this app to show
            System.out.println("[host] no activity here for " + intent);
            elsewhere.add(intent);
            return;
        }
        // CLEAR_TASK closes everything, top down, before the new activity is pushed, leaving it
        // alone on the stack.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!stack.isEmpty()) close(stack.size() - 1);
        // The covered activity is paused and stopped before the new one is set up, so two never
        // count as resumed at once.
        if (!stack.isEmpty() && resumed.get(stack.size() - 1)) {
            stack.get(stack.size() - 1).pause().stop();
            resumed.set(stack.size() - 1, false);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(to.activityInfo.name);
            // setup() takes the new activity through create, start, postCreate, resume and
            // visible, which is why it is recorded as resumed.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            resumed.add(true);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The system's answer to a permission request: what is granted already, delivered as Android delivers it. */
    private static void answerPermissions(Activity a, Intent request) {
        // The request must carry the names extra, or names.length throws. Each result mirrors
        // checkSelfPermission, so permissions start() granted come back granted and any others
        // denied.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) results[i] = a.checkSelfPermission(names[i]);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Removes the same index from both lists; only a resumed activity is paused and stopped first,
     * because one already stopped by open() must not be stopped twice. Every closed activity is
     * destroyed.
     */
    private static void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        if (resumed.remove(i)) c.pause().stop();
        c.destroy();
    }

    /** The system's DownloadManager: each waiting request is fetched to its destination, marked done and announced. */
    private static boolean download(Application app) {
        // Returns true when any request was handled, which keeps settle() looping.
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        boolean moved = false;
        // Request ids are taken as 0 up to the request count; finished ones are skipped, so each
        // pending request is fetched once.
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
            // The destination URI's path is used directly as a local file path.
            File to = new File(request.getDestination().getPath());
            to.getParentFile().mkdirs();
            // The fetch uses a real URL connection, here to the CloudServer; any IOException marks
            // the request failed instead of failing the test.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            // Success and failure alike announce ACTION_DOWNLOAD_COMPLETE with the id, so the
            // app's receiver must read the status itself.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            moved = true;
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            // The intent must name its component. The class is built fresh and run through
            // onCreate and one onStartCommand, and it is never destroyed here.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceStarts);
        } catch (Exception e) {
            // Any exception, including a missing component, is printed and swallowed so a failing
            // service does not stop settle().
            System.out.println("[host] service " + intent.getComponent() + " stopped: " + e);
        }
    }
}
