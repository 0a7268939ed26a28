package nfc.api.general_fun;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;

import java.util.Date;

/**
 * The app's uncaught-exception handler: records the error through LogException and the
 * Crash.txt debug log, then hands it to the handler that was installed before (which ends the
 * process as usual).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null)
            mInstance = new CrashHandler();
        return mInstance;
    }

    public void init(Context context) {
        // A second init must not chain the handler to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        new LogException(ex);
        file_stream.writeText_continue("Info1", "Crash.txt", thread.getName() + ": " + ex
                + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
