/*
 * Receives a push broadcast and reads the "custom" JSON from the "data" bundle, taking the
 * notification id from "i" and the payload from "a". Pushes without "a", or whose payload parses
 * to null, are dropped. When the payload carries point values, PointDataLoader runs first with a
 * PayloadListener; otherwise handlePayload runs at once. Any exception is printed and swallowed.
 */
package org.zenvevex.neshan.tools.mypush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.model.push.PushPayload;
import org.zenvevex.neshan.tools.AppUtils;
import org.zenvevex.neshan.tools.NotificationUtils;
import org.zenvevex.neshan.tools.PointDataLoader;

public class MyOneSignalPushBroadcastReceiver extends BroadcastReceiver {


  @Override public void onReceive(Context context, Intent intent) {
    Bundle publicData = intent.getBundleExtra("data");
    try {
      JSONObject customData = new JSONObject(publicData.getString("custom"));
      final String notificationId = customData.getString("i");
      if(!customData.has("a"))
        return;
      PushPayload payload = PushPayload.parse(new JSONObject(customData.getString("a")));
      if (payload == null)
        return;
      // The point loader is skipped only when the three values sum to zero, for example 0, 0 and
      // 0.
      if (payload.getFirstValue() + payload.getSecondValue() + payload.getThirdValue() != 0) {
        PointDataLoader pointDatadloder = PointDataLoader.create(context, MapView.instance);
        pointDatadloder.setListener(new PayloadListener(this,context,payload,notificationId));
        pointDatadloder.start();
      } else {
        handlePayload(context, notificationId, payload);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  final void handlePayload(Context context, String notificationId, PushPayload payload) {
    // The notification is shown before the payload is processed, and only when the payload asks
    // for it.
    if(payload.isShowNotification()){
      NotificationUtils.show(context, payload, notificationId);
    }
    AppUtils.processPayload(context,payload);
  }
}
