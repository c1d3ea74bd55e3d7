/*
 * Receives through onAttached the BottomSheetLayout it was attached to.
 */
package app.bottomsheet.ui;

import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

public interface BottomSheetListener {

    void onAttached(BottomSheetLayout layout);

}
