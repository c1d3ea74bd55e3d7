/*
 * Shows a notification asking the user to review or submit points near a detected stop. onReceive
 * reads the stop coordinates from the intent. Users with no id, or with level 1 or lower, get the
 * notification straight away. For other users it fetches point errors for that spot and hands the
 * call to ApproveCallback with this receiver and the coordinates. showNotification picks the
 * review screen when error entities exist, or the submission screen when nearby points are
 * counted, and posts nothing when the count is zero.
 */
package org.zenvevex.neshan.tools.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.List;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.nearby.NearbyPointCounter;
import org.zenvevex.neshan.tools.Analytics;
import org.zenvevex.neshan.tools.GraphicsUtils;
import org.zenvevex.neshan.tools.NotificationUtil;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.store.PointErrorStore;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

public class StopDetectedApproveNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Show the transparent approve notification when a stop is detected.
        Analytics.getInstance(context).trackEvent("Receiver", "NeshanNotification", "Receive");
        double scrollX = intent.getDoubleExtra("X", 0.0d);
        double scrollY = intent.getDoubleExtra("Y", 0.0d);
        // Only X is tested: a zero X replaces both coordinates with a fixed default pair, even
        // when Y was set.
        if (scrollX == 0.0d) {
            // Fall back to a default location.
            scrollX = 6630273.251821396d;
            scrollY = 4343369.589098346d;
        }
        PointErrorStore pointErrorStore = PointErrorStore.getInstance(context);
        // Only users with a positive id and a level above 1 trigger the network fetch.
        if (pointErrorStore.getUserId() <= 0 || pointErrorStore.getUserLevel() <= 1) {
            showNotification(context, scrollX, scrollY, null);
        } else {
            DatabaseHelper.getInstance().fetchPointErrors(GraphicsUtils.getUserToken(context), scrollX, scrollY).enqueue(new ApproveCallback(this, context, scrollX, scrollY));
        }
    }

    final void showNotification(Context context, double scrollX, double scrollY, List<PointErrorsEntity> list) {
        int count = 0;
        Bundle extras = null;
        boolean hasEntities = false;
        // A null or empty list falls back to a local nearby-point lookup; count stays 0 when that
        // bundle is null or empty.
        if (list == null || list.size() == 0) {
            extras = NearbyPointCounter.findNearbyPoints(context, scrollX, scrollY);
            if (extras != null && extras.size() > 0) {
                count = extras.getInt("count");
            }
        } else {
            hasEntities = true;
            count = list.size();
        }
        // With no entities and no nearby points, for example an empty list and a zero "count", no
        // notification is posted.
        if (count > 0) {
            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(268484608);
            // The entity path opens the review screen with the entities as an array; the count
            // path forwards the whole nearby bundle and opens the submission screen.
            if (hasEntities) {
                intent.putExtra("entity_list", (PointErrorsEntity[]) list.toArray(new PointErrorsEntity[list.size()]));
                intent.putExtra("open", "PointErrorReviewActivity");
            } else {
                intent.putExtras(extras);
                intent.putExtra("open", "PointSubmissionActivity");
            }
            intent.putExtra("isStopDetectApprovePoint", true);
            intent.putExtra("X", scrollX);
            intent.putExtra("Y", scrollY);
            // Request code 50 is the same value as the notification id set below.
            PendingIntent dismiss = NotificationAction.approveTransparentPointDismiss.getPendingIntent(context, 50);
            NotificationCompat.Action dismissAction = new NotificationCompat.Action(R.drawable.ic_action_close, context.getString(R.string.notification_not_show_till_some_hours), dismiss);
            TaskStackBuilder builder = TaskStackBuilder.create(context);
            builder.addNextIntent(intent);
            // FLAG_ONE_SHOT lets this pending intent fire only once.
            PendingIntent showOnMap = builder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Action showOnMapAction = new NotificationCompat.Action(R.drawable.ic_action_done, context.getString(R.string.notification_open_review), showOnMap);
            PointErrorStore pointErrorStore = PointErrorStore.getInstance(context);
            NotificationUtil.notify(
                    context,
                    new NotificationBuilder(
                            context.getString(R.string.notification_transparent_approve_title, new Object[]{pointErrorStore.getDisplayName()}),
                            context.getString(R.string.notification_transparent_approve_desc)
                    )
                            .addAction(dismissAction)
                            .addAction(showOnMapAction)
                            .setId(50)
                            .setSound(Uri.parse("android.intent.extra.ringtone.SHOW_SILENT"))
                            .setLights(R.color.theme_color, 350, 350)
                            .setLink(NotificationLinkType.manual, intent)
                            .setTimeout(60)
                            .build());
        }
    }
}
