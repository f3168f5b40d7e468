/*
 * Grows a view from its height at construction to a given end height over the set duration. The
 * constructor makes the view VISIBLE at once, so it shows before the first frame, and isCompleted
 * reports when the end height has been applied. The parent must be a LinearLayout, as the params
 * are cast to that type.
 */
package com.garbenia.verbox.core.face.chat.main.searchtempls.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ShowSearchResult extends Animation {
    private View animatedView;
    private LinearLayout.LayoutParams layoutParams;
    private int start, end;


    public boolean isCompleted() {
        return completed;
    }

    private boolean completed = false;

    public ShowSearchResult(View view, int duration, int endHeight) {
        setDuration(duration);

        animatedView = view;

        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        start = layoutParams.height;
        end = endHeight;

        animatedView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);

        if (interpolatedTime < 1f) {
            // Linear, truncated step: start 0, end 400 and time 0.25 give 100 pixels.
            layoutParams.height = start + (int) ((end - start) * interpolatedTime);
            animatedView.requestLayout();
        } else if (!completed){
            layoutParams.height = end;
            animatedView.requestLayout();

            completed = true;
        }
    }


}
