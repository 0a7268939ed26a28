// Stand-in for the android-viewbadger library's BadgeView: a small TextView badge drawn over the
// top-right corner of a target view. The library is served by no registry; only the members the
// app calls are here.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    /**
     * Puts the target and the badge into one FrameLayout that takes the target's place in its
     * parent, so the badge lies over the target. The badge starts hidden.
     */
    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        setPadding(pad, 0, pad, 0);
        background.setCornerRadius(pad * 2);
        setBadgeBackgroundColor(Color.RED);
        setBackground(background);
        setVisibility(View.GONE);

        if (target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(context);
            // The container takes the target's place and its layout params; the target only fills
            // the container, so margins are not counted twice.
            container.addView(target, params == null ? new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new FrameLayout.LayoutParams(params.width, params.height));
            container.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
            if (params == null) parent.addView(container, index);
            else parent.addView(container, index, params);
        }
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
