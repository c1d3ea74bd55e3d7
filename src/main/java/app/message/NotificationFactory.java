/*
 * Turns an incoming push payload into a Message2, or into side effects with no notification.
 * create either maps a full general-notification payload field by field or dispatches on a type
 * key to the location-sharing handlers. Those handlers build prompts with action buttons, send or
 * cache locations, and broadcast a where-is action. Each handler returns null when its required
 * keys are missing or nothing should be shown, and create also returns null on any exception.
 * Location-sharing notifications use id 8000 plus the player id, so repeated ones about the same
 * player share an id.
 */
package app.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import app.core.AppUtils;
import app.core.WhereIsCache;
import app.data.ServiceFactory;
import app.map.JsonUtils;
import app.map.StringUtils;
import app.profile.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.traffic.tehran.R;

public class NotificationFactory {
    public static Message2 create(Context context, JSONObject payload) {
        try {
            // All twelve listed keys must be present, and the others are optional. optString
            // returns "" for a missing key, so absent color keys replace the "#000000" defaults
            // with "", and absent URL keys become "".
            if (JsonUtils.hasAllKeys(payload, "title", "comment", "action", "uri", "model", "shown", "date", "r", "x", "y", "silent", "cancel_time")) {
                NotificationBuilder builder = new NotificationBuilder(payload.optString("title"), payload.optString("comment"));
                // valueOf throws for an unknown action or model name. The catch below then turns
                // the whole result into null.
                builder.setActionWithUri(NotificationAction.valueOf(payload.optString("action")), payload.optString("uri"));
                builder.setModel(NotificationStyle.valueOf(payload.optString("model")));
                // Only the value 1 shows the notification; 0, 2 or a non-number hide it.
                builder.setShow(payload.optInt("shown") == 1);
                builder.setTextColors(payload.optString("title_text_color"), payload.optString("comment_text_color"));
                builder.setDate(payload.optString("date"));
                builder.setLargeIcon(null, payload.optString("large_icon_url"));
                builder.setBackgroundUrl(payload.optString("background_url"));
                builder.setPosition(payload.optDouble("r"), payload.optDouble("x"), payload.optDouble("y"));
                builder.setJsonObject(payload);
                // silent set to 1 points imageUri at the raw silence resource. Any other value
                // passes null, which leaves hasImageUri false.
                builder.setImageUri(payload.optInt("silent") == 1 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.silence) : null);
                // The cancel_time value is stored in the priority field.
                builder.setPriority(payload.optInt("cancel_time"));
                return builder.build();
            } else if (JsonUtils.hasAllKeys(payload, "type")) {
                // A type outside these four falls out of the switch, and null is returned.
                switch (payload.getString("type")) {
                    case "add":
                        return createAddRequest(context, payload);
                    case "confirm":
                        return createConfirmation(context, payload);
                    case "getLocation":
                        return createLocationRequest(context, payload);
                    case "location":
                        return createLocationResponse(context, payload);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Message2 createLocationRequest(Context context, JSONObject payload) throws JSONException {

        // Started before the key check, so any getLocation payload starts it even when this method
        // later returns null.
        ODLocationService.startLocationService(context);

        if (JsonUtils.hasAllKeys(payload, "playerId", "name", "notify")) {
            int playerId = payload.getInt("playerId");
            String playerName = payload.getString("name");
            Boolean isAccess = payload.getBoolean("notify");

            // notify true asks the user through two buttons first. false answers the requester at
            // once without showing anything.
            if (isAccess) {
                String title = playerName + " می\u200cخواد بدونه الان کجایی؟";
                String message = "آیا به وی اجازه می\u200cدهید؟";
                // For example, playerId 42 gives id 8042. Both buttons share this id and the
                // bundle holding playerId, so the service knows which player to answer.
                int notId = 8000 + playerId;

                Bundle bundle = new Bundle();
                bundle.putInt("playerId", playerId);

                NotificationBuilder builder = new NotificationBuilder(title, message);
                builder.setAction(NotificationAction.none);
                builder.setNotificationId(notId);
                // The first button fires noSendWhereIs and the second fires sendWhereIs.
                builder.addActionButton(new androidx.core.app.NotificationCompat.Action(R.drawable.ic_close_white_24dp, "فعلا نه",
                        NeshanNotificationService.ServiceAction.noSendWhereIs.createPendingIntent(context, notId, bundle)));
                builder.addActionButton(new androidx.core.app.NotificationCompat.Action(R.drawable.ic_done_white_24dp, "بله",
                        NeshanNotificationService.ServiceAction.sendWhereIs.createPendingIntent(context, notId, bundle)));
                return builder.build();
            } else {
                // This path shows no notification. The request is only enqueued, and its callback
                // runs after this method has returned null.
                Location lastKnownLocation = ODLocationService.getLastKnownLocation(context);
                String accessToken = AppUtils.getLoginToken(context);
                // Sends the last known location with the fixed "tehran" argument. send_all in the
                // WhereIs preferences is updated only for a non-null response inside the 200..299
                // check. Failures are only printed.
                // Minus one in every location field stands for "no location" in this request.
                boolean known = lastKnownLocation != null;
                ServiceFactory.getWhereIsService().sendLocation(UserProfile.getInstance(context).getPlayerId(), accessToken, "tehran", playerId, known ? lastKnownLocation.getLongitude() : -1.0, known ? lastKnownLocation.getLatitude() : -1.0, known ? lastKnownLocation.getAccuracy() : -1.0, known ? lastKnownLocation.getTime() : -1L).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response != null) {
                            if (response.code() >= 200 && response.code() < 300) {
                                // The WhereIs preferences record, under send_all, the wall-clock
                                // millis of the last successful send.
                                SharedPreferences preferences = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putLong("send_all", System.currentTimeMillis());
                                editor.apply();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        }

        return null;
    }

    public static Message2 createLocationResponse(Context context, JSONObject payload) throws JSONException {

        // All seven keys are required. Otherwise nothing is cached and null is returned.
        if (JsonUtils.hasAllKeys(payload, "playerId", "name", "notify", "lng", "lat", "accuracy", "time")) {
            int playerId = payload.getInt("playerId");
            String playerName = payload.getString("name");
            Boolean notify = payload.getBoolean("notify");
            double longitude = payload.getDouble("lng");
            double latitude = payload.getDouble("lat");
            int accuracy = payload.getInt("accuracy");
            long time = payload.getLong("time");
            // Only a positive time is cached. Zero and negative times are status signals handled
            // below.
            if (time > 0) {
                saveLocation(context, playerId, longitude, latitude, accuracy, time);
            }

            // With notify false, a positive-time location is still cached, but no notification is
            // produced.
            if (notify) {
                String title;
                String message;
                Bundle bundle;

                // The sign of time picks the message: positive means a location was shared, zero
                // means it was unavailable, and negative means the request was refused. For
                // example, time 0 gives the unavailable text with no buttons.
                if (time > 0) {
                    title = playerName + " موقعیت خود را اعلام کرد";
                    message = "برای دیدن مکان وی روی نقشه گزینه مشاهده را کلیک کنید";
                    int notId = playerId + 8000;

                    bundle = new Bundle();
                    bundle.putInt("playerId", playerId);
                    bundle.putString("title", playerName);

                    // Receivers of the where-is action are notified before the notification is
                    // returned.
                    sendWhereIsBroadcast(context);

                    NotificationBuilder builder = new NotificationBuilder(title, message);
                    builder.setAction(NotificationAction.none);
                    builder.setNotificationId(notId);
                    // The single view button carries playerId and the player name, so showWhereIs
                    // can open that player's cached location.
                    builder.addActionButton(new androidx.core.app.NotificationCompat.Action(R.drawable.ic_eye_white_24dp, "مشاهده",
                            NeshanNotificationService.ServiceAction.showWhereIs.createPendingIntent(context, notId, bundle)));
                    return builder.build();
                } else if (time == 0) {
                    title = "نتیجه درخواست آگاهی از مکان " + playerName;
                    message = "موقعیت " + playerName + "در دسترس نیست.";
                    int notId = playerId + 8000;

                    bundle = new Bundle();
                    bundle.putInt("playerId", playerId);

                    NotificationBuilder builder = new NotificationBuilder(title, message);
                    builder.setAction(NotificationAction.none);
                    builder.setNotificationId(notId);
                    return builder.build();
                } else {
                    title = "نتیجه درخواست آگاهی از مکان " + playerName;
                    message = playerName + " این اجازه را به شما نداد.";
                    int notId = playerId + 8000;

                    bundle = new Bundle();
                    bundle.putInt("playerId", playerId);

                    NotificationBuilder builder = new NotificationBuilder(title, message);
                    builder.setAction(NotificationAction.none);
                    builder.setNotificationId(notId);
                    return builder.build();
                }
            }
        }

        return null;
    }

    public static Message2 createAddRequest(Context context, JSONObject payload) throws JSONException {

        // Both keys are required. The three buttons fire rejectWhereIs, acceptWhereIS and
        // alwaysWhereIs in that order, all under id 8000 plus playerId.
        if (JsonUtils.hasAllKeys(payload, "playerId", "name")) {
            int playerId = payload.getInt("playerId");
            String playerName = payload.getString("name");

            String message = "آیا درخواست او را تایید می\u200cکنید؟";
            String title = playerName + " درخواست دنبال کردن شما را دارد";
            int notId = 8000 + playerId;

            Bundle bundle = new Bundle();
            bundle.putInt("playerId", playerId);

            NotificationBuilder builder = new NotificationBuilder(title, message);
            builder.setAction(NotificationAction.none);
            builder.setNotificationId(notId);
            builder.addActionButton(new androidx.core.app.NotificationCompat.Action(R.drawable.ic_close_white_24dp, "کلا، نه!",
                    NeshanNotificationService.ServiceAction.rejectWhereIs.createPendingIntent(context, notId, bundle)));
            builder.addActionButton(new androidx.core.app.NotificationCompat.Action(R.drawable.ic_done_white_24dp, "هربار بپرس",
                    NeshanNotificationService.ServiceAction.acceptWhereIS.createPendingIntent(context, notId, bundle)));
            builder.addActionButton(new androidx.core.app.NotificationCompat.Action(R.drawable.ic_done_all_white_24dp, "همیشه، آره",
                    NeshanNotificationService.ServiceAction.alwaysWhereIs.createPendingIntent(context, notId, bundle)));
            return builder.build();
        }

        return null;
    }


    public static Message2 createConfirmation(Context context, JSONObject payload) throws JSONException {

        // playerId must be present, although only name and mode are read.
        if (JsonUtils.hasAllKeys(payload, "playerId", "name", "mode")) {
            String playerName = payload.getString("name");
            // Lowercasing lets, for example, "ACCEPT" match the accept case.
            String mode = payload.getString("mode").toLowerCase();

            String message = null;

            // accept and always both broadcast where-is, and reject does not. Any other mode
            // leaves message null, so no notification is built.
            switch (mode) {
                case "accept":
                    message = playerName + " با درخواست شما موافقت کرد";
                    sendWhereIsBroadcast(context);
                    break;

                case "always":
                    message = playerName + " با درخواست شما به صورت دایمی موافقت کرد";
                    sendWhereIsBroadcast(context);
                    break;

                case "reject":
                    message = "درخواست شما رد شد";
                    break;
            }

            if (StringUtils.isNotEmpty(message)) {
                // No id is set, so this message keeps the random 1000..2000 id from Message2.
                NotificationBuilder builder = new NotificationBuilder("درخواست دنبال کردن", message);
                builder.setAction(NotificationAction.none);
                return builder.build();
            }
        }

        return null;
    }

    /**
     * Writes the same keys the location payload uses and stores them in WhereIsCache under
     * playerId. Exceptions are only printed, so callers get no sign of failure.
     */
    public static void saveLocation(Context context, int playerId, double longitude, double latitude, int accuracy, long time) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("playerId", playerId);
            jsonObject.put("lng", longitude);
            jsonObject.put("lat", latitude);
            jsonObject.put("accuracy", accuracy);
            jsonObject.put("time", time);

            WhereIsCache.getInstance(context).saveWhereIs(playerId, jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendWhereIsBroadcast(Context context) {
        // An implicit broadcast with action where-is and no extras; any receiver registered for
        // that action gets it.
        Intent intent = new Intent();
        intent.setAction("where-is");
        context.sendBroadcast(intent);
    }

}
