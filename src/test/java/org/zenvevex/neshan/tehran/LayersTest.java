package org.zenvevex.neshan.tehran;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zenvevex.map.overlay.DatabaseWayOverlay;
import org.zenvevex.neshan.traffic.tehran.R;

public class LayersTest extends OldScreenTest {

    /** A layer ticked in the drawer's panel puts the shapes of its table on the map. */
    @Test
    public void layerSwitchedOnShowsItsShapes() {
        open(false);
        main.findViewById(R.id.map_show_navigation_btn).performClick();
        tap(main.findViewById(R.id.slide_layers_holder), "طرح زوج و فرد");
        // Exactly one way overlay, so adding the layer twice would fail this count.
        assertEquals(1, overlay(DatabaseWayOverlay.class).size());
    }
}
