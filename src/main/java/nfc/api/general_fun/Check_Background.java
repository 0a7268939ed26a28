package nfc.api.general_fun;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Check_Background {
    /**
     * True while the app's process is the foreground one, that is, one of its screens is shown.
     */
    public static boolean isApplicationInFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName()))
                return true;
        }
        return false;
    }
}
