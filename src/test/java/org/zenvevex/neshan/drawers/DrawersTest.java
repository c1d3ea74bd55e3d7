/*
 * Drives the main map screen's two drawers and its first-run guide under Robolectric, using the
 * Screens helpers to open the app, follow started activities and log in. The left-drawer test
 * checks the activity each menu link starts, logs in through the header and then logs out through
 * the confirm dialog. The right-drawer test clicks each layer switch and waits until the layer
 * manager reports the layer visible and the map view holds that same object. The guide test clicks
 * through the overlay and checks that the tour is recorded as done. The three static lookups at
 * the end search the decor view, the map's layers and the drawer's rows.
 */
package org.zenvevex.neshan.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.FeedbackActivity;
import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.activities.drawers.NotificationActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.traffic.tehran.R;

import com.carto.layers.Layer;

import app.map.layer.LayerController;
import app.spotlight.GuideOverlay;

import java.util.concurrent.TimeUnit;
import app.map.layer.LayerManager;

import app.profile.UserProfile;
import standin.StandInServer;

public class DrawersTest extends Screens {

    @Test
    public void leftDrawerShowsThePlayerLogsInAndOutAndOpensItsScreens() {
        MainActivity2 main = openApp();
        openLeftDrawer(main);
        // A guest has no logout button; it only becomes visible after the login below stores a
        // named account.
        assertEquals(View.GONE, main.findViewById(R.id.ibLogout).getVisibility());

        // links and screens are parallel arrays: the link at index i must start the activity at
        // index i, so reordering one array without the other breaks the assertion.
        int[] links = {R.id.tvHistory, R.id.tvLeaderBoard, R.id.tvNotification, R.id.tvInfo, R.id.tvSetting, R.id.tvFeedback};
        Class<?>[] screens = {MyActionActivity.class, LeaderBoardActivity.class, NotificationActivity.class, AboutActivity.class,
                SettingsActivity.class, FeedbackActivity.class};
        for (int i = 0; i < links.length; i++) {
            tap(main.findViewById(links[i]));
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // activity started by the tap just made.
            assertEquals(screens[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }

        // The account must exist on StandInServer before logIn submits these credentials.
        StandInServer.addAccount("leila", "secret-1", "لیلا");
        logIn(main, "leila", "secret-1");
        // logIn leaves the profile screen on top; returnTo pauses and resumes the main activity so
        // its header can show the stored account.
        returnTo(main);
        waitFor("the account in the header", () -> text(main.findViewById(R.id.nameTextView)).equals("لیلا"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ibLogout).getVisibility());

        tap(main.findViewById(R.id.ibLogout));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout is checked from both ends: the server records the request, and the local
        // profile is left with a player id of -1.
        waitFor("the logout to reach the server", () -> !StandInServer.received("v4.gateway.example", "/ZurichMobileV10/logout").isEmpty());
        waitFor("the profile to be wiped", () -> UserProfile.getInstance(main).getPlayerId() == -1);
    }

    @Test
    public void rightDrawerSwitchesPutLayersOnTheMapAndTakeThemOff() {
        MainActivity2 main = openApp();
        tap(main.findViewById(R.id.tvRightMenu));
        RightDrawerFragment4 drawer = main.getRightDrawerFragment();
        // The drawer fills its rows asynchronously, and row returns null until one exists;
        // clicking before this wait would call performClick on null.
        waitFor("the drawer's rows", () -> row(drawer, "ایستگاه سنجش هوا") != null);
        LayerManager layers = LayerController.getInstance(main).getLayerManager();

        // Each entry is a row title followed by the layer keys it turns on; My places turns on two
        // layers, so the inner loop waits for each of them.
        String[][] switches = {{"Hospitals", "hospital"}, {"Traffic zone", "traffic_zone"}, {"Air quality", "airpollution"},
                {"Events", "__event"}, {"Speed cameras", "__camera"}, {"My places", "__personal", "__favorite"},
                {"Metro lines", "__metro__"}, {"ایستگاه سنجش هوا", "__online_realtime_40"}, {"Traffic", "__traffic"}};
        for (String[] s : switches) {
            row(drawer, s[0]).performClick();
            for (int i = 1; i < s.length; i++) {
                // Copied to a local so the lambda captures an effectively final value.
                String layer = s[i];
                // A layer counts as shown only if the manager marks it visible and that very Layer
                // object is in the map view's layer list.
                waitFor(s[0] + " on the map", () -> layers.isLayerVisible(layer) && onMap(main, layers.getLayer(layer)));
            }
        }
        // A second click on a switch that is already on turns it off again.
        row(drawer, "Hospitals").performClick();
        waitFor("the hospitals off the map", () -> !layers.isLayerVisible("hospital"));

        row(drawer, "Night map").performClick();
        // Night map changes the base style instead of adding an overlay, so the screen's layer
        // item key and the dark data layer are checked together.
        waitFor("the night map", () -> main.getLayerItem().key.equals("navigatorDark") && layers.isLayerVisible("mapDataNavigatorDark"));
    }

    @Test
    public void theGuidedTourWalksThroughTheMapThenTheDrawerOnce() {
        MainActivity2 main = openApp();
        // Lets the guide's delayed start post its overlay before the decor view is searched.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View decor = main.getWindow().getDecorView();
        assertNotNull(find(decor, "قطب‌نما"));
        GuideOverlay.OverlayView overlay = overlay(decor);
        // Nine clicks on the overlay advance through the map tour; after the two-second idle the
        // overlay must be gone from the decor view.
        for (int step = 0; step < 9; step++)
            overlay.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(overlay(decor));
        // The tour's completion is stored under the activity's class name plus a MAIN_DONE suffix.
        assertTrue(Guide.showedGuideOnce(main, MainActivity2.class.getName() + ".MAIN_DONE"));

        tap(main.findViewById(R.id.ibLeftMenu));
        // Opening without animation leaves the drawer fully open at once, so its own guide can
        // start during the idle that follows.
        main.drawerLayout.openDrawer(Gravity.LEFT, false); // the slide-in ends (nothing animates it here)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find(decor, "بخش کاربری"));
    }

    /**
     * Scans only the decor view's direct children, where the overlay is attached, and returns null
     * once it has been removed.
     */
    static GuideOverlay.OverlayView overlay(View decor) {
        for (int i = 0; i < ((ViewGroup) decor).getChildCount(); i++)
            if (((ViewGroup) decor).getChildAt(i) instanceof GuideOverlay.OverlayView)
                return (GuideOverlay.OverlayView) ((ViewGroup) decor).getChildAt(i);
        return null;
    }

    /**
     * Compares by identity, so a different Layer object under the same key does not count as on
     * the map.
     */
    static boolean onMap(MainActivity2 main, Layer layer) {
        for (int i = 0; i < main.getMapView().getLayers().count(); i++)
            if (main.getMapView().getLayers().get(i) == layer)
                return true;
        return false;
    }

    /** The drawer's switch with this title. */
    static View row(RightDrawerFragment4 drawer, String title) {
        // Titles must match exactly; the method returns null when no row matches, as happens while
        // the drawer is still loading.
        for (View row : drawer.menuViews)
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(title))
                return row;
        return null;
    }
}
