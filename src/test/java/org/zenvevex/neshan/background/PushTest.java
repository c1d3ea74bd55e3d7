/*
 * Feeds push messages straight to the app's Firebase messaging service and checks what follows:
 * the notification posted, the message stored, and what a tap, an alarm or a position does to
 * them. message builds a complete data map that tests then amend, push delivers it as a message to
 * the all topic, and shown finds a posted notification by its title. Some tests call startApp and
 * logIn first, so that token uploads and server commands have a logged-in player. The rest rely
 * only on the shadowed notification, alarm and location services.
 */
package org.zenvevex.neshan.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.notification.FCMReceiverService;
import org.zenvevex.neshan.receiver.NotificationBroadCastReceiver;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.NeshanNotificationClickService;

import java.util.HashMap;
import java.util.Map;

import app.location.CacheScope;
import app.map.PrefsStore;
import app.message.Message2;
import app.message.MessageStore;
import standin.StandInServer;

/** Job 3: push messages received, shown, stored, tapped and removed. */
public class PushTest extends BackgroundTest {

    /** A push message's data with every field a message needs. */
    static Map<String, String> message(String title, String... more) {
        // Copying into a HashMap makes the map mutable, so callers can override a field or remove
        // one.
        Map<String, String> data = new HashMap<>(Map.of("title", title, "comment", "متن " + title, "action", "open", "uri", "",
                "model", "normal", "shown", "1", "date", "1403/01/01", "r", "0", "x", "0", "y", "0"));
        // Map.of accepts at most ten key-value pairs, so the last two required fields are added
        // here.
        data.put("silent", "0");
        data.put("cancel_time", "0");
        // Extra arguments are read as key, value pairs that override the defaults, e.g. message(t,
        // "r", "500") sets r to 500; an odd trailing argument is ignored because the loop needs k
        // + 1 in range.
        for (int k = 0; k + 1 < more.length; k += 2)
            data.put(more[k], more[k + 1]);
        return data;
    }

    /** Firebase hands a push message (sent to the topic "all") to the app's messaging service. */
    static FCMReceiverService push(Map<String, String> data) {
        // Only create is run, not startCommand; the test calls onMessageReceived directly, as
        // Firebase would.
        FCMReceiverService service = Robolectric.buildService(FCMReceiverService.class).create().get();
        service.onMessageReceived(new RemoteMessage("/topics/all", "0:1718", data));
        return service;
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification shown(String title) {
        // Matches on the title extra; the first match wins, and null means no notification with
        // that title is posted.
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
                return n;
        return null;
    }

    @Test
    public void aPushIsShownAndStoredAndItsTapMarksItReadAndOpensTheApp() {
        push(message("تخفیف"));
        Notification n = shown("تخفیف");
        assertEquals("متن تخفیف", n.extras.getString(Notification.EXTRA_TEXT));
        // The stored copy starts out unread.
        assertEquals(1, new MessageStore(app()).countUnread());

        // tap clears the started-activity queue before running the content intent's service, so
        // the splash activity seen next was started by that service.
        tap(n.contentIntent);
        assertEquals(0, new MessageStore(app()).countUnread());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushWithoutItsRequiredFieldsIsDropped() {
        Map<String, String> data = message("ناقص");
        // cancel_time is one of the fields a message needs; without it nothing is shown and
        // nothing is stored.
        data.remove("cancel_time");
        push(data);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0, new MessageStore(app()).getMessages().size());
    }

    @Test
    public void aPlaceBoundPushIsShownOnlyInsideItsRadius() {
        // A place-bound message needs a position, so fine location is granted before the push.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // r is the radius in metres around the point with longitude x and latitude y, here 500 m.
        push(message("ترافیک میدان", "r", "500", "x", "51.4000", "y", "35.7000"));
        ShadowLooper.idleMainLooper();  // the tracker starts
        // At latitude 35.7, a degree of longitude is about 111.3 km × cos 35.7° ≈ 90.4 km, so
        // 0.03° is about 2.7 km, far outside 500 m.
        shadowOf(gps).simulateLocation(fix(51.4300, 35.7000));  // 2.7 km east of it
        ShadowLooper.idleMainLooper();
        assertNull(shown("ترافیک میدان"));

        // 0.002° east (about 181 m) and 0.001° north (about 111 m) give about 212 m, inside the
        // radius; no new fix is simulated, so the decision rests on the last one.
        push(message("ترافیک پل", "r", "500", "x", "51.4320", "y", "35.7010"));  // 210 m from the device
        waitFor("the message", () -> shown("ترافیک پل") != null);
    }

    private static Location fix(double lng, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        // Accuracy and time are set so the fix carries the fields a real GPS fix has.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aNewPushTokenIsStoredAndSentToTheServers() {
        // The app is started and a player logged in first, so a player id exists to send along
        // with the token.
        startApp();
        int player = logIn("token-user", 0);
        // A fresh service instance receives the new token, as Firebase would deliver it.
        Robolectric.buildService(FCMReceiverService.class).create().get().onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", PrefsStore.getInstance(app()).getString(CacheScope.General, "FCM_TOKEN", null));
        // The token reaches the map server and the locator asynchronously; each is polled, then
        // checked for the logged-in player's id.
        waitFor("the token at the map server", () -> sent("gateway.example", "/service/sendFcmToken") != null);
        assertEquals(String.valueOf(player), sent("gateway.example", "/service/sendFcmToken").params.get("playerId"));
        waitFor("the token at the locator", () -> sent("locator.example", "/registerToken") != null);
        assertEquals(String.valueOf(player), sent("locator.example", "/registerToken").params.get("playerId"));
    }

    private static StandInServer.Received sent(String host, String path) {
        // Only requests carrying this test's token count, so uploads of any other token are
        // skipped.
        for (StandInServer.Received r : StandInServer.received(host, path))
            if ("fcm-token-2".equals(r.params.get("fcmToken")))
                return r;
        return null;
    }

    @Test
    public void aMessageWithACancelTimeIsRemovedWhenItsAlarmFires() {
        // A cancel_time of 5 makes the app schedule an alarm for the message's removal.
        push(message("هشدار موقت", "cancel_time", "5"));
        assertNotNull(shown("هشدار موقت"));
        // Only the next scheduled alarm is inspected, so it must be the one this message set.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(NotificationBroadCastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm is fired by hand: its saved intent is broadcast, and the receiver then removes
        // both the notification and the stored message.
        app().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        waitFor("the removal", () -> shown("هشدار موقت") == null);
        assertEquals(0, new MessageStore(app()).getMessages().size());
    }

    @Test
    public void aServerMessageTapMarksItReadAndOpensTheApp() {
        startApp();
        int player = logIn("message-user", 0);
        // The message travels as a server command for this player and is picked up when the job
        // sender runs.
        StandInServer.addCommand(player, "message", message("پیام سرور"));
        // started drains the started-service queue and returns the last JobSendingService intent;
        // runService then runs it until it stops itself.
        runService(started(JobSendingService.class));
        waitFor("the message", () -> shown("پیام سرور") != null);
        Intent tapped = tap(shown("پیام سرور").contentIntent);
        // A server message's tap goes through the click service, not straight to an activity.
        assertEquals(NeshanNotificationClickService.class.getName(), tapped.getComponent().getClassName());
        // Index 0 relies on this being the only stored message.
        Message2 stored = new MessageStore(app()).getMessages().get(0);
        assertEquals("پیام سرور", stored.title);
        assertTrue(stored.read);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
