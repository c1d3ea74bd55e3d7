/*
 * Robolectric tests of the grave search opened from the right drawer. The first test fills the
 * burial date through the date picker dialog plus two name fields, then waits for the server's
 * answer. It goes on to check one result row's layout and open the grave's detail sheet. The
 * second test checks that an empty form is refused before any request. openGraveSearch is the
 * shared path into the form.
 */
package org.zenvevex.neshan.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.View.MeasureSpec;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.DatePicker;

import app.ixlafen.ui.IxlaFenFragment;
import app.map2.Grave;
import standin.StandInServer;

public class GraveSearchTest extends Screens {

    @Test
    public void findsGravesByNameAndBurialDateAndOpensTheGraveSheet() {
        MainActivity2 main = openApp();
        IxlaFenFragment search = openGraveSearch(main);
        search.startDateInput.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.date_picker_dialog_dp);
        // The confirm button writes the three wheel values as year/month/day, with a two-digit
        // month and day, as the next assertion shows.
        date.yearPicker.setValue(1360);
        date.monthPicker.setValue(1);
        date.dayPicker.setValue(1);
        picker.findViewById(R.id.date_picker_dialog_btn).performClick();
        assertEquals("1360/01/01", search.startDateInput.getText().toString());
        search.lastNameInput.setText("نمونه");
        search.fatherNameInput.setText("علی");
        // The first name is left empty. A last name and a father's name are enough for the search
        // to go out, unlike the empty form in the next test.
        search.searchButton.performClick();

        waitFor("the graves", () -> !search.searchPending);
        assertEquals(1, search.persons.size());
        assertEquals("حسن", search.persons.get(0).getFirstName());
        // a grave without a father's name still shows its block, row and plot beside the date
        search.persons.add(new Gson().fromJson("{\"FirstName\":\"رضا\",\"LastName\":\"نمونه\",\"FatherName\":\"\",\"DafnDate\":\"1380/01/01\",\"Block\":\"5\",\"Row\":\"6\",\"Plot\":\"7\"}", Grave.class));
        search.resultRecycler.getAdapter().notifyDataSetChanged();
        // Measuring and laying out the list by hand creates the view holders that
        // findViewHolderForAdapterPosition returns. It also gives the rows real widths for the
        // check below.
        search.resultRecycler.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        search.resultRecycler.layout(0, 0, 1080, 1920);
        View noFather = search.resultRecycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, noFather.findViewById(R.id.descriptionTextView3).getVisibility());
        assertTrue(noFather.findViewById(R.id.descriptionTextView1).getWidth() > 0);
        search.resultRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the grave's sheet", () -> main.getSupportFragmentManager().findFragmentByTag("showGraveDetail") != null);
    }

    /** The harmless mistake: a search without any name is refused on the form and nothing is asked of the server. */
    @Test
    public void aSearchWithoutANameIsRefused() {
        MainActivity2 main = openApp();
        IxlaFenFragment search = openGraveSearch(main);
        search.searchButton.performClick();
        assertNotNull(search.firstNameLayout.getError());
        assertEquals(View.VISIBLE, search.searchButton.getVisibility());
        // received lists the requests recorded for that host and path. An empty list means the
        // form stopped before anything was sent.
        assertTrue(StandInServer.received("v4.gateway.example", "/ZurichMobileV10/getGraveYard").isEmpty());
    }

    /** From the right drawer's graves item. */
    static IxlaFenFragment openGraveSearch(MainActivity2 main) {
        tap(main.findViewById(R.id.tvRightMenu));
        // The row is polled for and then looked up again to click it, because the drawer's rows
        // may appear only after it opens.
        waitFor("the graves item", () -> DrawersTest.row(main.getRightDrawerFragment(), "Grave search") != null);
        DrawersTest.row(main.getRightDrawerFragment(), "Grave search").performClick();
        waitFor("the grave search", () -> main.getSupportFragmentManager().findFragmentByTag("search") instanceof IxlaFenFragment);
        return (IxlaFenFragment) main.getSupportFragmentManager().findFragmentByTag("search");
    }
}
