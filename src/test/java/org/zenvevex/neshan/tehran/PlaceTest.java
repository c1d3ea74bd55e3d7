/*
 * Tests the older traffic screen offline: after the map is centred at zoom 16 on a known place, a
 * plain tap at that point must bring up an InfoDialog filled from the place's record.
 */
package org.zenvevex.neshan.tehran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.traffic.tehran.InfoDialog;
import org.zenvevex.neshan.traffic.tehran.R;

public class PlaceTest extends OldScreenTest {

    /** A tap on a place of the layer shown at the start opens its dialog: title, description and layer. */
    @Test
    public void tapOnPlaceOpensItsDialog() {
        open(false);
        // GeoPoint takes latitude first: 35.6880 is the latitude and 51.3902 the longitude.
        GeoPoint station = new GeoPoint(35.6880, 51.3902);
        map.setZoomCentre(station, (byte) 16);
        touchMap(station, false);
        // getLatestDialog gives whichever dialog showed last, so the instanceof check ensures the
        // InfoDialog is the one read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InfoDialog);
        assertEquals("جایگاه سوخت نمونه", text(dialog.findViewById(R.id.textInfoTitle)));
        assertEquals("جایگاه دو منظوره", text(dialog.findViewById(R.id.textInfoDesc)));
        assertEquals("پمپ بنزین", text(dialog.findViewById(R.id.textInfoLayer)));
    }
}
