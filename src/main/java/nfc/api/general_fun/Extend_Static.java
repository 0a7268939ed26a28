package nfc.api.general_fun;

import android.content.Context;

import com.melrato.quaretor.tabpage.QuaretorMain_1;

public class Extend_Static {
    /**
     * The main screen's activity (QuaretorMain_1 sets it in onCreate), null before it exists.
     */
    public static Context getContext() {
        return QuaretorMain_1.activity;
    }
}
