/*
 * Handles taps on the navigator's notification according to the intent action. "open" brings up
 * MainActivity2 and asks it to open the navigator. "stop" ends NavigatorService3 and broadcasts
 * "stopNavigator" so listeners can react. A null intent, an empty action or any other action does
 * nothing.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import org.zenvevex.neshan.activities.MainActivity2;
import app.map.StringUtils;

public class NavigatorNotificationClickService extends IntentService {

    public NavigatorNotificationClickService() {
        super("NavigatorNotificationClickService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (StringUtils.isNotEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case "open":
                        Intent openIntent = new Intent(getBaseContext(), MainActivity2.class);
                        // Needed because the activity is started from a service context rather
                        // than from an activity.
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openIntent.setAction("OPEN_NAVIGATOR");
                        startActivity(openIntent);
                        break;
                    case "stop":
                        stopService(new Intent(getBaseContext(), NavigatorService3.class));
                        Intent stopIntent = new Intent("navigatorBroadcast");
                        stopIntent.putExtra("action", "stopNavigator");
                        sendBroadcast(stopIntent);
                        break;
                }
            }
        }
    }
}
