/*
 * Builds a spotlight target that pairs a highlighted position with a title and description panel.
 * ContentBuilder collects text, position and target view through the chained setters inherited
 * from SpotlightBuilder. create then inflates layout_spotlight, styles and sizes the text, places
 * the panel and returns a Spotlight. positionLayout puts the panel above or below the target
 * depending on where the target sits on screen, and setRadius reruns it later with a new radius.
 */
package app.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.map.GpsSettingsChecker;
import app.map.TypefaceHelper;
import app.spotlight.shape.Shape;

import org.zenvevex.neshan.traffic.tehran.R;

public class Spotlight extends SpotlightTarget {
    public View contentView;
    public RelativeLayout container;

    /**
     * A null radius falls back to 20, the same value create uses.
     */
    public void setRadius(Float radius) {
        if (radius == null)
            radius = 20f;
        ContentBuilder.positionLayout(container, getPosition(), radius, contentView, getTargetView());
    }

    public View getView() {
        return contentView;
    }

    /**
     * contentView is the root returned by inflation, and container is the panel inside it that
     * gets moved.
     */
    public Spotlight(Shape shape, PointF position, View contentView, View view, RelativeLayout container, long duration, TimeInterpolator interpolator, SpotlightListener listener) {
        super(shape, position, view, duration, interpolator, listener);
        this.contentView = contentView;
        this.container = container;
    }

    /**
     * The inherited setters return ContentBuilder, so title and description chain after them.
     */
    public static class ContentBuilder extends SpotlightBuilder<ContentBuilder, Spotlight> {
        public CharSequence title;
        public CharSequence description;

        /**
         * The activity is also kept here as a strong field, which create uses for the screen size.
         */
        public ContentBuilder(Activity context) {
            super(context);
            activity = context;
        }

        public Activity activity;

        public ContentBuilder self() {
            return this;
        }

        public ContentBuilder title(CharSequence text) {
            this.title = text;
            return self();
        }

        public ContentBuilder description(CharSequence text) {
            this.description = text;
            return self();
        }

        /**
         * Only returns this; the inherited setters call it after each change.
         */
        @Override
        public ContentBuilder build() {
            return self();
        }

        // Places the container above the target when more of the screen lies above it, otherwise below.
        public static void positionLayout(RelativeLayout container, PointF position, float radius, View contentView, View targetView) {
            // params[0] is the share of display height above the target and params[1] the share
            // below. Example: height 2000 and y 1500 give 0.75 and 0.25, so the panel goes above;
            // with radius 20 and a container 300 tall its y is 1500 - 20 - 100 - 300 = 1080. Equal
            // shares place it below.
            float[] params = new float[2];
            Point point = new Point();
            Display display = ((WindowManager) contentView.getContext()
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            display.getSize(point);
            params[0] = position.y / point.y;
            params[1] = (point.y - position.y) / point.y;

            int i = params[0] > params[1] ? 0 : 1;
            if (i == 0) {
                // A height of 0 means the container has not been laid out yet, so the move waits
                // for a layout pass. The listener is never removed and repeats on every later
                // pass.
                if (container.getHeight() > 0) {
                    container.setY(position.y - radius - 100f - container.getHeight());
                } else {
                    contentView
                            .getViewTreeObserver()
                            .addOnGlobalLayoutListener(() -> {
                                container.setY(position.y - radius - 100f - container.getHeight());
                            });
                }
            } else if (i == 1) {
                if (container.getHeight() > 0) {
                    // Below the target, the panel starts at y plus the radius plus the target
                    // view's height, or with no extra height when there is no target view.
                    container.setY((int) (position.y + radius + (targetView != null ? targetView.getHeight() : 0)));
                } else {
                    contentView
                            .getViewTreeObserver()
                            .addOnGlobalLayoutListener(() -> {
                                container.setY((int) (position.y + radius + (targetView != null ? targetView.getHeight() : 0)));
                            });
                }
            }
        }

        public Spotlight create() {
            // Inflating into the FrameLayout returns that FrameLayout, so contentView is the
            // wrapper and the ids are found inside it.
            FrameLayout layout = new FrameLayout(getActivity());
            View contentView = getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.layout_spotlight, layout);
            TextView titleTv = contentView.findViewById(R.id.title);
            TextView descriptionTv = contentView.findViewById(R.id.description);
            RelativeLayout container = contentView.findViewById(R.id.container);
            titleTv.setTypeface(TypefaceHelper.getInstance(getActivity()).getBoldTypeface());
            descriptionTv.setTypeface(TypefaceHelper.getInstance(getActivity()).getRegularTypeface());

            // Both text views get 70% of the first value from getScreenSize, truncated; 1080 gives
            // 756.
            int maxWidth = (int) ((double)GpsSettingsChecker.getScreenSize(activity)[0] * 0.7);
            titleTv.setWidth(maxWidth);
            descriptionTv.setWidth(maxWidth);

            if (title != null) {
                titleTv.setText(title);
            }
            if (description != null) {
                descriptionTv.setText(description);
            }
            // position2, when set, places the panel at fixed coordinates and skips the automatic
            // placement.
            if(position2 != null){
                container.setX(position2.x);
                container.setY(position2.y);
            }else{
                positionLayout(container, position, 20, contentView, targetView);
            }
            Spotlight spotlight = new Spotlight(shape, position, contentView, targetView, container, duration, interpolator, listener);
            return spotlight;
        }

        public PointF position2;
    }
}
