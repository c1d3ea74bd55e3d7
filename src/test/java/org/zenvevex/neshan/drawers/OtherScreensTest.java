package org.zenvevex.neshan.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.DebugActivity;
import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.activities.ShareAppActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.FeedbackActivity;
import org.zenvevex.neshan.activities.drawers.NotificationActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.notification.FCMReceiverService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.addpoint.AboutFragment;
import app.location.PanoramaMarker;
import standin.StandInServer;

/** The drawer's small screens and the other screens the map opens. */
public class OtherScreensTest extends Screens {

    @Test
    public void aboutSettingsNotificationsAndFeedback() {
        MainActivity2 main = openApp();
        // keys alternates key and value, so the loop reads pairs from even indexes: keys[0] is a
        // key and keys[1] is its value.
        Map<String, String> push = new HashMap<>();
        String[] keys = {"title", "کاهش ترافیک", "comment", "مسیرهای تازه", "action", "web", "uri", "http://news.example/1", "model", "normal",
                "shown", "1", "date", "1403/01/01", "r", "0", "x", "0", "y", "0", "silent", "0", "cancel_time", "0"};
        for (int i = 0; i < keys.length; i += 2)
            push.put(keys[i], keys[i + 1]);
        // The message goes straight to a service instance created here, so the notification list
        // below shows it without any messaging backend.
        Robolectric.buildService(FCMReceiverService.class).create().get().onMessageReceived(new RemoteMessage("server", "m1", push));

        openLeftDrawer(main);
        tap(main.findViewById(R.id.tvNotification));
        NotificationActivity notes = follow(NotificationActivity.class);
        ListView list = notes.findViewById(R.id.listView);
        // The count must be exactly one: the message pushed above.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("کاهش ترافیک", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvTitle)).getText().toString());
        // Clicking the entry should open its uri, which the next started intent carries as its
        // data string.
        list.performItemClick(null, 0, 0);
        assertEquals("http://news.example/1", shadowOf(notes).getNextStartedActivity().getDataString());

        tap(main.findViewById(R.id.tvInfo));
        AboutActivity about = follow(AboutActivity.class);
        // Every page is cast to AboutFragment, but only the page whose aboutType is 3 has its web
        // view content checked.
        for (Fragment page : about.getSupportFragmentManager().getFragments())
            if (((AboutFragment) page).aboutType == 3)
                assertTrue(shadowOf((WebView) page.getView().findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL().data
                        .contains("A city map with search, routing, navigation"));

        tap(main.findViewById(R.id.tvSetting));
        SettingsActivity settings = follow(SettingsActivity.class);
        tap(settings.findViewById(R.id.swOverZoom));
        settings.finish();
        // Settings was started for a result, so the test finishes it and passes its result code
        // back to main by hand. The maximum of the map's zoom range must then equal the layer's
        // overZoom.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
        assertEquals(main.getLayerItem().overZoom, main.getMapView().getOptions().getZoomRange().getMax(), 0);

        tap(main.findViewById(R.id.tvFeedback));
        FeedbackActivity feedback = follow(FeedbackActivity.class);
        feedback.messageText.setText("جست‌وجو کند است");
        tap(feedback.findViewById(R.id.btnSend));
        // Sending finishes the feedback screen. After that the first recorded Report request is
        // read back for its type and message.
        waitFor("the feedback", () -> feedback.isFinishing());
        Map<String, String> sent = StandInServer.received("v4.gateway.example", "/ZurichMobileV10/Report").get(0).params;
        assertEquals("feedback", sent.get("type"));
        assertEquals("جست‌وجو کند است", sent.get("message"));
    }

    @Test
    public void galleryMetroPanoramaSharePromptDebugAndWhatsNew() {
        MainActivity2 main = openApp();
        // The dialog containing lvWhatsNew is picked out of all shown dialogs, and the last match
        // wins. If none matched, the cast on the next line fails with a null dereference.
        Dialog whatsNew = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.lvWhatsNew) != null)
                whatsNew = d;
        // The what's-new list is expected to hold three entries.
        assertEquals(3, ((ListView) whatsNew.findViewById(R.id.lvWhatsNew)).getAdapter().getCount());

        // a place's photos, as its sheet hands them on
        main.startActivity(new Intent(main, GalleryActivity.class).putIntegerArrayListExtra("lists", new ArrayList<>(Arrays.asList(31, 32))));
        GalleryActivity gallery = follow(GalleryActivity.class);
        assertEquals(2, gallery.pager.getAdapter().getCount());
        // Loading the first photo shows up as a getImage request for id 31 on the image host.
        waitFor("the first photo", () -> !StandInServer.received("imagehost.example", "/Image/31/getImage").isEmpty());

        // the metro station's sheet, its fares and its timetable
        main.showMetroStationDetail(12);
        // waitFor returns the view it found by that text, and the test clicks it directly.
        waitFor("the fares action", () -> find(main.getWindow().getDecorView(), "جدول هزینه سفر")).performClick();
        MetroStationPriceActivity fares = follow(MetroStationPriceActivity.class);
        assertEquals(2, ((ListView) fares.findViewById(R.id.lvMain)).getAdapter().getCount());
        find(main.getWindow().getDecorView(), "جدول زمان‌بندی").performClick();
        MetroStationTimingActivity timetable = follow(MetroStationTimingActivity.class);

        // street-level panorama on road 1, then its forward arrow
        main.startActivityForResult(new Intent(main, PanoramaActivity.class).putExtra("lng", 51.3870).putExtra("lat", 35.6892), 5050);
        PanoramaActivity panorama = follow(PanoramaActivity.class);
        // Waits for the panorama image, its neighbouring features, and one cached bitmap per
        // feature.
        waitFor("the panorama and its neighbours' tiles", () -> panorama.overlay.image != null && panorama.features != null
                && panorama.bitmapCache.size() == panorama.features.size());
        // The current code is saved first, so the wait below can expect exactly one more after the
        // forward step.
        int code = panorama.currentCode;
        ((PanoramaMarker) panorama.overlay.hotspots.get(0)).touchDown(panorama);
        waitFor("the next panorama", () -> panorama.currentCode == code + 1);
        // The server must have been asked for the next sphere. For a code of 1200007, code %
        // 100000 + 1 is 8, so some cd parameter must end in -8.
        assertTrue(StandInServer.received("panorama.example", "/PanoSphereProvider.ashx").stream()
                .anyMatch(r -> r.params.get("cd").endsWith("-" + (code % 100000 + 1))));
        // away and back, then the back arrow: the step still loads its data
        waitFor("the next panorama's data", () -> panorama.progressBar.getVisibility() == View.GONE);
        // Counting the data requests before the pause-and-resume round trip lets the wait below
        // require at least one new request after the back arrow.
        int asked = StandInServer.received("panorama.example", "/GisProxy_/PanoService/GetPanoDataInLayers").size();
        // SCREENS returns this activity's controller, which drives it through pause, stop,
        // restart, start and resume.
        SCREENS.get(panorama).pause().stop().restart().start().resume();
        ((PanoramaMarker) panorama.overlay.hotspots.get(1)).touchDown(panorama);
        waitFor("the data of the panorama before", () -> panorama.progressBar.getVisibility() == View.GONE
                && StandInServer.received("panorama.example", "/GisProxy_/PanoService/GetPanoDataInLayers").size() > asked);

        // the debug screen: the right drawer's title, the map zoomed out, a long press on settings
        tap(main.findViewById(R.id.tvRightMenu));
        // Clicking the right drawer's title, zooming out, then long-pressing settings is the
        // sequence that makes the debug button usable.
        main.getRightDrawerFragment().titleView.performClick();
        tap(main.findViewById(R.id.ibZoomOut));
        openLeftDrawer(main);
        main.findViewById(R.id.tvSetting).performLongClick();
        SettingsActivity settings = follow(SettingsActivity.class);
        tap(settings.findViewById(R.id.btnDebug));
        DebugActivity debug = follow(DebugActivity.class);
        assertTrue(text(debug.findViewById(R.id.txtDebugView)).contains("app version"));

        // the tenth time the user leaves, the share prompt asks for a word (once past the first-run tour, which holds back presses)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Each pass clicks the current tour overlay and idles one second, stopping when overlay
        // returns null.
        for (View tour; (tour = DrawersTest.overlay(main.getWindow().getDecorView())) != null; ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS))
            tour.performClick();
        // Each pass presses back twice, counted as one exit; the tenth pass should start the share
        // screen.
        for (int exit = 1; exit <= 10; exit++) {
            main.onBackPressed();
            main.onBackPressed();
        }
        ShareAppActivity share = follow(ShareAppActivity.class);
        tap(share.findViewById(R.id.tvSendMessage));
        ContactUsActivity contact = follow(ContactUsActivity.class);
        contact.messageText.setText("سلام");
        tap(contact.findViewById(R.id.btnSend));
        waitFor("the message", () -> contact.isFinishing());
        // The type field tells a contact message from feedback, which is sent to the same Report
        // path.
        assertEquals("contact", StandInServer.received("v4.gateway.example", "/ZurichMobileV10/Report").get(0).params.get("type"));
    }
}
