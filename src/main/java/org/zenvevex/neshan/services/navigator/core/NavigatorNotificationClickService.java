/*
 * Handles intents from the navigator notification. Action "open" starts MainActivity2 with action
 * OPEN_NAVIGATOR. Action "stop" stops the navigator and then broadcasts "navigatorBroadcast" with
 * extra action "stopNavigator" so listeners can react. A null intent, an empty action or any other
 * action is ignored.
 */
package org.zenvevex.neshan.services.navigator.core;

import android.app.IntentService;
import android.content.Intent;

import app.core.NavigatorServiceUtils;
import app.map.StringUtils;

import org.zenvevex.neshan.activities.MainActivity2;

public class NavigatorNotificationClickService extends IntentService {

    public NavigatorNotificationClickService() {
        super("NavigatorNotificationClickService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The emptiness check also keeps a null action away from the String switch, which
            // would throw NullPointerException on null.
            if (StringUtils.isNotEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case "open":
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // service context rather than from an activity.
                        Intent intent1 = new Intent(getBaseContext(), MainActivity2.class);
                        // Flags.
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.setAction("OPEN_NAVIGATOR");
                        // Start activity.
                        startActivity(intent1);
                        break;
                    case "stop":

                        NavigatorServiceUtils.stopNavigator(getBaseContext());

                        Intent intent2 = new Intent("navigatorBroadcast");
                        intent2.putExtra("action", "stopNavigator");
                        sendBroadcast(intent2);
                        break;
                }
            }
        }
    }
}
