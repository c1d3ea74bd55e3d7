/*
 * Tests the prompt shown when the device is found stopped near a place another player reported as
 * closed. The prompt is notification 50: its second action opens the reports around the stop for
 * review, and its first action hides it. Both tests start from promptNearAReportedPlace, which
 * waits until the prompt is shown and a later time is stored as TravelStateStore's dismiss-approve
 * time.
 */
package org.zenvevex.neshan.background;

import static org.junit.Assert.assertEquals;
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
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

import java.util.ArrayList;

import app.travel.TravelStateStore;

/** Job 4: the "you stopped near places, please review them" prompt. */
public class ApprovePromptTest extends BackgroundTest {

    /**
     * MapPos takes longitude first, then latitude. The stop is converted to the map view's
     * projection, because those projected X/Y values are what the broadcast carries and what the
     * review screen gets back.
     */
    private static final MapPos STOP = MapView.PROJECTION.fromWgs84(new MapPos(51.3896, 35.6897));

    /**
     * Another player has reported that a place has closed; a player of level 2 is on the map when the location
     * service finds that the device has stopped near it.
     */
    private Notification promptNearAReportedPlace() {
        otherPhone("pointErrorReport", "pointId", "5001", "errorType", "0", "description", "بیمارستان بسته شده");
        startApp();
        logIn("reviewer", 10);
        app().sendBroadcast(new Intent(app(), StopDetectedApproveNotification.class).putExtra("X", STOP.getX()).putExtra("Y", STOP.getY()));
        // Both conditions must hold before returning, so the postponement is already stored when
        // the tests read it. If either never holds, waitFor fails after 30 seconds.
        waitFor("the prompt and its postponement", () -> shadowOf(PushTest.notifications()).getNotification(50) != null
                && TravelStateStore.getInstance(app()).getDismissApproveTime() > System.currentTimeMillis());
        return shadowOf(PushTest.notifications()).getNotification(50);
    }

    @Test
    public void theReviewButtonOpensTheReportsAroundTheStop() {
        // The review action's intent is handed to the launcher, as a tap on the notification does,
        // and the map screen then passes it on to the review screen.
        Intent open = tap(promptNearAReportedPlace().actions[1].actionIntent);
        MainActivity2 main = startApp(open);
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(PointErrorReviewActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getBooleanExtra("isStopDetectApprovePoint", false));
        assertEquals(STOP.getX(), review.getDoubleExtra("X", 0), 1e-6);
        ArrayList<PointErrorsEntity> reports = review.getParcelableArrayListExtra("entity_list");
        assertTrue(reports.stream().anyMatch(report -> report.pointId == 5001 && "بیمارستان بسته شده".equals(report.description)));
        // Opening the review screen takes the prompt off the status bar.
        Robolectric.buildActivity(PointErrorReviewActivity.class, review).setup();
        assertNull(shadowOf(PushTest.notifications()).getNotification(50));
    }

    @Test
    public void theHideButtonPostponesThePromptForThirtyDays() {
        Notification prompt = promptNearAReportedPlace();
        // showing it postponed the next one by 60 hours
        assertEquals(60, Math.round((TravelStateStore.getInstance(app()).getDismissApproveTime() - System.currentTimeMillis()) / 3600000.0));
        tap(prompt.actions[0].actionIntent);
        assertEquals(30, Math.round((TravelStateStore.getInstance(app()).getDismissApproveTime() - System.currentTimeMillis()) / 86400000.0));
        assertNull(shadowOf(PushTest.notifications()).getNotification(50));
    }
}
