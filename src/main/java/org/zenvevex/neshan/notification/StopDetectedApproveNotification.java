/*
 * Handles a broadcast carrying stop coordinates X and Y. For signed-in users above level 1, it
 * asks the server for point errors at that spot. The reply, or its failure, reaches
 * showApproveNotification. That method offers a review of the returned errors or, when there are
 * none, submission of nearby points found locally. If anything is found it posts notification 50
 * with a dismiss button and an open button, then moves the next approve time 60 hours ahead. The
 * dismiss button goes to NeshanNotificationService, which cancels notification 50 and sets that
 * time 30 days ahead.
 */
package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.carto.core.MapPos;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.core.AppUtils;
import app.core.NotificationHelper;
import app.data.ServiceFactory;
import app.map.PointQuery;
import app.message.NotificationBuilder;
import app.profile.UserProfile;
import app.travel.TravelStateStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

public class StopDetectedApproveNotification extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Missing coordinates default to 0.
        final double x = intent.getDoubleExtra("X", 0);
        final double y = intent.getDoubleExtra("Y", 0);

        UserProfile profile = UserProfile.getInstance(context);
        // Nothing happens for users without a player id or at level 1 or below.
        if (profile.getPlayerId() > 0 && profile.getUserLevel() > 1) {

            String mToken = AppUtils.getLoginToken(context);

            ServiceFactory.getNeshanService().getPointErrors(mToken, x, y).enqueue(new Callback<ArrayList<PointErrorsEntity>>() {
                @Override
                public void onFailure(Call<ArrayList<PointErrorsEntity>> call, Throwable t) {
                    t.printStackTrace();
                    // On failure the nearby search runs around the reported coordinates.
                    showApproveNotification(context, x, y, null);
                }

                @Override
                public void onResponse(Call<ArrayList<PointErrorsEntity>> call, Response<ArrayList<PointErrorsEntity>> response) {
                    // A null response or body is handled the same way as a failure.
                    if (response != null && response.body() != null)
                        showApproveNotification(context, x, y, response.body());
                    else
                        showApproveNotification(context, x, y, null);
                }
            });
        }

    }

    public final void showApproveNotification(Context context, double x, double y, ArrayList<PointErrorsEntity> entities) {
        boolean isEditTab = false;
        int pointIdsSize = 0;
        ArrayList<Integer> pointIds = null;

        // Server errors take priority: a non-empty list selects the review target and skips the
        // local search.
        if (entities != null && entities.size() != 0) {
            isEditTab = true;
            pointIdsSize = entities.size();
        } else {
            // This runs only when the server gave nothing, and an empty result here means no
            // notification and no postponement.
            pointIds = PointQuery.findNearbyPointIds(context, new MapPos(x, y));
            pointIdsSize = pointIds.size();
        }

        if (pointIdsSize > 0) {
            Intent openPointSubmissionIntent = new Intent(context, SplashScreenActivity.class);
            openPointSubmissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            openPointSubmissionIntent.putExtra("action", "open");
            // The extras differ by target. Errors go as a Parcelable list and nearby ids as an
            // ArrayList of integers, both under entity_list, so the opened activity must read the
            // type that matches target.
            if (isEditTab) {
                openPointSubmissionIntent.putParcelableArrayListExtra("entity_list", entities);
                openPointSubmissionIntent.putExtra("target", "PointErrorReviewActivity");
            } else {
                openPointSubmissionIntent.putExtra("entity_list", pointIds);
                openPointSubmissionIntent.putExtra("target", "PointSubmissionActivity");
            }
            openPointSubmissionIntent.putExtra("isStopDetectApprovePoint", true);
            openPointSubmissionIntent.putExtra("X", x);
            openPointSubmissionIntent.putExtra("Y", y);

            // Id 50 matches the notification id set below, so pressing this cancels this very
            // notification and triggers the 30-day snooze in NeshanNotificationService.
            PendingIntent approveHidePendingIntent = NeshanNotificationService.ServiceAction.approveTransparentPointDismiss.createPendingIntent(context, 50, null);

            NotificationCompat.Action approveHideAction = new NotificationCompat.Action(R.drawable.ic_action_close, context.getString(R.string.notification_not_show_till_some_hours), approveHidePendingIntent);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(openPointSubmissionIntent);

            // FLAG_ONE_SHOT lets this pending intent fire only once.
            PendingIntent openPointSubmissionPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Action openPointSubmissionAction = new NotificationCompat.Action(R.drawable.ic_action_done, context.getString(R.string.notification_open_review), openPointSubmissionPendingIntent);

            NotificationBuilder builder = new NotificationBuilder(context.getString(R.string.notification_transparent_approve_title), context.getString(R.string.notification_transparent_approve_desc));
            builder.addActionButton(approveHideAction);
            builder.addActionButton(openPointSubmissionAction);
            builder.setNotificationId(50);
            builder.setImageUri(Uri.parse("android.resource://" + context.getPackageName() + "/2131689477"));
            builder.setRgb(context.getResources().getColor(R.color.theme_color), 350, 350);
            builder.setIntent(openPointSubmissionIntent);
            // The notification is dismissed automatically after one minute.
            builder.setPriority(1);

            NotificationHelper.showIfEnabled(context, builder.build());

            // Postponing happens only after a notification has been posted.
            postponeApproveNotification(context);
        }
    }

    /**
     * Sets the approve dismiss time to now plus 60 hours; a stop handled at noon moves it two and
     * a half days later, to midnight.
     */
    public final void postponeApproveNotification(Context context) {
        TravelStateStore store = TravelStateStore.getInstance(context);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(new Date());
        rightNow.add(Calendar.HOUR, 60);
        store.setDismissApproveTime(rightNow.getTimeInMillis());
    }
}
