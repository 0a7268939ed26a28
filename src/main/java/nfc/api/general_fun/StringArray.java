/*
 * Loads a string array resource once and caches it, so every later call returns that first array
 * whatever arrayResId it passes.
 */
package nfc.api.general_fun;

import android.content.Context;
import android.content.res.Resources;

public class StringArray {
    private static String[] theArray;

    public static String[] getArray(Context context, int arrayResId) {
        if (theArray == null) {
            Resources res = context.getResources();
            theArray = res.getStringArray(arrayResId);
        }
        return theArray;
    }

}
