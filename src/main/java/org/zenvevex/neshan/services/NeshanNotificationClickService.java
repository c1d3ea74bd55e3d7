/*
 * Handles a notification tap by marking its stored message read through markReadByType with an int
 * id. It then launches the activity NotificationAction builds from the action and uri extras.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import app.message.MessageStore;
import app.message.NotificationAction;

public class NeshanNotificationClickService extends IntentService {

	public NeshanNotificationClickService() {
		super("NeshanNotificationClickService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		String action = intent.getExtras().getString("action");
		String actionVal = intent.getExtras().getString("uri");
		int messageId = intent.getExtras().getInt("notification_id");
		MessageStore messageStore = new MessageStore(getBaseContext());
		messageStore.markReadByType(messageId);
		// NEW_TASK is added because the activity is started from a service context rather than an
		// activity.
		Intent i = NotificationAction.valueOf(action).buildIntent(getBaseContext(), actionVal);
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}
}
