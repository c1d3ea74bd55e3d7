/*
 * Fluent wrapper that creates one Message2 from a title and text and lets callers set its fields
 * in chained calls. Each setter writes straight into the held instance and returns the builder.
 * build returns that same instance, not a copy, so setters called after build still change the
 * built message.
 */
package app.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONObject;

public class NotificationBuilder {
    public Message2 n;

    public NotificationBuilder(String title, String desc) {
        this.n = new Message2();
        n.title = title;
        n.message = desc;
    }

    public NotificationBuilder setShow(boolean show) {
        n.show = show;
        return this;
    }

    /**
     * Replaces the random id from Message2's initializer. The factory passes 8000 plus a player id
     * here.
     */
    public NotificationBuilder setNotificationId(int lastId) {
        n.notificationId = lastId;
        return this;
    }

    public NotificationBuilder setTextColors(String titleColor, String messageColor) {
        n.setTextColors(titleColor, messageColor);
        return this;
    }

    public NotificationBuilder setDate(String date) {
        n.date = date;
        return this;
    }

    public NotificationBuilder setLargeIcon(Bitmap largeIcon, String path) {
        n.setLargeIcon(largeIcon, path);
        return this;
    }

    public NotificationBuilder setBackgroundUrl(String backgroundUrl) {
        n.backgroundUrl = backgroundUrl;
        return this;
    }

    /**
     * Arguments arrive as radius, x, y and are reordered into Message2.setPosition's longitude,
     * latitude, radius. For example, setPosition(500, 51.4, 35.7) stores posX 51.4, posY 35.7 and
     * radius 500.
     */
    public NotificationBuilder setPosition(double radius, double x, double y) {
        n.setPosition(x, y, radius);
        return this;
    }

    public NotificationBuilder setModel(NotificationStyle style) {
        n.model = style;
        return this;
    }

    public NotificationBuilder setAction(NotificationAction action) {
        n.action = action;
        return this;
    }

    public NotificationBuilder setActionWithUri(NotificationAction action, String uri) {
        n.action = action;
        n.uri = uri;
        return this;
    }

    public NotificationBuilder setIntent(Intent intent) {
        // Forcing manual means that, without an fcmMessageId, createPendingIntent hands this
        // intent to resolveIntent, which returns it unchanged.
        n.action = NotificationAction.manual;
        n.intent = intent;
        return this;
    }

    public NotificationBuilder setJsonObject(JSONObject jsonObject) {
        n.jsonObject = jsonObject;
        return this;
    }

    public NotificationBuilder setImageUri(Uri uri) {
        n.setImageUri(uri);
        return this;
    }

    public NotificationBuilder setRgb(int red, int green, int blue) {
        n.setRgb(red, green, blue);
        return this;
    }

    public NotificationBuilder addActionButton(androidx.core.app.NotificationCompat.Action button) {
        n.addActionButton(button);
        return this;
    }

    public NotificationBuilder setPriority(int priority) {
        n.priority = priority;
        return this;
    }

    public Message2 build() {
        return n;
    }
}
