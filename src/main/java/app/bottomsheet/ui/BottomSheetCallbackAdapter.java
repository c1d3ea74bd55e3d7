/*
 * Gives BottomSheetCallback a default slide-offset formula and leaves onSlide abstract.
 */
package app.bottomsheet.ui;

import android.view.View;

import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

public abstract class BottomSheetCallbackAdapter implements BottomSheetCallback {
    @Override
    public float computeSlideOffset(float translationY, float sheetTop, float sheetHeight, BottomSheetLayout bottomSheet, View content) {
        // Translation over sheetTop, scaled by 0.7: translationY 200 with sheetTop 400 gives 0.35.
        // sheetHeight is ignored.
        return translationY / sheetTop * 0.7f;
    }
}
