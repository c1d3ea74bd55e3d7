/*
 * Handles incoming pushes by parsing their extra data into a NotificationPayload tagged with the
 * push id. The payload is shown at once, or, when it asks for location, only after one location
 * fix puts the user inside its radius. showNotification acts only when display is set: it draws
 * the notification if there is an action, and it always passes the payload to NotificationHandler.
 */
package org.zenvevex.neshan.receiver;

import android.content.Context;
import android.location.Location;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.handler.NotificationHandler;
import org.zenvevex.neshan.notification.NotificationDisplayer;
import org.zenvevex.neshan.notification.NotificationParser;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.tools.CurrentLocation;
import com.carto.core.MapPos;

public class OneSignalPushReceiver2 extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        try {
            final String notificationId = notification.payload.notificationID;

            // Pushes without extra data are dropped silently.
            if (notification.payload.additionalData != null) {
                JSONObject data = notification.payload.additionalData;
                final NotificationPayload payload = NotificationParser.parse(getBaseContext(), data);
                if (payload != null) {
                    // Copied onto the payload so later handling can refer to the push it came
                    // from.
                    payload.notificationId = notificationId;

                    if (payload.useLocation) {
                        CurrentLocation loc = CurrentLocation.getInstance(getBaseContext(), MapView.projection);
                        loc.addListener(new CurrentLocation.LocationListener2() {
                            @Override
                            public boolean onLocation(Location location, MapPos mapPos) {
                                // The listener unregisters itself on its first callback, so one
                                // fix is checked and the notification is shown at most once.
                                CurrentLocation.getInstance(getBaseContext(), MapView.projection).removeListener(this);
                                // Show only when the user is within the payload's radius of the target
                                if (mapPos != null) {
                                    MapPos target = new MapPos(payload.targetX, payload.targetY);
                                    // The comparison is strict: with radius 500 and a distance of
                                    // exactly 500, nothing is shown.
                                    if (payload.radius > target.distanceFromPoint(mapPos)) {
                                        showNotification(getBaseContext(), payload);
                                    }
                                }

                                return false;
                            }
                        });
                        loc.start();
                    } else {
                        showNotification(getBaseContext(), payload);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true, even after an exception, tells the OneSignal extender service not to
        // display its own notification, so display is left to showNotification.
        return true;
    }

    private void showNotification(Context context, NotificationPayload payload) {
        // A payload with display off is neither drawn nor handled.
        if (payload.display) {
            // Without an action only the handler runs, so no visible notification is posted.
            if (payload.action != null) {
                new NotificationDisplayer(context).show(payload);
            }
            NotificationHandler.handle(context, payload);
        }
    }
}
