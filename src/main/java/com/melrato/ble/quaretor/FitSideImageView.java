package com.melrato.ble.quaretor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps the drawable's aspect ratio by deriving the free side from the side given
 * as EXACTLY.
 */
public class FitSideImageView extends ImageView {
    public FitSideImageView(Context context) {
        super(context);
    }

    public FitSideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = getDrawable();

        if (d != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int intrinsicWidth = d.getIntrinsicWidth();
            int intrinsicHeight = d.getIntrinsicHeight();

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // When neither side is EXACTLY, or the drawable has no intrinsic size, the spec sizes
            // are kept as they are and still forced to EXACTLY below.
            int desiredWidth = widthSize;
            int desiredHeight = heightSize;

            // Width wins when both sides are exact. E.g. width 300 with a 200x100 drawable gives
            // height 300*100/200 = 150; integer division truncates.
            if (widthMode == MeasureSpec.EXACTLY && intrinsicWidth > 0 && intrinsicHeight > 0) {
                // this dimension is fixed,
                // adjust the other according to image ratio
                // ingoring padding! TO-DO
                desiredHeight = desiredWidth * intrinsicHeight
                        / intrinsicWidth;
            } else if (heightMode == MeasureSpec.EXACTLY && intrinsicWidth > 0 && intrinsicHeight > 0) {
                // this dimension is fixed,
                // adjust the other according to image ratio
                // ingoring padding! TO-DO
                desiredWidth = desiredHeight * intrinsicWidth
                        / intrinsicHeight;
            }
            // apply computed dimensions
            final int newMeasureSpecWidth = MeasureSpec.makeMeasureSpec(
                    desiredWidth, MeasureSpec.EXACTLY);
            final int newMeasureSpecHeight = MeasureSpec.makeMeasureSpec(
                    desiredHeight, MeasureSpec.EXACTLY);

            super.onMeasure(newMeasureSpecWidth, newMeasureSpecHeight);
        } else {
            // Without a drawable there is no ratio, so default measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
