/*
 * Static helpers used across the app: package and install checks, a login token kept in the
 * "LOGIN" preferences, network and foreground checks, Firebase messaging setup, sharing, settings
 * dialogs, permissions and background job scheduling. The class has no fields, so shared state
 * lives in the SharedPreferences files "LOGIN", "NESHAN" and "ICONCACHE" and in PrefsStore.
 * initServices initializes Firebase and then subscribes to topics built from installed launcher
 * apps, the login token, ANDROID_ID and the user profile. fetchFcmToken caches the instance token
 * and passes it to sendTokenToServer, which posts it to two backend services only when a token, a
 * login token and a player id of at least 1 are present. Until setLoginToken has run, every reader
 * of the login token gets ANDROID_ID instead.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.location.CacheScope;
import app.network.HttpClient;
import app.map.PrefsStore;
import app.map.ImageUtils;
import app.map.StringUtils;
import app.profile.UserProfile;
import app.data.ServiceFactory;
import app.map2.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * All members are static and take the Context or Activity they need, so callers never create an
 * instance.
 */
public class AppUtils {
    /**
     * Returns the installed versionCode of the named package, or -1 when the lookup throws, for
     * example when the package is not installed; isAppInstalled relies on this -1 sentinel.
     */
    public static int getAppVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception err) {
            return -1;
        }
    }

    /**
     * Any non-negative version code counts as installed, so a package with versionCode 0 gives 0 >
     * -1 and returns true, while any lookup failure returns false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        return getAppVersionCode(context, packageName) > -1;
    }

    public static String getLoginToken(Context context) {
        // The default is evaluated on every call, so before a token is stored this returns the
        // device ANDROID_ID, and topics and uploads use that ID as the token.
        SharedPreferences prefs = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        return prefs.getString("loginToken", getAndroidId(context));
    }

    public static void setLoginToken(Context context, String loginToken) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit();
        prefs.putString("loginToken", loginToken);
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getLoginToken call in the same process sees the new value immediately.
        prefs.apply();
    }

    // check is app in foreground
    public static boolean isAppInForeground(final Context context) {
        // A missing ActivityManager or process list is treated as not in the foreground rather
        // than as an error.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return false;

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name counts, so a secondary process
            // such as one named with a ":suffix" is ignored; the importance must be exactly
            // IMPORTANCE_FOREGROUND, so merely visible states return false.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        // The literal "connectivity" is the value of Context.CONNECTIVITY_SERVICE; the annotation
        // only silences the lint check on the raw string.
        @SuppressLint("WrongConstant") ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            // Walks every reported network and returns on the first one in CONNECTED state;
            // CONNECTING or DISCONNECTED networks never make this true.
            NetworkInfo[] arrayList = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo info : arrayList) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPingOnline(Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            // A missing key yields the empty default, and only the exact string "online" returns
            // true, so "Online" or "" both give false.
            String pingState = sharedPref.getString("ping_state", "");
            return pingState.equals("online");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void fetchFcmToken(final Context context) {
        // The listener runs asynchronously once Firebase resolves the instance ID; getResult
        // throws on a failed task, and the catch swallows it, so nothing is stored or sent in that
        // case.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            try {
                String token = task.getResult().getToken();
                // The token is cached under "FCM_TOKEN" before the upload, so it stays stored even
                // when sendTokenToServer skips the requests, for example when the player id is 0.
                PrefsStore.getInstance(context).putString2(CacheScope.General, "FCM_TOKEN", token);
                sendTokenToServer(context, token);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    public static void restartApp(Context context) {
        int mPendingIntentId = 1234567890;
        Intent mStartActivity = new Intent(context, MainActivity2.class);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so only
        // one relaunch is ever queued.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires one second from now, after System.exit has killed the process; RTC does
        // not wake a sleeping device, so the relaunch may wait until the device wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        System.exit(0);
    }

    public static void shareApp(Context context) {
        // The text is three string resources joined by blank lines: the share message formatted
        // with the app name, the store line formatted with this package name, and a fixed line,
        // followed by a trailing blank line.
        String shareContent = String.format(context.getString(R.string.share_with_friends_message), context.getString(R.string.app_name))
                + "\n\n" +
                String.format(context.getString(R.string.share_with_friends_bazaar), context.getPackageName())
                + "\n\n" +
                context.getString(R.string.share_with_friends_telegram) + "\n\n";
        AppUtils.shareText(context, shareContent);
    }

    public static void subscribeTopics(Context context) {
        // subscribeToTopic is asynchronous and its result is never observed here, so a failed
        // subscription goes unnoticed.
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        fm.subscribeToTopic("all");

        fm.subscribeToTopic("tehran");

        // These topic names embed the ANDROID_ID and the login token, and before login both names
        // carry the same ANDROID_ID value.
        fm.subscribeToTopic("uuid~" + AppUtils.getAndroidId(context));
        fm.subscribeToTopic("token~" + AppUtils.getLoginToken(context));
        fm.subscribeToTopic("tehran");

        // Only activities in the launcher category are listed, so hasPackage below misses any
        // installed package that has no launcher entry.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pkManager = context.getPackageManager();
        List<ResolveInfo> appList = pkManager.queryIntentActivities(intent, 0);

        // Each check adds one fixed topic when its package appears in the launcher list; two
        // different packages map to "mapsme", so either one subscribes it.
        if (AppUtils.hasPackage(appList, "com.radnik.carpino.driver")) {
            fm.subscribeToTopic("carpino");
        }
        if (AppUtils.hasPackage(appList, "cab.snapp.driver")) {
            fm.subscribeToTopic("snapp");
        }
        if (AppUtils.hasPackage(appList, "taxi.tap30.driver")) {
            fm.subscribeToTopic("tap30");
        }
        if (AppUtils.hasPackage(appList, "ir.taxi1880.driver")) {
            fm.subscribeToTopic("taxi1880");
        }
        if (AppUtils.hasPackage(appList, "ir.touchsi.touch.driver")) {
            fm.subscribeToTopic("touchsi");
        }
        if (AppUtils.hasPackage(appList, "com.cheetax.operator")) {
            fm.subscribeToTopic("cheetax");
        }
        if (AppUtils.hasPackage(appList, "ir.daal.app")) {
            fm.subscribeToTopic("daal");
        }
        if (AppUtils.hasPackage(appList, "com.waze")) {
            fm.subscribeToTopic("waze");
        }
        if (AppUtils.hasPackage(appList, "com.mapswithme.maps.pro")) {
            fm.subscribeToTopic("mapsme");
        }
        if (AppUtils.hasPackage(appList, "com.mapswithme.maps")) {
            fm.subscribeToTopic("mapsme");
        }
        if (AppUtils.hasPackage(appList, "tech.tookan.locs")) {
            fm.subscribeToTopic("ponez");
        }
        if (AppUtils.hasPackage(appList, "com.datashahr")) {
            fm.subscribeToTopic("datashahr");
        }
        if (AppUtils.hasPackage(appList, "ir.peykebartar.android")) {
            fm.subscribeToTopic("downro");
        }
        if (AppUtils.hasPackage(appList, "com.farsitel.bazaar")) {
            fm.subscribeToTopic("bazaar");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.carto.map.traffic.mashhad")) {
            fm.subscribeToTopic("mashhad");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.traffic.tehran")) {
            fm.subscribeToTopic("tehran");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.traffic.shiraz")) {
            fm.subscribeToTopic("shiraz");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.kish")) {
            fm.subscribeToTopic("kish");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.carto.map.traffic.qazvin")) {
            fm.subscribeToTopic("qazvin");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.carto.map.traffic.isfahan")) {
            fm.subscribeToTopic("isfahan");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.traffic.qom")) {
            fm.subscribeToTopic("qom");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.carto.map.traffic.ahwaz")) {
            fm.subscribeToTopic("ahwaz");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.carto.map.kashan")) {
            fm.subscribeToTopic("kashan");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.qeshm")) {
            fm.subscribeToTopic("qeshm");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.yazd")) {
            fm.subscribeToTopic("yazd");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.traffic.hamedan")) {
            fm.subscribeToTopic("hamedan");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.karaj")) {
            fm.subscribeToTopic("karaj");
        }
        if (AppUtils.hasPackage(appList, "org.zenvevex.neshan.traffic.tehran.navigator")) {
            fm.subscribeToTopic("navigator");
        }

        UserProfile userProfile = UserProfile.getInstance(context);
        if (userProfile != null) {
            // A profile without a player id is tagged -1, giving "UserLvl~-1"; the score and
            // player-id topics below are added whether or not a player id exists.
            fm.subscribeToTopic("UserLvl~" + (userProfile.hasPlayerId() ? userProfile.getUserLevel() : -1));
            fm.subscribeToTopic("score~" + userProfile.getScore());
            fm.subscribeToTopic("playerId~" + userProfile.getPlayerId());
        }
    }

    public static String getAndroidId(Context context) {
        // Returns the Settings.Secure ANDROID_ID string; getLoginToken uses it as its fallback and
        // subscribeTopics puts it in a topic name.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Compares each resolved activity's package case-insensitively and returns on the first match;
     * an empty list returns false.
     */
    public static boolean hasPackage(List<ResolveInfo> appList, String packageName) {
        for (ResolveInfo app : appList) {
            if (app.activityInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void loadCachedIcons(final Context context) {
        // Each entry maps a cache file name (the key) to the address that is fetched (the value);
        // one GET request starts per entry, and the calls do not wait for each other.
        Map<String, ?> prefs = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).getAll();
        for (final Map.Entry<String, ?> entry : prefs.entrySet()) {
            HttpClient.requestStream(HttpClient.HttpMethod.GET, entry.getValue().toString(), null,
                    inputStream -> {
                        // The bitmap is saved under the cache directory's "icons/" folder, named
                        // by the entry key.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        ImageUtils.saveBitmap(bitmap, context.getCacheDir() + "/icons/", entry.getKey());

                        // The entry is removed only inside this stream callback, so entries whose
                        // request never reaches it stay in "ICONCACHE" and are requested again on
                        // the next call.
                        SharedPreferences.Editor prefs1 = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).edit();
                        prefs1.remove(entry.getKey());
                        prefs1.apply();
                    },
                    null);
        }
    }

    public static void shareToTelegram(final Activity activity, String text) {
        // Returns silently when the org.telegram.messenger package is not installed.
        boolean hasTelegram = isAppInstalled(activity, "org.telegram.messenger");
        if (!hasTelegram) {
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);

        final PackageManager pm = activity.getPackageManager();
        // Searches the ACTION_SEND handlers for one from that package; if the app is installed but
        // exposes no share target, nothing is started.
        final List activityList = pm.queryIntentActivities(share, 0);
        for (Iterator iterator = activityList.iterator(); iterator.hasNext(); ) {
            final ResolveInfo app = (ResolveInfo) iterator.next();
            if (app.activityInfo.packageName.equals("org.telegram.messenger")) {
                final ActivityInfo activityInfo = app.activityInfo;
                final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                // setFlags replaces any earlier flags; NEW_TASK together with the explicit
                // component set next directs the share at that single target.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                activity.startActivity(Intent.createChooser(share, activity.getResources().getString(R.string.share)));
                // Stops after the first matching handler, so at most one chooser is launched.
                break;
            }
        }
    }

    public static void showNoInternetDialog(final Activity activity) {
        // Shows a dialog with two buttons: the first opens Wi-Fi settings, and the second, tinted
        // with theme_color, opens data roaming settings. Each button dismisses the dialog after
        // starting its settings screen.
        new MessageDialog(activity, null,
                "اتصال شما به اینترنت برقرار نیست. لطفا به اینترنت متصل شوید.",
                null, null,
                new MessageDialog.DialogButton("اینترنت وای‌فای", new MessageDialog.DialogAction() {
                    @Override
                    public void run() {
                        Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        activity.startActivity(wifiSettingsIntent);
                        getDialog().dismiss();
                    }
                }),
                new MessageDialog.DialogButton("اینترنت موبایل", R.color.theme_color, new MessageDialog.DialogAction() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        activity.startActivity(intent);
                        getDialog().dismiss();
                    }
                }), null);
    }

    public static void sendTokenToServer(Context context, String token) {
        int playerId = UserProfile.getInstance(context).getPlayerId();
        String mLoginToken = AppUtils.getLoginToken(context);
        String fullName = UserProfile.getInstance(context).getFullName();
        // Both uploads run only when the FCM token and login token are non-empty by
        // StringUtils.isNotEmpty and playerId is at least 1; for example, playerId 0 sends
        // nothing.
        if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(mLoginToken) && playerId >= 1) {
            // The first request carries the player id, the FCM token and the login token; the
            // response is turned into a string and discarded.
            Call<okhttp3.ResponseBody> call3 = ServiceFactory.getNeshanService().sendFcmToken(
                    playerId,
                    token,
                    mLoginToken);
            call3.enqueue(new Callback<okhttp3.ResponseBody>() {
                @Override
                public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                    try {
                        String output = null;
                        // Retrofit leaves body() null for non-2xx responses, so output stays null
                        // in that case.
                        if (response.body() != null) {
                            output = response.body().string();
                        }
                        String message = "onResponse Send Token to Server: " + output;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });

            // The second request is enqueued right after the first and does not wait for it; it
            // sends the player id, login token, the fixed city "tehran", the full name and the FCM
            // token, and both callbacks ignore the outcome.
            Call<ApiResponse> call2 = ServiceFactory.getWhereIsService().registerToken(playerId, mLoginToken, "tehran", fullName, token);
            call2.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                }

                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                }
            });
        }
    }

    public static void initServices(final Context context) {
        // Firebase is initialized first because subscribeTopics calls
        // FirebaseMessaging.getInstance, which needs the default FirebaseApp to exist.
        FirebaseApp.initializeApp(context);
        AppUtils.subscribeTopics(context);
    }

    public static void shareText(Context context, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // A chooser is always shown, even when only one app can handle the text.
        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share)));
    }

    public static void startVoiceRecognition(Activity activity, String prompt, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Requests free-form Persian ("fa-IR") recognition; the recognized text comes back to the
        // activity's onActivityResult under requestCode.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        try {
            // A device without a speech recognizer throws ActivityNotFoundException, which is
            // turned into a short toast instead of a crash.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "عدم پشتیبانی گفتار!", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showGpsRequiredDialog(final Activity view) {
        // Delegates to showLocationSettingsDialog with a fixed GPS message.
        AppUtils.showLocationSettingsDialog(view, "برای انتخاب مکان فعالی خود، باید سرویس موقعیت‌یابی (GPS) را روشن کنید.");
    }

    public static void copyToClipboard(Context context, String value, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;
        // The label serves as the clip description and also starts the toast text; with no
        // clipboard service the method returns without any toast.
        ClipData clip = ClipData.newPlainText(label, value);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, label + " کپی شد", Toast.LENGTH_SHORT).show();
    }

    // region LOCATION

    public static void showLocationSettingsDialog(final Activity activity, String message) {
        // The first button only dismisses the dialog; the second, tinted with theme_color, opens
        // location source settings and then dismisses it.
        new MessageDialog(activity, null, message,
                null, null,
                new MessageDialog.DialogButton("بعدا", new MessageDialog.DialogAction() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }),
                new MessageDialog.DialogButton("تنظیمات", R.color.theme_color, new MessageDialog.DialogAction() {
                    @Override
                    public void run() {
                        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(gpsIntent);
                        getDialog().dismiss();
                    }
                }), null);
    }

    public static boolean checkLocationPermission(Activity activity) {
        // Below API 23 location permissions are granted at install, so the method returns true
        // without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either fine or coarse location is enough to return true; only when both are missing
            // does it request both under request code 1 and return false, and the user's answer
            // arrives later in onRequestPermissionsResult.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return false;
            }
        }
        return true;
    }

// endregion LOCATION

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, and a match is by fully qualified
        // class name; on Android 8 and later this list holds only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void scheduleBackgroundJobs(Context context, boolean forceRun) {
        // A missing "databaseVersion" defaults to 0, so without forceRun nothing is scheduled
        // until the stored value reaches 1001; a stored 1000 skips, while 1001 schedules.
        boolean needAction = forceRun
                || 1001 <= PrefsStore.getInstance(context).getInt(CacheScope.Database, "databaseVersion", 0);

        if (!needAction) return;

        // 1 hour
        ActivityNavigator.scheduleService(context, JobSendingService.class, 1000 * 60 * 60);

        // 7 hours
        ActivityNavigator.scheduleService(context, PackHandlerService.class, 1000 * 60 * 60 * 7);

        // 24 hours
        ActivityNavigator.scheduleService(context, UserInfoService.class, 1000 * 60 * 60 * 24);

        // The database job is scheduled without an interval argument, between the 24-hour
        // user-info job and the 7-hour update job.
        ActivityNavigator.scheduleImproveDatabase(context);

        // 7 hours
        ActivityNavigator.scheduleService(context, AutoUpdateService.class, 1000 * 60 * 60 * 7);
    }

}
