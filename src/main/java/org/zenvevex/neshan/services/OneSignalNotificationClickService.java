/*
 * Handles a tap on a pushed notification. It reports the open to the OneSignal API and cancels the
 * posted notification. It then turns the "action" extra into a NotificationAction and starts the
 * intent that action builds from the "uri" extra. A missing or unknown action ends the work after
 * the report and the cancel.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.NotificationManagerCompat;

import app.message.NotificationAction;
import app.network.HttpClient;

public class OneSignalNotificationClickService extends IntentService {

    public OneSignalNotificationClickService() {
        super("OneSignalNotificationClickService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Assumes the intent carries extras; a missing "action" or an unknown name is rejected
        // before any activity starts.
        String action = intent.getExtras().getString("action");
        String uri = intent.getExtras().getString("uri");

        String notificationID = intent.getExtras().getString("notification_id");
        // The receipt and the cancel run before the action checks, so they happen even for taps
        // that open nothing.
        postOpenedReceipt(getBaseContext(), notificationID);
        // The pushed notification is posted under its push id as tag.
        NotificationManagerCompat.from(getBaseContext()).cancel(notificationID, 0);

        if (action == null)
            return;
        NotificationAction act;
        try {
            // valueOf needs the exact enum constant name, case included.
            act = NotificationAction.valueOf(action);
        } catch (IllegalArgumentException e) {
            return;
        }
        Intent actIntent = act.buildIntent(getBaseContext(), uri);

        // An action may build no intent, in which case the tap only reports and dismisses.
        if (actIntent != null) {
            actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(actIntent);
        }
    }

    private void postOpenedReceipt(Context context, String notificationID) {
        HttpClient.requestJson("https://onesignal.com/api/v1/notifications/" + notificationID, buildReceiptParams(context), null, null);
    }

    private Map<String, String> buildReceiptParams(Context context) {
        Map<String, String> params = new HashMap<>();
        // The app id and player id come from the preferences file named after the OneSignal class;
        // if either is missing, a null value goes into the map.
        params.put("module", getPrefs(context).getString("GT_APP_ID", null));
        params.put("player_id", getPrefs(context).getString("GT_PLAYER_ID", null));
        params.put("opened", "true");
        return params;
    }

    /**
     * The file name is the simple name of the OneSignal class, opened private to the app.
     */
    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(OneSignal.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
