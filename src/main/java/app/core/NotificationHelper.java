package app.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import app.map.StringUtils;
import app.message.Message2;
import app.message.MessageStore;
import app.message.NotificationAction;
import app.message.NotificationStyle;
import app.network.HttpClient;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.receiver.NotificationBroadCastReceiver;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Notification builder and renderer for push messages.
 *
 * <p>Handles bitmap downloading (icon &amp; background), Android
 * {@link NotificationChannel} creation, notification style selection,
 * grouping of unread messages into an inbox style, and scheduling of a
 * follow-up broadcast via {@link AlarmManager}.</p>
 *
 * <p>Bitmap downloads go through the {@link HttpClient}; if a download
 * fails a bundled resource is used instead.</p>
 */
public class NotificationHelper {
    /**
     * Downloads the notification background image and triggers
     * {@link #loadIconThenShow} once the background is available.
     *
     * @param context application context.
     * @param msg     the message model whose {@code backgroundUrl} is used.
     */
    public static void loadBigPicture(Context context, final Message2 msg){
        // The background is fetched before the icon so that buildAndShow runs once, with both
        // bitmaps. If the download fails, a bundled drawable stands in. Without a URL, null is
        // passed, and the bigimage and custom styles then fall back to normal.
        if (StringUtils.isNotEmpty(msg.backgroundUrl)){
            // downloading background image from server
            HttpClient.requestStream(HttpClient.HttpMethod.GET, msg.backgroundUrl, null, stream -> {
                // decodeStream returns null when the stream is not a decodable image; buildAndShow
                // treats a null background the same as a missing one.
                Bitmap bigPicture = BitmapFactory.decodeStream(stream);
                NotificationHelper.loadIconThenShow(context, msg, bigPicture);
            }, error -> {
                Bitmap bigPicture = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_headerback);
                NotificationHelper.loadIconThenShow(context, msg, bigPicture);
            });
        }
        else{
            // A null background makes buildAndShow downgrade bigimage and custom messages to the
            // normal style.
            loadIconThenShow(context, msg, null);
        }
    }

    /**
     * Shows the notification only if {@link Message2#show} is {@code true}.
     *
     * @param context application context.
     * @param msg     the message model to evaluate.
     */
    public static void showIfEnabled(Context context, final Message2 msg){
        // When show is false, nothing is downloaded or posted.
        if (msg.show) {
            loadBigPicture(context, msg);
        }
    }
    /**
     * Downloads the large icon bitmap (if URL is set) and triggers
     * {@link #buildAndShow} with the loaded icon.
     *
     * @param context    application context.
     * @param msg        the message model.
     * @param bigPicture the already-loaded background bitmap, may be {@code null}.
     */
    public static void loadIconThenShow(Context context, final Message2 msg, final Bitmap bigPicture){
        // Runs after the background step. On error the launcher icon is used, so the icon is never
        // null on this path unless the stream does not decode.
        if (StringUtils.isNotEmpty(msg.largeIconUrl)){
            HttpClient.requestStream(HttpClient.HttpMethod.GET, msg.largeIconUrl, null, stream -> {
                Bitmap largeIcon = BitmapFactory.decodeStream(stream);
                NotificationHelper.buildAndShow(context, msg, bigPicture, largeIcon);
            }, error -> {
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                NotificationHelper.buildAndShow(context, msg, bigPicture, largeIcon);
            });
        }
        else{
            // With no icon URL, the message's own largeIcon is used as is. It may be null, which
            // makes a custom message fall back to normal.
            buildAndShow(context, msg, bigPicture, msg.largeIcon);
        }
    }

    /**
     * Constructs the {@link Notification} and displays it.
     *
     * <h3>Notification Styles</h3>
     * <ul>
     *   <li>{@code normal} / {@code bigtext} — if other unread messages with the
     *       same kind of style and action exist, cancels their notifications,
     *       lists them in an inbox style and opens {@link MainActivity2} on tap.</li>
     *   <li>{@code bigimage} — expands with the background bitmap.</li>
     *   <li>{@code custom} — uses the message's {@link RemoteViews} or a custom
     *       layout with per-color text and background images.</li>
     * </ul>
     *
     * <h3>Sound</h3>
     * If a custom {@code imageUri} is set in the message, it is used as the
     * notification sound instead of the default.
     *
     * @param context    application context.
     * @param msg        the message model.
     * @param bigPicture the background bitmap for {@code bigimage} style, may be {@code null}.
     * @param largeIcon  the large icon bitmap to show in the notification.
     */
    public static void buildAndShow(Context context, final Message2 msg, final Bitmap bigPicture, Bitmap largeIcon){
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String channelId = createChannel(context, msg);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentTitle(msg.title);
        builder.setContentText(msg.message);
        builder.setAutoCancel(true);

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // From API 21 the dedicated notification drawable is the small icon; older versions use
        // the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
        }
        else builder.setSmallIcon(R.mipmap.ic_launcher);

        // Buttons are added in list order; actionButtons must be non-null or the loop throws.
        for (NotificationCompat.Action item: msg.actionButtons){
            builder.addAction(item);
        }

        // sound
        if (msg.hasImageUri){
            builder.setSound(msg.imageUri);
        }
        else{
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (msg.hasRgb){
            builder.setLights(msg.colorRed, msg.colorGreen, msg.colorBlue);
        }

        // The vibration pattern is applied only when msg.cancelled is true.
        if (msg.cancelled){
            builder.setVibrate(msg.vibratePattern);
        }

        // Both downgrades must run before the grouping below. They change msg.model itself, so a
        // downgraded message is grouped and styled as normal from here on.
        if (msg.model == NotificationStyle.custom && (bigPicture == null || largeIcon == null)){
            msg.model = NotificationStyle.normal;
        }

        if (msg.model == NotificationStyle.bigimage && bigPicture == null){
            msg.model = NotificationStyle.normal;
        }

        PendingIntent pendingIntent = null;
        NotificationCompat.InboxStyle inBoxStyle = null;

        // Only normal or bigtext messages whose action is open or intent are merged into an inbox
        // summary.
        if (msg.model == NotificationStyle.bigtext || msg.model == NotificationStyle.normal) {
            if (msg.action == NotificationAction.open || msg.action == NotificationAction.intent){
                MessageStore store = new MessageStore(context);
                List<Message2> messages = store.getUnreadMessages();
                // The unread list may contain this message too; it is skipped by id in the loop.
                if (messages.size() > 0){
                    inBoxStyle = new NotificationCompat.InboxStyle();

                    int count = 0;
                    inBoxStyle.setBigContentTitle("");
                    // The incoming message is always the first inbox line, followed by the older
                    // unread ones.
                    inBoxStyle.addLine(msg.message);

                    for (Message2 item : messages) {
                        if (item.notificationId == msg.notificationId) continue;
                        if (item.model != NotificationStyle.bigtext && item.model != NotificationStyle.normal) continue;
                        if (item.action != NotificationAction.open && item.action != NotificationAction.intent) continue;

                        count ++ ;
                        // Each merged message loses its own notification, so it appears only as a
                        // line in this one.
                        notificationManager.cancel(item.notificationId);
                        inBoxStyle.addLine(item.message);

                    }

                    // With no other qualifying message, the inbox is dropped so that the
                    // single-message path sets the tap target and the bigtext style.
                    if (count != 0) {
                        builder.setStyle(inBoxStyle);
                        Intent resultIntent = new Intent(context, MainActivity2.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        resultIntent.putExtra("action", "showNotification");

                        if (StringUtils.isNotEmpty(msg.fcmMessageId)){
                            resultIntent.putExtra("OSID", msg.fcmMessageId);
                        }
                        // The fixed request code 999 with FLAG_UPDATE_CURRENT means every grouped
                        // notification shares one PendingIntent, whose extras are replaced by the
                        // latest call.
                        pendingIntent = PendingIntent.getActivity(context, 999, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    else {
                        inBoxStyle = null;
                    }
                }
            }
        }

        if (pendingIntent == null){
            // Without a grouped summary, the message's action decides what a tap opens.
            pendingIntent = msg.action.createPendingIntent(context, msg);
        }

        builder.setContentIntent(pendingIntent);

        // An inbox style takes precedence, so bigtext is applied only when no grouping happened.
        if (inBoxStyle == null && msg.model == NotificationStyle.bigtext){
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(msg.title);
            bigTextStyle.bigText(msg.message);

            builder.setStyle(bigTextStyle);
        }
        else if (msg.model == NotificationStyle.bigimage){
            NotificationCompat.BigPictureStyle bigImageStyle = new NotificationCompat.BigPictureStyle();
            bigImageStyle.setBigContentTitle(msg.title);
            bigImageStyle.bigPicture(bigPicture);
            bigImageStyle.setSummaryText(msg.message);

            builder.setStyle(bigImageStyle);
        }

        Notification notification = null;
        // A prepared RemoteViews replaces only the expanded view; the collapsed view still shows
        // the title and text.
        if (msg.model == NotificationStyle.custom && msg.remoteViews != null) {
            notification = builder.build();

            // bigContentView exists only from API 16.
            if (Build.VERSION.SDK_INT >= 16) {
                notification.bigContentView = msg.remoteViews;
            }
        }
        else if (msg.model == NotificationStyle.custom){
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
            remoteViews.setTextViewText(R.id.tvTitle, msg.title);
            // Both color fields must be strings Color.parseColor accepts, such as "#RRGGBB";
            // otherwise parseColor throws and nothing is posted.
            remoteViews.setTextColor(R.id.tvTitle, Color.parseColor(msg.titleTextColor));

            remoteViews.setTextViewText(R.id.tvContent, msg.message);
            remoteViews.setTextColor(R.id.tvContent, Color.parseColor(msg.messageTextColor));

            remoteViews.setImageViewBitmap(R.id.ivIcon, largeIcon);
            remoteViews.setImageViewBitmap(R.id.ivBackground, bigPicture);
            notification = builder.build();

            if (Build.VERSION.SDK_INT >= 16) {
                notification.bigContentView = remoteViews;
            }
        }

        // Covers normal, bigtext and bigimage, and custom messages that were downgraded.
        if (notification == null) {
            notification = builder.build();
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting again with the same notificationId replaces the earlier notification with that
        // id.
        notificationManager.notify(msg.notificationId, notification);
        // priority is used as a delay in minutes, and timestamp is sent as the storeID extra. For
        // example, priority 5 schedules the broadcast about 5 minutes later.
        if (msg.priority > 0){
            scheduleNotification(context, msg.priority, msg.notificationId, msg.timestamp);
        }
    }

    /**
     * Cancels the notification with the given ID.
     *
     * @param context        application context.
     * @param notificationId the notification ID to cancel.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMgr != null) {
            notifyMgr.cancel(notificationId);
        }
    }

    /**
     * Schedules a broadcast to {@link NotificationBroadCastReceiver} after
     * {@code time} minutes using {@link AlarmManager}.
     *
     * <p>On API 19+ uses a window-based alarm (within ~10 s of the target time).
     * On older devices falls back to {@link AlarmManager#set}.</p>
     *
     * @param context          application context.
     * @param time             delay in minutes before the broadcast.
     * @param notificationId   the notification ID encoded into the PendingIntent extras.
     * @param storeId          forwarded to the receiver as {@code storeID}.
     */
    public static void scheduleNotification(Context context, int time, int notificationId, long storeId) {
        // Without an alarm service, no follow-up is scheduled.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        long futureInMillis = System.currentTimeMillis();
        // Minutes are converted to milliseconds, for example 5 gives 300000.
        long ms =  (long) (time * 60 * 1000);

        Intent intent = new Intent(context, NotificationBroadCastReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("storeID", storeId);
        // The fixed request code 100 with FLAG_UPDATE_CURRENT leaves only one pending follow-up; a
        // new call replaces the earlier alarm and its extras.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int inter = (time * 60);
            // The window starts (time*60 - 10) seconds from now, for example 290 s for time 5.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, futureInMillis +  (inter -10)*1000, ((inter +10) - (inter -10))*1000L , broadcast);

        } else {
            // Before API 19, the alarm is set at the plain offset, for example 300000 ms after now
            // for time 5.
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis + ms , broadcast);
        }
    }

    /**
     * Creates an Android {@link NotificationChannel} (API 26+) for push
     * notifications. Two channel variants are supported:
     *
     * <ul>
     *   <li><b>Normal</b> ({@code org.zenvevex.neshan.firebase.notify}) —
     *       importance {@link NotificationManager#IMPORTANCE_DEFAULT}.</li>
     *   <li><b>Silent</b> ({@code org.zenvevex.neshan.firebase.notify.silent}) —
     *       importance {@link NotificationManager#IMPORTANCE_LOW}. Used when
     *       the message has a custom {@code imageUri} (the custom URI is set
     *       per-notification instead).</li>
     * </ul>
     *
     * @param context application context.
     * @param msg     the message model.
     * @return the channel ID used for this notification.
     */
    public static String createChannel(Context context, final Message2 msg){

        // Below API 26 this base id is returned unchanged and no channel is created.
        String channelId = "org.zenvevex.neshan.firebase.notify";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            CharSequence name;
            String description;
            // Messages that carry their own sound go on a separate low-importance channel with its
            // own id.
            if (msg.hasImageUri) {
                channelId = channelId + ".silent";
                importance = NotificationManager.IMPORTANCE_LOW;
                name = "اعلانات بی‌صدا";
                description = "پیام‌های کم‌اهمیت";
            }
            else{
                name = "اعلانات";
                description = "پیام‌های مهم";
            }


            // Creating a channel whose id already exists only updates its name and description;
            // the importance stays as first created or as the user changed it.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        return channelId;
    }
}
