/*
 * Runs the background services the way Android starts them. A boot broadcast arms the alarms
 * again, and each service then runs from the intent its alarm holds or from a start the app made.
 * Each test then waits on the requests the server received, on shared preferences, on views or on
 * the database. Every test begins in the fresh process that AppTest prepares, with no recorded
 * requests and no earlier singletons.
 */
package org.zenvevex.neshan.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.services.ImproveDataBaseService;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.traffic.tehran.R;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.ServiceFactory;
import standin.StandInServer;

/** Job 2: the background services, each started by its alarm or its caller. */
public class BackgroundServicesTest extends BackgroundTest {

    /** The intents of the alarms armed now, by service name. */
    private static Intent alarmFor(Class<?> service) {
        // Returns the first armed alarm whose intent names the service class. If several alarms
        // name it, the rest are ignored.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        }
        // The failure names the service, so a missing alarm shows which receiver step did not arm
        // it.
        throw new AssertionError("no alarm for " + service.getSimpleName());
    }

    /** The device starts: its boot broadcast arms the alarms again. */
    private static void boot() {
        // Clearing the record first means that afterwards it holds only the services the boot
        // itself started.
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver is expected to arm exactly five alarms. Any other count never
        // satisfies the wait, and the test times out after 30 seconds.
        waitFor("the boot receiver", () -> shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() == 5);
    }

    /**
     * Request paths in the order the server received them, duplicates kept.
     */
    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (StandInServer.Received r : StandInServer.received())
            paths.add(r.path);
        return paths;
    }

    @Test
    public void afterBootTheAlarmsRunTheSyncAndTheDeviceReport() {
        boot();
        started(ODLocationService.class);

        // another player's new place reaches this device with the sync
        String added = otherPhone("addPoint", "layer_id", "1", "geo[long]", "51.4000", "geo[lat]", "35.7000", "metadata[11]", "کافه تازه");
        // Takes the number after "serverId": from the reply, so a reply containing "serverId":42
        // gives 42. If the key is absent, the text is left unchanged and parseInt throws, failing
        // the test.
        int serverId = Integer.parseInt(added.replaceAll(".*\"serverId\":(\\d+).*", "$1"));
        // The services run one after another, each only once the server has seen the requests of
        // the one before.
        runService(alarmFor(org.zenvevex.neshan.services.JobSendingService.class));
        waitFor("the packs", () -> paths().contains("/ZurichMobileV10/getPacks"));
        assertTrue(paths().contains("/ZurichMobileV10/command"));
        runService(alarmFor(org.zenvevex.neshan.services.PackHandlerService.class));
        waitFor("the validations", () -> paths().contains("/ZurichMobileV10/playerValidateAndNotKnow"));
        runService(alarmFor(org.zenvevex.neshan.services.UserInfoService.class));
        waitFor("the device report", () -> paths().contains("/NativeV6/getInfo"));
        // The device report carries the ANDROID_ID set before each test as its uuid.
        assertEquals("5a1f0c93be27d841", StandInServer.received("v4.gateway.example", "/NativeV6/getInfo").get(0).params.get("uuid"));
        // The other player's place must arrive in the points table marked transparent under the
        // server id parsed above. The wait allows for the database write to finish after the
        // validations are sent.
        waitFor("the new place in the database", () -> count("SELECT COUNT(*) FROM points WHERE is_transparent = 1 AND server_id = ?", serverId) == 1);
    }

    /**
     * Binds the values to the query's ? markers in order (JDBC counts from 1) and returns the
     * first column of the single result row. Any failure is rethrown unchecked so that the test
     * stops with its cause.
     */
    private static int count(String sql, Object... values) {
        try (PreparedStatement query = ServiceFactory.getConnection(app()).prepareStatement(sql)) {
            for (int k = 0; k < values.length; k++)
                query.setObject(k + 1, values[k]);
            ResultSet rs = query.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theMapScreenShowsWhenTheNetworkIsLostAndPingsWhenItIsBack() {
        MainActivity2 main = startApp();
        View offline = main.findViewById(R.id.ibConnectionStatus);
        SharedPreferences state = app().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        // A ping while connected must first store "online", so that the later "offline" is known
        // to come from the lost network.
        runService(started(PingService.class));
        waitFor("the ping", () -> "online".equals(state.getString("ping_state", "")));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network is marked disconnected, and the connectivity broadcast tells the app
        // to check the network again.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the offline sign", () -> offline.getVisibility() == View.VISIBLE);
        assertEquals("offline", state.getString("ping_state", ""));

        // The record is cleared so that the ping asserted below can only come after the network is
        // back.
        StandInServer.clearReceived();
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the offline sign to go", () -> offline.getVisibility() == View.GONE);
        assertTrue(paths().contains("/NativeV6/ping"));
    }

    @Test
    public void anUpdateIsDownloadedCheckedAndOfferedOnTheMapScreen() {
        boot();
        runService(alarmFor(AutoUpdateService.class));
        SharedPreferences update = app().getSharedPreferences("UPDATE", Context.MODE_PRIVATE);
        // The download stores the saved APK's path under "address" in the UPDATE preferences.
        waitFor("the download", () -> update.contains("address"));
        File apk = new File(update.getString("address", ""));
        assertTrue(apk.exists());

        MainActivity2 main = startApp();
        View banner = main.findViewById(R.id.vUpdate);
        waitFor("the update banner", () -> banner.getVisibility() == View.VISIBLE);
        // The banner's click must start a view intent typed as an Android package, which is what
        // hands the APK to the installer.
        banner.performClick();
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // the notification service's install button does the same
        Bundle more = new Bundle();
        more.putString("address", apk.getPath());
        tap(NeshanNotificationService.ServiceAction.installUpdate.createPendingIntent(app(), 60, more));
        // The install action of the notification service must open the same APK URI as the banner
        // did.
        assertEquals(installer.getData(), shadowOf(app()).getNextStartedActivity().getData());
    }

    @Test
    public void databaseMaintenanceCompactsTheDatabase() {
        // Starting the app first creates DatabaseHelper.instance, which the fresh process set to
        // null. Its path locates the database file, whose size is compared before and after the
        // maintenance run.
        startApp();
        boot();
        File db = new File(DatabaseHelper.instance.databasePath, "tehranV2.mv.db");
        long before = db.length();
        int places = count("SELECT COUNT(*) FROM points");
        runService(alarmFor(ImproveDataBaseService.class));
        assertTrue(db.length() < before);
        // The row count before and after shows that compaction shrank the file without losing any
        // places.
        assertEquals(places, count("SELECT COUNT(*) FROM points"));
    }
}
