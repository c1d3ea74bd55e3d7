/*
 * Drives the app's report queue through its screens. A user logs in from the map header and files
 * a place report in ErrorPointReportActivity. One test shows the report waits until logout, and
 * that logout sends it and the logout call before the stored key and the "DATABASE" preferences
 * are wiped. The other shows a report with no reason picked is refused and leaves those
 * preferences empty.
 */
package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.SessionHelper;
import standin.StandInServer;

public class QueueTest extends ContribTest {

    /** A report waits in the queue; logging out sends it, and the logout, before the session is wiped. */
    @Test
    public void logoutSendsTheQueueFirst() {
        MainActivity2 main = startApp();
        main.findViewById(R.id.flHeader).performClick();
        logIn(shadowOf(main).getNextStartedActivity(), newAccount("رونده"));
        String token = AppUtils.getLoginToken(main);
        ActivityNavigator.startErrorPointReport(main, 5, "رستوران نمونه");
        Activity place = Robolectric.buildActivity(ErrorPointReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        place.findViewById(R.id.tvPermanentClose).performClick();
        place.findViewById(R.id.tvNext).performClick();
        // The report is only queued so far: no request with this session's token has reached the
        // server yet.
        assertFalse(sent("pointErrorReport", token));

        main.findViewById(R.id.ibLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both requests come from background work, so the test waits for them together; only their
        // arrival with this token is checked, not their order.
        waitFor("the queue and the logout", () -> sent("pointErrorReport", token) && sent("logout", token));
        waitFor("the session's end", () -> !SessionHelper.hasStoredKey(main));
        // The preferences holding the queue must end with no entries at all once the session is
        // gone.
        assertEquals(0, main.getSharedPreferences("DATABASE", 0).getAll().size());
    }

    /** A wrong-place report without a reason is not taken: the screen asks for one and nothing is queued. */
    @Test
    public void reportWithoutAReasonIsRefused() {
        MainActivity2 main = startApp();
        main.findViewById(R.id.flHeader).performClick();
        logIn(shadowOf(main).getNextStartedActivity(), newAccount("شتاب‌زده"));
        ActivityNavigator.startErrorPointReport(main, 5, "رستوران نمونه");
        Activity place = Robolectric.buildActivity(ErrorPointReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) place.findViewById(R.id.etDescription)).setText("بسته است");
        place.findViewById(R.id.tvNext).performClick();
        // A typed description alone is not a reason: the screen shows its "select one item" toast
        // and stays open.
        assertEquals(place.getString(R.string.please_select_one_item), ShadowToast.getTextOfLatestToast());
        assertFalse(place.isFinishing());
        assertTrue(main.getSharedPreferences("DATABASE", 0).getAll().isEmpty());
    }

    /**
     * True if any request to this gateway method carried the token as its uuid. The token is read
     * before logout because logout clears it from the app.
     */
    static boolean sent(String method, String token) {
        for (StandInServer.Received r : StandInServer.received("v4.gateway.example", "/ZurichMobileV10/" + method))
            if (token.equals(r.params.get("uuid")))
                return true;
        return false;
    }
}
