/*
 * Handles a tap on a pushed notification. It marks the matching stored message read by its string
 * id, then opens whatever activity NotificationAction builds from the action and uri extras.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import app.message.MessageStore;
import app.message.NotificationAction;

public class FCMClickService extends IntentService {

    public FCMClickService() {
        super("FCMClickService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String action = extras.getString("action");
        String actionVal = extras.getString("uri");
        String messageId = extras.getString("notification_id");
        MessageStore messageStore = new MessageStore(getBaseContext());
        messageStore.markReadByText(messageId);
        // Enum valueOf throws if action is null or not a constant name. A null result opens
        // nothing, and NEW_TASK is needed to start an activity from a service.
        Intent i = NotificationAction.valueOf(action).buildIntent(getBaseContext(), actionVal);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

    }
}
