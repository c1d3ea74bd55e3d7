/*
 * Tests the newer search flow through RoutingSearchFragment on the main screen. One test feeds a
 * spoken word and checks that two pharmacies are listed by distance from the fix set by
 * startAppAt. It then opens the nearest one's bottom sheet and checks that the pick heads the
 * search history. Another checks that a text of spaces leaves the fragment in its default state
 * with the history shown. The last checks that station rows, ordered by distance, come before a
 * line row, and that each kind opens its own view in flOver. After the search reopens, the top
 * fragment is read again rather than reusing the earlier reference.
 */
package org.zenvevex.neshan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

import app.ixlafen.ui.FloatBottomSheetFragment;
import app.ixlafen.ui.RoutingSearchFragment;

public class SearchTest extends SearchAppTest {

    @Test
    public void spokenPlaceIsListedNearestFirstAndOpensItsSheet() throws Exception {
        // standing at the newer, not yet validated pharmacy; the validated one is 180 m away
        MainActivity2 main = startAppAt(51.3870, 35.6880);
        main.voiceSearchButton.performClick();
        idle(500);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("داروخانه"))));
        idle(2500);

        // The cast fails the test if the voice result did not put the search fragment on top.
        RoutingSearchFragment search = (RoutingSearchFragment) main.getTopFragment();
        assertEquals("داروخانه", search.searchEditText.getText().toString());
        // Exactly two rows are expected, so any further pharmacy match in the data would break
        // this count.
        assertEquals(2, search.searchResultsLayout.getChildCount());
        View nearest = search.searchResultsLayout.getChildAt(0);
        assertEquals("داروخانه تازه", ((TextView) nearest.findViewById(R.id.tv)).getText().toString());
        // The fix at 51.3870, 35.6880 stands on the newer pharmacy, 0 m away, while the validated
        // one is 180 m off, so nearest-first puts the newer one at index 0.
        assertEquals("داروخانه نمونه", ((TextView) search.searchResultsLayout.getChildAt(1).findViewById(R.id.tv)).getText().toString());

        nearest.performClick();
        idle(1000);
        FloatBottomSheetFragment sheet = (FloatBottomSheetFragment) main.getTopFragment();
        assertEquals("داروخانه تازه", ((TextView) sheet.getView().findViewById(R.id.tvH1)).getText().toString());

        // the pick heads the search history the next time the search opens
        main.searchText.performClick();
        idle(500);
        search = (RoutingSearchFragment) main.getTopFragment();
        assertEquals("داروخانه تازه", ((TextView) search.historyLayout.getChildAt(0).findViewById(R.id.tv)).getText().toString());
    }

    @Test
    public void blankSearchKeepsTheHistory() throws Exception {
        MainActivity2 main = startApp();
        main.searchText.performClick();
        idle(500);
        RoutingSearchFragment search = (RoutingSearchFragment) main.getTopFragment();
        // Three spaces count as blank. No search may run, so the state stays Default, the history
        // stays visible and the no-data view stays hidden.
        search.searchEditText.setText("   ");
        idle(1500);
        assertSame(RoutingSearchFragment.SearchState.Default, search.searchState);
        assertEquals(View.VISIBLE, search.historyLayout.getVisibility());
        assertEquals(View.GONE, search.noDataView.getVisibility());
    }

    @Test
    public void aStationResultAndALineResultEachOpenTheirOwnSheet() throws Exception {
        // standing at the eastern station: the stations come nearest first, then the lines, which show no distance
        MainActivity2 main = startAppAt(51.3910, 35.6896);
        main.searchText.performClick();
        idle(500);
        RoutingSearchFragment search = (RoutingSearchFragment) main.getTopFragment();
        search.searchEditText.setText("128");
        idle(3000);
        // Standing on the eastern station gives 0, 182 and 364 m for the three stations, in that
        // order. The line row follows with its terminals and number but no distance.
        assertTrue(texts(search.searchResultsLayout).startsWith("0 متر | ایستگاه ایستگاه شرقی | خط ها : 128 | 182 متر | "
                + "ایستگاه ایستگاه مرکزی | خط ها : 128، 64 | 364 متر | ایستگاه ایستگاه غربی | خط ها : 128 | پایانه غرب - پایانه شرق | شماره خط : 128 | "));

        tap(search.searchResultsLayout, "ایستگاه ایستگاه غربی");
        // waitFor keeps checking until the station's view shows its code, rather than relying on a
        // fixed idle.
        waitFor(() -> texts(main.findViewById(R.id.flOver)).contains("کد: 1"));

        main.searchText.performClick();
        idle(500);
        search = (RoutingSearchFragment) main.getTopFragment();
        search.searchEditText.setText("128");
        idle(3000);
        // The second search is needed because the first tap replaced the search fragment; tapping
        // the line row must open the route view with its return direction.
        tap(search.searchResultsLayout, "پایانه غرب - پایانه شرق");
        waitFor(() -> texts(main.findViewById(R.id.flOver)).contains("مسیر برگشت"));
        assertTrue(texts(main.findViewById(R.id.flOver)).contains("ایستگاه غربی/ایستگاه شرقی"));
    }
}
