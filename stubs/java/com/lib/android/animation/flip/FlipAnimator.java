// Stand-in for an AnimationFactory-style flip helper (com.lib.android.animation.flip.FlipAnimator): animates the
// ViewAnimator's current child out and the next one in (a horizontal squeeze), then shows the next child.
package com.lib.android.animation.flip;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

public final class FlipAnimator {
    public enum Direction { LEFT_RIGHT, RIGHT_LEFT }

    private static final long HALF_DURATION = 250;

    private FlipAnimator() { }

    public static void flip(ViewAnimator viewAnimator, Direction direction) {
        int count = viewAnimator.getChildCount();
        if (count == 0) return;
        int current = viewAnimator.getDisplayedChild();
        int next = (current + 1) % count;
        // As in flipTransition: wrapping around runs the flip the other way.
        boolean leftToRight = (direction == Direction.LEFT_RIGHT) != (next < current);
        float outPivot = leftToRight ? 1f : 0f;
        Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, outPivot, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(HALF_DURATION);
        out.setInterpolator(new AccelerateInterpolator());
        Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f - outPivot, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(HALF_DURATION);
        in.setStartOffset(HALF_DURATION);
        in.setInterpolator(new DecelerateInterpolator());
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }
}
