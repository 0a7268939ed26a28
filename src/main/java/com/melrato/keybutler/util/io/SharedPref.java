/*
 * Wraps the app's default SharedPreferences in static calls keyed by "location". Each write or
 * remove commits synchronously and returns the boolean from commit. Reads fall back to fixed
 * defaults (null, false, 0, 0L) when the key is absent, so exists is the only way to tell a stored
 * 0 or false from a missing key.
 */
package com.melrato.keybutler.util.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPref {

   private SharedPref() {
   }

   public static boolean write(Context context, String location, String data) {
      return getPref(context).edit().putString(location, data).commit();
   }

   public static boolean write(Context context, String location, boolean data) {
      return getPref(context).edit().putBoolean(location, data).commit();
   }

   public static boolean write(Context context, String location, int data) {
      return getPref(context).edit().putInt(location, data).commit();
   }

   public static boolean write(Context context, String location, long data) {
      return getPref(context).edit().putLong(location, data).commit();
   }

   public static String readString(Context context, String location) {
      return getPref(context).getString(location, null);
   }

   public static boolean readBoolean(Context context, String location) {
      return getPref(context).getBoolean(location, false);
   }

   /**
    * A key stored under another type, such as a String, makes getInt throw ClassCastException.
    */
   public static int readInt(Context context, String location) {
      return getPref(context).getInt(location, 0);
   }

   public static long readLong(Context context, String location) {
      return getPref(context).getLong(location, 0L);
   }

   public static boolean exists(Context context, String location) {
      return getPref(context).contains(location);
   }

   /**
    * Clears every key in the default preferences, including keys written elsewhere in the app.
    */
   public static boolean remove(Context context) {
      return getPref(context).edit().clear().commit();
   }

   public static boolean remove(Context context, String location) {
      return getPref(context).edit().remove(location).commit();
   }

   private static SharedPreferences getPref(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context);
   }
}
