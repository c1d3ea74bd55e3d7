package app.map;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * View helpers: dp/px conversion, colour and value interpolation, height and slide animations,
 * fonts, the navigator window mode and loading images from a URL.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        // Pixels are rounded to the nearest whole number, e.g. 1.5 dp at density 2.75 gives 4.125,
        // which becomes 4 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The value between from (percent 0) and to (percent 100).
     */
    public static int interpolate(int from, int to, int percent) {
        // A percent outside 0..100 goes past the ends. For example, 0 to 255 at 50 gives 127.5,
        // which rounds to 128.
        return from + Math.round((to - from) * percent / 100f);
    }

    /**
     * The colour between two colour resources, channel by channel (alpha included): percent 0
     * gives the first, 100 the second.
     */
    public static int interpolateColor(Context context, int fromColorRes, int toColorRes, int percent) {
        int from = ContextCompat.getColor(context, fromColorRes);
        int to = ContextCompat.getColor(context, toColorRes);
        // Each channel is taken out as 0..255 and mixed on its own. Halfway from 0xFF000000 to
        // 0xFFFFFFFF gives 0xFF808080.
        int a = interpolate((from >>> 24) & 0xff, (to >>> 24) & 0xff, percent);
        int r = interpolate((from >> 16) & 0xff, (to >> 16) & 0xff, percent);
        int g = interpolate((from >> 8) & 0xff, (to >> 8) & 0xff, percent);
        int b = interpolate(from & 0xff, to & 0xff, percent);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static void setAlphaPercent(View view, int percent) {
        view.setAlpha(percent / 100f);
    }

    /**
     * Shows the view and grows it from zero to its wrap-content height.
     */
    public static void expand(View view, int duration) {
        expand(view, duration, null);
    }

    public static void expand(View view, int duration, Runnable onEnd) {
        // Measuring against the parent's width lets wrapped text give its real height. Before the
        // parent is laid out its width is 0, so the width is left free and the height can come out
        // smaller than the laid-out one.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0,
                view.getParent() instanceof View && ((View) view.getParent()).getWidth() > 0
                        ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        // An unbounded height yields the full wrap-content height that the view grows to.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Ending on WRAP_CONTENT rather than the measured pixels lets the view follow later
        // changes of its content.
        animateHeight(view, duration, 0, view.getMeasuredHeight(), ViewGroup.LayoutParams.WRAP_CONTENT, false, onEnd);
    }

    /**
     * Shows the view and grows it from zero to the given height in pixels, which it keeps.
     */
    public static void expandToHeight(View view, int duration, int height) {
        expandToHeight(view, duration, height, null);
    }

    public static void expandToHeight(View view, int duration, int height, Runnable onEnd) {
        animateHeight(view, duration, 0, height, height, false, onEnd);
    }

    /**
     * Shrinks the view from its current height to zero, then hides it (GONE).
     */
    public static void collapse(View view, int duration) {
        collapse(view, duration, null);
    }

    public static void collapse(View view, int duration, Runnable onEnd) {
        // A view that hasn't been laid out yet has height 0, so its measured height is used
        // instead.
        int start = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        animateHeight(view, duration, start, 0, ViewGroup.LayoutParams.WRAP_CONTENT, true, onEnd);
    }

    private static void animateHeight(final View view, int duration, final int from, final int to,
                                      final int finalHeight, final boolean hideAtEnd, final Runnable onEnd) {
        view.clearAnimation();
        // The start height is set before the view becomes visible, so no frame shows it at full
        // height.
        view.getLayoutParams().height = from;
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = from + Math.round((to - from) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // The animation changes the view's layout size, not only how it is drawn.
                return true;
            }
        };
        // A negative duration is treated as 0.
        animation.setDuration(Math.max(0, duration));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hideAtEnd)
                    view.setVisibility(View.GONE);
                // Expand and collapse end on WRAP_CONTENT and expandToHeight on its fixed height.
                // A collapsed view therefore comes back at wrap-content height once it is made
                // visible again.
                view.getLayoutParams().height = finalHeight;
                view.requestLayout();
                if (onEnd != null)
                    onEnd.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Shows the view and slides it down into place from the given distance (pixels) above it.
     */
    public static void slideIn(View view, int duration, int distance, Runnable onEnd) {
        view.animate().cancel();
        // Only the translation moves. The view keeps its layout place for the whole slide.
        view.setTranslationY(-distance);
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0).setDuration(Math.max(0, duration)).withEndAction(() -> {
            if (onEnd != null)
                onEnd.run();
        }).start();
    }

    /**
     * Slides the view up out of sight, then hides it (INVISIBLE).
     */
    public static void slideOut(View view, int duration) {
        view.animate().cancel();
        // The larger of bottom and height is used, so the view moves up past the parent's top
        // edge.
        view.animate().translationY(-(float) Math.max(view.getBottom(), view.getHeight()))
                .setDuration(Math.max(0, duration))
                .withEndAction(() -> view.setVisibility(View.INVISIBLE)).start();
    }

    /**
     * Scrolls the nearest scrolling ancestor of the view, over the given milliseconds, so the
     * view's top sits offset pixels below the top of the scrolled area.
     */
    public static void scrollToView(View view, int duration, int offset) {
        int top = 0;
        View child = view;
        ViewParent parent = view.getParent();
        while (parent instanceof ViewGroup) {
            // top adds up each offset on the way up, giving the view's position inside the content
            // of the scrolling ancestor.
            top += child.getTop();
            // An ancestor that can scroll either way counts, so one already at its end is still
            // picked.
            if (((ViewGroup) parent).canScrollVertically(1) || ((ViewGroup) parent).canScrollVertically(-1)) {
                // The scroll target is never below 0, so a small top with a large offset scrolls
                // to the start.
                ObjectAnimator.ofInt(parent, "scrollY", Math.max(0, top - offset))
                        .setDuration(Math.max(0, duration)).start();
                return;
            }
            child = (View) parent;
            parent = parent.getParent();
        }
    }

    /**
     * Sets the typeface of every text view in the view tree.
     */
    public static void applyTypeface(View view, Typeface typeface) {
        // Subclasses of TextView such as Button and EditText get the typeface too.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }

    /**
     * Navigator mode: the screen stays on while navigating.
     */
    public static void applyNavigatorWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Leaves navigator mode.
     */
    public static void restoreWindow(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Downloads and decodes an image. Blocks, so call it off the UI thread.
     */
    public static Bitmap decodeBitmap(String url) throws IOException {
        // The stream is closed even when decoding fails.
        try (InputStream inputStream = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // BitmapFactory gives null rather than throwing for data that isn't an image. This
            // turns that case into an IOException.
            if (bitmap == null)
                throw new IOException("not an image: " + url);
            return bitmap;
        }
    }

    public static Drawable loadDrawable(String url) throws IOException {
        return new BitmapDrawable(Resources.getSystem(), decodeBitmap(url));
    }
}
