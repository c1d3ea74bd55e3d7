/*
 * Opens each of the map screen's other detail sheets and checks the texts they show through
 * MapTest's sheet helper. The friend test follows the whole path: a push message goes through the
 * Firebase receiver, the notification's action intent runs in the notification service, and the
 * activity that service starts is opened. The grave, event and message tests call the screen's
 * show methods directly, or add the sheet fragment directly, with a Grave parsed from JSON, a map
 * position or a Bundle.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.notification.FCMReceiverService;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.ixlafen.ui.FloatBottomSheetFragment;
import app.map2.Grave;

/** The other sheets: a friend's location, a grave, a traffic event, a message. */
public class OtherSheetTest extends MapTest {

    @Test
    public void aFriendsSharedLocationOpensFromItsNotification() {
        // The where-is server pushes the location a friend shared.
        Map<String, String> push = new HashMap<>();
        // Every push field is a string, as Firebase data messages carry them; lng and lat end up
        // as the pin's position.
        push.put("type", "location");
        push.put("playerId", "42");
        push.put("name", "Sara");
        push.put("notify", "true");
        push.put("lng", "51.3880");
        push.put("lat", "35.6885");
        push.put("accuracy", "30");
        push.put("time", String.valueOf(System.currentTimeMillis()));
        Robolectric.buildService(FCMReceiverService.class).create().get().onMessageReceived(new RemoteMessage("where-is", "m1", push));

        // The user taps the notification's view button.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the friend's, and its first action is the view button
        // checked here.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("مشاهده", shown.actions[0].title.toString());
        // getSavedIntent gives the intent wrapped in the PendingIntent, which is then run through
        // the notification service as Android would run it.
        Intent button = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(NeshanNotificationService.class, button).create().handleIntent();
        // The service starts the main screen, and startApp opens it with that same intent.
        MainActivity2 main = startApp(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        waitFor(() -> sheet(main).contains("Sara"));
        MapPos friend = wgs(51.3880, 35.6885);
        // The friend's pin is the first element in the float map fragment's pin source; its centre
        // must equal the pushed point in projected coordinates.
        MapPos pin = main.getFloatMapFragment().pinSource.getAll().get(0).getGeometry().getCenterPos();
        assertEquals(friend.getX(), pin.getX(), 0.01);
        assertEquals(friend.getY(), pin.getY(), 0.01);
        // The pushed accuracy value also results in an __ACCURACY layer on the map.
        assertTrue(main.getFloatMapFragment().getLayerManager().hasLayer("__ACCURACY"));
    }

    @Test
    public void aGraveFoundByTheSearchShowsItsPlace() {
        MainActivity2 main = startApp();
        // A person as the grave search returns them.
        Grave grave = new Gson().fromJson("{\"DeadId\":3,\"FirstName\":\"حسین\",\"LastName\":\"آزمونی\",\"FatherName\":\"محمد\","
                + "\"DafnDate\":\"1388/02/25\",\"Block\":\"5\",\"Row\":\"1\",\"Plot\":\"14\",\"Lat\":\"35.5931\",\"Lng\":\"51.3355\"}", Grave.class);
        // The JSON keys are Grave's serialized field names, and Lat and Lng arrive as strings.
        main.showGraveDetail(grave);
        waitFor(() -> sheet(main).contains("آرامگاه حسین آزمونی"));
        String sheet = sheet(main);
        assertTrue(sheet, sheet.contains("تاریخ دفن: 1388/02/25") && sheet.contains("قطعه 5 ردیف 1 شماره 14"));
        // The coordinates are shown with six decimals, latitude first, so 35.5931 appears as
        // 35.593100.
        assertTrue(sheet, sheet.contains("35.593100, 51.335500"));
        // The focus check allows one projected unit of tolerance once the map has moved to the
        // grave.
        assertEquals(wgs(51.3355, 35.5931).getX(), main.getMapView().getFocusPos().getX(), 1);
    }

    @Test
    public void aTrafficEventShowsWhatHappenedThere() {
        MainActivity2 main = startApp();
        MapPos accident = wgs(51.3900, 35.6892);
        main.showEventDetail("تصادف", "دو خودرو در خیابان نمونه ۱", R.drawable.ic_marker, accident);
        waitFor(() -> sheet(main).contains("تصادف | دو خودرو در خیابان نمونه ۱"));
        // The map flies to the event, which is on screen above the sheet.
        ScreenPos onScreen = main.getMapView().mapToScreen(accident);
        // The event must end up horizontally centred to within a pixel and in the upper half of
        // the map, above the sheet.
        assertEquals(main.getMapView().getWidth() / 2f, onScreen.getX(), 1);
        assertTrue(onScreen.getY() > 0 && onScreen.getY() < main.getMapView().getHeight() / 2f);
    }

    @Test
    public void aMessageSheetShowsItsText() {
        MainActivity2 main = startApp();
        Bundle message = new Bundle();
        // BST selects the kind of sheet the fragment shows, and the same showMessage string is
        // also used as the fragment's tag.
        message.putString("BST", "showMessage");
        message.putString("message", "مسیر به دلیل مراسم بسته است");
        main.addFragment(new FloatBottomSheetFragment(), message, "showMessage");
        waitFor(() -> sheet(main).contains("مسیر به دلیل مراسم بسته است"));
    }
}
