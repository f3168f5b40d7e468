/*
 * Shrinks a view from its height at construction to zero over the set duration, then hides it with
 * GONE. The view's parent must be a LinearLayout, as its layout params are cast to that type.
 */
package com.garbenia.verbox.core.face.chat.main.searchtempls.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class HideSearchResult extends Animation {
    private View animatedView;
    private LinearLayout.LayoutParams layoutParams;
    private int start, end;


    private boolean completed = false;

    public HideSearchResult(View view, int duration) {
        setDuration(duration);

        animatedView = view;

        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        start = layoutParams.height;
        end = 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);

        if (interpolatedTime < 1f) {
            // Linear, truncated step: a start of 300 at time 0.5 gives 300 + (int) -150 = 150
            // pixels.
            layoutParams.height = start + (int) ((end - start) * interpolatedTime);
            animatedView.requestLayout();
        } else if (!completed){
            layoutParams.height = end;
            animatedView.requestLayout();

            // Guards the final step so that repeat calls at time 1 don't run it again.
            completed = true;

            animatedView.setVisibility(View.GONE);
        }
    }


}
