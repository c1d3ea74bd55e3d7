/*
 * Static helpers that build explicit Intents for the app's screens and services and start them.
 * Extras are attached under string keys, which each target must read under the same names. Methods
 * that start a screen for a result cast the context to an Activity, so they need an activity
 * context. The results come back under the caller's request code or under the fixed codes 2, 200
 * and 5000. Two methods schedule repeating alarms through AlarmManager instead of starting
 * anything at once.
 */
package app.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.carto.core.MapPos;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.zenvevex.neshan.zurich.request.RoadEntity;

import org.zenvevex.neshan.activities.DebugActivity;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.ErrorRoadReportActivity;
import org.zenvevex.neshan.activities.EventReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.activities.drawers.FeedbackActivity;
import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.activities.drawers.NotificationActivity;
import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.activities.drawers.RoadErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.services.ImproveDataBaseService;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

public class ActivityNavigator {

    /**
     * A non-null intent keeps its action, extras and flags and is only retargeted to
     * MainActivity2. A null intent is replaced by a bare one.
     */
    public static void startMainActivity(Context context, Intent intent) {
        if (intent != null)
            intent.setClass(context, MainActivity2.class);
        else
            intent = new Intent(context, MainActivity2.class);
        context.startActivity(intent);
    }

    /**
     * The result is delivered to the calling activity's onActivityResult with the given
     * requestCode.
     */
    public static void startMyActionsForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, MyActionActivity.class);
        // The context must actually be an AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The context is cast to Activity, and the result returns under the caller's requestCode.
     */
    public static void startPluginManagerForResult(Context context, int requestCode) {
        Intent intent2 = new Intent(context, PluginManagerActivity2.class);
        ((Activity) context).startActivityForResult(intent2, requestCode);
    }

    public static void startFeedback(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    public static void startLeaderBoard(Context context) {
        context.startActivity(new Intent(context, LeaderBoardActivity.class));
    }

    public static void startLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void startNotifications(Context context) {
        context.startActivity(new Intent(context, NotificationActivity.class));
    }

    /**
     * Each call delivers another start command to PingService.
     */
    public static void startPingService(Context context) {
        context.startService(new Intent(context, PingService.class));
    }

    /**
     * Passes null, so the "player_data" extra is present but holds null.
     */
    public static void startProfileWithoutData(Context context) {
        ActivityNavigator.startProfile(context, null);
    }

    public static void startPluginManager(Context context) {
        context.startActivity(new Intent(context, PluginManagerActivity2.class));
    }

    public static void startAbout(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    public static void startDebug(Context context) {
        context.startActivity(new Intent(context, DebugActivity.class));
    }

    /**
     * The target reads the "poiID" and "detail" extras.
     */
    public static void startErrorPointReport(Context context, int poiID, String detail) {
        Intent intent = new Intent(context, ErrorPointReportActivity.class);
        intent.putExtra("poiID", poiID);
        intent.putExtra("detail", detail);
        context.startActivity(intent);
    }

    /**
     * "X" and "Y" are always set. "entity_list" is added only when roads is non-null, so the
     * target must cope with a missing list.
     */
    public static void startRoadErrorReview(Context context, ArrayList<RoadEntity> roads, double x, double y) {
        Intent intent = new Intent(context, RoadErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        if (roads != null)
            intent.putParcelableArrayListExtra("entity_list", roads);
        context.startActivity(intent);
    }

    /**
     * position is dereferenced without a check, so it must be non-null.
     */
    public static void startErrorRoadReport(Context context, org.zenvevex.neshan.zurich.request.RoadEntity road, MapPos position) {
        Intent intent = new Intent(context, ErrorRoadReportActivity.class);
        intent.putExtra("road", road);
        intent.putExtra("X", position.getX());
        intent.putExtra("Y", position.getY());
        context.startActivity(intent);
    }

    /**
     * The service reads the "is_active" flag from the intent.
     */
    public static void startUserInfoService(Context context, boolean isActive) {
        Intent intent = new Intent(context, UserInfoService.class);
        intent.putExtra("is_active", isActive);
        context.startService(intent);
    }

    /**
     * setFlags replaces every flag on the intent with FLAG_ACTIVITY_BROUGHT_TO_FRONT.
     * MainActivity2 tells this request apart by the "SHOW_USER_LAYER" action and the "player_id"
     * extra.
     */
    public static void showUserLayer(Context context, int userID) {
        Intent intent = new Intent(context, MainActivity2.class);
        intent.setAction("SHOW_USER_LAYER");
        intent.putExtra("player_id", userID);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * playerData may be null, as startProfileWithoutData passes.
     */
    public static void startProfile(Context context, String playerData) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("player_data", playerData);
        context.startActivity(intent);
    }

    /**
     * A null list starts nothing and gives no sign that nothing happened.
     */
    public static void startPointSubmission(Context context, ArrayList<Integer> points) {
        if (points != null) {
            Intent intent = new Intent(context, PointSubmissionActivity.class);
            intent.putExtra("entity_list", points);
            context.startActivity(intent);
        }
    }

    /**
     * The same pattern as startRoadErrorReview: coordinates are always set, and the error list
     * only when it is non-null.
     */
    public static void startPointErrorReview(Context context, ArrayList<PointErrorsEntity> errors, double x, double y) {
        Intent intent = new Intent(context, PointErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        if (errors != null)
            intent.putParcelableArrayListExtra("entity_list", errors);
        context.startActivity(intent);
    }

    /**
     * The tap position, target point and layer, and the map camera (zoom, rotation, center) are
     * passed as extras. The result comes back under request code 2, which needs an Activity
     * context.
     */
    public static void startAddPoint(Context context, int actionType, double x, double y, int pointID, int layerId, float mapZoom, float mapRotate, double mapCenterX, double mapCenterY) {
        Intent intent = new Intent(context, AddPointActivity.class);
        intent.putExtra("type", actionType);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("point_id", pointID);
        intent.putExtra("layer_id", layerId);
        intent.putExtra("map_zoom", mapZoom);
        intent.putExtra("map_rotate", mapRotate);
        intent.putExtra("map_center_x", mapCenterX);
        intent.putExtra("map_center_y", mapCenterY);
        ((Activity) context).startActivityForResult(intent, 2);
    }

    public static void startSettings(Context context, boolean showDebug) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // The result arrives under request code 5000, and the context must be an AppCompatActivity.
        intent.putExtra("show_debug", showDebug);
        ((AppCompatActivity) context).startActivityForResult(intent, 5000);
    }

    /**
     * The result comes back to the activity under request code 200. The point is passed as
     * "point_id".
     */
    public static void startPointSubmissionForResult(AppCompatActivity activity, int pointID) {
        Intent intent = new Intent(activity, PointSubmissionActivity.class);
        intent.putExtra("point_id", pointID);
        activity.startActivityForResult(intent, 200);
    }

    /**
     * The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so scheduling the same
     * service class again replaces its earlier alarm. The trigger time is 1000 ms of elapsed time
     * since boot, which has already passed, so the first run comes as soon as the system allows.
     * ELAPSED_REALTIME alarms do not wake the device. interval is in milliseconds.
     */
    public static void scheduleService(Context context, Class<?> service, long interval) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, service);
        PendingIntent pi = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 1000L, interval, pi);
    }

    public static void scheduleImproveDatabase(Context context) {
        // The first run is set for 7 hours after the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR_OF_DAY, 7);
        Intent alarmIntent = new Intent(context, ImproveDataBaseService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm set next repeats every INTERVAL_DAY × 3 + INTERVAL_HALF_DAY, which is 3.5 days
        // or 84 hours. Repeats are inexact, and RTC alarms do not wake the device.
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is wall-clock based, so an RTC alarm is used
        alarm.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 3 + AlarmManager.INTERVAL_HALF_DAY, pi);
    }

    /**
     * Uses the lower-case "x" and "y" keys, as startAddPoint does, where the review and
     * road-report starters use "X" and "Y".
     */
    public static void startEventReport(Context context, MapPos position) {
        Intent intent = new Intent(context, EventReportActivity.class);
        intent.putExtra("x", position.getX());
        intent.putExtra("y", position.getY());
        context.startActivity(intent);
    }
}
