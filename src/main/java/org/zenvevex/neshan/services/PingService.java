/*
 * Checks server reachability with a ping request and keeps the result in the "NESHAN" preferences
 * under ping_state and ping_time; NetworkChangeStatusReceiver also writes ping_state. Callers
 * either start the service, which pings on a new thread, or call sendPing directly from a thread
 * of their own.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.network.HttpClient;

import org.json.JSONException;

public class PingService extends IntentService {
    public PingService() {
        super("PingService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, PingService.class));
    }

    public static Map<String, String> buildPingParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "NativeV6");
        params.put("method", "ping");
        params.put("resName", "res");

        return params;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        new Thread(() -> {
            sendPing(this);
        }).start();
    }

    public static void sendPing(Context context) {
        HttpClient.requestV4Json(buildPingParams(), (response) -> {
            SharedPreferences sharedPref = context.getSharedPreferences("NESHAN", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            try {
                // On success, the res.data string itself becomes ping_state, so it holds whatever
                // text the server returns, and ping_time records when it arrived.
                String data = response.getJSONObject("res").getString("data");

                editor.putString("ping_state", data);
                editor.putLong("ping_time", System.currentTimeMillis());
                editor.apply();

                // The broadcast follows the device's current connectivity, not the reply, so a
                // successful ping can still announce a disconnect.
                Intent pong = new Intent(AppUtils.isNetworkConnected(context) ? "connectBroadcast" : "disconnectBroadcast");
                context.sendBroadcast(pong);

                String toastMsg = ("Ping : " + response.getJSONObject("res").getString("data"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }, (error) -> {
            // Any request error marks the state "offline" without touching ping_time.
            SharedPreferences sharedPref = context.getSharedPreferences("NESHAN",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("ping_state", "offline");
            editor.apply();

            String toastMsg = ("Ping : " + error.getMessage());
        });
    }
}
