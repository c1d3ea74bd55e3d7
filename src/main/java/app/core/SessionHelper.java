package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import app.jobs.JobQueue;
import app.map.FileUtils;
import app.map.PrefsStore;
import app.map.StringUtils;
import app.network.HttpClient;
import app.profile.UserProfile;

import org.json.JSONObject;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Checks the stored user session, downloads profile data and wipes
 * persisted state.
 *
 * <p>Profile data is downloaded asynchronously and passed to
 * {@link ActivityNavigator#startProfile} on the UI thread. A {@link ProgressDialog}
 * is shown during the download with a cancel button; cancelling sets
 * {@link #cancelled} so the result is ignored.</p>
 */
public class SessionHelper {
    /**
     * One static flag is shared by all profile downloads, and each downloadProfile call resets it.
     */
    public static boolean cancelled = false;

    /**
     * Checks whether the stored user level is at least 1.
     *
     * @param context application context.
     * @return {@code true} if the user level is 1 or higher.
     */
    public static boolean hasStoredItems(Context context){
        UserProfile profile = UserProfile.getInstance(context);
        // A level of 0 or below counts as no stored items.
        return profile.getUserLevel() >= 1;
    }

    /**
     * Checks whether a full user name is stored in the profile.
     *
     * @param context application context.
     * @return {@code true} if the user has a stored full name.
     */
    public static boolean hasStoredKey(Context context){
        UserProfile profile = UserProfile.getInstance(context);
        return StringUtils.isNotEmpty(profile.getFullName());
    }

    /**
     * Checks whether a player ID is stored in the profile.
     *
     * @param context application context.
     * @return {@code true} if the user has a stored player ID greater than 0.
     */
    public static boolean hasStoredPackages(Context context){
        UserProfile prefs = UserProfile.getInstance(context);
        // Only a player id greater than 0 counts as stored.
        return prefs.getPlayerId() > 0;
    }

    /**
     * Wipes user data from the device.
     *
     * <p>Processes the pending job queue, stops the background services,
     * clears the cache, the app's SharedPreferences files, the prefs store
     * and the user profile, then stores the app version again.</p>
     *
     * @param context application context.
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearAllUserData(Context context){
        // The job queue is processed and given 1.5 s before its services are stopped below. Any
        // exception, including an interrupt, is logged and the wipe continues.
        try {
            JobQueue queue = new JobQueue(context);
            queue.processJobs();
            Thread.sleep(1500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Services are stopped before their preference files are cleared.
        context.stopService(new Intent(context, JobSendingService.class));
        context.stopService(new Intent(context, PackHandlerService.class));
        FileUtils.clearCache(context);

        // Only the preference files listed here are cleared; others, such as PLUGINS and
        // SearchCache, are kept.
        context.getSharedPreferences("ROUTING_OPTION", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("DATABASE", Context.MODE_PRIVATE).edit().clear().apply();

        PrefsStore.getInstance(context).clearAll();
        // The app_version write must stay last, because the NESHAN file it goes into was cleared
        // above.
        UserProfile.getInstance(context).reset();
        // restore the app version after clearing
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("app_version", 12009).apply();
    }

    /**
     * Downloads the user profile from the server and opens the profile UI.
     *
     * <p>Shows a cancelable progress dialog during the download. If
     * successful and not cancelled, calls {@link ActivityNavigator#startProfile}
     * with the JSON response. On error or cancellation, dismisses the dialog.</p>
     *
     * @param context  the activity context (cast to Activity for UI thread).
     * @param playerId the player ID to load profile data for.
     */
    public static void downloadProfile(Context context, int playerId){
        // Resetting the flag stops an earlier cancel from suppressing this result.
        cancelled = false;
        ProgressDialog progressDlg= new ProgressDialog(context);
        progressDlg.setTitle(context.getString(R.string.loading_profile_title));
        progressDlg.setMessage(context.getString(R.string.loading_profile_message));
        // The dialog closes only through the cancel button, back or the result.
        progressDlg.setCanceledOnTouchOutside(false);

        progressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (di, which) -> {
            // cancel(), unlike dismiss(), fires the OnCancelListener that sets the flag.
            di.cancel();
        });

        progressDlg.setOnCancelListener(dialog -> cancelled = true);
        progressDlg.show();

        // context must be an Activity, because both callbacks cast it to reach the UI thread for
        // the dialog and startProfile.
        HttpClient.requestV4Json(buildProfileParams(context, playerId), (JSONObject result) ->  {
            ((Activity)context).runOnUiThread(() -> {
                // After a cancel the result is dropped, and dismissing an already closed dialog
                // has no effect.
                if (!cancelled) ActivityNavigator.startProfile(context, result.toString());
                progressDlg.dismiss();
            });
        }, (error) -> { ((Activity)context).runOnUiThread(() -> progressDlg.dismiss()); });
    }

    /**
     * Builds the query parameters for profile download.
     *
     * @param context  application context.
     * @param playerId player ID to request.
     * @return map of request parameters.
     */
    public static Map<String, String> buildProfileParams(Context context, int playerId){
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "profile");
        // The login token is sent as the uuid parameter.
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("resName", "res");
        params.put("playerId", String.valueOf(playerId));

        return params;
    }
}
