/*
 * Holds one notification's text, display options and click target as public mutable fields. Its
 * small setters also raise the matching has-flags. NotificationBuilder fills an instance, and
 * NotificationFactory produces instances from push payloads. NotificationAction reads action, uri,
 * intent, fcmMessageId and notificationId to build the tap PendingIntent. toJson and fromJson
 * persist a subset of the fields under fixed keys, so the two must change together.
 */
package app.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {
    public String title;
    public String message;
    public String backgroundUrl;
    public long[] vibratePattern;
    public boolean show = true;
    public NotificationStyle model = NotificationStyle.normal;
    public NotificationAction action = NotificationAction.none;
    public String uri;
    public boolean cancelled = false;
    public long timestamp;
    public int notificationId;
    public boolean store = true;
    public String date;
    public boolean read = false;
    /**
     * setPosition stores longitude in posX and latitude in posY.
     */
    public double posX = 0.0, posY = 0.0, radius = 0.0;
    /**
     * Raised only by setPosition. fromJson restores posX, posY and radius but leaves this at its
     * current value.
     */
    public boolean hasPosition = false;
    public JSONObject jsonObject;
    public Uri imageUri;
    public boolean hasImageUri = false;
    public String messageTextColor, titleTextColor;
    public int colorRed, colorGreen, colorBlue;
    public boolean hasRgb = false;
    public Bitmap largeIcon;
    public String largeIconUrl;
    public List<androidx.core.app.NotificationCompat.Action> actionButtons;
    public int priority = 0;
    public Intent intent;
    /**
     * A non-null value routes NotificationAction.createPendingIntent to the click-service branch
     * that sends this string as notification_id in place of notificationId.
     */
    public String fcmMessageId;
    public RemoteViews remoteViews;

    {
        // Math.random is in [0, 1), so ceil of it times 1000 is 0..1000 and the id falls in
        // 1000..2000. For example, 0.4321 gives 432.1, which rounds up to 433, so the id is 1433.
        // Builders may replace it with setNotificationId.
        notificationId = (int) (Math.ceil(Math.random() * 1000) + 1000);
        uri = "";
        titleTextColor = "#000000";
        messageTextColor = "#000000";
        actionButtons = new ArrayList<>();
    }

    public void setTextColors(String titleTextColor, String messageTextColor) {
        this.titleTextColor = titleTextColor;
        this.messageTextColor = messageTextColor;
    }

    public void setLargeIcon(Bitmap largeIcon, String largeIconUrl) {
        this.largeIcon = largeIcon;
        this.largeIconUrl = largeIconUrl;
    }

    public void setPosition(double lon, double lat, double radius) {
        // A triple whose sum is exactly zero leaves all four fields unchanged. That covers all
        // zeros and also cancelling values such as 5, -5, 0. Any other triple, for example 51.4,
        // 35.7, 0, is stored and sets hasPosition.
        if (lon + lat + radius != 0.0) {
            this.hasPosition = true;
            this.posX = lon;
            this.posY = lat;
            this.radius = radius;
        }
    }

    public void addActionButton(androidx.core.app.NotificationCompat.Action actionButton) {
        this.actionButtons.add(actionButton);
    }

    public void setImageUri(Uri uri) {
        // A null uri keeps any earlier imageUri and flag rather than clearing them.
        if (uri != null) {
            this.hasImageUri = true;
            this.imageUri = uri;
        }
    }

    public void setRgb(int red, int green, int blue) {

        // No range check is made on the components, and calling this always sets hasRgb.
        this.hasRgb = true;
        this.colorRed = red;
        this.colorGreen = green;
        this.colorBlue = blue;
    }


    /**
     * Only the keys below are written. The image URI, RGB, priority, bitmap, intent, action
     * buttons, remote views, vibrate pattern and cancelled are not saved, so fromJson leaves them
     * as they were. A null value passed to org.json put removes the key, so null strings simply go
     * missing. On JSONException the trace is printed and "" is returned.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("notificationID", notificationId);
            json.put("fcmMessageId", fcmMessageId);
            json.put("show", show);
            json.put("store", store);
            json.put("title", title);
            json.put("message", message);
            json.put("date", date);
            json.put("titleTextColor", titleTextColor);
            json.put("messageTextColor", messageTextColor);
            json.put("largeIconUrl", largeIconUrl);
            json.put("backgroundUrl", backgroundUrl);
            json.put("x", posX);
            json.put("y", posY);
            json.put("r", radius);
            json.put("model", model.name());
            json.put("action", action.name());
            json.put("uri", uri);
            // Stored as a nested object; fromJson reads it back as a string and parses it again.
            json.put("jsonObject", jsonObject);
            json.put("read", read);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Overwrites this instance in place and returns it. The keys notificationID, show, store, x,
     * y, r and read are required. If any is missing, or any value fails to parse, the exception is
     * printed and null is returned. Fields assigned before the failure stay changed. Optional keys
     * that are absent keep the current values.
     */
    public Message2 fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            this.notificationId = json.getInt("notificationID");
            if (json.has("fcmMessageId")) this.fcmMessageId = json.getString("fcmMessageId");
            this.show = json.getBoolean("show");
            this.store = json.getBoolean("store");
            if (json.has("title"))
                this.title = json.getString("title");
            if (json.has("message"))
                this.message = json.getString("message");
            if (json.has("date"))
                this.date = json.getString("date");
            if (json.has("titleTextColor"))
                this.titleTextColor = json.getString("titleTextColor");
            if (json.has("messageTextColor"))
                this.messageTextColor = json.getString("messageTextColor");
            if (json.has("largeIconUrl"))
                this.largeIconUrl = json.getString("largeIconUrl");
            if (json.has("backgroundUrl"))
                this.backgroundUrl = json.getString("backgroundUrl");
            this.posX = json.getDouble("x");
            this.posY = json.getDouble("y");
            this.radius = json.getDouble("r");

            if (json.has("model"))
                this.model = NotificationStyle.valueOf(json.getString("model"));
            if (json.has("action"))
                this.action = NotificationAction.valueOf(json.getString("action"));
            if (json.has("uri"))
                this.uri = json.getString("uri");
            if (json.has("jsonObject"))
                this.jsonObject = new JSONObject(json.getString("jsonObject"));
            this.read = json.getBoolean("read");
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
