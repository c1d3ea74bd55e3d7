package org.zenvevex.neshan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.zenvevex.neshan.activities.MainActivity2;

import app.ixlafen.ui.RoutingSearchFragment;

public class SearchTest extends SearchAppTest {

    @Test
    public void blankSearchKeepsTheHistory() throws Exception {
        MainActivity2 main = startApp();
        main.searchText.performClick();
        settle(500);
        RoutingSearchFragment search = (RoutingSearchFragment) main.getTopFragment();
        search.searchEditText.setText("   ");
        settle(1500);
        assertSame(RoutingSearchFragment.SearchState.Default, search.searchState);
        assertEquals(View.VISIBLE, search.historyLayout.getVisibility());
        assertEquals(View.GONE, search.noDataView.getVisibility());
    }
}
