/*
 * Checks what a start of the app leaves in place. First the map screen's fetch of the dynamic
 * layers shows up in the layer menu and in the preference cache. Then a second onCreate is checked
 * for the device uuid, the crash handler, the repeating alarms of the background services, the
 * location service started and the push topic subscribed.
 */
package org.zenvevex.neshan.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.odmatrix.ODLocationService;

import java.util.HashMap;
import java.util.Map;

import app.location.CacheScope;
import app.map.PrefsStore;
import app.network.HttpClient;

/** Job 1: what the app's start leaves behind. */
public class StartUpTest extends BackgroundTest {

    @Test
    public void startSchedulesTheBackgroundWorkAndFetchesTheLayerMenu() {
        startApp();
        NeshanApplication app = (NeshanApplication) app();
        // the map screen fetched the dynamic layers: they join the layer menu and are cached
        waitFor("the dynamic layers", () -> app.getRightMenuItems().stream().anyMatch(item -> item.key.equals("dynamic_1001")));
        // The same layer key is also kept under MENU_DYNAMIC_LAYERS in the general preference
        // cache.
        assertTrue(PrefsStore.getInstance(app).getString(CacheScope.General, "MENU_DYNAMIC_LAYERS", "").contains("dynamic_1001"));

        // the next start of the process, now that the first one installed the database
        shadowOf(app).clearStartedServices();
        // Started services were cleared just before, so the next-started-service check sees only
        // what this second onCreate starts.
        app.onCreate();
        assertEquals("5a1f0c93be27d841", HttpClient.uuid);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        Map<String, Long> hours = new HashMap<>();
        // Each alarm's interval becomes whole hours by integer division by 3600000, keyed by the
        // simple class name of the service its pending intent starts; e.g. 302400000 ms gives 84.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String service = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            hours.put(service.substring(service.lastIndexOf('.') + 1), alarm.getIntervalMs() / 3600000);
        }
        assertEquals(Map.of("JobSendingService", 1L, "PackHandlerService", 7L, "UserInfoService", 24L, "ImproveDataBaseService", 84L,
                "AutoUpdateService", 7L), hours);
        assertEquals(ODLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The topic name is the uuid prefixed with uuid~.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("uuid~5a1f0c93be27d841"));
    }
}
