package org.zenvevex.neshan.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.routing.Host.texts;
import static org.zenvevex.neshan.routing.Host.until;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.navigator.TehranNavigatorService3;
import org.zenvevex.neshan.traffic.tehran.R;

import app.ixlafen.ui.NavigatorFragment;
import standin.StandInServer;

public class NavigatorTest extends RoutingScreens {

    static void drive(double lng, double lat) {
        Host.fix(lng, lat, 10, 0);
        Host.services(NAVIGATOR);
        Host.idle(150);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void navigateByCarToTheEnd() throws Exception {
        NavigatorFragment navigator = navigate(51.3890, 35.6855, 35.6930);
        MainActivity2 main = (MainActivity2) navigator.getActivity();
        assertTrue(texts(navigator.getView()).contains("نمونه ۲"));

        // Driving north along road 2: the zone alert, the speed camera ahead, the next instruction.
        String seen = "";
        for (double lat = 35.6855; lat < 35.6885; lat += 0.0004) {
            drive(51.3890, lat);
            seen += texts(navigator.getView());
        }
        assertTrue(seen.contains("به دوربین کنترل سرعت نزدیک می شوید."));
        assertTrue(seen.contains("پس از 500 متر، به مقصد می‌رسید."));
        until(() -> StandInServer.received("tts.example", "/tts").stream()
                .anyMatch(r -> r.params.get("string").startsWith("وارد محدوده طرح ترافیک")), NAVIGATOR);

        // Sent to the background, then back through the notification's open action.
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLeft).performClick();
        Host.idle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("navigator"));
        Notification notification = shadowOf(notifications()).getNotification(8585);
        notification.contentIntent.send();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, NAVIGATOR);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("OPEN_NAVIGATOR", open.getAction());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("navigator") != null);
        drive(51.3890, 35.6889);
        assertTrue(texts(main.getSupportFragmentManager().findFragmentByTag("navigator").getView()).contains("نمونه ۲"));

        // Off the route: a new route from here, then on along it to the end, where the navigator stops.
        drive(51.3915, 35.6885);
        until(() -> RoutingScreens.routeRequests("getCarRoute").size() == 2, NAVIGATOR);
        assertTrue(RoutingScreens.routeRequests("getCarRoute").get(1).params.containsKey("bearing"));
        for (int k = 1; k <= 10; k++)
            drive(51.3915 - 0.00025 * k, 35.6885 + 0.00045 * k);
        until(() -> Host.service(TehranNavigatorService3.class) == null, NAVIGATOR);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("navigator") == null);
        assertEquals("2", StandInServer.received("v4.gateway.example", "/NativeV6/reportStatus").stream()
                .reduce((a, b) -> b).get().params.get("status"));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
