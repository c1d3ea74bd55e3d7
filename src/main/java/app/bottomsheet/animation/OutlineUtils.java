/*
 * Makes a view's outline, which drives its elevation shadow and clipping, follow its rectangular
 * bounds.
 */
package app.bottomsheet.animation;

import android.view.View;
import android.view.ViewOutlineProvider;

public class OutlineUtils {
    public static void applyBoundsOutline(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }
}
