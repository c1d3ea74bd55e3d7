/*
 * Drives the layers screen from the main screen's right drawer. A recognised phrase goes in
 * through the speech button, and the test checks that it opens the category holding the matching
 * layer row with its switch off. Two clicks on that row must then turn the map's parking layer on
 * and off. Robolectric records started activities but does not launch them, so the layers activity
 * is built from the intent that the drawer click recorded. Both activities stay live, so the main
 * screen's map fragment can be queried after changes made on the layers screen.
 */
package org.zenvevex.neshan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class LayersTest extends SearchAppTest {

    @Test
    public void spokenLayerNameFindsItsSwitchWhichShowsAndHidesTheLayer() throws Exception {
        MainActivity2 main = startApp();
        main.rightMenuView.performClick();
        main.getRightDrawerFragment().otherLayerView.performClick();
        // getNextStartedActivity takes the intent that the drawer click queued, so the layers
        // screen gets the same extras the app sent.
        LayersActivity layers = Robolectric.buildActivity(LayersActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        idle(1000);

        layers.speechButton.performClick();
        // The speech button must start recognition for a result. receiveResult matches this
        // request by its intent and delivers the given phrase to onActivityResult, as a recogniser
        // would.
        ShadowActivity.IntentForResult asked = shadowOf(layers).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        shadowOf(layers).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("پارکینگ"))));
        idle(1500);

        // the search opens the matching category with the layer's switch
        ViewGroup category = (ViewGroup) layers.categoryContainer.getChildAt(0);
        assertEquals("ترافیک", ((TextView) category.findViewById(R.id.tvTitle)).getText().toString());
        ViewGroup row = (ViewGroup) ((ViewGroup) category.findViewById(R.id.llDetail)).getChildAt(0);
        assertEquals("پارکینگ عمومی", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        SwitchCompat toggle = row.findViewById(R.id.swcStatus);
        assertFalse(toggle.isChecked());

        row.performClick();
        idle(1000);
        assertTrue(toggle.isChecked());
        // A checked switch alone does not prove the map changed, so the layer manager is asked
        // directly by the layer id.
        assertTrue(main.getFloatMapFragment().getLayerManager().isLayerVisible("parking"));

        row.performClick();
        idle(1000);
        assertFalse(main.getFloatMapFragment().getLayerManager().isLayerVisible("parking"));
    }
}
