/*
 * Provides two separate ways to animate a view. The static methods run property animations through
 * ObjectAnimator, and animate picks one of them from an integer code. An instance loads a view
 * animation from an XML resource and can override its duration and start offset. It can also run
 * Runnables when that animation starts and ends. Callers set the public startAction and endAction
 * fields before calling startAnimation, and the listener reads them back through the static
 * getters.
 */
package app.map;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class AnimationHelper {
    public Context context;
    public View target;
    public int animResId;
    public Runnable startAction, endAction;
    /**
     * A value of -1 keeps the duration defined in the animation resource, because startAnimation
     * overrides it only when the value differs from -1.
     */
    public long duration = -1;
    /**
     * The start offset uses the same rule: -1 keeps the resource's offset, and any other value
     * replaces it.
     */
    public int startOffset = -1;

    /**
     * Leaves duration and startOffset at -1 and both actions null, so startAnimation plays the
     * resource exactly as defined until a caller changes those fields.
     */
    public AnimationHelper(Context context, View target, int animResId) {
        this.context = context;
        this.target = target;
        this.animResId = animResId;

    }

    /**
     * Sets explicit overrides; passing -1 for either value keeps that value from the resource.
     */
    public AnimationHelper(Context context, View target, int animResId, long duration, int startOffset) {
        this.context = context;
        this.target = target;
        this.animResId = animResId;
        this.duration = duration;
        this.startOffset = startOffset;
        startAction = null;
        endAction = null;

    }

    /**
     * Maps codes 1 to 6 onto the entry animations below, and any other code does nothing. For
     * example, 4 slides the view in from the right and 6 shrinks it to half size.
     */
    public static void animate(View view, int typeAnimation, int duration, Interpolator interpolator) {
        switch (typeAnimation) {

            case 1:
                fadeIn(view, duration, interpolator);
                break;
            case 2:
                zoomIn(view, duration, interpolator);
                break;
            case 3:
                slideInUp(view, duration, interpolator);
                break;
            case 4:
                slideInRight(view, duration, interpolator);
                break;
            case 5:
                slideInLeft(view, duration, interpolator);
                break;
            case 6:
                zoomOut(view, duration, interpolator);
                break;
        }

    }

    /**
     * Shrinks both axes from full size to half size. The two animators are started one after the
     * other in the same loop, so they run together, and the view stays at 0.5 scale when they
     * finish.
     */
    public static void zoomOut(View view, int duration, Interpolator interpolator) {
        int animDuration = duration;
        Animator[] animators = new ObjectAnimator[]{
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.5f),
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.5f)};

        for(int i = 0; i < animators.length; ++i) {
            Animator animator = animators[i];
            // setDuration returns the same animator, so start is chained onto it; the int duration
            // is widened to long.
            animator.setDuration((long)animDuration).start();
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
        }

    }

    public static void slideInUp(View view, int duration, Interpolator interpolator) {
        int animDuration = duration;
        // Starts the view one measured height below its laid-out position and moves it back to 0.
        // If the view has not been measured yet, its height is 0 and there is no visible motion.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "translationY", (float)view.getMeasuredHeight(), 0.0F)};

        for(int i = 0; i < animators.length; ++i) {
            Animator animator = animators[i];
            animator.setDuration((long)animDuration).start();
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
        }

    }

    public static void slideInLeft(View view, int duration, Interpolator interpolator) {
        int animDuration = duration;
        // Starts a full root-view width off the left edge. With a root width of 1080 the
        // translation runs from -1080 to 0.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "translationX", (float)(-view.getRootView().getWidth()), 0.0F)};

        for(int i = 0; i < animators.length; ++i) {
            Animator animator = animators[i];
            animator.setDuration((long)animDuration).start();
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
        }

    }

    public static void slideInRight(View view, int duration, Interpolator interpolator) {
        int animDuration = duration;
        // Uses the positive root width, so the view enters from the right, for example from +1080
        // to 0.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "translationX", (float)view.getRootView().getWidth(), 0.0F)};

        for(int i = 0; i < animators.length; ++i) {
            Animator animator = animators[i];
            animator.setDuration((long)animDuration).start();
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
        }

    }

    public static void zoomIn(View view, int duration, Interpolator interpolator) {
        int animDuration = duration;
        // Grows both axes from half size to full size in parallel, the reverse of zoomOut.
        Animator[] animators = new Animator[]{
                ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1.0f)};

        for(int i = 0; i < animators.length; ++i) {
            Animator animator = animators[i];
            animator.setDuration((long)animDuration).start();
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }

        }

    }

    public static void fadeIn(View view, int duration, Interpolator interpolator) {
        int animDuration = duration;
        // Alpha starts at 0.5 rather than 0, so the view begins half transparent instead of
        // invisible.
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1.0f)};

        for(int i = 0; i < animators.length; ++i) {
            Animator animator = animators[i];
            animator.setDuration((long)animDuration).start();
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
        }

    }

    /**
     * Does nothing when context is null. Otherwise it loads a fresh Animation from animResId on
     * each call, applies the non-sentinel overrides and starts it on target. Any exception, such
     * as a missing resource, is printed and swallowed.
     */
    public void startAnimation() {
        if (this.context != null) {
            try {
                Animation alphaIn = AnimationUtils.loadAnimation(this.context, this.animResId);
                if (duration != -1) {
                    alphaIn.setDuration(duration);
                }
                if (startOffset != -1) {
                    alphaIn.setStartOffset(startOffset);
                }
                // The listener is attached only when at least one action is set, so actions
                // assigned after this point are not run.
                if (startAction != null || endAction != null) {
                    alphaIn.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                            try {
                                // The action is read again when the event fires. The new Handler
                                // binds to the calling thread's looper, so the Runnable runs on a
                                // later pass of that loop, not inside the callback.
                                if (getStartAction(AnimationHelper.this) != null) {
                                    (new Handler()).post(getStartAction(AnimationHelper.this));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The end action goes through the same re-read and post as the start
                        // action.
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (getEndAction(AnimationHelper.this) != null) {
                                    (new Handler()).post(getEndAction(AnimationHelper.this));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        // Repeats trigger no action.
                        public void onAnimationRepeat(Animation arg0) {


                        }
                    });
                }

                target.startAnimation(alphaIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * These accessors let the anonymous listener read the current field values at event time.
     */
    public static Runnable getStartAction(AnimationHelper aAnimationHelper) {
        return aAnimationHelper.startAction;
    }

    public static Runnable getEndAction(AnimationHelper aAnimationHelper) {
        return aAnimationHelper.endAction;
    }
}
