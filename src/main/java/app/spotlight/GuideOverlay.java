/*
 * Runs a spotlight tour over an activity's window. show adds a full-screen OverlayView to the
 * decor view, fades it in and calls next. next swaps in the step's hint layout, fires the step
 * listeners and animates the hole from nothing to full size. current indexes steps and starts at
 * -1, so the first next only advances. finish detaches overlayView at once and removes the view
 * after its fade-out, so later calls to next do nothing. OverlayView paints the dim colour, then
 * clears the step's shape at its position, scaled by progress.
 */
package app.spotlight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Shows a tour of Spotlight steps over an activity: the screen is dimmed with the overlay colour,
 * the current step's shape is cut out around its target and its hint layout is shown; a tap moves
 * to the next step and the overlay goes away after the last one.
 */
public class GuideOverlay {
    public final Activity activity;
    // A colour resource id
    public int overlayColor = android.R.color.black;
    /**
     * Used for the overlay's fade in and out; each step's hole animation uses the step's own
     * duration and interpolator.
     */
    public long duration = 1000L;
    public TimeInterpolator animation = new DecelerateInterpolator(2f);
    public ArrayList<Spotlight> steps = new ArrayList<>();
    public boolean closeOnTouchOutside = true;
    public GuideChangeListener changeListener;
    public OverlayView overlayView;
    /**
     * Index in steps of the step on screen; -1 before the first one.
     */
    public int current = -1;

    public GuideOverlay(Activity activity) {
        this.activity = activity;
    }

    public static GuideOverlay create(Activity activity) {
        return new GuideOverlay(activity);
    }

    public GuideOverlay setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        return this;
    }

    public GuideOverlay setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public GuideOverlay setAnimation(TimeInterpolator animation) {
        this.animation = animation;
        return this;
    }

    public GuideOverlay setSteps(ArrayList<Spotlight> steps) {
        this.steps = steps;
        return this;
    }

    public GuideOverlay setCloseOnTouchOutside(boolean closeOnTouchOutside) {
        this.closeOnTouchOutside = closeOnTouchOutside;
        return this;
    }

    public GuideOverlay setChangeListener(GuideChangeListener changeListener) {
        this.changeListener = changeListener;
        return this;
    }

    public void show() {
        // With no steps there is nothing to show, and a second show while the overlay is up is
        // ignored.
        if (steps == null || steps.isEmpty() || overlayView != null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The colour resource id is resolved to a colour value here, once per show.
        overlayView = new OverlayView(activity, activity.getResources().getColor(overlayColor));
        overlayView.setOnClickListener(v -> {
            // The overlay is clickable, so taps never reach the activity below. With
            // closeOnTouchOutside false, taps are swallowed and the tour moves only when next is
            // called.
            if (closeOnTouchOutside) next();
        });
        // Added to the decor view, the window's root, so the overlay sits above the activity's
        // whole layout.
        decor.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (changeListener != null) changeListener.onStarted();
        // Starts transparent so the fade to 1 is visible; the first step is set up right away,
        // while the fade runs.
        overlayView.setAlpha(0f);
        overlayView.animate().alpha(1f).setDuration(duration).setInterpolator(animation).start();
        next();
    }

    /**
     * Leaves the current step and shows the following one, or closes the overlay after the last.
     */
    @SuppressWarnings("unchecked")
    public void next() {
        if (overlayView == null) return;
        // Skipped on the first call, when current is still -1.
        if (current >= 0 && current < steps.size()) {
            Spotlight step = steps.get(current);
            overlayView.removeView(step.getView());
            if (step.getListener() != null) step.getListener().onEnded(step);
        }
        current++;
        // Example: with three steps, the fourth call makes current 3 and closes the overlay.
        if (current >= steps.size()) {
            finish();
            return;
        }
        Spotlight step = steps.get(current);
        overlayView.step = step;
        View content = step.getView();
        // A view can have only one parent, and addView would throw if the layout were still
        // attached elsewhere.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        overlayView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (step.getListener() != null) step.getListener().onStarted(step);
        // progress runs from 0 to 1 over the step's duration, so each frame grows the hole from a
        // point to its full size.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(step.getDuration());
        animator.setInterpolator(step.getInterpolator());
        // The view is kept here: the overlay may finish while the step still animates.
        final OverlayView view = overlayView;
        animator.addUpdateListener(a -> {
            view.progress = (float) a.getAnimatedValue();
            view.invalidate();
        });
        animator.start();
    }

    public void finish() {
        final OverlayView view = overlayView;
        // Cleared first, so a tap or a call to next during the fade-out returns at once.
        overlayView = null;
        view.animate().alpha(0f).setDuration(duration).setInterpolator(animation).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // The view is removed only when the fade ends, so the dim fades out instead of
                // vanishing.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }).start();
        // onEnded is called as the fade starts, not once the view is gone.
        if (changeListener != null) changeListener.onEnded();
    }

    @SuppressLint("ViewConstructor")
    public static class OverlayView extends FrameLayout {
        public final int color;
        public final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Spotlight step;
        /**
         * Stays at 1 until a step's animator updates it, so a frame drawn before that shows the
         * full hole.
         */
        public float progress = 1f;

        public OverlayView(Context context, int color) {
            super(context);
            this.color = color;
            // A FrameLayout skips onDraw by default; this turns it on.
            setWillNotDraw(false);
            // The software layer gives the view its own bitmap, so the CLEAR paint erases only the
            // dim colour this view drew, leaving a see-through hole.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setClickable(true);
            holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Children such as the hint layout are drawn after onDraw, so they sit above both the
            // dim and the hole.
            canvas.drawColor(color);
            if (step != null && step.getShape() != null) {
                step.getShape().draw(canvas, step.getPosition(), progress, holePaint);
            }
        }
    }
}
