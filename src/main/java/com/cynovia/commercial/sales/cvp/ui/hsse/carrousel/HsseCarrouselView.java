/*
 * Shows a list of rules as a carrousel of four image views plus a title text for the center rule.
 * The constructor inflates the layout and fills three of the views from the list. Each showNext or
 * showPrevious reads the current views and rule indices from CarrouselState, gets an AnimatorSet
 * from CarrouselAnimations, starts it, then rotates the state. The tracking methods report the
 * rule at the current center index.
 */
package com.cynovia.commercial.sales.cvp.ui.hsse.carrousel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.b.a.u;
import com.cynovia.commercial.sales.cvp.ui.views.MGTextView;
import com.cynovia.commercial.sales.cvp.util.AnalyticsTracker;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.List;

public final class HsseCarrouselView extends LinearLayout {

    private MGTextView centerText;

    private List<CarrouselRule> rules;

    private CarrouselState carrouselState;
    /**
     * False from the start of a move until its set ends. It is only exposed through canAnimate();
     * neither show method reads it.
     */
    private boolean canAnimate = true;
    private ImageView leftOutView, leftInView, centerView, rightInView;
    private Context context;

    public HsseCarrouselView(Context context, List<CarrouselRule> rules) {
        super(context);
        // In the layout editor preview nothing is inflated and every field stays null.
        if (!isInEditMode()) {
            this.context = context;
            this.rules = rules;

            inflate(getContext(), R.layout.hsse_life_saving_rules_carrousel_layout, this);

            leftOutView = (ImageView) findViewById(R.id.hsseCarrouselLeftOutPosition);
            leftInView = (ImageView) findViewById(R.id.hsseCarrouselLeftInPosition);
            centerView = (ImageView) findViewById(R.id.hsseCarrouselCenterPosition);
            rightInView = (ImageView) findViewById(R.id.hsseCarrouselRightInPosition);
            centerText = (MGTextView) findViewById(R.id.hsseCarrouselCenterText);

            // Matches CarrouselState's start indices: rule 0 goes in the center, rule 1 in
            // right-in, and the last rule in left-in. The left-out view stays unset until the
            // first move, and the list needs at least two rules or get(1) throws.
            u.a(this.context).a(StorageFiles.getHsseFileByName(rules.get(0).getDataFileName())).a(centerView);
            centerText.setText(rules.get(0).getContentTitle());
            u.a(this.context).a(StorageFiles.getHsseFileByName(rules.get(1).getDataFileName())).a(rightInView);
            // With three rules both branches give index 2, so left-in always receives the last
            // rule.
            u.a(this.context).a(StorageFiles.getHsseFileByName((rules.size() == 3)? rules.get(2).getDataFileName():
                    rules.get(rules.size() - 1).getDataFileName())).a(leftInView);

            carrouselState = new CarrouselState(rules.size(), leftOutView, leftInView, centerView, rightInView);
        }
    }

    public boolean canAnimate() {
        return canAnimate;
    }

    /**
     * Example with 5 rules and center 0: rule 2 (getNextIndex) goes onto the view entering from
     * the right, and rule 1's title fades in. After moveBackward, the center index is 1.
     */
    public void showNext() {
        canAnimate = false;

        AnimatorSet mAnimationSet = CarrouselAnimations.createBackwardAnimations(getContext(), carrouselState.getLeftOutView(), carrouselState.getLeftInView(),
                carrouselState.getCenterView(), carrouselState.getRightInView(), centerText, rules.get(carrouselState.getNextIndex()), rules.get(carrouselState.getRightInIndex()));
        mAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canAnimate = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimationSet.start();

        // Must follow the create call, which reads views and indices of the layout before the
        // move. The animators already hold their views, so rotating the references now does not
        // redirect them.
        carrouselState.moveBackward();
    }

    /**
     * Example with 5 rules and center 0: rule 3 (left-out) is paired with the left-out view, and
     * rule 4's title fades in. moveForward then makes 4 the center.
     */
    public void showPrevious() {
        canAnimate = false;

        AnimatorSet animationSet = CarrouselAnimations.createForwardAnimations(getContext(), carrouselState.getLeftOutView(), carrouselState.getLeftInView(),
                carrouselState.getCenterView(), carrouselState.getRightInView(), centerText, rules.get(carrouselState.getLeftOutIndex()), rules.get(carrouselState.getLeftInIndex()));
        animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canAnimate = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animationSet.start();

        carrouselState.moveForward();
    }

    /**
     * startTime is subtracted from System.currentTimeMillis, so it must be in milliseconds. The
     * label joins the center rule's analytics id and title with a dash, so 7 and Title give
     * 7-Title.
     */
    public void trackReadingTime(long startTime) {
        AnalyticsTracker.trackHsseTimeReading(R.string.track_hsse_life_saving_rules_section,
                rules.get(carrouselState.getCenterIndex()).getGoogleAnalyticsId() + "-" + rules.get(carrouselState.getCenterIndex()).getGoogleAnalyticsTitle(),
                System.currentTimeMillis() - startTime);
    }

    public void trackRuleView() {
        AnalyticsTracker.trackHsseEventByResource(R.string.track_hsse_life_saving_rules_section, R.string.track_hsse_view_life_saving_rules,
                rules.get(carrouselState.getCenterIndex()).getGoogleAnalyticsId() + "-" + rules.get(carrouselState.getCenterIndex()).getGoogleAnalyticsTitle());
    }
}
