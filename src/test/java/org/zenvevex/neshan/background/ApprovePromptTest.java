package org.zenvevex.neshan.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.carto.core.MapPos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;
import org.zenvevex.neshan.services.JobSendingService;

import app.travel.TravelStateStore;

/** Job 4: the "you stopped near places, please review them" prompt. */
public class ApprovePromptTest extends BackgroundTest {

    /**
     * A player of level 2 is on the map; another player has just added a place, which the sync brought here; the
     * device stops next to it and the location service tells the prompt where.
     */
    private Notification promptNearANewPlace() {
        startApp();
        logIn("reviewer", 10);
        otherPhone("addPoint", "layer_id", "1", "geo[long]", "51.4000", "geo[lat]", "35.7000", "metadata[11]", "کافه تازه");
        runService(started(JobSendingService.class));
        await("the new place", () -> !app.map.PointQuery.findNearbyPointIds(app(), MapView.PROJECTION.fromWgs84(new MapPos(51.4, 35.7))).isEmpty());
        MapPos stop = MapView.PROJECTION.fromWgs84(new MapPos(51.4001, 35.7001));
        app().sendBroadcast(new Intent(app(), StopDetectedApproveNotification.class).putExtra("X", stop.getX()).putExtra("Y", stop.getY()));
        await("the prompt and its postponement", () -> shadowOf(PushTest.notifications()).getNotification(50) != null
                && TravelStateStore.getInstance(app()).getDismissApproveTime() > System.currentTimeMillis());
        return shadowOf(PushTest.notifications()).getNotification(50);
    }

    @Test
    public void theReviewButtonOpensTheNearbyPlacesInTheStopMode() {
        Notification prompt = promptNearANewPlace();
        Intent open = tap(prompt.actions[1].actionIntent);
        MainActivity2 main = startApp(open);
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(PointSubmissionActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getBooleanExtra("isStopDetectApprovePoint", false));
        assertFalse(review.getIntegerArrayListExtra("entity_list").isEmpty());
        // in that mode the screen takes the prompt away
        Robolectric.buildActivity(PointSubmissionActivity.class, review).setup();
        assertNull(shadowOf(PushTest.notifications()).getNotification(50));
    }

    @Test
    public void theHideButtonPostponesThePromptForThirtyDays() {
        Notification prompt = promptNearANewPlace();
        // showing it postponed the next one by 60 hours
        assertEquals(59, (TravelStateStore.getInstance(app()).getDismissApproveTime() - System.currentTimeMillis()) / 3600000);
        tap(prompt.actions[0].actionIntent);
        assertEquals(29, (TravelStateStore.getInstance(app()).getDismissApproveTime() - System.currentTimeMillis()) / 86400000);
        assertNull(shadowOf(PushTest.notifications()).getNotification(50));
    }
}
