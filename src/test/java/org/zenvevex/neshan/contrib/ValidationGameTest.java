/*
 * Plays the place-validation game against places another player added around the map's start
 * position. Nine places go to the server, a new user logs in, and PackHandlerService is run until
 * the "pack_finished" flag is set. The game screen is then opened from the main screen. The loop
 * answers each row shown yes, no or don't know in turn until the trap place appears, then answers
 * no to it. After JobSendingService runs, the test checks that yes, no and don't-know answers
 * arrive under the user's token, and that no vote names the shipped point.
 */
package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.core.AppUtils;
import standin.StandInServer;

public class ValidationGameTest extends ContribTest {

    /** Nine new places of another player around the user: yes, no, don't know in turn, then no to the trap; the answers go out, none on an ungrouped place. */
    @Test
    public void answersPerGroupAndTheTrapAreQueuedAndSent() {
        MainActivity2 main = startApp();
        // The map's focus is in projected coordinates; it is turned back into longitude and
        // latitude for the addPoint form.
        MapPos centre = MapView.PROJECTION.toWgs84(main.getMapView().getFocusPos());
        String other = "device-" + System.nanoTime();
        // i % 3 - 1 and i / 3 - 1 each run over -1, 0 and 1, so the nine places form a 3×3 grid
        // with 0.0025° spacing around the centre. For example, i = 5 puts a place 0.0025 east of
        // it, at its latitude.
        for (int i = 0; i < 9; i++)
            otherDevice(other, "addPoint", "layer_id", "2", "metadata[21]", "داروخانه تازه " + i,
                    "geo[long]", String.format(Locale.US, "%.6f", centre.getX() + 0.0025 * (i % 3 - 1)),
                    "geo[lat]", String.format(Locale.US, "%.6f", centre.getY() + 0.0025 * (i / 3 - 1)));

        main.findViewById(R.id.flHeader).performClick();
        logIn(shadowOf(main).getNextStartedActivity(), newAccount("ارزیاب"));
        runStartedService(PackHandlerService.class);
        waitFor("the packs", () -> main.getSharedPreferences("NESHAN", 0).getBoolean("pack_finished", false));

        main.findViewById(R.id.tvPointReview).performClick();
        // peek leaves the started intent in place for the getNextStartedActivity call below.
        waitFor("the game", () -> shadowOf(main).peekNextStartedActivity() != null);
        PointSubmissionActivity game = Robolectric.buildActivity(PointSubmissionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = game.findViewById(R.id.recyclerView);
        // A one-element array, so the wait's lambda can read the last title the loop stored.
        String[] shown = {null};
        for (int answer = 0; ; answer++) {
            // Waits until the first row shows a new title; on the first pass shown[0] is null, so
            // any row counts.
            waitFor("the next places", () -> rows.getChildCount() > 0 && !title(rows).equals(shown[0]));
            shown[0] = title(rows);
            if (shown[0].equals("درمانگاه آزمون"))
                break;
            // The trap must come within the first nine answers.
            assertTrue("the trap is asked within nine answers", answer < 9);
            // answer % 3 picks yes, no or don't know in turn; answer 4, for example, is no. Yes is
            // found on the row itself, the other two on the whole window.
            int button = answer % 3 == 0 ? R.id.acceptButton : answer % 3 == 1 ? R.id.noButton : R.id.dontKnowButton;
            (button == R.id.acceptButton ? rows.getChildAt(0) : game.getWindow().getDecorView()).findViewById(button).performClick();
        }
        game.findViewById(R.id.noButton).performClick();

        runStartedService(JobSendingService.class);
        // A vote with validate "1", one with validate "0", and any notknow request must all
        // arrive.
        waitFor("the answers", () -> sent("impact", "validate", "1") && sent("impact", "validate", "0") && sent("notknow", null, null));
        assertFalse("no vote on the shipped hospital", sent("impact", "pointId", "5001"));
    }

    static String title(RecyclerView rows) {
        return ((TextView) rows.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * True if any request to this gateway method has the app's current login token as uuid. A null
     * key matches any such request; otherwise the key's value must equal value.
     */
    static boolean sent(String method, String key, String value) {
        for (StandInServer.Received r : StandInServer.received("v4.gateway.example", "/ZurichMobileV10/" + method))
            if (r.params.get("uuid").equals(AppUtils.getLoginToken(RuntimeEnvironment.getApplication()))
                    && (key == null || value.equals(r.params.get(key))))
                return true;
        return false;
    }
}
