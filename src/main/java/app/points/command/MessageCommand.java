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

/**
 * A pushed notification, optionally limited to users within a radius of a point.
 */
public class MessageCommand extends Command {

    public final Message2 message;

    public MessageCommand(Context context, JSONObject data) {
        super(context);
        message = NotificationFactory.fromJson(context, data);
    }

    @Override
    public void execute() {
        // A failed parse leaves message null and the command does nothing.
        if (message == null) return;
        if (message.needsLocation) {
            final LocationTracker tracker =
                    LocationTracker.getInstance(context, MapView.PROJECTION);
            tracker.addListener(
                    (location, pos) -> {
                        if (pos != null) {

                            // Built as (lat, lng), while point positions elsewhere put longitude
                            // first; both must match what haversineDistance expects.
                            final MapPos messageLocation = new MapPos(message.lat, message.lng);

                            if (message.radius > GeoUtils.haversineDistance(messageLocation, pos)) {
                                showMessage();
                            }
                        }
                        // Returning true on every fix; each fix inside the radius shows the
                        // message again.
                        return true;
                    });
            tracker.start();
        } else {
            showMessage();
        }
    }

    public final void showMessage() {
        // Disabled messages are neither stored nor shown.
        if (!message.enabled) return;
        if (message.persistent != null) {
            (new MessageStore(context)).addMessage(message);
        }
        NotificationHelper.showIfEnabled(context, message);
    }
}
