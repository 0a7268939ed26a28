package nfc.api.general_fun;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UI_Focus_Disable {
    /**
     * With Focusable true the field can take focus again on a touch; with false it loses its
     * focus now (it stays focusable).
     */
    public static void Foccus_Disable(EditText edit, Activity activity, boolean Focusable) {
        if (Focusable) {
            edit.setFocusable(true);
            edit.setFocusableInTouchMode(true);
        } else {
            edit.clearFocus();
        }
    }

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void FloatWindow_Disable(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null)
            focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
