/*
 * Receives Firebase Cloud Messaging data messages, turns them into app messages and decides
 * whether to post them. A message tied to a position is shown only when the device lies within its
 * radius. The check uses a fresh fix from the location tracker when GPS is on, or the last saved
 * position otherwise. Other messages go straight to saveAndShowNotification, which stores messages
 * carrying extra JSON and drops repeats. A new registration token is saved in preferences and sent
 * to the server.
 */
package org.zenvevex.neshan.notification;

import android.content.Context;
import android.os.Handler;

import com.carto.core.MapPos;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import app.core.AppUtils;
import app.core.NotificationHelper;
import app.location.CacheScope;
import app.location.LocationTracker;
import app.map.GeoUtils;
import app.map.GpsSettingsChecker;
import app.map.PrefsStore;
import app.message.Message2;
import app.message.MessageStore;
import app.message.NotificationFactory;

import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;

public class FCMReceiverService extends FirebaseMessagingService {
    /**
     * It is created in onCreate on the service's main thread, so anything posted through it runs
     * there.
     */
    public Handler mainHandler;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            String from = remoteMessage.getFrom();
            // Messages without a data payload are ignored.
            if (remoteMessage.getData().size() != 0) {
                JSONObject data = new JSONObject(remoteMessage.getData());
                Message2 msg = NotificationFactory.create(getBaseContext(), data);
                if (msg != null) {
                    // The sender id from getFrom is kept on the message as its FCM id.
                    msg.fcmMessageId = from;
                    if (msg.hasPosition) {
                        showOrDeferNotification(msg);
                    } else {
                        saveAndShowNotification(getBaseContext(), msg);
                    }
                }
            }
        } catch (Throwable ignore) {
            // Any failure while parsing or showing is printed and swallowed, so it does not escape
            // the service.
            ignore.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            // The token is cached before it is sent, so it stays saved even if sending fails;
            // exceptions here are ignored.
            PrefsStore.getInstance(getApplicationContext())
                    .putString2(CacheScope.General, "FCM_TOKEN", token);
            AppUtils.sendTokenToServer(getApplicationContext(), token);
        } catch (Throwable tr){
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler();
    }

    /**
     * Uses a fresh location when GPS is enabled, otherwise the last saved position.
     */
    public final void showOrDeferNotification(Message2 msg) {
        LocationTracker lt = LocationTracker.getInstance(getBaseContext(), MapView.PROJECTION);

        if (GpsSettingsChecker.isGpsEnabled(getApplicationContext())) {
            lt.addListener((loc, pos) -> {
                showIfNearby(msg, pos);
                return true;
            });
            // onMessageReceived runs on a background thread, so the tracker is started on the main
            // thread through mainHandler.
            mainHandler.post(lt::start);
        } else {
            MapPos pos = lt.getSavedPosition();
            if (pos != null) {
                showIfNearby(msg, pos);
            }
        }
    }

    /**
     * Shows the message only when the given position is within its radius.
     */
    public final void showIfNearby(Message2 msg, MapPos position) {
        if (position == null) {
            return;
        }

        // The message position is WGS84 (x = longitude); haversineDistance takes map positions.
        MapPos notifPos = MapView.PROJECTION.fromWgs84(new MapPos(msg.posX, msg.posY));
        // The message is shown only when the radius is strictly greater than the distance; with
        // radius 500 and distance 500, nothing is shown.
        if (msg.radius > GeoUtils.haversineDistance(notifPos, position)) {
            saveAndShowNotification(getBaseContext(), msg);
        }
    }

    /**
     * Messages with extra data are stored once; a stored duplicate is not shown again.
     */
    public final void saveAndShowNotification(Context context, Message2 msg) {
        if (msg.jsonObject != null) {
            MessageStore store = new MessageStore(context);
            boolean isDuplicate = false;
            List<Message2> messages = store.getMessages();
            for (Message2 m : messages) {
                // Equal message text, title and model mark a duplicate, and the first match stops
                // the scan.
                if (m.message.equals(msg.message) && m.title.equals(msg.title) && m.model.equals(msg.model)) {
                    isDuplicate = true;
                    break;
                }
            }
            if (!isDuplicate) {
                // The value the store returns becomes the notification id, so the stored message
                // and the shown one share an id.
                msg.notificationId = new MessageStore(context).addMessage(msg);
                NotificationHelper.showIfEnabled(context, msg);
            }

        } else {
            // Messages without extra JSON are shown every time and are never stored.
            NotificationHelper.showIfEnabled(context, msg);
        }
    }

}
