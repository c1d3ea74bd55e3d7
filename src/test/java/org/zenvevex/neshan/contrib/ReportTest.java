package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.carto.core.MapPos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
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

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest extends ContribTest {

    /** A place that is not there, a road dug up, an event with a photo and a voice note: queued, then sent. */
    @Test
    public void reportsAreQueuedAndSent() throws Exception {
        MainActivity2 main = startApp();
        main.findViewById(R.id.flHeader).performClick();
        logIn(shadowOf(main).getNextStartedActivity(), "گزارشگر");
        String token = AppUtils.getLoginToken(main);

        // The place sheet's "report" on the gas station (local point 3, server point 5003).
        ActivityNavigator.startErrorPointReport(main, 3, "جایگاه سوخت نمونه");
        Activity place = Robolectric.buildActivity(ErrorPointReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        place.findViewById(R.id.tvDoesNotExist).performClick();
        ((EditText) place.findViewById(R.id.etDescription)).setText("  جمع شده است ");
        place.findViewById(R.id.tvNext).performClick();
        assertTrue(place.isFinishing());

        // The road sheet's "report" on a residential street: access limited by digging.
        RoadEntity street = new RoadEntity();
        street.id = 3;
        street.name = "نمونه ۳";
        street.highway = "residential";
        MapPos at = MapView.PROJECTION.fromWgs84(new MapPos(51.3905, 35.6877));
        ActivityNavigator.startErrorRoadReport(main, street, at);
        Activity road = Robolectric.buildActivity(ErrorRoadReportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        road.findViewById(R.id.chkLimit).performClick();
        road.findViewById(R.id.rbExcavation).performClick();
        road.findViewById(R.id.tvSend).performClick();
        assertTrue(road.isFinishing());

        // An event at the same spot: a photo from the camera (cropped) and a recorded voice note.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ActivityNavigator.startEventReport(main, at);
        ActivityController<EventReportActivity> controller = Robolectric.buildActivity(EventReportActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        EventReportActivity event = controller.get();
        ((EditText) event.findViewById(R.id.etText)).setText("آب‌گرفتگی");
        event.findViewById(R.id.tvAdd).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        Intent camera = shadowOf(event).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        photo(event.cameraImagePath);
        shadowOf(event).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(event).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        photo(event.pickedImagePath);
        shadowOf(event).receiveResult(crop, Activity.RESULT_OK, null);
        event.findViewById(R.id.tvAdd).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(2);
        event.findViewById(R.id.ibAudio).performClick();
        Files.write(new File(event.audioPath).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        event.findViewById(R.id.tvSend).performClick();
        assertTrue(event.isFinishing());

        runStartedService(JobSendingService.class);
        waitFor("the reports", () -> last("/ZurichMobileV10/pointErrorReport", token) != null
                && last("/ZurichMobileV10/roadErrorReport", token) != null && last("/service/setUserEvent", token) != null);
        StandInServer.Received placeReport = last("/ZurichMobileV10/pointErrorReport", token);
        assertEquals("5003", placeReport.params.get("pointId"));
        assertEquals("1", placeReport.params.get("errorType"));
        assertEquals("جمع شده است", placeReport.params.get("description"));
        StandInServer.Received roadReport = last("/ZurichMobileV10/roadErrorReport", token);
        assertEquals("3", roadReport.params.get("roadId"));
        assertEquals("4", roadReport.params.get("limitAccessError"));
        StandInServer.Received eventReport = last("/service/setUserEvent", token);
        assertEquals("آب‌گرفتگی", eventReport.params.get("description"));
        assertFalse(eventReport.params.get("image").isEmpty());
        assertEquals("IyFBTVIKAQID", eventReport.params.get("audio").trim());
    }

    /** The device's media store, which the photo goes through on its way to the cropper: keeps each image in a file. */
    public static class MediaStoreProvider extends ContentProvider {
        private int images;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++images);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A photo as the camera or the cropper writes it. */
    static void photo(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static StandInServer.Received last(String pathEnd, String token) {
        StandInServer.Received found = null;
        for (StandInServer.Received r : StandInServer.received())
            if (r.path.endsWith(pathEnd) && token.equals(r.params.containsKey("uuid") ? r.params.get("uuid") : r.params.get("token")))
                found = r;
        return found;
    }
}
