/*
 * Plays the slide_down or slide_up animation resource on a view and can run a callback when it
 * finishes. Each slide method asks getAnim for a newly loaded Animation, clears whatever animation
 * the view still has, and starts the new one. getAnim attaches a listener whose onAnimationEnd
 * runs the given Runnable. The one-argument forms pass null, so nothing runs at the end.
 */
package com.melrato.keybutler.util.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melrato.ble.quaretor.R;

public class AnimMaker {
    private Context mContext;

    public AnimMaker(Context aContext){
        mContext=aContext;
    }

    public void slideDown(View thisView){
        slideDown(thisView, null);
    }
    public void slideDown(View thisView,Runnable onEnd){
        Animation slide_down = getAnim(R.anim.slide_down,onEnd);
        thisView.clearAnimation();
        thisView.startAnimation(slide_down);
    }

    public void slideUp(View thisView){slideUp(thisView,null);}
    public void slideUp(View thisView,Runnable onEnd){
        Animation slide_up = getAnim(R.anim.slide_up,onEnd);
        thisView.clearAnimation();
        thisView.startAnimation(slide_up);
    }
    private Animation getAnim(int R_Anim, final Runnable onEnd){
        // Loaded anew on every call, so each started animation has its own listener and its own
        // onEnd.
        Animation output = AnimationUtils.loadAnimation(mContext, R_Anim);
        output.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(onEnd!=null){onEnd.run();}
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        return output;
    }

}
