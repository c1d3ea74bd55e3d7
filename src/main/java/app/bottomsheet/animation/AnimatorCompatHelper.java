/*
 * Picks the animation backend by platform level. create wraps a ValueAnimatorImpl on API 12 and
 * later, and the handler-driven HandlerAnimatorImpl below that.
 */
package app.bottomsheet.animation;

import android.os.Build;
import android.view.View;

public class AnimatorCompatHelper {
    public static final AnimatorCompat.AnimatorFactory FACTORY = new AnimatorCompat.AnimatorFactory() {
        public AnimatorCompat create() {
            return new AnimatorCompat(Build.VERSION.SDK_INT >= 12 ? new ValueAnimatorImpl() : new HandlerAnimatorImpl());
        }
    };

    public static AnimatorCompat createAnimator() {
        return FACTORY.create();
    }

    static {
        // Builds the outline helper that matches the API level and discards it, so only its
        // constructor runs.
        if (Build.VERSION.SDK_INT >= 21) {
            new LollipopOutlineHelper();
        } else {
            new LegacyOutlineHelper();
        }
    }

    public static class LegacyOutlineHelper {
        public LegacyOutlineHelper() {
        }

        public void setBoundsViewOutlineProvider(View view) {
        }
    }

    public static class LollipopOutlineHelper {
        public LollipopOutlineHelper() {
        }

        /**
         * Makes the view's outline follow its bounds, which needs API 21. The legacy counterpart
         * does nothing.
         */
        public void setBoundsViewOutlineProvider(View view) {
            OutlineUtils.applyBoundsOutline(view);
        }
    }

}
