/*
 * Tests of the detail sheet a place opens when its point on a shown map layer is tapped. Each test
 * starts the app and drives it like a user: it taps the map, presses buttons found by their labels
 * under flOver, then reads the sheet's text or the intents, dialogs and server requests that
 * follow. The place used has id 1, and later checks depend on that id. The last test opens a place
 * that is not in the data, then checks that a bus station sheet still opens afterwards.
 */
package org.zenvevex.neshan.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.carto.core.MapPos;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.core.FavoriteManager;
import standin.StandInServer;

/** The place sheet, opened by a tap on a place of a layer shown on the map. */
public class PlaceSheetTest extends MapTest {

    /**
     * Longitude first, then latitude. The sheet shows these numbers latitude first, with six
     * decimals.
     */
    private static final MapPos HOSPITAL = wgs(51.3895, 35.6898);

    /**
     * Returns the main screen with the hospital's sheet already open. It shows one point layer
     * holding place id 1 at HOSPITAL, taps that spot, and waits until the place's name appears.
     * Tests that check the favourite, report or sheet contents rely on that id 1.
     */
    private MainActivity2 openHospital() {
        MainActivity2 main = startApp();
        showLayer(main, "hospital", GeoType.Point, 1, "hospital", HOSPITAL);
        tapMap(main, HOSPITAL, 50);
        waitFor(() -> sheet(main).contains("بیمارستان نمونه مرکزی"));
        return main;
    }

    @Test
    public void tappingAPlaceShowsItsShippedDetails() {
        MainActivity2 main = openHospital();
        String sheet = sheet(main);
        assertTrue(sheet, sheet.contains("خیابان نمونه ۱، پلاک ۱۰"));
        assertTrue(sheet, sheet.contains("021-00000001"));
        assertTrue(sheet, sheet.contains("اورژانس: دارد"));
        // The coordinate line shows HOSPITAL's latitude 35.6898 and longitude 51.3895, each padded
        // to six decimals.
        assertTrue(sheet, sheet.contains("35.689800, 51.389500"));
    }

    @Test
    public void thePlaceSheetsButtonsLeadToTheirScreens() {
        // The permission is granted before the app starts, so it holds for every step of this
        // test, including the photo step further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity2 main = openHospital();

        tap(main.findViewById(R.id.flOver), "تماس");
        // getNextStartedActivity takes the oldest unread started intent, so each button's intent
        // is read right after its tap. Reading them out of order would pair a button with the
        // wrong intent.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number matches the phone number the sheet showed in the previous test.
        assertEquals("tel:021-00000001", dial.getDataString());

        tap(main.findViewById(R.id.flOver), "مورد علاقه");
        // The favourite is stored under the place id given to showLayer in openHospital.
        assertTrue(FavoriteManager.isFavorite(main, 1));

        tap(main.findViewById(R.id.flOver), "گزارش اشکال برای این مکان");
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorPointReportActivity.class.getName(), report.getComponent().getClassName());
        // The report screen receives the same place id as an int extra; 0 is the default returned
        // if the extra is missing.
        assertEquals(1, report.getIntExtra("poiID", 0));

        // Sending a photo: the picker offers the camera and the gallery.
        tap(main.findViewById(R.id.flOver), "ارسال تصویر برای این مکان");
        // The add-image button opens a popup list, read here from the latest popup window.
        main.findViewById(R.id.ibAddImage).performClick();
        ListView picker = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 1 of the picker is the gallery entry, so clicking it must start a pick intent.
        assertTrue(texts(picker.getAdapter().getView(1, null, picker)).contains("Photo from gallery"));
        picker.performItemClick(null, 1, 1);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        // Runs the ping service the screen started, so the app counts as online before the routing
        // button is pressed.
        runStartedPing();
        tap(main.findViewById(R.id.flOver), "مسیریابی");
        waitFor(() -> main.getTopFragment() instanceof FloatRoutingFragment);
        // The routing screen opens with this place, so its name is still on the sheet.
        assertTrue(sheet(main), sheet(main).contains("بیمارستان نمونه مرکزی"));
    }

    @Test
    public void aLoggedInUserRatesAPlaceAndSeesTheirComment() {
        // The account must exist on the server before the login screen sends these credentials.
        StandInServer.addAccount("sara", "s3cret", "Sara Ahmadi");
        MainActivity2 main = openHospital();
        // The user logs in through the app's login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(main, LoginActivity.class)).setup().get();
        login.userNameText.setText("sara");
        login.passwordText.setText("s3cret");
        login.loginButton.performClick();
        // The login screen finishes only after the login succeeds, so waiting for that gives the
        // app time to store the session.
        waitFor(login::isFinishing);

        tap(main.findViewById(R.id.flOver), "ثبت نظر");
        // The rating dialog is the one the latest tap opened.
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rtbRate)).setRating(4);
        ((EditText) rate.findViewById(R.id.etComment)).setText("Clean and quick");
        rate.findViewById(R.id.tvAccept).performClick();
        // Accepting closes the dialog at once. The comment is only queued at this point; it has
        // not been sent yet.
        assertFalse(rate.isShowing());

        // The queued comment goes out with the job service.
        Robolectric.buildIntentService(JobSendingService.class, new Intent(main, JobSendingService.class)).create().handleIntent();
        // The job service runs asynchronously, so the test waits until the server has recorded at
        // least one comment request.
        waitFor(() -> !StandInServer.received("v4.gateway.example", "/ZurichMobileV10/pointComment").isEmpty());
        StandInServer.Received comment = StandInServer.received("v4.gateway.example", "/ZurichMobileV10/pointComment").get(0);
        assertEquals("Clean and quick", comment.params.get("comment"));
        // The rating 4 set on the RatingBar arrives at the server as the string "4".
        assertEquals("4", comment.params.get("rate"));

        // Opened again, the sheet shows the comment and rating the server keeps.
        main.onBackPressed();
        // Back closes the routing or sheet screen, and a new tap at the same spot loads the place
        // again. This time the sheet reads the comment from the server.
        tapMap(main, HOSPITAL, 50);
        waitFor(() -> sheet(main).contains("Clean and quick"));
        // An edit-comment label appears instead of a new-comment one, which shows that the sheet
        // treats the comment as the user's own.
        assertTrue(sheet(main), sheet(main).contains("ویرایش نظر"));
    }

    @Test
    public void aPlaceMissingFromTheDataClosesItsSheetAndTheNextSheetStillOpens() {
        MainActivity2 main = startApp();
        // No place has id 999, so the sheet that starts opening is expected to close itself.
        main.showPointDetail(999, true);
        // Both conditions must hold: no fragment left, and the opening flag cleared. If the flag
        // were left set, the next detail request could be blocked.
        waitFor(() -> main.getFragmentCount() == 0 && !main.detailOpening);
        main.showBusStationDetail(2);
        // A sheet for bus station 2 opening afterwards shows that the failed open left nothing
        // behind.
        waitFor(() -> sheet(main).contains("ایستگاه ایستگاه مرکزی"));
    }
}
