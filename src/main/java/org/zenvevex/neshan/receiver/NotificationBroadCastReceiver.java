/*
 * Dismisses a notification and deletes its stored message, using ids carried as intent extras.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.NotificationHelper;
import app.message.MessageStore;

public class NotificationBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            int notificationId = intent.getIntExtra("notificationId",0);
            long storeId = intent.getLongExtra("storeID",0);
            // Missing extras default to 0, so each step runs only for a positive id. The two steps
            // are independent, and any Throwable is printed instead of escaping onReceive.
            if (notificationId>0){
                NotificationHelper.cancelNotification(context,notificationId);
            }
            if (storeId>0){
                new MessageStore(context).deleteMessageById(storeId);
            }
        }catch (Throwable er){
            er.printStackTrace();
        }
    }
}
