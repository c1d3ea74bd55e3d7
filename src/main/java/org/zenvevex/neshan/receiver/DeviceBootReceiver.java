/*
 * On any broadcast it receives, schedules the app's background jobs with the flag true and then
 * starts ODLocationService; the intent's action is not checked.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppUtils;

import org.zenvevex.neshan.odmatrix.ODLocationService;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.scheduleBackgroundJobs(context, true);
        ODLocationService.startLocationService(context);
    }

}
