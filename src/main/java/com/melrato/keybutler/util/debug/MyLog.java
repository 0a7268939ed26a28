/*
 * Forwards calls at five android.util.Log levels with their tag and message, but only when ENABLE
 * is set; otherwise each call does nothing.
 */
package com.melrato.keybutler.util.debug;

import android.util.Log;

import com.melrato.keybutler.ota.Config;

public class MyLog {

    /**
     * Taken from Config.ENABLE_LOGGING, and checked by all five methods.
     */
    static final boolean ENABLE = Config.ENABLE_LOGGING;

    public static void i(String tag, String msg) {
        if (ENABLE)
            Log.i(tag, msg);
    }
    public static void e(String tag, String msg) {
        if (ENABLE)
            Log.e(tag, msg);
    }
	public static void d(String tag, String msg) {
        if (ENABLE)
		    Log.d(tag, msg);
	}

    public static void v(String tag, String msg) {
        if (ENABLE)
            Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (ENABLE)
            Log.w(tag, msg);
    }
  
}
