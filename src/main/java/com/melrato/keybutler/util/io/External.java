/*
 * Reads, writes, deletes and checks files whose paths are relative to the external storage root,
 * and reports whether that storage is mounted. Each method resolves its path against
 * Environment.getExternalStorageDirectory() on its own, so nothing is shared between calls.
 * Failures are caught and passed to LogException, and the method then returns false or null
 * instead of throwing.
 */
package com.melrato.keybutler.util.io;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import nfc.api.general_fun.LogException;

public class External {

   private External() {
   }

   /**
    * Returns true only when the write and the close both finish without an IOException; isAppend
    * true adds to an existing file, while false replaces its contents.
    */
   public static boolean write(String path, String data, boolean isAppend) {
      try {
         File root = Environment.getExternalStorageDirectory();
         // The split only checks whether the path has a separator: "notes.txt" gives one part and
         // makes no folder, while "logs/a/b.txt" creates "logs/a" under the root.
         String[] tmp = path.split("/");
         if(tmp.length>1) {
            File folder = new File(root, path.substring(0, path.lastIndexOf("/")));
            if (!folder.exists()) {
               folder.mkdirs();
            }
         }
         File file = new File(root, path);
         FileWriter fileWriter = new FileWriter(file, isAppend);
         BufferedWriter out = new BufferedWriter(fileWriter);
         try {
            out.write(data);
         }
         finally {
            // Closing in finally flushes the BufferedWriter, so the data reaches the file even if
            // write throws.
            out.close();
         }

         return true;
      }
      catch (IOException e) {
         new LogException(e);
         return false;
      }
   }

    /**
     * Returns null when anything fails, including a missing file, so callers cannot tell a failure
     * apart from a file that could not be read.
     */
    public static String readString(String path) {
        String data = null;
        try {
            File root = Environment.getExternalStorageDirectory();
            File file = new File(root, path);
            FileInputStream input = new FileInputStream(file);
            try {
                FileChannel fileChannel = input.getChannel();
                // Maps the whole file read-only and decodes it with the platform default charset.
                MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                Charset charset = Charset.defaultCharset();
                data = charset.decode(buffer).toString();
            }
            finally {
                input.close();
            }
        }
        catch (Exception e) {
            new LogException(e);
        }

        return data;
    }

   public static boolean remove(String path) {
      try {
         File root = Environment.getExternalStorageDirectory();
         File file = new File(root, path);
         // False both when the file is absent and when it cannot be deleted.
         return file.delete();
      }
      catch (Exception e) {
         new LogException(e);
         return false;
      }
   }

   public static boolean exists(String path) {
      try {
         File root = Environment.getExternalStorageDirectory();
         File file = new File(root, path);
         return file.exists();
      }
      catch (Exception e) {
         new LogException(e);
         return false;
      }
   }

   /**
    * Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
    */
   public static boolean available() {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         return true;
      }
      return false;
   }
}
