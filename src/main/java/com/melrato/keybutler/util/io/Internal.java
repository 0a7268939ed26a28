/*
 * Saves and loads Bitmap images as files in the app's private internal storage through
 * Context.openFileOutput and openFileInput. writeBitmap checks its arguments before opening any
 * file, and both methods pass I/O exceptions to LogException and return false or null.
 */
package com.melrato.keybutler.util.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import nfc.api.general_fun.LogException;

public class Internal {

   private Internal() {
   }

   /**
    * Rejects a null bitmap, a null or empty name, or a quality outside 0..100 before any file is
    * opened, so a call with quality 101 returns false and creates nothing.
    */
   public static boolean writeBitmap(Context context, Bitmap bitmap, String outputFile, Bitmap.CompressFormat format, int quality) {
      if (bitmap == null ||
          outputFile == null || outputFile.equals("") ||
          quality > 100 || quality < 0) {
         return false;
      }
      try {
         // MODE_PRIVATE replaces any existing file of the same name.
         FileOutputStream out = context.openFileOutput(outputFile, Context.MODE_PRIVATE);
         boolean ret = bitmap.compress(format, quality, out);
         out.close();
         return ret;
      }
      catch (FileNotFoundException e) {
         new LogException(e);
         return false;
      }
      catch (IOException e) {
         new LogException(e);
         return false;
      }
   }

   public static Bitmap readBitmap(Context context, String inputFile) {
      try {
         FileInputStream in = context.openFileInput(inputFile);
         // decodeStream gives null for data it cannot decode, so null here can mean either a
         // missing file or unreadable contents.
         Bitmap bitmap = BitmapFactory.decodeStream(in);
         in.close();
         return bitmap;
      }
      catch (FileNotFoundException e) {
         new LogException(e);
         return null;
      }
      catch (IOException e) {
         new LogException(e);
         return null;
      }
   }
}
