/*
 * Runs the actions behind notification buttons on an IntentService worker thread. Each
 * ServiceAction builds a PendingIntent whose action string is its enum name. Its extras carry the
 * notification id and an optional bundle. onHandleIntent maps the action back and cancels the
 * source notification. It then installs a downloaded APK, answers or reports a where-is request to
 * the server, opens a person's page, or postpones the approve reminder. Server calls reload the
 * user id and login token first and run asynchronously through Retrofit.
 */
package org.zenvevex.neshan.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import app.core.AppUtils;
import app.core.NotificationHelper;
import app.data.ServiceFactory;
import app.map.StringUtils;
import app.map2.ConfirmAnswer;
import app.profile.UserProfile;
import app.travel.TravelStateStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.odmatrix.ODLocationService;

public class NeshanNotificationService extends IntentService {

    /**
     * Enum names double as intent action strings and are read back with valueOf in onHandleIntent.
     */
    public enum ServiceAction {
        installUpdate, acceptWhereIS, rejectWhereIs, alwaysWhereIs, sendWhereIs, noSendWhereIs,
        showWhereIs, approveTransparentPointDismiss, cancel;

        /**
         * The notification id is the request code, and FLAG_UPDATE_CURRENT replaces extras of a
         * matching pending intent, so the id and the action string keep them apart.
         */
        public PendingIntent createPendingIntent(Context context, int notificationId, Bundle extra) {

            Intent intent = new Intent(context, NeshanNotificationService.class);
            intent.putExtra("notificationId", notificationId);

            if (extra != null) {
                // The bundle is nested under extraKey, where onHandleIntent looks for playerId,
                // title or address.
                intent.putExtra(getExtraKey(), extra);
            }

            intent.setAction(toString());

            return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * This is the key under which the optional bundle is nested in each pending intent.
     */
    public static String extraKey = "more";

    public static String getExtraKey() {
        return extraKey;
    }

    public NeshanNotificationService() {
        super("NeshanNotificationService");
    }

    public String token;
    public String city;
    public int userId;


    public final void showPersonActivity(int playerId, String title) {
        Intent intent = new Intent(this, MainActivity2.class);
        // The flags clear the existing task, so MainActivity2 starts fresh with the showPerson
        // action. NEW_TASK is required when an activity is started from a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("action", "showPerson");
        intent.putExtra("playerId", playerId);
        intent.putExtra("title", title);

        startActivity(intent);
    }

    public final void sendLocationReport(final int playerId) {
        loadUserInfo();
        Location location = ODLocationService.getLastKnownLocation(this);
        // Without a last known location the report is sent without a location.
        if (location == null) {
            sendWithoutLocation(playerId);
            return;
        }
        // The call is queued and returns at once, and the outcome arrives later on the callback.
        ServiceFactory.getWhereIsService().sendLocation(userId, token, city, playerId, location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getTime()).enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only a 2xx reply records the send time, in the WhereIs preferences under send_
                // plus the player id, for example send_42.
                if (response != null && response.code() >= 200 && response.code() < 300) {
                    SharedPreferences.Editor editor = getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit();
                    editor.putLong("send_" + playerId, System.currentTimeMillis());
                    editor.apply();
                }
            }
        });
    }

    public static void broadcastWhereIs(Context context) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("where-is");
        context.sendBroadcast(broadcastIntent);
    }

    public final void sendWithoutLocation(final int playerId) {
        loadUserInfo();
        // Minus one for longitude, latitude, accuracy and time marks that no location is known.
        ServiceFactory.getWhereIsService().sendLocation(userId, token, city, playerId, -1.0, -1.0, -1.0, -1L).enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }
        });
    }

    public final void updateWhereIsStatus(int playerId, ConfirmAnswer status) {
        loadUserInfo();
        ServiceFactory.getWhereIsService().updateStatus(userId, token, city, playerId, status).enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }
        });
    }

    /**
     * Refreshes the fields that every server call uses, from the profile and the stored login
     * token; the city is fixed to tehran.
     */
    public final void loadUserInfo() {
        UserProfile profile = UserProfile.getInstance(this);
        userId = profile.getPlayerId();
        token = AppUtils.getLoginToken(this);
        city = "tehran";
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // The action must be one of the enum names, because any other string makes valueOf throw.
        ServiceAction action = ServiceAction.valueOf(intent.getAction());
        // A missing id yields 0, which skips the cancel below.
        int id = intent.getIntExtra("notificationId", 0);

        if (id > 0) {
            NotificationHelper.cancelNotification(this, id);
        }

        // Id 50 is the stop-detected approve notification, so cancelling that notification also
        // snoozes its reminder.
        if (id == 50 && action == ServiceAction.cancel) {
            snoozeUpdateReminder();
        }

        switch (action) {
            case installUpdate:
                // The bundle's address is the local path of the APK to install.
                Bundle bundle = intent.getBundleExtra(extraKey);
                installApk(bundle.getString("address"));
                break;

            case acceptWhereIS:
                int playerId = intent.getBundleExtra(extraKey).getInt("playerId");
                updateWhereIsStatus(playerId, ConfirmAnswer.Accept);
                // Accept, Always and send also announce where-is with a broadcast, while reject
                // and no-send do not.
                broadcastWhereIs(this);
                break;

            case rejectWhereIs:
                playerId = intent.getBundleExtra(extraKey).getInt("playerId");
                updateWhereIsStatus(playerId, ConfirmAnswer.Reject);
                break;

            case alwaysWhereIs:
                playerId = intent.getBundleExtra(extraKey).getInt("playerId");
                updateWhereIsStatus(playerId, ConfirmAnswer.Always);
                broadcastWhereIs(this);
                break;

            case sendWhereIs:
                playerId = intent.getBundleExtra(extraKey).getInt("playerId");
                sendLocationReport(playerId);
                broadcastWhereIs(this);
                break;

            case noSendWhereIs:
                playerId = intent.getBundleExtra(extraKey).getInt("playerId");
                sendWithoutLocation(playerId);
                break;

            case showWhereIs:
                playerId = intent.getBundleExtra(extraKey).getInt("playerId");
                String title = intent.getBundleExtra(extraKey).getString("title");
                showPersonActivity(playerId, title);
                break;

            // This applies the same 30-day snooze as the cancel case for id 50.
            case approveTransparentPointDismiss:
                snoozeUpdateReminder();
                break;

            default:
                break;
        }
    }

    public final void installApk(String path) {
        // Invalid paths and missing files are ignored without any message.
        if (!StringUtils.isValidPath(path)) return;
        File file = new File(path);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String packageName = getApplicationContext().getPackageName();
            // The authority is the package name plus .provider, and getUriForFile succeeds only if
            // a FileProvider with that authority is declared.
            intent.setDataAndType(FileProvider.getUriForFile(this, packageName + ".provider", file), "application/vnd.android.package-archive");
            // This lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    /**
     * Sets the stored dismiss time to 30 days past the moment this runs, for example the same
     * clock time one month ahead in a 30-day month.
     */
    public final void snoozeUpdateReminder() {
        TravelStateStore store = TravelStateStore.getInstance(this);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, 30);
        store.setDismissApproveTime(cal.getTimeInMillis());
    }
}
