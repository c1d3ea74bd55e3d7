/*
 * Files three kinds of report as a logged-in user and checks the fields the server receives. The
 * reports are a missing place, a road with access limited by digging, and an event with a recorded
 * voice note. Each report screen is built from the intent ActivityNavigator starts, filled in
 * through its views, and must finish on send. JobSendingService is then run by hand, and the test
 * waits until each request appears among StandInServer's received ones. It reads each request's
 * last copy for this token and compares its parameters.
 */
package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.carto.core.MapPos;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.ErrorRoadReportActivity;
import org.zenvevex.neshan.activities.EventReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.RoadEntity;

import app.core.ActivityNavigator;
import app.core.AppUtils;
import standin.StandInServer;

public class ReportTest extends ContribTest {

    /** A place that is not there, a road dug up, an event with a photo and a voice note: queued, then sent. */
    @Test
    public void reportsAreQueuedAndSent() throws Exception {
        MainActivity2 main = startApp();
        main.findViewById(R.id.flHeader).performClick();
        logIn(shadowOf(main).getNextStartedActivity(), newAccount("گزارشگر"));
        String token = AppUtils.getLoginToken(main);

        // The place sheet's "report" on the gas station (local point 3, server point 5003).
        ActivityNavigator.startErrorPointReport(main, 3, "جایگاه سوخت نمونه");
        Activity place = Robolectric.buildActivity(ErrorPointReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        place.findViewById(R.id.tvDoesNotExist).performClick();
        ((EditText) place.findViewById(R.id.etDescription)).setText("  جمع شده است ");
        // The description was typed with spaces around it; the check further down expects it
        // trimmed.
        place.findViewById(R.id.tvNext).performClick();
        assertTrue(place.isFinishing());

        // The road sheet's "report" on a residential street: access limited by digging.
        RoadEntity street = new RoadEntity();
        // This road id is what the request sends as roadId.
        street.id = 3;
        street.name = "نمونه ۳";
        street.highway = "residential";
        // The report screens take projected map coordinates, so the longitude and latitude pair
        // goes through the map's projection first.
        MapPos at = MapView.PROJECTION.fromWgs84(new MapPos(51.3905, 35.6877));
        ActivityNavigator.startErrorRoadReport(main, street, at);
        Activity road = Robolectric.buildActivity(ErrorRoadReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Ticking the limit box, then excavation, picks the reason that arrives as
        // limitAccessError "4".
        road.findViewById(R.id.chkLimit).performClick();
        road.findViewById(R.id.rbExcavation).performClick();
        road.findViewById(R.id.tvSend).performClick();
        assertTrue(road.isFinishing());

        // An event at the same spot with a recorded voice note (the photo's way to the cropper, through
        // MediaStore.insertImage, needs an image decoder the test host lacks).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityNavigator.startEventReport(main, at);
        EventReportActivity event = Robolectric.buildActivity(EventReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) event.findViewById(R.id.etText)).setText("آب‌گرفتگی");
        // The add button opens a popup list; item 2 is picked there, and the event is later sent
        // with an empty image field.
        event.findViewById(R.id.tvAdd).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(2);
        event.findViewById(R.id.ibAudio).performClick();
        // The recording file at the path the screen chose is overwritten with nine fixed bytes, so
        // the sent audio field has a known value to compare.
        Files.write(new File(event.audioPath).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        event.findViewById(R.id.tvSend).performClick();
        assertTrue(event.isFinishing());

        // The queued reports go out only when the sender service the app asked to start is run
        // here. Their requests land in the background, hence the wait for all three.
        runStartedService(JobSendingService.class);
        waitFor("the reports", () -> last("/ZurichMobileV10/pointErrorReport", token) != null
                && last("/ZurichMobileV10/roadErrorReport", token) != null && last("/service/setUserEvent", token) != null);
        StandInServer.Received placeReport = last("/ZurichMobileV10/pointErrorReport", token);
        assertEquals("5003", placeReport.params.get("pointId"));
        // The "does not exist" choice arrives as errorType "1".
        assertEquals("1", placeReport.params.get("errorType"));
        assertEquals("جمع شده است", placeReport.params.get("description"));
        StandInServer.Received roadReport = last("/ZurichMobileV10/roadErrorReport", token);
        assertEquals("3", roadReport.params.get("roadId"));
        assertEquals("4", roadReport.params.get("limitAccessError"));
        StandInServer.Received eventReport = last("/service/setUserEvent", token);
        assertEquals("آب‌گرفتگی", eventReport.params.get("description"));
        assertEquals("", eventReport.params.get("image"));
        // The expected value is an encoded form of the nine bytes written above. Trimming drops
        // any whitespace, such as a trailing line break, that the encoding adds.
        assertEquals("IyFBTVIKAQID", eventReport.params.get("audio").trim());
    }

    /**
     * Returns the latest received request whose path ends with pathEnd and whose session value
     * equals the token, or null if none. Gateway methods carry the session as uuid and
     * setUserEvent as token, so uuid is used when present and token otherwise. A later match
     * replaces an earlier one.
     */
    static StandInServer.Received last(String pathEnd, String token) {
        StandInServer.Received found = null;
        for (StandInServer.Received r : StandInServer.received())
            if (r.path.endsWith(pathEnd) && token.equals(r.params.containsKey("uuid") ? r.params.get("uuid") : r.params.get("token")))
                found = r;
        return found;
    }
}
