/*
 * Drives a two-view sliding carousel over a list of safety rules and keeps the rule on screen in
 * step with a PositionState. The front view shows the current rule. Each swipe binds the hidden
 * back view to the neighbouring rule and slides both views for one second, then swaps the front
 * and back references when the animation ends. The ready flag is false while an animation runs, so
 * callers can check isReady before starting another swipe. The analytics calls report on the rule
 * at the center index.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.othersafetyrules;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;

public final class SafetyRuleCarousel {
    private Context context;
    /**
     * Must hold at least one rule, since the constructor reads element 0 and element 1 % size;
     * with one rule, both views show it.
     */
    private List<SafetyRuleData> rules;
    private SafetyRuleView frontView;
    private SafetyRuleView backView;
    private RelativeLayout container;
    /**
     * Cleared when a swipe starts and set again only in onAnimationEnd.
     */
    private boolean ready = true;
    private PositionState positions;

    public SafetyRuleCarousel(Context context, RelativeLayout container, List<SafetyRuleData> rules) {
        this.context = context;
        this.container = container;
        this.rules = rules;
        this.positions = new PositionState(rules.size());

        this.frontView = new SafetyRuleView(this.context, this, rules.get(0));
        this.backView = new SafetyRuleView(this.context, this, rules.get(1 % rules.size()));

        RelativeLayout.LayoutParams frontParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frontView.setLayoutParams(frontParams);
        this.container.addView(frontView);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.leftMargin = frontView.getWidth();
        backView.setLayoutParams(backParams);
        this.container.addView(backView);
        // The back view stays hidden until the first swipe makes it visible.
        backView.setVisibility(View.GONE);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Brings in the rule at the left index from the left edge: the back view starts at minus the
     * front width and slides to 0, while the front slides one width to the right.
     */
    public void swipeToNext() {
        ready = false;
        if(backView.getVisibility() != View.VISIBLE)
            backView.setVisibility(View.VISIBLE);

        backView.bind(rules.get(positions.getLeftIndex())); // Set up view for rule to move into position.
        backView.setX(-frontView.getWidth()); // Set back view to hidden position.

        final ObjectAnimator frontViewAnimation = ObjectAnimator.ofFloat(frontView, "x", frontView.getX() + frontView.getWidth());
        frontViewAnimation.setDuration(1 * 1000);
        final ObjectAnimator backViewAnimation = ObjectAnimator.ofFloat(backView, "x", 0f); // Currently hidden back view becomes visible.
        backViewAnimation.setDuration(1 * 1000);
        final AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(frontViewAnimation, backViewAnimation);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ready = true;
                // Swapping keeps frontView pointing at the view now on screen, which the next
                // swipe measures and moves.
                SafetyRuleView temp = frontView;
                frontView = backView;
                backView = temp;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
        // Runs right after start, not at the end of the animation, so the center index already
        // names the incoming rule while it slides in.
        positions.shiftLeft();
    }

    /**
     * Mirror of swipeToNext: binds the rule at the right index, starts it one width to the right,
     * slides the front off to the left, then calls shiftRight.
     */
    public void swipeToPrevious() {
        ready = false;
        if(backView.getVisibility() != View.VISIBLE)
            backView.setVisibility(View.VISIBLE);

        backView.bind(rules.get(positions.getRightIndex()));
        backView.setX(frontView.getWidth());

        final ObjectAnimator frontViewAnimation = ObjectAnimator.ofFloat(frontView, "x", -frontView.getWidth());
        frontViewAnimation.setDuration(1 * 1000);
        final ObjectAnimator backViewAnimation = ObjectAnimator.ofFloat(backView, "x", 0f);
        backViewAnimation.setDuration(1 * 1000);
        final AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(frontViewAnimation, backViewAnimation);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ready = true;
                SafetyRuleView temp = frontView;
                frontView = backView;
                backView = temp;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
        positions.shiftRight();
    }

    /**
     * Reports now minus the given start time for the center rule, labelled id-title; a rule with
     * id 7 and title Ladders viewed from 10000 to 16000 ms sends 6000 ms under 7-Ladders.
     */
    public void trackViewTime(long timeStartedViewing) {
        AnalyticsTracker.trackHsseTimeReading(R.string.track_hsse_other_safety_rules_section, rules.get(positions.getCenterIndex()).getGoogleAnalyticsId() + "-" + rules.get(positions.getCenterIndex()).getGoogleAnalyticsTitle(), System.currentTimeMillis() - timeStartedViewing);
    }

    public void trackView() {
        AnalyticsTracker.trackHsseEventByResource(R.string.track_hsse_other_safety_rules_section, R.string.track_hsse_view_other_safety_rules, rules.get(positions.getCenterIndex()).getGoogleAnalyticsId() + "-" + rules.get(positions.getCenterIndex()).getGoogleAnalyticsTitle());
    }
}
