/*
 * Checks what the app pulls from the server at login and later when JobSendingService runs.
 * Another device adds two places for the user before the app logs in. The test waits for both
 * places in the app's database and for the badge command's notification and its single
 * confirmCommand. Another player then deletes one of those places and adds 110 more. Running the
 * sender must remove the place, confirm a second command, and page through getPacks until the last
 * added place is stored.
 */
package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.core.AppUtils;
import standin.StandInServer;

public class SyncTest extends ContribTest {

    /**
     * At login my places come down and the server's badge command runs (a notification) and is
     * confirmed; then the sender runs the command for my place another player deleted and pages
     * through the server's packs.
     */
    @Test
    public void myPlacesCommandsAndPacksComeDown() {
        String user = newAccount("همگام");
        String token = otherDevice("device-" + System.nanoTime(), "login", "username", user, "password", "pw-" + user).optString("token");
        otherDevice(token, "confirmToken", "newToken", token);
        // The first place's server id is kept for the delete another player sends later.
        int first = otherDevice(token, "addPoint", "layer_id", "2", "metadata[21]", "داروخانه من یک", "geo[long]", "51.3951", "geo[lat]", "35.6951")
                .optInt("serverId");
        otherDevice(token, "addPoint", "layer_id", "2", "metadata[21]", "داروخانه من دو", "geo[long]", "51.3971", "geo[lat]", "35.6971");

        MainActivity2 main = startApp();
        main.findViewById(R.id.flHeader).performClick();
        logIn(shadowOf(main).getNextStartedActivity(), user);
        String appToken = AppUtils.getLoginToken(main);
        waitFor("my places", () -> place("داروخانه من یک") > 0 && place("داروخانه من دو") > 0);
        // A confirmCommand count of exactly 1 means the badge command was confirmed once.
        waitFor("the badge's notification", () -> notified("نخستین نقطه") && sent("confirmCommand", appToken) == 1);

        // A different uuid, so the delete and the adds come from a player other than the user.
        String other = "device-" + System.nanoTime();
        otherDevice(other, "DeletePoint", "pointId", String.valueOf(first));
        // With 110 added places the download spans more than one pack, which the getPacks count of
        // at least 2 at the end checks. Locale.US keeps a dot as the decimal separator in the
        // coordinates.
        for (int i = 0; i < 110; i++)
            otherDevice(other, "addPoint", "layer_id", "3", "metadata[31]", "جایگاه دور " + i,
                    "geo[long]", String.format(Locale.US, "%.4f", 51.45 + i * 0.0004), "geo[lat]", "35.75");
        runStartedService(JobSendingService.class);
        // The second confirmCommand belongs to the delete command, run by the sender.
        waitFor("the delete command", () -> place("داروخانه من یک") == 0 && sent("confirmCommand", appToken) == 2);
        waitFor("the last pack", () -> place("جایگاه دور 109") > 0);
        assertTrue(sent("getPacks", appToken) >= 2);
    }

    /**
     * Point id of the first metadata row with exactly this value that joins a point, or 0 when
     * none, since queryInt returns 0 for no row.
     */
    static int place(String title) {
        return queryInt("SELECT m.point_id FROM metadata m JOIN points p ON p.id = m.point_id WHERE m.value=?", title);
    }

    /**
     * String.valueOf turns a missing title into the text "null", which matches no real title,
     * rather than throwing.
     */
    static boolean notified(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                return true;
        return false;
    }

    /**
     * Counts, rather than just finding, requests with this token's uuid, because the test tells
     * the first and second confirmCommand apart.
     */
    static int sent(String method, String token) {
        int n = 0;
        for (StandInServer.Received r : StandInServer.received("v4.gateway.example", "/ZurichMobileV10/" + method))
            if (token.equals(r.params.get("uuid")))
                n++;
        return n;
    }
}
