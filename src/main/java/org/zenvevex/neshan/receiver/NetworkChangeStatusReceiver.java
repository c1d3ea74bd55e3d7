/*
 * Reacts to connectivity broadcasts. When connected and the app is in the foreground, it pings the
 * server through PingService. When disconnected, it sends "disconnectBroadcast" and sets
 * ping_state to "offline" in the "NESHAN" preferences, which PingService also writes.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.core.AppUtils;

import org.zenvevex.neshan.services.PingService;

/**
 * @class NetworkChangeStatusReceiver
 * @brief threading and check Network status (online or Offline)
 */
public class NetworkChangeStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.isNetworkConnected(context)) {
            if (AppUtils.isAppInForeground(context)) {
                // onReceive runs on the main thread, so the network ping is moved onto its own
                // thread.
                new Thread(() -> {
                    PingService.sendPing(context);
                }).start();
            }
        } else {
            Intent disconnectIntent = new Intent("disconnectBroadcast");
            context.sendBroadcast(disconnectIntent);
            SharedPreferences sharedPref = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("ping_state", "offline");
            editor.apply();
        }
    }
}
