/*
 * Drives the action buttons of the notifications that pushes about players raise. A push goes to
 * the messaging service, and the notification it posts is looked up by a per-player id. Tapping an
 * action runs whatever service its pending intent names, and the test then polls the server's
 * locator records. The three tests press action 2 of a follow request, action 1 of a location
 * request and action 0 of a location answer. They share state only through the server's static
 * records and the application's shadowed system services.
 */
package org.zenvevex.neshan.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Job 3: the buttons of the where-is notifications, run by the notification service. */
public class NotificationButtonsTest extends BackgroundTest {

    /**
     * A player's notification is posted under id 8000 plus the player's id, so player 7's is
     * looked up as 8007; the result is null when none is posted or it was cancelled.
     */
    private static Notification shownFor(int playerId) {
        return shadowOf(PushTest.notifications()).getNotification(8000 + playerId);
    }

    @Test
    public void alwaysOnAFollowRequestLetsThePlayerFollowForGood() {
        // The player id the server holds for this device's uuid, used to check which player the
        // answer names.
        int me = StandInServer.playerId("5a1f0c93be27d841");
        int sara = StandInServer.addAccount("follower-sara", "pw-sara", "سارا");
        PushTest.push(Map.of("type", "add", "playerId", String.valueOf(sara), "name", "سارا"));
        Notification request = shownFor(sara);
        // A follow request carries three actions; the third is the one that allows following for
        // good.
        assertEquals(3, request.actions.length);
        // tap runs the service behind the action, and its answer reaches the server
        // asynchronously, hence the poll that follows.
        tap(request.actions[2].actionIntent);
        waitFor("the answer at the locator", () -> ((List<?>) StandInServer.whereIs(sara).get("following")).contains(me));
        // Once answered, the request's notification is gone.
        assertNull(shownFor(sara));
        // The answer is also announced by a broadcast whose action is where-is.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(sent -> "where-is".equals(sent.getAction())));
    }

    @Test
    public void sendOnALocationRequestSendsTheLastFix() {
        int me = StandInServer.playerId("5a1f0c93be27d841");
        int ali = StandInServer.addAccount("locator-ali", "pw-ali", "علی");
        // The grant and a fresh last-known GPS fix are set up before the push, so the service has
        // a location to send.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLongitude(51.3890);
        last.setLatitude(35.6892);
        last.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);

        PushTest.push(Map.of("type", "getLocation", "playerId", String.valueOf(ali), "name", "علی", "notify", "true"));
        // The second action of a location request is the one that sends the fix.
        tap(shownFor(ali).actions[1].actionIntent);
        // The locator keeps received locations keyed by the sender's id as a string, hence
        // String.valueOf(me).
        waitFor("the location at the locator", () -> ((Map<?, ?>) StandInServer.whereIs(ali).get("locations")).containsKey(String.valueOf(me)));
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) StandInServer.whereIs(ali).get("locations")).get(String.valueOf(me));
        // The coordinates must arrive unchanged to within 1e-6 degrees.
        assertEquals(51.3890, ((Number) sent.get("lng")).doubleValue(), 1e-6);
        assertEquals(35.6892, ((Number) sent.get("lat")).doubleValue(), 1e-6);
    }

    @Test
    public void showOnALocationAnswerOpensThePlayerOnTheMap() {
        // The time field is in seconds since the epoch, hence the division by 1000.
        PushTest.push(Map.of("type", "location", "playerId", "7", "name", "کاربر نمونه", "notify", "true",
                "lng", "51.3880", "lat", "35.6885", "accuracy", "12", "time", String.valueOf(System.currentTimeMillis() / 1000)));
        Notification answer = shownFor(7);
        tap(answer.actions[0].actionIntent);
        // The Show action ends in an activity start, so its intent is read from the
        // started-activity queue.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), opened.getComponent().getClassName());
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, opened).setup().get();
        // Idling the main looper for 1.5 seconds lets posted work run before the fragment is
        // looked up.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("showPersonWhereIs"));
    }
}
