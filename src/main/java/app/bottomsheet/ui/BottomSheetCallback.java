/*
 * Lets a sheet's owner react to sliding: onSlide receives the progress with the sheet's top and
 * bottom, and computeSlideOffset turns a translation into an offset.
 */
package app.bottomsheet.ui;

import android.view.View;

import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

public interface BottomSheetCallback {

    void onSlide(float f, float top, float bottom, BottomSheetLayout bsl, View content);

    float computeSlideOffset(float translationY, float sheetTop, float sheetHeight,
                             BottomSheetLayout bottomSheet, View content);

}
