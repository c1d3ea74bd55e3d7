package org.zenvevex.neshan.tehran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.zenvevex.map.overlay.DatabaseWayOverlay;
import org.zenvevex.neshan.traffic.tehran.R;

public class LayersTest extends OldScreenTest {

    /** A layer ticked in the drawer's panel puts the shapes of its table on the map. */
    @Test
    public void layerSwitchedOnShowsItsShapes() {
        open(false);
        main.findViewById(R.id.map_show_navigation_btn).performClick();
        View row = row(main.findViewById(R.id.slide_layers_holder), "طرح زوج و فرد");
        assertNotNull(row);
        row.performClick();
        assertEquals(1, overlay(DatabaseWayOverlay.class).size());
    }

    private static View row(View v, String title) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        } else if (v.getId() == R.id.slide_layer_title && title.contentEquals(((TextView) v).getText()))
            return (View) v.getParent();
        return null;
    }
}
