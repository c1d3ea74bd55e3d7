package org.zenvevex.neshan.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.routing.Host.texts;
import static org.zenvevex.neshan.routing.Host.until;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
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
        Host.idle(150);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static long ttsRequests(String text, String voice) {
        return StandInServer.received("tts.example", "/tts").stream()
                .filter(r -> r.params.get("string").equals(text) && r.params.get("voice").equals(voice)).count();
    }

    static Dialog sheet(MainActivity2 main, Class<?> type) {
        Host.idle(300);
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
        until(() -> ttsRequests(in500, "Omid") == 1, NAVIGATOR);

        // The instruction fetched when the route came is played from the cache when its time comes.
        for (double lat = 35.6855; lat < 35.6885; lat += 0.0004)
            drive(51.3890, lat);
        TextToSpeechService tts = Host.service(TextToSpeechService.class);
        until(() -> tts.mediaPlayer != null && tts.mediaPlayer.isPlaying(), NAVIGATOR);
        assertEquals(1, ttsRequests(in500, "Omid"));

        // A woman's voice chosen in the voice dialog: the next instruction is fetched in it, kept and played.
        navigator.getView().findViewById(R.id.ibSound).performClick();
        sheet(main, SoundSelectorDialog.class).findViewById(R.id.vWomen).performClick();
        for (double lat = 35.6887; lat < 35.6915; lat += 0.0004)
            drive(51.3890, lat);
        until(() -> ttsRequests(in200, "Ava") == 1, NAVIGATOR);
        File kept = new File(main.getCacheDir(), "speech/" + StringUtils.normalize(in200) + "_");
        until(() -> kept.length() > 0 && tts.mediaPlayer != null, NAVIGATOR);
        assertEquals(DataSource.toDataSource(main, Uri.fromFile(kept)), shadowOf(tts.mediaPlayer).getDataSource());
    }

    @Test
    public void reportTrafficWhileNavigating() throws Exception {
        NavigatorFragment navigator = navigate(51.3890, 35.6855, 35.6930);
        MainActivity2 main = (MainActivity2) navigator.getActivity();
        drive(51.3890, 35.6859);

        // The report sheet: traffic, then heavy.
        navigator.getView().findViewById(R.id.galsaRixButton).performClick();
        click(sheet(main, GalsaRixSheet.class), "ترافیک");
        click(sheet(main, GalsaRixSheet.class), "سنگین");
        until(() -> !StandInServer.received("gateway.example", "/service/saveUserEvent").isEmpty(), NAVIGATOR);
        StandInServer.Received report = StandInServer.received("gateway.example", "/service/saveUserEvent").get(0);
        assertEquals("traffic_heavy", report.params.get("type"));
        assertEquals(5720597.3, Double.parseDouble(report.params.get("snapX")), 0.5);
        until(() -> main.getSharedPreferences(JobQueue.PREFS, 0).getAll().keySet().stream().noneMatch(k -> k.startsWith(JobQueue.KEY_PREFIX)));

        // The notification's stop action ends the navigation.
        shadowOf(notifications()).getNotification(8585).actions[0].actionIntent.send();
        until(() -> Host.service(TehranNavigatorService3.class) == null, NAVIGATOR);
        until(() -> main.getSupportFragmentManager().findFragmentByTag("navigator") == null);
    }

    /** Taps the sheet item whose label is the given text. */
    static void click(Dialog sheet, String label) {
        for (View v : sheet.getWindow().getDecorView().getTouchables())
            if (texts(v).equals(label + " | ")) {
                v.performClick();
                return;
            }
        throw new AssertionError("no item " + label);
    }
}
