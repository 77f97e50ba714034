/*
 * Builds the slide, fade and scale animators that move four carrousel image views by one slot,
 * plus a separate fade that swaps the center title. Each create method reads the views' current x
 * and scale, derives end values from the dp offsets and scale ratios in the static fields, and
 * returns an unstarted AnimatorSet that plays them all together. The forward method shifts the
 * views right and gives the rightmost one a PositionResetListener so it wraps to the left. The
 * backward method first places the left-out view at rightInX, then shifts the views left.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.carrousel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.u;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.util.DimensionUtils;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;

import java.util.ArrayList;
import java.util.List;

public final class CarrouselAnimations {

    /**
     * Distances in dp, converted by DimensionUtils.dpToPx. The forward method adds nearOffset,
     * midOffset, farOffset and hiddenOffset to x. The backward method subtracts centerOffset,
     * midOffsetLeft, farOffsetLeft and hiddenOffset.
     */
    private static int farOffset = 113;
    private static int farOffsetLeft = 113;
    private static int midOffset = 112;
    private static int midOffsetLeft = 112;
    /**
     * Package-visible because PositionResetListener reads it to choose the negative x for the
     * wrapped view.
     */
    static int nearOffset = 95;
    private static int hiddenOffset = 95;
    private static int centerOffset = 95;

    /**
     * Start x in dp for the view entering from the right in the backward method, or 303 dp
     * (rightInX - 17) when that view's scaleX is not exactly 1.
     */
    private static int rightInX = 320;
    /**
     * Only the ratios are used. A view moving into the center has its scale multiplied by 120/85,
     * so 1.0 becomes about 1.41, and the view leaving the center is multiplied by 85/120. A grow
     * followed by a shrink therefore returns to about the starting scale.
     */
    private static int scaleWidth = 120;
    private static int scaleHeight = 120;
    private static int baseScaleWidth = 85;
    private static int baseScaleHeight = 85;

    private static int animationDuration = 600;


    /**
     * The views must be the ones CarrouselState holds in those slots right now, because every end
     * value is relative to each view's present x and scale. Left-out moves to left-in, left-in to
     * center, center to right-in, and right-in slides further right and fades out.
     */
    public static AnimatorSet createForwardAnimations(final Context context, ImageView leftOutView, ImageView leftInView,
                                                      ImageView centerView, ImageView rightInView, final TextView centerText,
                                                      CarrouselRule rightInRule, CarrouselRule textRule) {
        List<Animator> animations = new ArrayList<>();
        if (AppConfig.debugMode)
            Log.d("getCarrouselAnimations", "Animations size=" + animations.size());

        // Runs before the animators are built; leftOutView is passed along with the file that
        // StorageFiles resolves for rightInRule.
        u.a(context).a(StorageFiles.getHsseFileByName(rightInRule.getDataFileName())).a(leftOutView);
        // ofFloat with a single value takes its start from the property when the animator starts,
        // so only the end is fixed here. For example, x 0 plus nearOffset ends at dpToPx(95).
        ObjectAnimator leftOutAnimX1 = ObjectAnimator.ofFloat(leftOutView, "x", leftOutView.getX() + DimensionUtils.dpToPx(context,
                nearOffset));
        leftOutAnimX1.setDuration(animationDuration);
        ObjectAnimator leftOutAnimA1 = ObjectAnimator.ofFloat(leftOutView, "alpha", 0.5f);
        leftOutAnimA1.setDuration(animationDuration);
        animations.add(leftOutAnimX1);
        animations.add(leftOutAnimA1);

        ObjectAnimator leftInAnimX2 = ObjectAnimator.ofFloat(leftInView, "x", leftInView.getX() + DimensionUtils.dpToPx(context, midOffset));
        leftInAnimX2.setDuration(animationDuration);
        ObjectAnimator leftInAnimA2 = ObjectAnimator.ofFloat(leftInView, "alpha", 1.0f);
        leftInAnimA2.setDuration(animationDuration);
        ObjectAnimator leftInAnimSX2 = ObjectAnimator.ofFloat(leftInView, "scaleX", leftInView.getScaleX() * scaleWidth / baseScaleWidth);
        leftInAnimSX2.setDuration(animationDuration);
        ObjectAnimator leftInAnimSY2 = ObjectAnimator.ofFloat(leftInView, "scaleY", leftInView.getScaleY() * scaleHeight / baseScaleHeight);
        leftInAnimSY2.setDuration(animationDuration);
        animations.add(leftInAnimX2);
        animations.add(leftInAnimA2);
        animations.add(leftInAnimSX2);
        animations.add(leftInAnimSY2);

        ObjectAnimator centerAnimX3 = ObjectAnimator.ofFloat(centerView, "x", centerView.getX() +
                DimensionUtils.dpToPx(context, farOffset));
        centerAnimX3.setDuration(animationDuration);
        ObjectAnimator centerAnimA3 = ObjectAnimator.ofFloat(centerView, "alpha", 0.5f);
        centerAnimA3.setDuration(animationDuration);
        ObjectAnimator centerAnimSX3 = ObjectAnimator.ofFloat(centerView, "scaleX", centerView.getScaleX() * baseScaleWidth / scaleWidth);
        centerAnimSX3.setDuration(animationDuration);
        ObjectAnimator centerAnimSY3 = ObjectAnimator.ofFloat(centerView, "scaleY", centerView.getScaleY() * baseScaleHeight / scaleHeight);
        centerAnimSY3.setDuration(animationDuration);
        animations.add(centerAnimX3);
        animations.add(centerAnimA3);
        animations.add(centerAnimSX3);
        animations.add(centerAnimSY3);

        ObjectAnimator animX3 = ObjectAnimator.ofFloat(rightInView, "x", rightInView.getX() + DimensionUtils.dpToPx(context, hiddenOffset));
        animX3.setDuration(animationDuration);
        // Attached only to the slide. When it ends, the view is moved to a negative x, ready to be
        // the left-out view once CarrouselState.moveForward has rotated the slots.
        animX3.addListener(new PositionResetListener(rightInView, context));
        ObjectAnimator animA3= ObjectAnimator.ofFloat(rightInView, "alpha", 0.0f);
        animA3.setDuration(animationDuration);
        animations.add(animX3);
        animations.add(animA3);

        // The title fade starts at once inside animateTextChange and is not part of the returned
        // set, so it runs even if the caller never starts the set.
        animateTextChange(centerText, textRule.getContentTitle());
        if (AppConfig.debugMode)
            Log.d("getCarrouselAnimations", "Animations completed size=" + animations.size());

        // Every animator shares one duration, so they start and finish together, and a listener on
        // the set sees their common end.
        AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.playTogether(animations);
        return mAnimationSet;
    }

    public static AnimatorSet createBackwardAnimations(final Context context, ImageView leftOutView, ImageView leftInView,
                                                      ImageView centerView, ImageView rightInView, final TextView centerText,
                                                      CarrouselRule leftOutRule, CarrouselRule textRule) {
        List<Animator> animations = new ArrayList<>();
        if (AppConfig.debugMode)
            Log.d("getCarrouselAnimations", "Animations size=" + animations.size());

        u.a(context).a(StorageFiles.getHsseFileByName(leftOutRule.getDataFileName())).a(leftOutView);
        // Exact float comparison: only a scaleX of exactly 1.0 starts the view at 320 dp.
        if(leftOutView.getScaleX() == 1.0f){
            leftOutView.setX(DimensionUtils.dpToPx(context, rightInX));
        }else{
            leftOutView.setX(DimensionUtils.dpToPx(context, rightInX - 17));
        }
        // getX now returns the x just set, so the end is dpToPx(320) - dpToPx(95), about 225 dp.
        // From the 303 dp start it is about 208 dp.
        ObjectAnimator leftOutAnimX1 = ObjectAnimator.ofFloat(leftOutView, "x", leftOutView.getX() -
                DimensionUtils.dpToPx(context, centerOffset));
        leftOutAnimX1.setDuration(animationDuration);
        ObjectAnimator leftOutAnimA1 = ObjectAnimator.ofFloat(leftOutView, "alpha", 0.5f);
        leftOutAnimA1.setDuration(animationDuration);
        animations.add(leftOutAnimX1);
        animations.add(leftOutAnimA1);

        ObjectAnimator rightInAnimX2 = ObjectAnimator.ofFloat(rightInView, "x", rightInView.getX() -
                DimensionUtils.dpToPx(context, midOffsetLeft));
        rightInAnimX2.setDuration(animationDuration);
        ObjectAnimator rightInAnimA2 = ObjectAnimator.ofFloat(rightInView, "alpha", 1.0f);
        rightInAnimA2.setDuration(animationDuration);
        ObjectAnimator rightInAnimSX2 = ObjectAnimator.ofFloat(rightInView, "scaleX", rightInView.getScaleX() * scaleWidth /
                baseScaleWidth);
        rightInAnimSX2.setDuration(animationDuration);
        ObjectAnimator rightInAnimSY2 = ObjectAnimator.ofFloat(rightInView, "scaleY", rightInView.getScaleY() * scaleHeight /
                baseScaleHeight);
        rightInAnimSY2.setDuration(animationDuration);
        animations.add(rightInAnimX2);
        animations.add(rightInAnimA2);
        animations.add(rightInAnimSX2);
        animations.add(rightInAnimSY2);

        ObjectAnimator centerAnimX3 = ObjectAnimator.ofFloat(centerView, "x", centerView.getX() -
                DimensionUtils.dpToPx(context, farOffsetLeft));
        centerAnimX3.setDuration(animationDuration);
        ObjectAnimator centerAnimA3 = ObjectAnimator.ofFloat(centerView, "alpha", 0.5f);
        centerAnimA3.setDuration(animationDuration);
        ObjectAnimator centerAnimSX3 = ObjectAnimator.ofFloat(centerView, "scaleX", centerView.getScaleX() * baseScaleWidth /
                scaleWidth);
        centerAnimSX3.setDuration(animationDuration);
        ObjectAnimator centerAnimSY3 = ObjectAnimator.ofFloat(centerView, "scaleY", centerView.getScaleY() * baseScaleHeight /
                scaleHeight);
        centerAnimSY3.setDuration(animationDuration);
        animations.add(centerAnimX3);
        animations.add(centerAnimA3);
        animations.add(centerAnimSX3);
        animations.add(centerAnimSY3);

        // No reset listener here. After CarrouselState.moveBackward makes this the left-out view,
        // the next backward call sets its x again before animating.
        ObjectAnimator leftInAnimX4 = ObjectAnimator.ofFloat(leftInView, "x", leftInView.getX() - DimensionUtils.dpToPx(context, hiddenOffset));
        leftInAnimX4.setDuration(animationDuration);
        ObjectAnimator leftInAnimA4 = ObjectAnimator.ofFloat(leftInView, "alpha", 0.0f);
        leftInAnimA4.setDuration(animationDuration);
        animations.add(leftInAnimX4);
        animations.add(leftInAnimA4);

        animateTextChange(centerText, textRule.getContentTitle());
        if (AppConfig.debugMode)
            Log.d("getCarrouselAnimations", "Animations completed size=" + animations.size());

        AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.playTogether(animations);
        return mAnimationSet;
    }

    /**
     * Fades out over 500 ms, sets the text only when that fade ends, then fades back in over 500
     * ms, so the swap happens while the view is transparent. The 1000 ms total outlasts the 600 ms
     * slides.
     */
    private static void animateTextChange(final TextView textView, final String text) {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(textView, "alpha", 0.0f);
        anim1.setDuration(500);
        anim1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                textView.setText(text);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(textView, "alpha", 1.0f);
        anim2.setDuration(500);

        AnimatorSet s = new AnimatorSet();
        s.playSequentially(anim1, anim2);
        s.start();
    }

}
