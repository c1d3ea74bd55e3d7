/*
 * Handles taps on push notifications. It first reports the open to the OneSignal REST API, using
 * the app and player ids kept in OneSignal's preferences. It then maps the "action" extra to a
 * NotificationLinkType and starts a matching activity. Link types tied to a specific app package
 * end without starting anything when that package is not installed.
 */
package org.zenvevex.neshan.tools.oneSignal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.onesignal.al;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.tools.GraphicsUtils;
import org.zenvevex.neshan.tools.http.HttpClient;
import org.zenvevex.neshan.tools.notification.NotificationLinkType;

public class OneSignalNotificationClickService extends IntentService {

    public OneSignalNotificationClickService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The "action" extra must name a NotificationLinkType constant; "uri" is either a full
        // link or an app id, depending on that type.
        String actionJson = intent.getExtras().getString("action");
        String uri = intent.getExtras().getString("uri");
        String notificationId = intent.getExtras().getString("notification_id");

        // Report the opened notification to OneSignal.
        reportNotificationOpened(getBaseContext(), notificationId);

        // Detect type of the notification.
        NotificationLinkType linkType = NotificationLinkType.valueOf(actionJson);
        Intent action = null;
        // valueOf above throws IllegalArgumentException for a name outside the enum. A type with
        // no case here leaves action null, so nothing is started.
        switch (linkType) {
            case open:
                action = new Intent(this, MainActivity.class);
                break;
            case intent:
                // The intent and web cases build the same thing, a VIEW intent with the parsed uri
                // as data.
                action = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                break;
            case web:
                action = new Intent(Intent.ACTION_VIEW);
                action.setData(Uri.parse(uri));
                break;
            case market:
                action = new Intent(Intent.ACTION_VIEW);
                action.setData(Uri.parse("bazaar://details?id=" + uri));
                action.setPackage("com.farsitel.bazaar");
                // Returns before startActivity because an intent pinned to an absent package
                // resolves to no activity, and startActivity would throw
                // ActivityNotFoundException.
                if (!GraphicsUtils.isPackageInstalled(getBaseContext(), "com.farsitel.bazaar")) {
                    return;
                }
                break;
            case comment:
                // Same details link as market, but with EDIT instead of VIEW.
                action = new Intent(Intent.ACTION_EDIT);
                action.setData(Uri.parse("bazaar://details?id=" + uri));
                action.setPackage("com.farsitel.bazaar");
                if (!GraphicsUtils.isPackageInstalled(getBaseContext(), "com.farsitel.bazaar")) {
                    return;
                }
                break;
            case telegram:
                action = new Intent(Intent.ACTION_VIEW);
                action.setData(Uri.parse(uri));
                action.setPackage("org.telegram.messenger");
                if (!GraphicsUtils.isPackageInstalled(getBaseContext(), "org.telegram.messenger")) {
                    return;
                }
                break;
            case instagram:
                action = new Intent(Intent.ACTION_VIEW);
                action.setData(Uri.parse(uri));
                action.setPackage("com.instagram.android");
                if (!GraphicsUtils.isPackageInstalled(getBaseContext(), "com.instagram.android")) {
                    return;
                }
                break;
        }

        if (action != null) {
            // NEW_TASK is required when starting an activity from a service context rather than
            // from an activity.
            action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(action);
        }
    }

    /**
     * Report an opened notification for OneSignal.
     *
     * @param context        : The context used to read OneSignal's preferences.
     * @param notificationId : The OneSignal notification id.
     */
    private void reportNotificationOpened(Context context, String notificationId) {
        // Create an onesignal url for reporting opened notification.
        String url = "https://onesignal.com/api/v1/notifications/" + notificationId;

        // Parameters for making the request.
        Map<String, String> params = buildReportParams(context);

        // The open is reported before the link is resolved, so it is sent even when the target app
        // turns out to be missing.
        HttpClient.request(url, params, null, null);
    }

    /**
     * The parameters needed for making the notification opened request to OneSignal.
     */
    private Map<String, String> buildReportParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        // Either value is null when OneSignal has not stored that key yet.
        params.put("module", getOneSignalPrefs(context).getString("GT_APP_ID", null));
        params.put("player_id", getOneSignalPrefs(context).getString("GT_PLAYER_ID", null));
        params.put("opened", "true");
        return params;
    }

    /**
     * Get OneSignal's preference object.
     */
    private SharedPreferences getOneSignalPrefs(Context context) {
        // The preference file name is taken from al's simple class name rather than a literal.
        return context.getSharedPreferences(al.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
