/*
 * Names what happens when a notification is tapped, and turns a Message2 into the matching Intent
 * or PendingIntent. createPendingIntent picks one of three routes from fcmMessageId and action.
 * Only the first route calls resolveIntent; the other two pass the action name and uri as extras
 * to a click service. resolveIntent maps each constant to an Intent. It returns null for none and
 * when a required app package is missing, and passes the caller's intent through for manual.
 */
package app.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.TaskStackBuilder;

import app.core.AppUtils;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.services.FCMClickService;
import org.zenvevex.neshan.services.NeshanNotificationClickService;

public enum NotificationAction {
    open,
    intent,
    web,
    instagram,
    telegram,
    market,
    allMarket,
    comment,
    none, manual;

    public PendingIntent createPendingIntent(Context context, Message2 message) {
        Intent intent = null;
        // This branch is for messages without fcmMessageId whose action is manual or none. For
        // none, resolveIntent returns null, so no PendingIntent is made. For manual, the message's
        // own intent is used, and it too may be null.
        if (message.fcmMessageId == null && (message.action == manual || message.action == none)) {
            intent = resolveIntent(context, message.intent, message.uri);
            if (intent == null) return null;
            intent.putExtra("notification_id", message.notificationId);
            TaskStackBuilder builder = TaskStackBuilder.create(context);
            builder.addNextIntent(intent);
            // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent once.
            return builder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        } else if (message.fcmMessageId != null) {
            intent = new Intent(context, FCMClickService.class);
            intent.putExtra("action", message.action.toString());
            intent.putExtra("uri", message.uri);
            // This extra is the string message id, while the other two branches put the int
            // notificationId.
            intent.putExtra("notification_id", message.fcmMessageId);
            // Extras are ignored when Android matches PendingIntents. A fresh millisecond action
            // makes each Intent distinct, so two notifications sharing request code 0 do not reuse
            // one PendingIntent.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            // With action none, FLAG_NO_CREATE returns an existing matching PendingIntent or null
            // and never creates one. Any other action gets a one-shot PendingIntent.
            return PendingIntent.getService(context, 0, intent, message.action != none ? PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_NO_CREATE);
        } else {
            // Reached only when fcmMessageId is null and the action is neither manual nor none.
            // The none-versus-one-shot test below therefore always picks FLAG_ONE_SHOT.
            intent = new Intent(context, NeshanNotificationClickService.class);
            intent.putExtra("action", message.action.toString());
            intent.putExtra("uri", message.uri);
            intent.putExtra("notification_id", message.notificationId);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            return PendingIntent.getService(context, 0, intent, message.action != none ? PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_NO_CREATE);
        }
    }

    public Intent buildIntent(Context context, String uri) {
        // The intent argument is null, so manual yields null here.
        return resolveIntent(context, null, uri);
    }

    public Intent resolveIntent(Context context, Intent intent, String uri) {
        // manual has no case, so it skips the switch and returns the caller's intent unchanged.
        // Every listed case except none replaces that argument.
        switch (this) {
            case open:
                intent = new Intent(context, SplashScreenActivity.class);
                break;
            case intent:
                // intent and web produce the same VIEW Intent on the parsed uri; they differ only
                // in whether the data is set by constructor or by setData.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                break;
            case web:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                break;
            case market:
                intent = new Intent(Intent.ACTION_VIEW);
                // Here uri is a package id, appended as the id value of a store details URI. The
                // Intent is pinned to one store app.
                intent.setData(Uri.parse("bazaar://details?id=" + uri));
                intent.setPackage("com.farsitel.bazaar");
                // The Intent is built first, but null is returned when AppUtils.isAppInstalled
                // reports the store app missing. The caller must handle null.
                if (!AppUtils.isAppInstalled(context, "com.farsitel.bazaar"))
                    return null;
                break;
            case allMarket:
                // No package is set, so any app that handles the market scheme may answer.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + uri));
                break;
            case comment:
                // Same details URI and package as market, but with ACTION_EDIT instead of VIEW.
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(Uri.parse("bazaar://details?id=" + uri));
                intent.setPackage("com.farsitel.bazaar");
                if (!AppUtils.isAppInstalled(context, "com.farsitel.bazaar"))
                    return null;
                break;
            case telegram:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                intent.setPackage("org.telegram.messenger");
                if (!AppUtils.isAppInstalled(context, "org.telegram.messenger"))
                    return null;
                break;
            case instagram:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                intent.setPackage("com.instagram.android");
                if (!AppUtils.isAppInstalled(context, "com.instagram.android"))
                    return null;
                break;
            case none:
                return null;
        }
        return intent;
    }
}
