package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.carto.core.MapPos;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.RoadErrorReviewActivity;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

import app.core.AppUtils;
import standin.StandInServer;

public class ReviewTest extends ContribTest {

    /** Another player's reports near the map's centre, reviewed by a player of level 2: accept, reject, don't know, the next page on the way. */
    @Test
    public void reportsAreReviewedPageByPage() {
        // The reviewer's account is created before startApp and is only used later, when logIn is
        // handed the login screen's intent.
        String reviewer = levelTwoAccount("بازبین");
        MainActivity2 main = startApp();
        // Another player reports twelve road problems and a place.
        MapPos centre = main.getMapView().getFocusPos();
        // A nanoTime suffix gives the other device an id that won't match one left by an earlier
        // test in the same run.
        String other = "device-" + System.nanoTime();
        // i % 4 spreads the twelve reports over road ids 1 to 4, and each report sits 10 map units
        // further east, so i = 3 is road 4 at centre x + 30. Locale.US keeps the decimal separator
        // a dot whatever the default locale is.
        for (int i = 0; i < 12; i++)
            otherDevice(other, "roadErrorReport", "roadId", String.valueOf(1 + i % 4), "closed", "1", "description", "گزارش " + i,
                    "x", String.format(Locale.US, "%.1f", centre.getX() + 10 * i), "y", String.format(Locale.US, "%.1f", centre.getY()));
        otherDevice(other, "pointErrorReport", "pointId", "5005", "errorType", "0", "description", "تعطیل شده");

        main.findViewById(R.id.flHeader).performClick();
        // Pressing the header starts the login activity. The token read right after is the one
        // every review request below must carry.
        logIn(shadowOf(main).getNextStartedActivity(), reviewer);
        String appToken = AppUtils.getLoginToken(main);

        main.findViewById(R.id.tvRoadErrorReview).performClick();
        waitFor("the road reports", () -> shadowOf(main).peekNextStartedActivity() != null);
        RoadErrorReviewActivity roads = Robolectric.buildActivity(RoadErrorReviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = roads.findViewById(R.id.vpMain);
        // Twelve road reports were filed, but the first load fills the pager with ten.
        assertEquals(10, pager.getAdapter().getCount());
        roads.findViewById(R.id.btnAccept).performClick();
        // After an accept, the wait passes only once the pager holds at least ten pages again.
        waitFor("the next page", () -> pager.getAdapter().getCount() > 9);
        roads.findViewById(R.id.btnReject).performClick();
        roads.findViewById(R.id.btnDoNotKnow).performClick();
        // Reviews are sent asynchronously, so the test polls the server's log until a request for
        // each of the three actions carries the reviewer's token.
        waitFor("the road reviews", () -> reviewed("submitReview", appToken, "Accept") && reviewed("submitReview", appToken, "Reject")
                && reviewed("submitReview", appToken, "DontKnow"));

        main.findViewById(R.id.tvPointErrorReview).performClick();
        waitFor("the place reports", () -> shadowOf(main).peekNextStartedActivity() != null);
        PointErrorReviewActivity places = Robolectric.buildActivity(PointErrorReviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list must hold at least one review, or the accept below would have nothing to send.
        assertTrue(places.reviews.size() > 0);
        places.findViewById(R.id.btnAccept).performClick();
        waitFor("the place review", () -> reviewed("reviewPointError", appToken, "Accept"));

        // Reviews whose reports the server no longer has: a refused answer puts its review back on the pager.
        ArrayList<PointErrorsEntity> gone = new ArrayList<>();
        // The loop builds two entities, ids -2 and -1, both for place 5005; the server is expected
        // to refuse reviews of them.
        for (int id = -2; id < 0; id++)
            gone.add(new Gson().fromJson("{pointErrorId: " + id + ", pointId: 5005, errorType: NotExist}", PointErrorsEntity.class));
        PointErrorReviewActivity refused = Robolectric.buildActivity(PointErrorReviewActivity.class,
                new Intent(main, PointErrorReviewActivity.class).putParcelableArrayListExtra("entity_list", gone)).setup().get();
        refused.findViewById(R.id.btnAccept).performClick();
        // The test passes only when the accepted review has been put back, leaving both entries in
        // the list.
        waitFor("the refused review back", () -> refused.reviews.size() == 2);
    }

    /**
     * Returns true once any recorded call to /service/<method> on the gateway host carries both
     * the token and the action. An empty log gives false.
     */
    static boolean reviewed(String method, String token, String action) {
        for (StandInServer.Received r : StandInServer.received("gateway.example", "/service/" + method))
            if (token.equals(r.params.get("token")) && action.equals(r.params.get("action")))
                return true;
        return false;
    }
}
