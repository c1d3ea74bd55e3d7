/*
 * Handles a tap on a push notification. It first reports the open on a background thread, then
 * turns the "action" extra into an Intent and starts it in a new task. For the market and comment
 * actions, the "uri" extra becomes the id parameter of a store deep link; other actions parse it
 * as a full URI, and open starts MainActivity. Actions bound to one app package launch nothing
 * when that package is not installed.
 */
package org.zenvevex.neshan.tools.mypush;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.onesignal.aj;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.model.push.NotificationAction;
import org.zenvevex.neshan.tools.AppUtils;

public class MyOneSignalNotificationClickService extends IntentService {
  public MyOneSignalNotificationClickService() {
    super("");
  }

  @Override protected void onHandleIntent(Intent intent) {
    String action = intent.getExtras().getString("action");
    String url = intent.getExtras().getString("uri");
    String notificationId = intent.getExtras().getString("notification_id");
    // The open is reported before the action is checked, so taps whose action is null or unknown
    // are still reported.
    reportOpened(getBaseContext(),notificationId);
    Intent marketLaunch = null;
    // valueOf requires the "action" extra to match a NotificationAction constant exactly; a null
    // or unknown name is rejected and the service launches nothing.
    if (action == null)
      return;
    NotificationAction notificationAction;
    try {
      notificationAction = NotificationAction.valueOf(action);
    } catch (IllegalArgumentException e) {
      return;
    }
    switch (notificationAction) {
      case market:
        marketLaunch = new Intent(Intent.ACTION_VIEW);
        marketLaunch.setData(Uri.parse("bazaar://details?id=" + url));
        marketLaunch.setPackage("com.farsitel.bazaar");
        // The package is checked after the Intent is built but before startActivity, because an
        // Intent restricted by setPackage to a missing app would have no activity to resolve.
        if (!AppUtils.isPackageInstalled(getBaseContext(), "com.farsitel.bazaar"))
          return;
        break;
      case comment:
        // Uses the same deep link as market, but ACTION_EDIT asks the store for its comment screen
        // instead of the details view.
        marketLaunch = new Intent(Intent.ACTION_EDIT);
        marketLaunch.setData(Uri.parse("bazaar://details?id=" + url));
        marketLaunch.setPackage("com.farsitel.bazaar");
        if (!AppUtils.isPackageInstalled(getBaseContext(), "com.farsitel.bazaar"))
          return;
        break;
      case intent:
        // Unlike the package-bound cases, intent and web leave resolution to whichever installed
        // app handles the URI.
        marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        break;
      case web:
        marketLaunch = new Intent(Intent.ACTION_VIEW);
        marketLaunch.setData(Uri.parse(url));
        break;
      case telegram:
        marketLaunch = new Intent(Intent.ACTION_VIEW);
        marketLaunch.setData(Uri.parse(url));
        marketLaunch.setPackage("org.telegram.messenger");
        if (!AppUtils.isPackageInstalled(getBaseContext(), "org.telegram.messenger"))
          return;
        break;
      case instagram:
        marketLaunch = new Intent(Intent.ACTION_VIEW);
        marketLaunch.setData(Uri.parse(url));
        marketLaunch.setPackage("com.instagram.android");
        if (!AppUtils.isPackageInstalled(getBaseContext(), "com.instagram.android"))
          return;
        break;
      case open:
        marketLaunch = new Intent(this,MainActivity.class);
        break;
    }
    // marketLaunch stays null only for an enum constant that no case handles, and then nothing is
    // started.
    if(marketLaunch!=null){
      // FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no activity task to launch
      // into.
      marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(marketLaunch);
    }
  }
  private void reportOpened(Context context,String notificationId) {
    try {
      JSONObject jsonBody = new JSONObject();
      jsonBody.put("app_id", getPrefs(context).getString("GT_APP_ID", null));
      jsonBody.put("player_id", getPrefs(context).getString("GT_PLAYER_ID", null));
      jsonBody.put("opened",true);
      // The report runs on its own thread, so this method goes on to launch the action without
      // waiting for it.
      Thread reportThread = new Thread(new OpenReportRunnable(this,notificationId, jsonBody));
      reportThread.start();

    } catch (JSONException e) {
      e.printStackTrace();
    }

  }
  private SharedPreferences getPrefs(Context context) {

    // Reads app_id and player_id from a private preferences file named after aj's simple class
    // name.
    return context.getSharedPreferences(aj.class.getSimpleName(), MODE_PRIVATE);
  }
}
