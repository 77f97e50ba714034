// Stand-in for an obfuscated AnimationFactory (com.c.a.a.a.a_2): its flip transition is FlipAnimator.flip.
package com.c.a.a.a;

import android.widget.ViewAnimator;

import com.lib.android.animation.flip.FlipAnimator;

public final class a_2 {
    /** Flip direction. */
    public enum a_3 { LEFT_RIGHT, RIGHT_LEFT }

    private a_2() { }

    /** flipTransition. */
    public static void a(ViewAnimator viewAnimator, a_3 direction) {
        FlipAnimator.flip(viewAnimator, FlipAnimator.Direction.valueOf(direction.name()));
    }
}
