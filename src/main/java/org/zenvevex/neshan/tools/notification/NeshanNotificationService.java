/*
 * Handles notification action intents in the background. Every intent first cancels the
 * notification whose id came in the "notificationId" extra, and the approve-transparent-point
 * dismiss action also pushes the approve notification back by 30 days through OdMatrixManager.
 */
package org.zenvevex.neshan.tools.notification;

import android.app.IntentService;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

import org.zenvevex.neshan.odmatrix.OdMatrixManager;
import org.zenvevex.neshan.tools.NotificationUtil;

public class NeshanNotificationService extends IntentService {

    public NeshanNotificationService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Falls back to id 0 when the intent carries no "notificationId" extra.
        int notificationId = intent.getIntExtra("notificationId", 0);
        NotificationUtil.cancel(this, notificationId);

        if (action.equals(NotificationAction.approveTransparentPointDismiss.toString())) {
            postponeApproveNotification();
        }
    }

    private void postponeApproveNotification() {
        OdMatrixManager railParser = OdMatrixManager.getInstance(this);
        Calendar to = Calendar.getInstance();
        to.setTime(new Date());
        // Adds 30 calendar days to the current time and stores the result in epoch milliseconds;
        // Calendar rolls month and year over, so a call on the 20th lands in the following month.
        to.add(Calendar.DAY_OF_MONTH, 30);
        railParser.setApproveNotificationPostponedUntil(to.getTimeInMillis());
    }
}
