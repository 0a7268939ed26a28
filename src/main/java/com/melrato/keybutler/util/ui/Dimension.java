package com.melrato.keybutler.util.ui;

import android.content.Context;
import android.util.TypedValue;

public class Dimension {

    private Dimension() { }

    /**
     * Density-independent pixels to screen pixels for this context's display.
     */
    public static float convertDpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
