/*
 * Holds a shared FastOutSlowInInterpolator and the integer lerp that HandlerAnimatorImpl uses for
 * its values.
 */
package app.bottomsheet.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class InterpolatorUtils {
    public static final Interpolator INTERPOLATOR;

    /**
     * Rounds the scaled span: lerp(10, 20, 0.25f) is 10 + round(2.5) = 13.
     */
    public static int lerp(int a, int b, float t) {
        return a + Math.round(t * (b - a));
    }

    static {
        new LinearInterpolator();
        INTERPOLATOR = new FastOutSlowInInterpolator();
        new DecelerateInterpolator();
    }

}
