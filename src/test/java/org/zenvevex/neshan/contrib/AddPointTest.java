/*
 * Walks the add-point wizard and the move-place report end to end through real views: clicks,
 * touch events on the map and a login. It then runs the background job sender and reads what
 * reached the server. page finds a wizard step by its fragment class once its view exists, and
 * touch sends single motion events to a view. pointNamed and serverId read the local database to
 * link the saved place with the id the server assigns. Both tests rely on a place shipped with the
 * app near the spot and inspect the server's records only after the sender has run.
 */
package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.addpoint.metadata.AddPointStep1Fragment;
import app.addpoint.metadata.AddPointStep2Fragment;
import app.addpoint.metadata.AddPointStep3Fragment;
import app.addpoint.metadata.MetadataStepFragment;
import app.core.ActivityNavigator;
import app.core.AppUtils;
import standin.StandInServer;

public class AddPointTest extends ContribTest {

    /** A new pharmacy next to the shipped one: pick the layer, place and drag the marker, see the nearby place, fill the form, log in, send. */
    @Test
    public void newPlaceIsSavedQueuedAndSent() throws Exception {
        MainActivity2 main = startApp();
        main.findViewById(R.id.tvAddPoint).performClick();
        // The wizard is started for a result, so its intent is read from that queue and the
        // activity built by hand.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AddPointActivity> wizard = Robolectric.buildActivity(AddPointActivity.class, start).setup();
        AddPointActivity activity = wizard.get();
        waitFor("the first step", () -> page(activity, AddPointStep1Fragment.class) != null);

        // Step 1: the category "medical", then the layer "pharmacy".
        View step1 = page(activity, AddPointStep1Fragment.class).getView();
        ((Spinner) step1.findViewById(R.id.categorySpinner)).setSelection(0);
        // The layer list fills only after the category is picked, so its count is awaited; the
        // first category has two layers.
        waitFor("the layers", () -> ((ListView) step1.findViewById(R.id.groupListView)).getCount() == 2);
        ListView layers = step1.findViewById(R.id.groupListView);
        // Position 1 is the second layer, whose id is 2.
        layers.performItemClick(layers.getAdapter().getView(1, null, layers), 1, 1);
        assertEquals(2, activity.getLayerId());
        // Choosing a layer jumps to page 2, the map step; the duplicate step is page 1, so page
        // order is not step order.
        assertEquals(2, activity.getViewPager().getCurrentItem());

        // Step 2: a tap places the marker, a drag moves it 30 m east of the shipped pharmacy.
        MapView map = page(activity, AddPointStep2Fragment.class).getView().findViewById(R.id.map);
        // The target is 30 units east of the pharmacy in the map's projection.
        MapPos pharmacy = MapView.PROJECTION.fromWgs84(new MapPos(51.3880, 35.6885));
        MapPos target = new MapPos(pharmacy.getX() + 30, pharmacy.getY());
        // Centring on the pharmacy at zoom 17 with no animation fixes where map points fall on
        // screen.
        map.setFocusPos(pharmacy, 0);
        map.setZoom(17, 0);
        // A down and up at the same point make a tap, which places the marker.
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(map, MotionEvent.ACTION_UP, 100, 100);
        ScreenPos to = map.mapToScreen(target);
        // The drag grabs 5 px above the marker placed at 100,100 and releases 5 px above the
        // target, so the marker moves by the target's screen offset.
        touch(map, MotionEvent.ACTION_DOWN, 100, 95);
        touch(map, MotionEvent.ACTION_MOVE, to.getX(), to.getY() - 5);
        touch(map, MotionEvent.ACTION_UP, to.getX(), to.getY() - 5);
        page(activity, AddPointStep2Fragment.class).getView().findViewById(R.id.nextLinearLayout).performClick();
        // The tolerance of 1 unit allows for screen positions rounding the map position.
        assertEquals(target.getX(), activity.getPointX(), 1);

        // Step 3: the shipped pharmacy is offered as a possible duplicate; this is a new place.
        assertEquals(1, activity.getViewPager().getCurrentItem());
        RecyclerView places = page(activity, AddPointStep3Fragment.class).getView().findViewById(R.id.recyclerView);
        // The single possible duplicate offered is the shipped pharmacy, 30 units away.
        assertEquals(1, places.getAdapter().getItemCount());
        page(activity, AddPointStep3Fragment.class).getView().findViewById(R.id.nextLinearLayout).performClick();

        // The form: name and address, then submit; the login it asks for goes through the app's login.
        View form = page(activity, MetadataStepFragment.class).getView();
        // The form's fields are built at run time with ids 21 and 22; the same numbers key the
        // metadata sent, as metadata[21] below.
        waitFor("the form", () -> form.findViewById(21) != null);
        ((EditText) form.findViewById(21)).setText("داروخانه آزمون");
        ((EditText) form.findViewById(22)).setText("خیابان آزمون");
        form.findViewById(R.id.nextLinearLayout).performClick();
        // Submitting asks for a login, which is completed through the dialog with a new account
        // before the wizard finishes.
        logInThroughDialog(wizard, "افزاینده");
        assertTrue(activity.isFinishing());

        // The local id is found through the name stored in the metadata table; a positive id means
        // the place was saved.
        int local = pointNamed("داروخانه آزمون");
        assertTrue(local > 0);

        // The background sender started by the map screen sends the queued point.
        runStartedService(JobSendingService.class);
        // The server id appears only after the sender's upload is answered, so it is polled.
        waitFor("the point's server id", () -> serverId(local) > 0);
        List<StandInServer.Received> sent = StandInServer.received("v4.gateway.example", "/ZurichMobileV10/addPoint");
        // The newest addPoint request is the one checked.
        StandInServer.Received add = sent.get(sent.size() - 1);
        assertEquals("2", add.params.get("layer_id"));
        assertEquals("داروخانه آزمون", add.params.get("metadata[21]"));
        // Only the latitude is compared: the move was due east, so the latitude stays the
        // pharmacy's.
        assertEquals(35.6885, Double.parseDouble(add.params.get("geo[lat]")), 1e-4);
    }

    /** A player of level 2 says the cinema has moved: the report opens the wizard's map, the marker is dragged 50 m, the move is sent. */
    @Test
    public void placeIsMovedFromItsReport() {
        MainActivity2 main = startApp();
        main.findViewById(R.id.flHeader).performClick();
        // The header tap starts the login screen, and logIn completes it with a level 2 account.
        logIn(shadowOf(main).getNextStartedActivity(), levelTwoAccount("جابه‌جاکننده"));
        ActivityNavigator.startErrorPointReport(main, 6, "سینما نمونه");
        Activity report = Robolectric.buildActivity(ErrorPointReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Choosing transferred and then next makes the report start the wizard for a result.
        report.findViewById(R.id.tvTransferred).performClick();
        report.findViewById(R.id.tvNext).performClick();

        Intent start = shadowOf(report).getNextStartedActivityForResult().intent;
        AddPointActivity activity = Robolectric.buildActivity(AddPointActivity.class, start).setup().get();
        // The wizard opens straight on its map step.
        waitFor("the map step", () -> page(activity, AddPointStep2Fragment.class) != null);
        MapView map = page(activity, AddPointStep2Fragment.class).getView().findViewById(R.id.map);
        MapPos cinema = MapView.PROJECTION.fromWgs84(new MapPos(51.3875, 35.6895));
        // Screen points of the cinema and of 50 units east of it, taken in the wizard's initial
        // map view.
        ScreenPos from = map.mapToScreen(cinema), to = map.mapToScreen(new MapPos(cinema.getX() + 50, cinema.getY()));
        // Both ends sit 5 px above their points, so the grab lands just above the cinema's marker.
        touch(map, MotionEvent.ACTION_DOWN, from.getX(), from.getY() - 5);
        touch(map, MotionEvent.ACTION_MOVE, to.getX(), to.getY() - 5);
        touch(map, MotionEvent.ACTION_UP, to.getX(), to.getY() - 5);
        page(activity, AddPointStep2Fragment.class).getView().findViewById(R.id.nextLinearLayout).performClick();
        assertTrue(activity.isFinishing());
        // Robolectric does not deliver activity results, so the wizard's result is handed back to
        // the report by hand.
        shadowOf(report).receiveResult(start, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(report.isFinishing());

        runStartedService(JobSendingService.class);
        // Edit requests carry the login token in their uuid field, which is how moveOf finds this
        // player's request.
        String token = AppUtils.getLoginToken(main);
        waitFor("the move", () -> moveOf(token) != null);
        assertEquals("5006", moveOf(token).params.get("pointId"));
        // The projection's x grows by 111319.49 units per degree of longitude, so 50 units is
        // about 0.000449°, giving about 51.38795; 2e-5 allows for drag rounding.
        assertEquals(51.3875 + 50 / 111319.49, Double.parseDouble(moveOf(token).params.get("geo[long]")), 2e-5);
    }

    /**
     * Returns the first editPoint request whose uuid is this token, or null while none has
     * arrived.
     */
    static StandInServer.Received moveOf(String token) {
        for (StandInServer.Received r : StandInServer.received("v4.gateway.example", "/ZurichMobileV10/editPoint"))
            if (token.equals(r.params.get("uuid")))
                return r;
        return null;
    }

    /**
     * Only fragments with a view count, so a step not yet created gives null and callers poll.
     */
    static Fragment page(AddPointActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return f;
        return null;
    }

    /**
     * Down and event time are both now; the event is recycled after dispatch because obtain takes
     * it from a pool.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The title is matched against any metadata value, not only the name field.
     */
    static int pointNamed(String title) {
        return queryInt("SELECT point_id FROM metadata WHERE value=?", title);
    }

    /**
     * The server's id for the local point, polled until it is positive.
     */
    static int serverId(int local) {
        return queryInt("SELECT server_id FROM points WHERE id=?", local);
    }
}
