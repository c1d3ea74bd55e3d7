/*
 * Runs a message command. The message built by NotificationFactory is shown right away, or, when
 * it has a position, only once the device is within its radius. Location comes from the shared
 * LocationTracker, and showMessage may store the message before posting the notification.
 */
package app.points.command;

import android.content.Context;

import com.carto.core.MapPos;

import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;

import app.core.NotificationHelper;
import app.location.LocationTracker;
import app.map.GeoUtils;
import app.message.Message2;
import app.message.MessageStore;
import app.message.NotificationFactory;

public class MessageCommand extends Command {

    public final Message2 message;

    public MessageCommand(Context context, JSONObject data) {
        super(context);
        // execute checks for a null message and then does nothing.
        message = NotificationFactory.create(context, data);
    }

    @Override
    public void execute() {
        if (message == null) return;
        if (message.hasPosition) {
            final LocationTracker tracker =
                    LocationTracker.getInstance(context, MapView.PROJECTION);
            // The listener stays registered and calls showMessage on every fix inside the radius,
            // not just the first.
            tracker.addListener(
                    (location, pos) -> {
                        if (pos != null) {

                            // The message position is WGS84 (x = longitude); haversineDistance
                            // takes both positions in the map projection, like the tracker's.
                            final MapPos messageLocation = MapView.PROJECTION.fromWgs84(new MapPos(message.posX, message.posY));

                            // Shows the message only when the distance is strictly less than the
                            // radius; a fix exactly on the edge does not show it.
                            if (message.radius > GeoUtils.haversineDistance(messageLocation, pos)) {
                                showMessage();
                            }
                        }
                        return true;
                    });
            tracker.start();
        } else {
            showMessage();
        }
    }

    public final void showMessage() {
        // Messages with show false are dropped. With store true they are saved to MessageStore
        // before the notification is posted.
        if (!message.show) return;
        if (message.store) {
            (new MessageStore(context)).addMessage(message);
        }
        NotificationHelper.showIfEnabled(context, message);
    }
}
