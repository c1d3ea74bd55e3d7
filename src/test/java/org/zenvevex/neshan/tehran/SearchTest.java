/*
 * Tests the text search of the older traffic screen, run offline. The search box is filled and an
 * IME search action is sent, then the results are read from the latest AlertDialog, with progress
 * dialogs ignored.
 */
package org.zenvevex.neshan.tehran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.neshan.traffic.tehran.R;

public class SearchTest extends OldScreenTest {

    /** A typed search lists the matching places; picking one shows it alone on the map, centred. */
    @Test
    public void searchFindsPlaceAndShowsIt() {
        open(false);
        EditText box = main.findViewById(R.id.search_bar_editText);
        box.setText("بیمارستان");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // results() stays null while a ProgressDialog is the latest dialog, so waitFor holds until
        // the list dialog appears.
        waitFor(() -> results() != null);
        LinearLayout list = results().findViewById(R.id.xxx);
        assertEquals(1, list.getChildCount());
        assertEquals("بیمارستان نمونه مرکزی", ((TextView) list.getChildAt(0).findViewById(R.id.textResultTitle)).getText().toString());
        list.getChildAt(0).performClick();
        assertFalse(results().isShowing());
        // Picking the only result must centre the map on its stored point exactly, hence the 1e-9
        // tolerance.
        assertEquals(35.6898, map.getMapPosition().getMapCenter().getLatitude(), 1e-9);
        assertEquals(51.3895, map.getMapPosition().getMapCenter().getLongitude(), 1e-9);
    }

    /** A search of one letter is refused with a hint. */
    @Test
    public void tooShortSearchIsRefused() {
        open(false);
        EditText box = main.findViewById(R.id.search_bar_editText);
        // A single letter is too short, so the screen shows a hint toast instead of searching.
        box.setText("ب");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("لطفا عبارتی را جهت جستجو وارد کنید ", ShadowToast.getTextOfLatestToast());
    }

    private static Dialog results() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog subclass, so it is excluded explicitly; any
        // other kind of dialog, or none, gives null.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) ? d : null;
    }
}
