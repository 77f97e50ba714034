// Stand-in for support-v4's FastOutSlowInInterpolator (obfuscated name android.support.v4.view.b.a_2):
// the cubic Bezier (0.4, 0) (0.2, 1), solved here directly.
package android.support.v4.view.b;

import android.view.animation.Interpolator;

public class a_2 implements Interpolator {
    private static final float X1 = 0.4f, Y1 = 0f, X2 = 0.2f, Y2 = 1f;

    public a_2() {
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0f) return 0f;
        if (input >= 1f) return 1f;
        float lo = 0f, hi = 1f, t = input;
        // Bisection runs on every call here, while the library interpolates a fixed lookup table,
        // so results can differ slightly.
        for (int i = 0; i < 30; i++) {
            t = (lo + hi) / 2;
            if (bezier(t, X1, X2) < input) lo = t;
            else hi = t;
        }
        return bezier(t, Y1, Y2);
    }
}
