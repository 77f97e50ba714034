/*
 * When the animator ends, moves its view to a negative x, so the view that slid off the right can
 * come back in from the left; the other callbacks do nothing.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.carrousel;

import android.animation.Animator;
import android.content.Context;
import android.widget.ImageView;

import com.cynovia.commercial.sales.cvp.util.DimensionUtils;

final class PositionResetListener implements Animator.AnimatorListener {

    final ImageView view;
    final Context context;

    PositionResetListener(ImageView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // An exact scale of 1.0 gives -95 dp (nearOffset); any other scale gives -112 dp.
        if(view.getScaleX() == 1.0f){
            view.setX(-DimensionUtils.dpToPx(context, CarrouselAnimations.nearOffset));
        }else{
            view.setX(-DimensionUtils.dpToPx(context, CarrouselAnimations.nearOffset + 17));
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
