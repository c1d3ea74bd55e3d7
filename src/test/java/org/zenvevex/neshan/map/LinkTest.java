/*
 * Each test builds a link, and open checks that the app's manifest routes it to MainActivity2
 * before passing it to the running activity through onNewIntent. The tests then poll the sheet or
 * read the toast, dialog or fragment count to see what the link did. The cases covered are a short
 * link and its shared link, a geo link, a route link, the app's own scheme, and links outside the
 * covered area.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.carto.core.MapPos;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.traffic.tehran.R;

/** Links opened on the map: the VIEW intents Android hands to the map screen. */
public class LinkTest extends MapTest {

    /** Android resolves a tapped link to the map screen and hands it to the running app. */
    private static void open(MainActivity2 main, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity reads the manifest's intent filters, so this fails if the filter for the
        // link's scheme or host is missing.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity2.class.getName(), target.activityInfo.name);
        main.onNewIntent(view);
        // Idling the main looper for 1.5 seconds runs the work the link posts with a delay.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aShortLinkOpensTheNearestPlaceAndItsSharedLinkOpensItAgain() {
        MainActivity2 main = startApp();
        skipTour(main);
        // A short link names a plus code next to the air-quality station.
        open(main, "https://t.example/HM9QQPH2");
        waitFor(() -> sheet(main).contains("\u0627\u06cc\u0633\u062a\u06af\u0627\u0647 \u0633\u0646\u062c\u0634 \u0647\u0648\u0627\u06cc \u0645\u0631\u06a9\u0632\u06cc"));
        MapPos station = MapView.PROJECTION.fromWgs84(new MapPos(51.3889, 35.6893));
        // The tolerance is 8 projected units, since the link names a point next to the station and
        // the map centres on the station found.
        assertEquals(station.getX(), main.getMapView().getFocusPos().getX(), 8);
        assertEquals(station.getY(), main.getMapView().getFocusPos().getY(), 8);

        tap(main.findViewById(R.id.flOver), "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share action starts a chooser, and the shared text sits in the intent the chooser
        // wraps under EXTRA_INTENT.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Everything from the first "http" onward is the link; the text before it is dropped.
        String link = shared.substring(shared.indexOf("http"));
        // The shared link gives latitude, then longitude, each with six decimals.
        assertEquals("http://maps.google.com/maps?i=9001&q=35.689300,51.388900", link);

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back closes the sheet and leaves no fragment, so reopening the shared link starts from
        // the bare map.
        assertEquals(0, main.getFragmentCount());
        open(main, link);
        waitFor(() -> sheet(main).contains("\u0634\u0627\u062e\u0635 \u06a9\u06cc\u0641\u06cc\u062a \u0647\u0648\u0627: 85"));
    }

    @Test
    public void aGeoLinkShowsThatLocationWithItsRoad() {
        MainActivity2 main = startApp();
        // A geo link gives latitude first, then longitude.
        open(main, "geo:35.6892,51.3890");
        // The road and neighbourhood of the position, from the shipped roads and neighbourhoods.
        waitFor(() -> sheet(main).contains("\u0645\u062d\u0644\u0647 \u0645\u0631\u06a9\u0632\u06cc"));
        assertTrue(sheet(main).contains("\u0646\u0645\u0648\u0646\u0647 \u06f1"));
        MapPos pos = MapView.PROJECTION.fromWgs84(new MapPos(51.3890, 35.6892));
        assertEquals(pos.getX(), main.getMapView().getFocusPos().getX(), 0.01);
        // Only x is compared for the focus, and the zoom is expected at 17.5.
        assertEquals(17.5, main.getMapView().getZoom(), 0.01);
    }

    @Test
    public void aRouteLinkOpensRoutingFromAToB() {
        MainActivity2 main = startApp();
        runStartedPing();
        // saddr is the start and daddr the destination, each with latitude first.
        open(main, "http://maps.google.com/maps?saddr=35.689800,51.389500&daddr=35.688000,51.390200");
        waitFor(() -> main.getTopFragment() instanceof FloatRoutingFragment);
        String routing = sheet(main);
        // The routing sheet shows each end with six decimals and a comma and space between
        // latitude and longitude.
        assertTrue(routing, routing.contains("35.689800, 51.389500") && routing.contains("35.688000, 51.390200"));
    }

    @Test
    public void theAppsOwnLinkShowsItsMessage() {
        MainActivity2 main = startApp();
        // a picks the action, t the dialog title and c its content. The content is URL-decoded, so
        // %20 becomes a space.
        open(main, "zenvevex://open?a=message&t=Hello&c=New%20layers%20are%20here");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("New layers are here", ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void aLinkOutsideTheCityOpensNothing() {
        MainActivity2 main = startApp();
        // These coordinates lie outside the covered area, so a toast appears and no fragment
        // opens.
        open(main, "http://maps.google.com/maps?q=48.856600,02.352200");
        ShadowLooper.idleMainLooper();
        assertEquals("\u0645\u06a9\u0627\u0646 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0633\u062a", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getFragmentCount());

        // a short link whose last character is no prefix index gets the same answer
        ShadowToast.reset();
        // This is the same short link as in the first test, with a trailing slash.
        open(main, "https://t.example/HM9QQPH2/");
        ShadowLooper.idleMainLooper();
        assertEquals("\u0645\u06a9\u0627\u0646 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0633\u062a", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getFragmentCount());
    }
}
