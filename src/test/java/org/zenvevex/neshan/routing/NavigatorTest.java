package org.zenvevex.neshan.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.carto.datasources.LocalVectorDataSource;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.navigator.TehranNavigatorService3;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.galsarix.GalsaRixSheet;
import app.ixlafen.ui.NavigatorFragment;
import app.jobs.JobQueue;
import app.map.StringUtils;
import app.ui.SoundSelectorDialog;
import standin.StandInServer;

public class NavigatorTest extends RoutingScreens {

    static void drive(double lng, double lat) {
        Host.fix(lng, lat, 10, 0);
        Host.services(NAVIGATOR);
        // The 150 ms idle lets the service's reaction to the fix reach the fragment before the
        // caller reads it.
        idle(150);
    }

    /**
     * This is the application's notification manager; its shadow is read to check the navigator's
     * notification with id 8585.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void navigateByCarToTheEnd() throws Exception {
        NavigatorFragment navigator = navigate(51.3890, 35.6855, 35.6930);
        MainActivity2 main = (MainActivity2) navigator.getActivity();
        assertTrue(texts(navigator.getView()).contains("نمونه ۲"));

        // Night mode on draws the route again; on and off at once, the earlier of the two loads adds nothing.
        navigator.getView().findViewById(R.id.ibMode).performClick();
        idle(300);
        // markerSource is private, so it is read by reflection; its size after one redraw is the
        // baseline.
        long drawn = ((LocalVectorDataSource) ReflectionHelpers.getField(navigator, "markerSource")).getAll().size();
        // Two clicks in a row start two loads. The size must still equal the baseline, so the
        // earlier load adds no duplicate markers.
        navigator.getView().findViewById(R.id.ibMode).performClick();
        navigator.getView().findViewById(R.id.ibMode).performClick();
        idle(300);
        assertEquals(drawn, ((LocalVectorDataSource) ReflectionHelpers.getField(navigator, "markerSource")).getAll().size());

        // Driving north along road 2: the zone alert, the speed camera ahead, the next instruction.
        String seen = "";
        // Steps of 0.0004° of latitude (about 44 m) from 35.6855 up to 35.6883 give eight fixes.
        for (double lat = 35.6855; lat < 35.6885; lat += 0.0004) {
            drive(51.3890, lat);
            // Texts are concatenated across fixes because each message is on screen only for a
            // short time.
            seen += text(navigator.getView().findViewById(R.id.tvMessage));  // the message strip, shown a few seconds
        }
        assertTrue(seen.contains("به دوربین کنترل سرعت نزدیک می شوید."));
        assertTrue(seen.contains("پس از 500 متر، به مقصد می‌رسید."));
        until(() -> StandInServer.received("tts.example", "/tts").stream()
                .anyMatch(r -> r.params.get("string").startsWith("وارد محدوده طرح ترافیک")), NAVIGATOR);

        // Sent to the background, then back through the notification's open action.
        main.onBackPressed();
        // The dialog that has tvLeft is the stop-or-background prompt, and clicking tvLeft sends
        // navigation to the background.
        for (Dialog shown : ShadowDialog.getShownDialogs())  // the prompt "stop or run in the background"
            if (shown.isShowing() && shown.findViewById(R.id.tvLeft) != null)
                shown.findViewById(R.id.tvLeft).performClick();
        idle(300);
        // In the background the navigator fragment must be gone from main.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("navigator"));
        Notification notification = shadowOf(notifications()).getNotification(8585);
        // Sending the content intent records an activity start on the application. The test then
        // delivers that intent to main by hand as a new intent.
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
        // Ten steps of 0.00025° west and 0.00045° north end at 51.3890, 35.6930, the destination
        // given to navigate.
        for (int k = 1; k <= 10; k++)
            drive(51.3915 - 0.00025 * k, 35.6885 + 0.00045 * k);
        until(() -> Host.service(TehranNavigatorService3.class) == null, NAVIGATOR);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("navigator") == null);
        // reduce((a, b) -> b) keeps the last reportStatus request, whose status must be 2.
        assertEquals("2", StandInServer.received("v4.gateway.example", "/NativeV6/reportStatus").stream()
                .reduce((a, b) -> b).get().params.get("status"));
        // Stopping at the end must also remove the navigator's notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    static long ttsRequests(String text, String voice) {
        // Counts the speech requests whose text and voice both match exactly.
        return StandInServer.received("tts.example", "/tts").stream()
                .filter(r -> r.params.get("string").equals(text) && r.params.get("voice").equals(voice)).count();
    }

    static Dialog sheet(MainActivity2 main, Class<?> type) {
        // The 300 ms idle lets a sheet that was just shown attach. The method returns the dialog
        // of the first added fragment of the given type, or null if there is none.
        idle(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded())
                return ((DialogFragment) f).getDialog();
        return null;
    }

    @Test
    public void speakInstructionsInTheChosenVoice() {
        NavigatorFragment navigator = navigate(51.3890, 35.6855, 35.6930);
        MainActivity2 main = (MainActivity2) navigator.getActivity();
        String in500 = "پس از 500 متر، به مقصد می‌رسید.", in200 = "پس از 200 متر، به مقصد می‌رسید.";
        // The 500 m instruction is fetched once, as soon as the route arrives.
        until(() -> ttsRequests(in500, "Omid") == 1, NAVIGATOR);

        // The instruction fetched when the route came is played from the cache when its time comes.
        for (double lat = 35.6855; lat < 35.6885; lat += 0.0004)
            drive(51.3890, lat);
        TextToSpeechService tts = Host.service(TextToSpeechService.class);
        until(() -> tts.mediaPlayer != null && tts.mediaPlayer.isPlaying(), NAVIGATOR);
        // Still a single request once playback is running, so the sound came from the cache, not a
        // second fetch.
        assertEquals(1, ttsRequests(in500, "Omid"));

        // A woman's voice chosen in the voice dialog: the next instruction is fetched in it, kept and played.
        navigator.getView().findViewById(R.id.ibSound).performClick();
        sheet(main, SoundSelectorDialog.class).findViewById(R.id.vWomen).performClick();
        for (double lat = 35.6887; lat < 35.6915; lat += 0.0004)
            drive(51.3890, lat);
        until(() -> ttsRequests(in200, "Ava") == 1, NAVIGATOR);
        // The cached file is named after the normalized instruction text followed by an
        // underscore, under speech in the cache dir.
        File kept = new File(main.getCacheDir(), "speech/" + StringUtils.normalize(in200) + "_");
        until(() -> kept.length() > 0 && tts.mediaPlayer != null, NAVIGATOR);
        // The player's data source must be that cached file, not a network stream.
        assertEquals(DataSource.toDataSource(main, Uri.fromFile(kept)), shadowOf(tts.mediaPlayer).getDataSource());
    }

    @Test
    public void reportTrafficWhileNavigating() throws Exception {
        NavigatorFragment navigator = navigate(51.3890, 35.6855, 35.6930);
        MainActivity2 main = (MainActivity2) navigator.getActivity();
        drive(51.3890, 35.6859);

        // The report sheet: traffic, then heavy.
        navigator.getView().findViewById(R.id.galsaRixButton).performClick();
        tap(sheet(main, GalsaRixSheet.class).getWindow().getDecorView(), "ترافیک");
        // The inner sheet as Android restores it after the process died: its arguments, no static state.
        idle(300);
        // Clearing the static args makes the recreated sheet depend on its arguments alone.
        GalsaRixSheet.sendDataArgs = null;
        GalsaRixSheet inner = (GalsaRixSheet) main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog_fragment_crowd_report");
        // A new sheet with the inner sheet's arguments, shown under the same tag after the old one
        // is dismissed, stands in for one rebuilt by the system.
        GalsaRixSheet restored = new GalsaRixSheet();
        restored.setArguments(inner.getArguments());
        inner.dismiss();
        restored.show(main.getSupportFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
        tap(sheet(main, GalsaRixSheet.class).getWindow().getDecorView(), "سنگین");
        until(() -> !StandInServer.received("gateway.example", "/service/saveUserEvent").isEmpty(), NAVIGATOR);
        StandInServer.Received report = StandInServer.received("gateway.example", "/service/saveUserEvent").get(0);
        assertEquals("traffic_heavy", report.params.get("type"));
        // snapX is in map units, checked to within 0.5.
        assertEquals(5720597.3, Double.parseDouble(report.params.get("snapX")), 0.5);
        // The queue counts as drained once no key with JobQueue.KEY_PREFIX is left in its
        // preferences.
        until(() -> main.getSharedPreferences(JobQueue.PREFS, 0).getAll().keySet().stream().noneMatch(k -> k.startsWith(JobQueue.KEY_PREFIX)));

        // The notification's stop action ends the navigation.
        shadowOf(notifications()).getNotification(8585).actions[0].actionIntent.send();
        until(() -> Host.service(TehranNavigatorService3.class) == null, NAVIGATOR);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("navigator") == null);
    }
}
