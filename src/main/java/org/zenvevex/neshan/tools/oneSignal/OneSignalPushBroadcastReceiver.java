/*
 * Receives OneSignal push broadcasts and parses the "a" object inside the "custom" JSON into a
 * NotificationPayload tagged with the "i" notification id. Payloads whose latitude, longitude and
 * radius add up to a nonzero value wait for a position from LocationTracker through
 * PushDataCallback. All other payloads are handled at once by handlePayload. Any parse or lookup
 * exception is caught and printed, and the push is dropped.
 */
package org.zenvevex.neshan.tools.oneSignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.tools.Analytics;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.NotificationUtil;
import org.zenvevex.neshan.tools.notification.NotificationParser;
import org.zenvevex.neshan.tools.notification.NotificationPayload;
import org.zenvevex.neshan.tools.notification.NotificationSender;

public class OneSignalPushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Analytics.getInstance(context).trackEvent("Receiver", "OneSignal", "Receive");
        Bundle bundle = intent.getBundleExtra("data");
        try {
            JSONObject customBundle = new JSONObject(bundle.getString("custom"));
            String notificationId = customBundle.getString("i");
            // Pushes without an "a" key are ignored after the id is read.
            if (customBundle.has("a")) {
                NotificationPayload payload = NotificationParser.parse(new JSONObject(customBundle.getString("a")));
                payload.setNotificationId(notificationId);
                if (payload == null) {
                    return;
                }
                // A targeted location needs the current position before the payload is handled.
                if (payload.getLatitude() + payload.getLongitude() + payload.getRadius() != 0.0d) {
                    LocationTracker tracker = LocationTracker.getInstance(context, MapView.locationSettings);
                    tracker.setCallback(new PushDataCallback(this, context, payload));
                    tracker.start();
                    return;
                }
                handlePayload(context, payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing and sending are independent, so a payload may be shown, sent, both or neither;
     * sending also requires non-null send data.
     */
    final void handlePayload(Context context, NotificationPayload notificationPayload) {
        if (notificationPayload.shouldNotify()) {
            NotificationUtil.showPushNotification(context, notificationPayload);
        }
        if (notificationPayload.shouldSend() && notificationPayload.getSendData() != null) {
            NotificationSender.getInstance(context).send(notificationPayload);
        }
    }
}
