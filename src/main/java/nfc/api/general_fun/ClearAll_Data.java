/*
 * Deletes everything in the app's data directory, found as the parent of the cache directory,
 * except the entry named "lib".
 */
package nfc.api.general_fun;

import android.content.Context;

import java.io.File;

public class ClearAll_Data {
	public static void clearApplicationData(Context context) {
	    File cache = context.getCacheDir();
	    File appDir = new File(cache.getParent());
	    if (appDir.exists()) {
	        String[] children = appDir.list();
	        for (String s : children) {
	            if (!s.equals("lib")) {
	                deleteDir(new File(appDir, s));
	            }
	        }
	    }
	}

	/**
	 * Children are deleted before their directory. The first child that fails stops the walk with
	 * false, and the remaining entries stay. A plain file is just deleted.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}
}
