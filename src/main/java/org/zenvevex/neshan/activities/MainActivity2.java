/*
 * Runs the main map screen: a drawer layout over a floating map fragment, with overlay fragments
 * (search, nearby, routing, navigator, messages and bottom-sheet detail panels) stacked in one
 * container. Every overlay goes through addFragment, which hides the fragments already on
 * fragmentStack, pushes the new one and hides the header and footer; clearFragmentStack,
 * resetToMap and handleBackNavigation unwind the stack and restore the main controls. The
 * show...Detail methods share one pattern: build a Bundle keyed by "BST", then either add a
 * FloatBottomSheetFragment under a tag or pass the bundle to the sheet that already has that tag,
 * guarded by detailOpening. Around this, the activity wires connectivity broadcasts, an
 * accelerometer listener, periodic background services, activity results and incoming intents,
 * plus AsyncTask helpers for layers, nearby points and a downloaded update.
 */
package org.zenvevex.neshan.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.constants.MapConfig;
import app.base.BaseActivity;
import app.base.BaseFragment;
import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.GuideFragmentCallbacks;
import app.core.MessageDialog;
import app.core.NavigatorServiceUtils;
import app.core.PluginManager;
import app.core.RouteCache;
import app.core.WhatsNewDialog;
import app.location.CacheScope;
import app.location.SettingsProvider;
import app.data.ServiceFactory;
import app.map.MapLayers;
import app.map.PointQuery;
import app.map.PrefsStore;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.message.MessageStore;
import app.maptiles.LayerHelper;
import map.place.GeoLayerRequest;
import app.map.layer.LayerController;
import transit.overlay.BusLine;
import transit.overlay.GamePoint;
import app.points.command.CommandHandler;
import app.map2.Grave;
import app.jobs.JobQueue;
import app.profile.ProfileFetcher;
import app.ixlafen.ui.FloatBottomSheetFragment;
import app.ixlafen.ui.MessageFragment;
import app.ixlafen.ui.NavigatorFragment;
import app.ixlafen.ui.NearbyFragment;
import app.ixlafen.ui.RoutingSearchFragment;
import app.navigation.args.NavArgs;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.google.android.material.snackbar.Snackbar;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.traffic.tehran.R;

public class MainActivity2 extends BaseActivity {

    /**
     * detailOpening is set by every show...Detail method while its sheet opens, so further detail
     * requests are ignored until the sheet clears it; clearFragmentStack clears it too, so a
     * request that never reached a sheet does not block later ones. backPressHandled makes
     * onBackPressed a no-op while true.
     */
    public boolean detailOpening = false, backPressHandled = false;
    /**
     * Records that the plugin MessageDialog in showOfflineDialog has already been shown during
     * this activity's life. Once it is set, later offline routing attempts get the no-internet
     * dialog or the no_ping toast instead.
     */
    public boolean offlineDialogShown = false;
    /**
     * clearFragmentStack sets this to true and addFragment resets it to false when it finishes.
     * While it is true, addFragment skips its own clearing step, so the clear-then-add in
     * navigateTo clears only once. After resetToMap it stays true until the next addFragment, when
     * the stack is already empty.
     */
    public boolean clearingFragments = false;
    /**
     * initData sets routingHidden once, when R.array.routing_types is empty; after that
     * updateNavigatorVisibility does nothing. onActivityResult fills the pending flags and ids,
     * and onResume uses them and clears the flags.
     */
    public boolean routingHidden = false, hasPendingPoint = false, hasPendingPlayer = false;
    public int pendingPointId = 0, pendingPlayerId = 0;
    public String pendingPlayerTitle;
    /**
     * Mirrors the fragments added to the R.id.flOver container, with the last one added on top.
     * addFragment pushes, removeFragment pops and closeDetailFragments removes by index, so change
     * the stack only through these methods to keep it matched with the fragment manager. initViews
     * creates it, and many methods read it without a null check.
     */
    public Stack<Fragment> fragmentStack;
    public DrawerLayout drawerLayout;
    public ImageButton menuButton, voiceSearchButton;
    public TextView searchText, nearbyTextView, rightMenuTextView, publicTransportTextView;
    public FloatMapFragment floatMapFragment;
    public RightDrawerFragment4 rightDrawerFragment;
    public View routingView, nearbyView, navigatorView, rightMenuView, publicTransportView, headerView, footerView,
            loadingView, notificationView;
    /**
     * Together with lastBackPressTime, this implements the press-back-twice-to-exit rule in
     * onBackPressed; the toast is kept so it can be cancelled on exit.
     */
    public Toast exitToast;
    public long lastBackPressTime;
    public BroadcastReceiver connectivityReceiver;
    /**
     * Holds the callback that registerNetworkCallback registered, so onDestroy can unregister that
     * same instance. It is null when nothing was registered (below Lollipop) and after
     * unregistering.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * initSensors sets these three fields. onResume registers sensorListener for sensor and
     * onPause unregisters it, so both methods depend on initSensors having run.
     */
    public SensorManager sensorManager;
    public Sensor sensor;
    public SettingsProvider sensorListener;
    /**
     * Caches the current map layer. getLayerItem fills it lazily from the first entry of the
     * application's layer list, and setLayerItem can replace it. The 5000 branch of
     * onActivityResult reads its zoom limits directly, so it must be non-null by then.
     */
    public LayerItem layerItem;

    /**
     * Delegates to the floating map fragment. Like most methods here, it uses floatMapFragment
     * without a null check, so setFloatMapFragment must have been called first.
     */
    public MapView getMapView() {
        return getFloatMapFragment().getMapView();
    }

    public FloatMapFragment getFloatMapFragment() {
        return floatMapFragment;
    }

    public RightDrawerFragment4 getRightDrawerFragment() {
        return rightDrawerFragment;
    }

    /**
     * Shows one of two footer buttons. When NavigatorServiceUtils reports the service running,
     * only navigatorView is visible; otherwise only routingView is. It is called on resume, back
     * press, activity results and clicks so the footer follows the service state.
     */
    public void updateNavigatorVisibility() {
        if (routingHidden) return;
        if (NavigatorServiceUtils.isServiceRunning(this)) {
            navigatorView.setVisibility(View.VISIBLE);
            routingView.setVisibility(View.GONE);
        } else {
            navigatorView.setVisibility(View.GONE);
            routingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the accelerometer listener but does not register it. Registration happens in
     * onResume, and initData calls this method, which leaves sensorManager null until it runs.
     */
    public final void initSensors() {

        /*Device moving detection*/
        // Get an instance of the SensorManager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        //get accelerometer
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Keep listener
        sensorListener = new SettingsProvider();
        sensorListener.setOnStateChangeListener(state -> {
            // Opens the nearby screen only when the listener reports state 2, the shake setting is
            // on and no overlay fragment is open, so it never stacks over an open panel. It
            // vibrates for 50 ms, then calls showNearBy with silence false, which goes through
            // navigateTo.
            if (SettingsActivity.isShakeEnabled(getBaseContext()) && fragmentStack.size() == 0 && state == 2) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);

                showNearBy(getMapView().getFocusPos(), false, false);
            }
        });
    }

    /**
     * Compares the stored "app_version" (0 when missing) with the hard-coded 12009. When the
     * stored value is lower, for example 0 or 12000, WhatsNewDialog is shown and the cached icons
     * load from its callback; otherwise the icons load at once. onActivityResult also runs this
     * check for request code 1.
     */
    public final void checkAppVersion() {
        // Save app version into settings
        SharedPreferences prefs = getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        int oldVersion = prefs.getInt("app_version", 0);
        int newVersion = 12009;

        if (oldVersion < newVersion) {
            WhatsNewDialog.showWhatsNew(this, oldVersion, () -> AppUtils.loadCachedIcons(MainActivity2.this));
        } else AppUtils.loadCachedIcons(this);
        // The new number is written after both branches. So the comparison above always sees the
        // value from before this call, and the dialog shows again only after the stored value
        // drops below the constant.
        prefs.edit().putInt("app_version", newVersion).apply();
    }

    public final void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The first call shows a MessageDialog with a fixed text and two buttons, then sets
     * offlineDialogShown. Every later call checks the network instead: with no connection it shows
     * AppUtils' no-internet dialog, and with a connection it shows the no_ping toast. showRouting
     * calls this when routing cannot work offline.
     */
    public final void showOfflineDialog() {
        if (offlineDialogShown) {
            if (!AppUtils.isNetworkConnected(this)) {
                AppUtils.showNoInternetDialog(this);
            } else {
                Toast.makeText(MainActivity2.this, getString(R.string.no_ping), Toast.LENGTH_LONG).show();
            }
        } else {
            offlineDialogShown = true;
            new MessageDialog(
                    MainActivity2.this, null,
                    "\u0628\u0627 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0641\u0632\u0648\u0646\u0647\u200c\u06cc \u00ab\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0622\u0641\u0644\u0627\u06cc\u0646 \u062d\u0645\u0644\u200c\u0648\u0646\u0642\u0644 \u0647\u0645\u06af\u0627\u0646\u06cc\u00bb \u0627\u0632 \u0628\u062e\u0634 \u0627\u0641\u0632\u0648\u0646\u0647\u200c\u0647\u0627\u060c \u0628\u062f\u0648\u0646 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u060c \u0628\u0627 \u0627\u062a\u0648\u0628\u0648\u0633\u060c \u0645\u062a\u0631\u0648 \u0648 \u0628\u06cc\u200c\u0622\u0631\u062a\u06cc \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc \u06a9\u0646\u06cc\u062f. \u062f\u0642\u062a \u06a9\u0646\u06cc\u062f \u06a9\u0647 \u0628\u0631\u0627\u06cc \u0646\u0635\u0628 \u0627\u06cc\u0646 \u0627\u0641\u0632\u0648\u0646\u0647 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0646\u06cc\u0627\u0632 \u062f\u0627\u0631\u06cc\u062f.",
                    null, null,
                    new MessageDialog.DialogButton("\u0628\u0639\u062f\u0627", new MessageDialog.DialogAction() {
                        // The first button only dismisses the dialog.
                        @Override
                        public void run() {
                            getDialog().dismiss();
                        }
                    }),
                    new MessageDialog.DialogButton("\u0628\u0631\u0648 \u0628\u0647 \u0627\u0641\u0632\u0648\u0646\u0647\u200c\u0647\u0627", new MessageDialog.DialogAction() {
                        // The second button opens the plugin manager screen and then dismisses the
                        // dialog.
                        @Override
                        public void run() {
                            ActivityNavigator.startPluginManager(MainActivity2.this);
                            getDialog().dismiss();
                        }
                    }),
                    null);
        }
    }

    /**
     * Broadcasts connectivity changes, or restarts ping service when network is back but ping is offline
     */
    public final void registerNetworkCallback() {
        // The callbacks only send "connectBroadcast" or "disconnectBroadcast"; the receiver
        // registered in initViews turns these into hiding or showing the map's connection status.
        // When a network appears but AppUtils.isPingOnline is false, onAvailable restarts the ping
        // service rather than broadcasting, and it discards any exception.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            try {
                                if (AppUtils.isPingOnline(getBaseContext())) {
                                    sendBroadcast(new Intent("connectBroadcast"));
                                } else {
                                    ActivityNavigator.startPingService(getBaseContext());
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            sendBroadcast(new Intent("disconnectBroadcast"));
                        }
                    });
        }
    }

    public final void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Runs some periodic jobs
     */
    public final void runPeriodicJobs() {
        // Runs at most once per 60000 ms, even across launches, because the last start time is
        // kept in the "JOBS" preferences. Example: if the stored time is 45 s old, 45000 < 60000
        // and the method returns; at 61 s it stores the new time and starts the jobs. onResume
        // calls it every time.
        long lastRun = getSharedPreferences("JOBS", Context.MODE_PRIVATE).getLong("last-run", 0);
        if (System.currentTimeMillis() - lastRun < 60000) return;
        // The timestamp is saved before any job starts, so a job that fails still counts as a run
        // and is not started again within the minute.
        getSharedPreferences("JOBS", Context.MODE_PRIVATE).edit().putLong("last-run", System.currentTimeMillis()).apply();

        // fetch profile
        ProfileFetcher.create(this).fetchProfile();

        // run/resume ping service
        ActivityNavigator.startPingService(this);

        // send jobs
        startService(new Intent(this, JobSendingService.class));

        //send message queue
        startService(new Intent(this, PackHandlerService.class));

        // load cached icons
        new Thread(() -> AppUtils.loadCachedIcons((Context) MainActivity2.this)).start();
    }

    /**
     * Opens the online point sheet under the tag "showOnlinePointDetail", or passes the bundle to
     * the sheet already under that tag through dispatchAction. Calls made while detailOpening is
     * true do nothing at all.
     */
    public void onlinePointDetail(int pointId) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showOnlinePointDetail");
            bundle.putInt("point_id", pointId);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showOnlinePointDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showOnlinePointDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);

            // A view job is queued for the point only when the request was accepted, that is, only
            // when no other detail was opening.
            new JobQueue(getBaseContext())
                    .enqueueViewPoint(pointId);
        }
    }

    /**
     * Uses the same sheet pattern as the other detail methods, with the taxi id under "tid" and
     * its own tag, so a taxi sheet never reuses a sheet of another kind.
     */
    public void taxiDetail(int taxiId) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showTaxiDetail");
            bundle.putInt("tid", taxiId);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showTaxiDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showTaxiDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    @Override
    public void initViews() {

        // The views found below are used unguarded by initListeners, initToolbar and most methods,
        // so this inflation must happen first.
        setContentView(R.layout.main_activity_2);

        //views
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuButton = findViewById(R.id.ibLeftMenu);
        voiceSearchButton = findViewById(R.id.ibVoiceSearch);
        searchText = findViewById(R.id.tvSearch);
        nearbyTextView = findViewById(R.id.tvNearby);
        rightMenuTextView = findViewById(R.id.tvRightMenu);
        publicTransportTextView = findViewById(R.id.tvPublicTransport);
        nearbyView = findViewById(R.id.vNearby);
        routingView = findViewById(R.id.vRouting);
        navigatorView = findViewById(R.id.vNavigator);
        rightMenuView = findViewById(R.id.vRightMenu);
        publicTransportView = findViewById(R.id.vPublicTransport);
        headerView = findViewById(R.id.vHeader);
        footerView = findViewById(R.id.vFooter);
        loadingView = findViewById(R.id.vLoading);
        notificationView = findViewById(R.id.vNotification);

        // Register connectivity broadcast receiver
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores intents without an action, and any broadcast that arrives before
                // setFloatMapFragment has run.
                if (intent.getAction() == null || floatMapFragment == null) return;

                if (intent.getAction().equals("connectBroadcast")) {
                    floatMapFragment.hideConnectionStatus();
                } else if (intent.getAction().equals("disconnectBroadcast")) {
                    floatMapFragment.showConnectionStatus();
                }
            }
        };
        IntentFilter filters = new IntentFilter();
        filters.addAction("connectBroadcast");
        filters.addAction("disconnectBroadcast");
        // This receiver stays registered from here until onDestroy, so connection changes update
        // the map even while the activity is paused.
        registerReceiver(connectivityReceiver, filters);

        //initiate fragments stack
        fragmentStack = new Stack<>();

        // ConnectivityManager.registerNetworkCallback exists only from Lollipop on. On older
        // devices this activity sends no connect or disconnect broadcasts, and networkCallback
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshed first because the activity that returned may have started or stopped the
        // navigator service.
        updateNavigatorVisibility();

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to every stacked fragment, from bottom to top, so any of them can
        // react to a result started on its behalf.
        for (int i = 0; i < fragmentStack.size(); i++)
            fragmentStack.get(i).onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results reach the switch; any other result is seen only by super and the
        // stacked fragments.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    checkAppVersion();
                    break;
                case 2:
                    // Case 2 reloads the layer with the returned "layer_id" and searches for
                    // points near the returned "x" and "y", both on the thread pool. data and its
                    // extras are used without a null check.
                    int layerID = data.getExtras().getInt("layer_id");
                    // read from db
                    new LayerLoadTask(layerID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    new NearbyPointsTask(MainActivity2.this, new MapPos(data.getExtras().getDouble("x"), data.getExtras().getDouble("y")))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                // Case 5050 converts the returned "lng" and "lat" from WGS84 into the map
                // projection, with longitude as x, and opens the road detail sheet there.
                case 5050:
                    showRoadDetailByPos(MapView.PROJECTION.fromWgs84(new MapPos(data.getExtras().getDouble("lng"), data.getExtras().getDouble("lat"))));
                    break;
                case 5000:
                    // Case 5000 reapplies the zoom range of layerItem. If over-zoom is enabled and
                    // overZoom is neither 0 nor maxZoom, the range becomes minZoom..overZoom.
                    // Otherwise it becomes minZoom..maxZoom, and a map zoomed past the new limit
                    // (for example 19 with maxZoom 18) refocuses at maxZoom with duration argument
                    // 0.5f.
                    int overZoom = layerItem.overZoom;
                    if (overZoom != 0 && overZoom != layerItem.maxZoom && SettingsActivity.isOverZoomEnabled(this)) {
                        getMapView().getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.overZoom));
                    } else {
                        getMapView().getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom));
                        if (getMapView().getZoom() > layerItem.maxZoom)
                            getMapView().focusAndZoom(getMapView().getFocusPos(), layerItem.maxZoom, 0.5f);
                    }
                    break;
                case 8035:
                    // Cases 8035 and 5100 only record the pending data. onResume runs after
                    // onActivityResult when the result comes back, and it opens the person or the
                    // point one second later.
                    hasPendingPlayer = true;
                    pendingPlayerTitle = data.getExtras().getString("title");
                    pendingPlayerId = data.getExtras().getInt("playerId");
                    break;
                case 5100:
                    hasPendingPoint = true;
                    pendingPointId = data.getExtras().getInt("pointId", 0);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressHandled) return;

        // A back press first unwinds overlay fragments through handleBackNavigation, then closes
        // an open drawer (right before left). It counts toward exiting only when none of these
        // applied.
        updateNavigatorVisibility();

        // Press back button only hide current fragment(s)
        if (handleBackNavigation()) return;

        // Otherwise, check open drawers
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            return;
        }
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }

        // Exiting needs two presses within 2500 ms: the first stores the time and shows
        // exit_message, and a second within the window finishes. Example: presses at 10000 and
        // 12000 give 2000 <= 2500 and exit; a press at 13000 instead would only restart the
        // window.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime <= 2500) {
            // "exitcount" starts at 1 and grows by one on each confirmed exit. The share screen
            // opens when the value read before the increment is a multiple of 10, so on the 10th,
            // 20th and later such exits, unless "shareActivity_dont_show" is set.
            int counter = getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("exitcount", 1);
            boolean dontShowShareActivity =
                    getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("shareActivity_dont_show", false);

            getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("exitcount", counter + 1).apply();

            if (counter % 10 == 0 && !dontShowShareActivity) {
                Intent intent = new Intent(MainActivity2.this, ShareAppActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            // Cancels the "press again" toast so it does not stay on screen after the activity
            // finishes.
            if (exitToast != null)
                exitToast.cancel();
            finish();
            super.onBackPressed();
        } else {
            lastBackPressTime = currentTime;
            exitToast = Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT);
            exitToast.show();
        }
    }

    /**
     * Rebuilds the application data when the layer list is missing or its first entry is null.
     * This happens before super.onCreate, and getLayerItem later reads that same first entry.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        //If static data is null call static data init
        if (((NeshanApplication) this.getApplicationContext()).getLayerItems() == null ||
                ((NeshanApplication) this.getApplicationContext()).getLayerItems().get(0) == null) {
            ((NeshanApplication) this.getApplicationContext()).initData();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cleanup mirrors the setup in initViews. The receiver is always registered there, while
        // the network callback exists only on Lollipop and above.
        super.onDestroy();

        // Unregister broadcast receiver
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);

        // Unregister network callback
        if (networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
                connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }

        // Reset layer manager
        LayerController.resetInstance();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A "SHOW_USER_LAYER" intent shows that player's layer, with "player_id" defaulting to 0.
        // Any other new intent goes through handleIntent, just like the launch intent in initData.
        if ("SHOW_USER_LAYER".equals(intent.getAction()))
            getFloatMapFragment().showUserLayer(intent.getExtras().getInt("player_id", 0));
        else handleIntent(intent);

        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the services that runPeriodicJobs started. Because of that method's one-minute
        // limit, a pause and resume within a minute leaves them stopped.
        stopService(new Intent(this, JobSendingService.class));
        stopService(new Intent(this, PackHandlerService.class));

        // Balances the registration in onResume, so the shake check runs only while the activity
        // is in the foreground.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        runPeriodicJobs();

        // Open pending point details
        if (hasPendingPoint) {
            // Each flag is cleared before its task is posted, so a later resume does not schedule
            // the same detail again.
            hasPendingPoint = false;

            // When the one-second delay ends, LayerHelper looks up the point by pendingPointId and
            // the map fragment shows it.
            new Handler()
                    .postDelayed(() -> getFloatMapFragment().showGamePoint(LayerHelper.getPointById(getBaseContext(), pendingPointId)), 1000);
        }

        // Show pending user position
        if (hasPendingPlayer) {
            hasPendingPlayer = false;

            new Handler()
                    .postDelayed(() -> showPersonWhereIs(pendingPlayerTitle, pendingPlayerId), 1000);
        }

        // Registers the listener at the SENSOR_DELAY_UI rate; onPause unregisters it.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        // The notification dot is checked again on every resume and shows only while MessageStore
        // counts at least one unread message.
        notificationView.setVisibility(new MessageStore(this).countUnread() > 0 ? View.VISIBLE : View.GONE);

        updateNavigatorVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Passing true applies the guide callbacks to nested child fragments as well as top-level
        // ones.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new GuideFragmentCallbacks(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The shared map layer caches are cleared each time the activity stops.
        MapLayers.clearCaches();
    }

    @Override
    public void initListeners() {
        // The routing and navigator buttons share one listener. It refreshes which button shows
        // and opens an empty routing screen, and showRouting's navigateTo clears any open overlays
        // first.
        View.OnClickListener routingListener = (View.OnClickListener) v -> {
            updateNavigatorVisibility();
            showRouting(null, null, null, null, false, false, false);
        };
        routingView.setOnClickListener(routingListener);
        navigatorView.setOnClickListener(routingListener);
        // Text search and voice search both open RoutingSearchFragment under the tag "search" and
        // differ only in the NavArgs they pass.
        searchText.setOnClickListener(v -> { navigateTo(new RoutingSearchFragment(), NavArgs.defaultMainArgs(), "search");});
        // Nearby and public transport both open NearbyFragment at the map's focus point; the last
        // argument, trafficMap, is false here and true for publicTransportView.
        nearbyView.setOnClickListener(v -> showNearBy(getMapView().getFocusPos(),false,false));
        // Opening one drawer closes the other, so at most one side is open.
        rightMenuView.setOnClickListener(v -> {
            drawerLayout.openDrawer(Gravity.RIGHT);
            drawerLayout.closeDrawer(Gravity.LEFT);
        });
        menuButton.setOnClickListener(v -> {
            drawerLayout.openDrawer(Gravity.LEFT);
            drawerLayout.closeDrawer(Gravity.RIGHT);
        });
        voiceSearchButton.setOnClickListener(v -> {
            navigateTo(new RoutingSearchFragment(), NavArgs.mainArgs(true), "search");
        });

        publicTransportView.setOnClickListener(v -> {
            showNearBy(getMapView().getFocusPos(), false, true);
        });
    }

    @Override
    public void initData() {
        // handleIntent here handles only the launch intent; later intents arrive through
        // onNewIntent.
        checkAppVersion();

        initSensors();

        handleIntent(getIntent());

        // Load user information
        ActivityNavigator.startUserInfoService(this, true);

        // check online point count
        checkPointCountUpdate();

        //update plugin list
        PluginManager.downloadPluginList(this, (Runnable) null);

        //Updates check version
        new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Check routing view visibility
        TypedArray typedArray = getResources().obtainTypedArray(R.array.routing_types);
        // An empty routing_types array hides the routing button for good, because routingHidden
        // stops updateNavigatorVisibility from showing it again.
        if (0 == typedArray.length()) {
            routingView.setVisibility(View.GONE);
            routingHidden = true;

        }
        // A TypedArray from obtainTypedArray must be recycled once it has been read.
        typedArray.recycle();

        updateNightMode();
    }

    @Override
    public void initToolbar() {
        // mutate() gives each drawable its own state, so the tint does not leak to other users of
        // the same resource. getCompoundDrawables is ordered left, top, right, bottom, so index 2
        // is the search text's right icon and index 1 is the top icon of each footer label.
        menuButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        voiceSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        searchText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        nearbyTextView.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        publicTransportTextView.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        rightMenuTextView.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);

        // Locking and then unlocking leaves both drawers unlocked.
        lockDrawer();
        unlockDrawer();
    }

    /**
     * @return true if there is no visible top fragment or its bottom sheet is not idle
     */
    public boolean isTopFragmentBusy() {
        // A visible fragment that is not a FloatBottomSheetFragment, or a sheet whose
        // getBottomSheet() is still null, counts as not busy.
        Fragment top = getTopFragment();
        if (top == null || top.isHidden()) return true;
        if (top instanceof FloatBottomSheetFragment) {
            FloatBottomSheetFragment s = (FloatBottomSheetFragment) top;
            if (s.getBottomSheet() != null && !s.getBottomSheet().isIdle())
                return true;
        }
        return false;
    }

    /**
     * Checks online points count and updates the user if needs
     */
    public final void checkPointCountUpdate() {
        // The cool-down is 6 h = 21,600,000 ms. The timestamp is written only when a snackbar is
        // shown, so until the count has grown by 50 the query runs on every call from initData.
        final int MIN_POINT_COUNT_UPDATE = 50;
        final long POINT_COUNT_CHECK_COOL_DOWN = 6 * 60 * 60 * 1000; // 6 hours

        // Cool-down checking
        SharedPreferences sp = getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        long lastCheck = sp.getLong("last_point_count_time", 0);
        if (System.currentTimeMillis() - lastCheck < POINT_COUNT_CHECK_COOL_DOWN)
            return;

        // Count points in background
        new Thread(() -> {
            try {
                // The count runs on its own thread and counts only points that have a player_id.
                Connection conn = ServiceFactory.getConnection(MainActivity2.this);

                Statement statement = conn.createStatement();
                ResultSet rs = statement.executeQuery("SELECT count(*) from points WHERE player_id is not null");

                if (rs.next()) {
                    // We got the point count
                    int pointCount = rs.getInt(1);

                    int oldCount = getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("last_point_count", 0);
                    SharedPreferences.Editor editor = getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                    // Example: the first count, say 300, is stored silently as the baseline. A
                    // later 330 gives 30 < 50 and stores nothing; 365 gives 65, stores 365 with
                    // the time, and announces 65 new points.
                    if (oldCount == 0) {
                        editor.putInt("last_point_count", pointCount);
                        editor.apply();
                    } else {
                        if (pointCount - oldCount >= MIN_POINT_COUNT_UPDATE) {
                            editor.putInt("last_point_count", pointCount);
                            editor.putLong("last_point_count_time", System.currentTimeMillis());
                            editor.apply();

                            // Locale.US keeps the digits in the formatted count ASCII;
                            // new_points_message takes the difference as its only argument.
                            showSnackbar(String.format(Locale.US, getString(R.string.new_points_message), pointCount - oldCount),
                                    null, null);
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Updates night mode if not running navigator
     */
    public final void updateNightMode() {
        // While the navigator service runs, the stored night-mode value is left as it is.
        if (!NavigatorServiceUtils.isServiceRunning(this)) {
            // Sun times are computed for MapConfig.defaultCenter, converted to WGS84 (y as
            // latitude, x as longitude), in a fixed GMT+3:30 zone rather than the device zone.
            MapPos wgs84NeshanCenter = MapView.PROJECTION.toWgs84(MapConfig.defaultCenter);
            Location location = new Location(wgs84NeshanCenter.getY(), wgs84NeshanCenter.getX());
            SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, TimeZone.getTimeZone("GMT+3:30"));

            Calendar now = Calendar.getInstance();
            Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(now);
            Calendar sunset = calculator.getOfficialSunsetCalendarForDate(now);

            // Night means not after sunrise or not before sunset. Example: with sunrise at 06:10
            // and sunset at 18:20, 05:50 is night, 12:00 is day, and 18:20 itself is night.
            PrefsStore.getInstance(this)
                    .putBoolean2(CacheScope.Navigator, "nightMode", !now.after(sunrise) || !now.before(sunset));
        }
    }

    public void resetToMap() {
        // Clearing also resets detailOpening, removes pins, lines and search results from the map,
        // and restores the header, footer and map buttons through showMainUi.
        clearFragmentStack();

        if (getMapView() != null) {
            // Returning false passes the touch on to the map's own handling after onMapTouched has
            // been told about it.
            getMapView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    getFloatMapFragment().onMapTouched();
                    return false;
                }
            });
        }

        updateNavigatorVisibility();
    }

    public void closeLeftDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Loads lazily from the first entry of the application's layer list the first time it is
     * needed; setLayerItem replaces it later.
     */
    public LayerItem getLayerItem() {
        if (layerItem == null)
            layerItem = (LayerItem) ((NeshanApplication) getApplication()).getLayerItems().get(0);
        return layerItem;
    }

    public int getFragmentCount() {
        return fragmentStack.size();
    }

    /**
     * Hides the banner that UpdateCheckTask makes visible.
     */
    public void hideUpdateBanner() {
        View vUpdate = findViewById(R.id.vUpdate);

        vUpdate.setVisibility(View.GONE);
    }

    public boolean handleBackNavigation() {
        Fragment topFragment = getTopFragment();

        // A top fragment that vetoes navigation makes this return true, so onBackPressed stops
        // without closing anything.
        if (topFragment instanceof BaseFragment && !((BaseFragment) topFragment).canNavigate()) {
            return true;
        }
        if (topFragment instanceof NeshanFragment && !((NeshanFragment) topFragment).allowsBackNavigation()) {
            return true;
        }

        // A hidden top fragment, for example one hidden by hideCurrentFragment, is shown again
        // before anything is removed; hideFragment commits a show and re-enters fragment mode.
        if (topFragment != null && fragmentStack.size() > 0 && topFragment.isHidden()) {
            hideFragment(topFragment);
            return true;
        }

        // If exist more than one fragments
        if (topFragment != null && fragmentStack.size() > 1) {

            // Remove last fragment from stack
            removeFragment(topFragment);

            // Show last fragment from the stack
            topFragment = getTopFragment();
            // addFragment hid the fragment below; hideFragment shows it again and hides the header
            // and footer.
            hideFragment(topFragment);

            return true;
        }
        // With exactly one fragment, everything is cleared back to the map and an open routing
        // panel is closed. An empty stack returns false, so the drawers and the exit check get
        // their turn.
        if (fragmentStack.size() == 1) {
            resetToMap();

            // Clear previous fragments' data
            if (getFloatMapFragment() != null) {
                if (getFloatMapFragment().getRoutingPanel() != null && getFloatMapFragment().getRoutingPanel().isShown())
                    getFloatMapFragment().getRoutingPanel().close();

                // Installs the same touch listener that resetToMap has just set.
                getMapView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        getFloatMapFragment().onMapTouched();
                        return false;
                    }
                });
            }
            return true;
        }
        return false;
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        if (StringUtils.isNotEmpty(intent.getAction())) {
            // "ACTION_COMMAND" hands control to CommandHandler's notification click handling.
            if (intent.getAction().equals("ACTION_COMMAND")) {
                CommandHandler.getInstance(this).onNotificationClick(this);
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                // http, https and geo links are opened by the map fragment. The literal custom
                // scheme, or the one in R.string.scheme_handle, goes to showMessageDialog.
                if (intent.getScheme().equals("http") || intent.getScheme().equals("https") ||
                        intent.getScheme().equals("geo")) {
                    getFloatMapFragment().openIntent(intent);
                } else if (intent.getScheme().equals("neshan") ||
                        intent.getScheme().equals(this.getResources().getString(R.string.scheme_handle))) {
                    showMessageDialog(intent.getData());
                }
            } else if (intent.getAction().equals("OPEN_NAVIGATOR"))
                // Handle the intent with a 600 ms delay
                new Handler().postDelayed(() -> {
                    // This runs after a 600 ms delay, so the navigator button state is refreshed
                    // just before routing opens.
                    updateNavigatorVisibility();
                    showRouting(null, null, null, null, false, false, false);
                }, 600);
        }

        // The "action" extra is checked separately, so an intent can trigger both an Intent action
        // above and one of these cases.
        String action = intent.getStringExtra("action");
        if (StringUtils.isNotEmpty(action)) {
            int id;
            switch (action) {
                //if an action has a target, open target
                case "open":
                    // "open" maps only two target names to activities and copies all extras to the
                    // new intent. The "notification_id" (default 0) is marked read even when there
                    // is no target or it matches neither name.
                    String target = intent.getStringExtra("target");
                    if (StringUtils.isNotEmpty(target)) {
                        Intent i = null;
                        if (target.equals("PointSubmissionActivity"))
                            i = new Intent(this, PointSubmissionActivity.class);
                        else if (target.equals("PointErrorReviewActivity"))
                            i = new Intent(this, PointErrorReviewActivity.class);

                        if (i != null) {
                            i.putExtras(intent.getExtras());
                            startActivity(i);
                        }
                    }

                    id = intent.getIntExtra("notification_id", 0);
                    new MessageStore(this).markReadByType(id);
                    break;
                case "showNotification":
                    ActivityNavigator.startNotifications(this);

                    intent.hasExtra("OSID");
                    break;
                case "showPerson":
                    // "showPerson" opens the person sheet after one second, using the intent's
                    // "title" and "playerId" (default 0).
                    new Handler()
                            .postDelayed(() -> showPersonWhereIs(intent.getStringExtra("title"), intent.getIntExtra("playerId", 0)), 1000);
                    break;
            }
        }
    }

    /**
     * Metro line detail sheet: the line number goes under "lineNumber", with its own tag.
     */
    public void showMetroLineDetail(int lineNumber) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showMetroLineDetail");
            bundle.putInt("lineNumber", lineNumber);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showMetroLineDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showMetroLineDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * Metro station detail sheet: the station id goes under "stationId", with its own tag.
     */
    public void showMetroStationDetail(int stationId) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showMetroStationDetail");
            bundle.putInt("stationId", stationId);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showMetroStationDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showMetroStationDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * A null class filter means the topmost non-null stacked fragment gets the intent first.
     */
    public void dispatchIntentToTop(Intent intent) {
        dispatchIntent(null, intent, null);
    }

    /**
     * Replaces the stack with a NearbyFragment searching for the word at the map's focus point.
     */
    public void searchByWord(String s) {
        navigateTo(new NearbyFragment(), NavArgs.pointArgs(getMapView().getFocusPos(), s, false), "searchByWord");
    }

    /**
     * Pops the top stack entry whatever fragment is passed, so callers must pass the current top
     * fragment to keep the stack matched.
     */
    public void removeFragment(Fragment fragment) {
        if (fragment == null) return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();

        fragmentStack.pop();
    }

    /**
     * Despite the name, this commits a show transaction and then hides the header and footer
     * through enterFragmentMode.
     */
    public void hideFragment(Fragment fragment) {
        if (fragment == null) return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.show(fragment);
        transaction.commit();

        // Lock any interaction with map
        enterFragmentMode();
    }

    public void setFloatMapFragment(FloatMapFragment floatMapFragment) {
        this.floatMapFragment = floatMapFragment;
    }

    public void navigateTo(Fragment fragment, Bundle args, String fragmentTag) {
        // Also used by showRouting, showNearBy, searchByWord and the search buttons.
        // clearFragmentStack sets clearingFragments, so addFragment does not clear again.
        if (getTopFragment() instanceof NavigatorFragment) return; // Ignore other navigation while user is using navigator
        clearFragmentStack();
        addFragment(fragment, args, fragmentTag);
    }

    public void setRightDrawerFragment(RightDrawerFragment4 rightDrawerFragment) {
        this.rightDrawerFragment = rightDrawerFragment;
    }

    public void setLayerItem(LayerItem layerItem) {
        this.layerItem = layerItem;
    }

    /**
     * Removes every bottom-sheet fragment from the container and the stack, clearing pins,
     * accuracy and search results for each one.
     */
    public void closeDetailFragments(String fTag) {
        for (int i = 0; i < fragmentStack.size(); i++) {
            Fragment fragment = fragmentStack.get(i);
            if (fragment instanceof FloatBottomSheetFragment) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();

                getFloatMapFragment().clearPinLayers();
                getFloatMapFragment().clearAccuracy();
                getFloatMapFragment().clearSearchResult();
                // Lines and the POI layer stay on the map when the new sheet's tag is
                // "showBusDetail".
                if(!fTag.equals("showBusDetail")) {
                    getFloatMapFragment().clearLines();
                    getFloatMapFragment().clearPoiLayer();
                }

                fragmentStack.remove(i);
            }
        }
    }

    /**
     * The first argument is passed on as the class name to skip when looking for the fragment that
     * gets the intent.
     */
    public void dispatchAction(String action, Intent intent) {
        dispatchIntent(action, intent, null);
    }

    public void showMeasure(MapPos pos) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showMeasure");
            bundle.putDouble("x", pos.getX());
            bundle.putDouble("y", pos.getY());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showMeasure");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showMeasure");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * Passes the callback on to the fragment's handler; no class is skipped.
     */
    public void dispatchIntentWithCallback(Intent intent, Runnable callback) {
        dispatchIntent(null, intent, callback);
    }

    /**
     * Bus station detail sheet: the station id goes under "sid", with its own tag.
     */
    public void showBusStationDetail(int stationId) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showBusStationDetail");
            bundle.putInt("sid", stationId);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showBusStationDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showBusStationDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * @param acceptedFragment If specified, fragments of this class are skipped
     */
    public void dispatchIntent(String acceptedFragment, Intent intent, Runnable callback) {
        // Find first top fragment and dispatch action to it

        Fragment topFragment = null;
        // Walks from the top of the stack down, skipping null entries and any fragment whose class
        // name equals the filter ignoring case.
        for (int i = fragmentStack.size() - 1; i >= 0; i--) {
            Fragment fragment = fragmentStack.get(i);
            if (fragment == null) continue;
            if (acceptedFragment != null && fragment.getClass().getName().equalsIgnoreCase(acceptedFragment))
                continue;
            topFragment = fragment;
            break;
        }

        // The chosen fragment gets the intent first; if it returns false, the intent is consumed.
        // When no fragment was found, or it is of neither type, the activity handles the action
        // itself.
        if (topFragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) topFragment;
            if (!baseFragment.handleIntent(intent, callback)) return;
        } else if (topFragment instanceof NeshanFragment) {
            // The routing screen's family answers the same question under its own name.
            if (!((NeshanFragment) topFragment).dispatchIntent(intent, callback)) return;
        }
        // Unknown actions fall through the switch and are ignored.
        switch (intent.getAction()) {
            case "SELECT_POI":
                if (intent.getExtras() != null) {
                    GamePoint node = intent.getExtras().getParcelable("poiNode");
                    if (node != null) {
                        // A bus station node is marked selected and the map focuses on it at zoom
                        // 17 with duration argument 0.5f, then it is shown like any other node.
                        if (node.getType().equals("busstations")) {
                            node.setSelected(true);
                            getMapView().focusAndZoom(node.getPosition(), 17.0f, 0.5f);
                        } else if (node.getType().equals("bus")) {
                            // A bus node is replaced by a BusLine that carries the geometry from
                            // the BUS_LINES row with the same id. If there is no row, or a SQL
                            // error occurs (which is only printed), the original node is shown.
                            try {
                                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(this));
                                PreparedStatement statement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                                statement.setDouble(1, node.getPointId());
                                SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                                if (rs.next())
                                    node = new BusLine(node.getPointId(), null, rs.getGeometry("geometry"), node.getDisplayName(), "",
                                            node.getType(), "", node.getDescription(), node.idSuffix);
                                rs.close();
                                statement.close();
                                connection.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        getFloatMapFragment().showGamePoint(node);
                    }
                }
                break;
            // "CLOSE_BOTTOM_SHEET" behaves like a back press on the fragment stack, without the
            // drawer or exit checks.
            case "CLOSE_BOTTOM_SHEET":
                handleBackNavigation();
                break;
            case "CLOSE_ROUTING":
                // "CLOSE_ROUTING" clears the stack, closes the routing panel if it is shown, and
                // reinstalls the map touch listener.
                resetToMap();
                if (getFloatMapFragment().getRoutingPanel().isShown())
                    getFloatMapFragment().getRoutingPanel().close();

                getMapView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        getFloatMapFragment().onMapTouched();
                        return false;
                    }
                });
                break;
            // Closing the navigator or the search only resets to the map; no panel is closed.
            case "CLOSE_NAVIGATOR":
                resetToMap();
                break;
            case "CLOSE_SEARCH":
                resetToMap();
                break;
        }
    }

    /**
     * The realtime sheet gets the id, the icon name and the map position under "id", "icon", "x"
     * and "y".
     */
    public void showOnlineRealtimePointDetail(int pointId, String icon, MapPos position) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showOnlineRealtimePointDetail");
            bundle.putInt("id", pointId);
            bundle.putString("icon", icon);
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showOnlineRealtimePointDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showOnlineRealtimePointDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * Returns null for an empty stack; callers use instanceof checks, which are false for null.
     */
    public Fragment getTopFragment() {
        return fragmentStack.isEmpty() ? null : fragmentStack.peek();
    }

    /**
     * Updates view for mount point details
     */
    public void enterFragmentMode() {
        // This is the counterpart of showMainUi: it locks the drawers and hides the tilt bar, zoom
        // layer, map buttons, header and footer while an overlay is open.
        lockDrawer();
        getFloatMapFragment().hideTiltSeekBar();
        getFloatMapFragment().hideZoomLayer();
        getFloatMapFragment().hideMapButtons();
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }

    /**
     * Hides the fragment without popping it from the stack and shows the header and footer again.
     * addFragment then calls enterFragmentMode, which hides them once more.
     */
    public final void detachFragment(Fragment fragment) {
        if (fragment == null) return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(fragment);
        transaction.commit();

        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts an empty title and type and zoom 0 in the bundle. It shares the tag "showRoadDetail"
     * with showRoadDetailByNode, so either one reuses a sheet the other opened.
     */
    public void showRoadDetailByPos(MapPos position) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showRoadDetailByPos");
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
            bundle.putString("title", "");
            bundle.putString("type", "");
            bundle.putFloat("zoom", 0);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showRoadDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * With silence true the nearby screen is added over the current stack; with silence false
     * navigateTo clears the stack first.
     */
    public void showNearBy(MapPos position, boolean silence, boolean trafficMap) {
        if (silence)
            addFragment(new NearbyFragment(), NavArgs.pointArgs(position, null, trafficMap), "nearBy");
        else navigateTo(new NearbyFragment(), NavArgs.pointArgs(position, null, trafficMap), "nearBy");

    }

    public final void showMessageDialog(Uri data) {
        // Acts only on links with query "a=message", showing "t" as the title and "c" as the
        // content; any other link is ignored.
        if ("message".equals(data.getQueryParameter("a"))) {
            String title = data.getQueryParameter("t");
            String content = data.getQueryParameter("c");
            Dialog dialog = new Dialog(this);
            Window window = dialog.getWindow();
            if (window != null) {
                // requestFeature must be called before setContentView, which is why the window is
                // set up first.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_message_without_button);
            TextView tvTitle = dialog.findViewById(R.id.tvTitle);
            TextView tvContent = dialog.findViewById(R.id.tvContent);
            tvTitle.setText(title);
            tvContent.setText(content);
            tvTitle.setTypeface(TypefaceHelper.getInstance(getBaseContext()).getRegularTypeface());
            tvContent.setTypeface(TypefaceHelper.getInstance(getBaseContext()).getRegularTypeface());
            dialog.show();
        }
    }

    /**
     * Runs the nearby point search on the thread pool; the result may show a snackbar from
     * onPostExecute.
     */
    public void searchNearbyPoints(MapPos position) {
        new NearbyPointsTask(MainActivity2.this, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The message, icon name and colour id are passed as arguments to a MessageFragment added
     * under the tag "message".
     */
    public void showMessage(String message, String iconName, int color) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("iconName", iconName);
        bundle.putInt("colorId", color);
        addFragment(new MessageFragment(), bundle, "message");
    }

    /**
     * Shows a snack bar message
     *
     * @param message The message text to be shown
     * @param action  The action text to be shown
     * @param runnable  The action to be executed on action click
     */
    public final void showSnackbar(String message, String action, final Runnable runnable) {
        // Anchored to drawerLayout, with a white background and black text in the regular
        // typeface. The action is set only when runnable is non-null.
        Snackbar snackbar = Snackbar.make(drawerLayout, message, Snackbar.LENGTH_LONG);
        if (runnable != null) snackbar.setAction(action, v -> runnable.run());
        snackbar.setActionTextColor(getResources().getColor(R.color.theme_color));
        View snackbarLayout = snackbar.getView();
        snackbarLayout.setBackgroundColor(Color.WHITE);
        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setTypeface(TypefaceHelper.getInstance(getBaseContext()).getRegularTypeface());
        textView.setTextColor(Color.BLACK);
        snackbar.show();
    }

    public void showRouting(MapPos dstPos, String dst, MapPos startPos, String start, boolean start2, boolean isPlacePicked, boolean startNavigator) {

        // Stop the running navigator
        if (startNavigator)
            NavigatorServiceUtils.stopNavigator(this);

        // Shows dialog about offline routing plugin
        if (!AppUtils.isPingOnline(getApplicationContext()) && !PluginManager.isBusOrCarActive(this) &&
                !RouteCache.getInstance(this).hasRoutes()) {
            // The offline dialog appears only when ping is offline, no bus or car plugin is active
            // and RouteCache has no routes; any one of these lets routing continue.
            showOfflineDialog();
            return;
        }

        // userPos stays null when the map fragment has no last position, and it is passed on in
        // the route args like that.
        MapPos userPos = null;
        if (floatMapFragment.getLastPosition() != null)
            userPos = floatMapFragment.getLastPosition();

        // The routing panel is reset and disabled before the new FloatRoutingFragment is added.
        getFloatMapFragment().getRoutingPanel().reset();
        getFloatMapFragment().getRoutingPanel().setEnabled(false);

        // Creates a new fragment to show routing result
        if (isPlacePicked)
            navigateTo(new FloatRoutingFragment(), NavArgs.routeArgs(this, userPos, dstPos, dst, startPos, start, start2),
                    "routing");
        else navigateTo(new FloatRoutingFragment(), NavArgs.routeArgs(this, userPos, dstPos, dst, startPos, start, start2),
                "routing");
    }


    /**
     * Opens the given fragment on fragment container
     */
    public void addFragment(Fragment fragment, Bundle bundle, String fragmentTag) {
        if (getTopFragment() instanceof NavigatorFragment) return; // Ignore other navigation while user is using navigator

        // Unless navigateTo has just cleared the stack, a new bottom sheet closes the existing
        // sheets. Any other fragment clears the whole stack when a fragment with the same tag
        // already exists.
        if (!clearingFragments) {
            if (fragment instanceof FloatBottomSheetFragment) {
                closeDetailFragments(fragmentTag);
            } else if (getSupportFragmentManager().findFragmentByTag(fragmentTag) != null) {
                clearFragmentStack();
            }
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        // The fragments below are hidden but stay on the stack, so handleBackNavigation can show
        // them again.
        for (int i = 0; i < fragmentStack.size(); i++)
            detachFragment(fragmentStack.get(i));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // R.id.flOver holds every overlay; the tag lets findFragmentByTag locate a sheet for
        // reuse.
        transaction.add(R.id.flOver, fragment, fragmentTag);
        transaction.commit();

        // The push must follow the add so getTopFragment matches the fragment just committed.
        fragmentStack.push(fragment);

        // Lock any interaction with map
        enterFragmentMode();

        // Show loading views
        showLoading();

        // Reset clearingFragments flag
        clearingFragments = false;
    }

    /**
     * Show loading animations
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears fragment stack
     */
    public void clearFragmentStack() {
        // removeFragment pops once per pass, so the loop ends when the stack is empty.
        while (!fragmentStack.isEmpty()) {
            Fragment fragment = fragmentStack.peek();
            removeFragment(fragment);
        }

        // Set so that the addFragment following a navigateTo skips its own clearing.
        clearingFragments = true;
        // No sheet is left to clear the flag of a detail request.
        detailOpening = false;

        getFloatMapFragment().clearPinLayers();
        getFloatMapFragment().clearLines();
        getFloatMapFragment().clearAccuracy();
        getFloatMapFragment().clearSearchResult();
        getFloatMapFragment().clearPoiLayer();

        showMainUi();
    }

    /**
     * Updates view for main views
     */
    public void showMainUi() {
        // Undoes enterFragmentMode. Tilt and zoom use their update methods, so they reappear only
        // where the map fragment allows.
        unlockDrawer();

        getFloatMapFragment().updateTiltVisibility();
        getFloatMapFragment().updateZoomVisibility();
        getFloatMapFragment().showMapButtons();
        getFloatMapFragment().showCompass();
        getFloatMapFragment().showGpsButton();

        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    public void hideCurrentFragment(boolean force) {
        Fragment fragment = getTopFragment();
        // Bottom sheets stay visible unless force is true; any other top fragment is hidden but
        // kept on the stack.
        if (force || !(fragment instanceof FloatBottomSheetFragment))
            detachFragment(fragment);
    }

    /**
     * Show point detail on fragment container
     *
     * @param pointId     The id of point to show its detail
     * @param doNotIgnore Whether the point icon is shown
     */
    public void showPointDetail(int pointId, boolean doNotIgnore) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showPointDetail");
            bundle.putInt("point_id", pointId);
            bundle.putBoolean("showIcon", doNotIgnore);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showPointDetail");
            // Unlike most detail methods, a new sheet is added whenever the top fragment is not a
            // bottom sheet, even if a tagged sheet exists underneath.
            if (fragment == null || !(getTopFragment() instanceof FloatBottomSheetFragment))
                addFragment(new FloatBottomSheetFragment(), bundle, "showPointDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);

            // The view job is queued only for accepted requests.
            new JobQueue(getBaseContext())
                    .enqueueViewPoint(pointId);
        }
    }

    public void showBusLineDetail(long id, String gtfsId, MapPos position) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showBusLineDetail");
            bundle.putLong("bid", id);
            bundle.putString("ln", gtfsId);
            // A null position is sent as 0, 0 under "srx" and "sry".
            if (position != null) {
                bundle.putDouble("srx", position.getX());
                bundle.putDouble("sry", position.getY());
            } else {
                bundle.putDouble("srx", 0);
                bundle.putDouble("sry", 0);
            }
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showBusLineDetail");
            if (fragment == null) {
                addFragment(new FloatBottomSheetFragment(), bundle, "showBusLineDetail");
            } else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * The event sheet takes the title, description, icon resource and position, and reuses an
     * existing "showEventDetail" sheet.
     */
    public void showEventDetail(String title, String description, int icon, MapPos position) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showEventDetail");
            bundle.putString("title", title);
            bundle.putString("description", description);
            bundle.putInt("icon", icon);
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showEventDetail");
            if (fragment == null) {
                addFragment(new FloatBottomSheetFragment(), bundle, "showEventDetail");
            } else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * The camera sheet takes the camera id under "cam_id", with the title and position.
     */
    public void showCameraDetail(int id, String title, MapPos position) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showCameraDetail");
            bundle.putString("title", title);
            bundle.putInt("cam_id", id);
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showCameraDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showCameraDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * The keys are taken as they stand: venueName goes under "unit", age under "date" and offCode
     * under "link".
     */
    public void showCultureEventDetail(int id, MapPos position, String name, String description, String venueName, String age, String offCode) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showCultureEventDetail");
            bundle.putInt("event_id", id);
            bundle.putDouble("x", position.getX());
            bundle.putDouble("y", position.getY());
            bundle.putString("name", name);
            bundle.putString("description", description);
            bundle.putString("unit", venueName);
            bundle.putString("date", age);
            bundle.putString("link", offCode);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showCultureEventDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showCultureEventDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    public void showGraveDetail(Grave grave) {
        if (!detailOpening) {
            detailOpening = true;
            final ArrayList<String> details = new ArrayList<String>();
            // Detail lines are added only for non-empty fields; the block, row and plot line is
            // always added.
            if (!TextUtils.isEmpty(grave.getFirstName()))
                details.add(getResources().getString(R.string.first_name_info, grave.getFirstName()));
            if (!TextUtils.isEmpty(grave.getLastName()))
                details.add(getResources().getString(R.string.last_name_info, grave.getLastName()));
            if (!TextUtils.isEmpty(grave.getFatherName()))
                details.add(getResources().getString(R.string.father_name_info, grave.getFatherName()));
            if (!TextUtils.isEmpty(grave.getDafnDate()))
                details.add(getResources().getString(R.string.dafn_date_info, grave.getDafnDate()));
            details.add(getResources().getString(R.string.block_row_plot_info, grave.getBlock(), grave.getRow(), grave.getPlot()));
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showGraveDetail");
            bundle.putInt("point_id", grave.getDeadId());
            bundle.putString("title", grave.getFullName());
            bundle.putString("desc", grave.getDafnDate());
            // getLat is stored under "x" and getLng under "y", both as strings rather than
            // doubles.
            bundle.putString("x", grave.getLat());
            bundle.putString("y", grave.getLng());
            bundle.putString("type", "empty");
            bundle.putStringArrayList("details", details);
            bundle.putBoolean("showIcon", true);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showGraveDetail");
            // As in showPointDetail, a new sheet is added whenever the top fragment is not a
            // bottom sheet.
            if (fragment == null || !(getTopFragment() instanceof FloatBottomSheetFragment))
                addFragment(new FloatBottomSheetFragment(), bundle, "showGraveDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * Takes the position, name, type and scale from the node; it shares the "showRoadDetail" tag
     * with showRoadDetailByPos.
     */
    public void showRoadDetailByNode(GamePoint node) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showRoadDetailByNode");
            bundle.putDouble("x", node.getPosition().getX());
            bundle.putDouble("y", node.getPosition().getY());
            bundle.putString("title", node.getDisplayName());
            bundle.putString("type", node.getType());
            bundle.putFloat("zoom", node.getScale());
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showRoadDetail");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * Used both for delayed pending players from onResume and for the "showPerson" intent action.
     */
    public void showPersonWhereIs(String personName, int playerId) {
        if (!detailOpening) {
            detailOpening = true;
            Bundle bundle = new Bundle();
            bundle.putString("BST", "showPersonWhereIs");
            bundle.putString("title", personName);
            bundle.putInt("playerId", playerId);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("showPersonWhereIs");
            if (fragment == null)
                addFragment(new FloatBottomSheetFragment(), bundle, "showPersonWhereIs");
            else ((FloatBottomSheetFragment) fragment).dispatchAction(bundle);
        }
    }

    /**
     * Runs in the background: it looks up a layer's table and type in the local "layers" table and
     * re-applies the layer on the map.
     */
    public class LayerLoadTask extends AsyncTask<Void, Void, Void> {
        public int layerId;

        public LayerLoadTask(int layerId) {
            this.layerId = layerId;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                final Connection connection = ServiceFactory.getConnection(MainActivity2.this);
                GeoLayerRequest geoLayer = null;
                String geoTable;
                GeoType type = GeoType.Custom;
                PreparedStatement stm = connection.prepareStatement("SELECT `table`,type FROM layers WHERE id=?");
                stm.setInt(1, layerId);
                ResultSet rs = stm.executeQuery();
                if (rs.next()) {
                    geoTable = rs.getString(1);

                    try {
                        // The type is matched ignoring case. Example: "MultiPoint" becomes
                        // "multipoint", which contains "point"; "polygon" and "line" must match
                        // exactly; a null type raises NullPointerException and becomes Point;
                        // anything else stays Custom.
                        String typeString = rs.getString(2).toLowerCase();
                        if (typeString.contains("point"))
                            type = GeoType.Point;
                        else if (typeString.equals("polygon"))
                            type = GeoType.Polygon;
                        else if (typeString.equals("line"))
                            type = GeoType.Line;
                    } catch (NullPointerException e) {
                        type = GeoType.Point;
                    }

                    if (geoTable != null) {
                        // The table name is read again by column label and passed with the parsed
                        // type and layer id.
                        geoLayer = new GeoLayerRequest(rs.getString("table"), type, null, layerId, false);
                        // Only a layer the layer manager already holds is applied, first with
                        // false and then with true.
                        if (LayerController.getInstance(MainActivity2.this).getLayerManager().hasLayer(geoLayer.getName())) {
                            getFloatMapFragment()
                                    .applyGeoLayer(geoLayer, false);
                            getFloatMapFragment()
                                    .applyGeoLayer(geoLayer, true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Looks up nearby point ids through PointQuery in the background and offers to review them.
     */
    public class NearbyPointsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
        public MainActivity2 activity;
        public MapPos position;

        public NearbyPointsTask(MainActivity2 activity, MapPos position) {
            this.activity = activity;
            this.position = position;
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ArrayList<Integer> doInBackground(Void... params) {
            return PointQuery.findNearbyPointIds(activity, position);
        }

        @Override
        public void onPostExecute(final ArrayList<Integer> e) {
            super.onPostExecute(e);

            // The snackbar shows only for more than 2 ids and only while no overlay fragment is
            // open.
            if (e.size() > 2 && fragmentStack.size() == 0) {
                String message;
                // More than 50 ids gives a fixed text; otherwise the count is placed before a
                // second text.
                if (e.size() > 50)
                    message = "\u0628\u06cc\u0634 \u0627\u0632 \u06f5\u06f0 \u0645\u06a9\u0627\u0646 \u062f\u0631 \u0627\u0637\u0631\u0627\u0641 \u0634\u0645\u0627 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0627\u0631\u0632\u06cc\u0627\u0628\u06cc \u062f\u0627\u0631\u062f";
                else message = e.size() + " \u0645\u06a9\u0627\u0646 \u062f\u0631 \u0627\u0637\u0631\u0627\u0641 \u0634\u0645\u0627 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0627\u0631\u0632\u06cc\u0627\u0628\u06cc \u062f\u0627\u0631\u062f";

                // The action opens point submission with the full id list found.
                showSnackbar(message, "\u0646\u0645\u0627\u06cc\u0634", () ->
                        // Submit/Review points around me
                        ActivityNavigator.startPointSubmission(MainActivity2.this, e));
            }
        }
    }

    /**
     * Shows the update banner when the "UPDATE" preferences describe a newer downloaded APK that
     * still exists on disk.
     */
    public class UpdateCheckTask extends AsyncTask<Void, Boolean, Void> {
        public File apkFile;

        @Override
        public Void doInBackground(Void... params) {
            // Read from SharedPreferences
            final SharedPreferences prefs = getSharedPreferences("UPDATE", MODE_PRIVATE);

            boolean updateAvailable = false;
            // Example: a "target" of 12009 or -1, a "version" of 12010 and an "address" whose file
            // exists make the update available; a version of 12009 or a missing file does not.
            if ((prefs.getInt("target", 0) == 12009 || prefs.getInt("target", 0) == -1)
                    && prefs.getInt("version", 0) > 12009
                    && StringUtils.isNotEmpty(prefs.getString("address", null))) {
                // Target matches this version (or all versions) and a newer version is downloaded
                String apkPath = prefs.getString("address", null);
                if (StringUtils.isNotEmpty(apkPath)) {
                    apkFile = new File(apkPath);
                    if (apkFile.exists()) {
                        updateAvailable = true;
                    }
                }
            }

            if (updateAvailable)
                runOnUiThread(() -> publishProgress(true));

            return null;
        }

        @Override
        public void onProgressUpdate(final Boolean... values) {
            super.onProgressUpdate(values);

            // Sets the banner texts and a click handler that opens the APK for installation
            // through FileProvider, using the authority formed from the package name plus
            // ".provider".
            if (values[0]) {
                View vUpdate = findViewById(R.id.vUpdate);

                TextView tvTitle = (TextView) findViewById(R.id.tv1);
                tvTitle.setText(getString(R.string.app_name) + " \u062c\u062f\u06cc\u062f \u0631\u0633\u06cc\u062f!");

                TextView tvDescription = (TextView) findViewById(R.id.tv2);
                tvDescription.setText("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc");

                vUpdate.setVisibility(View.VISIBLE);
                vUpdate.setOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data = FileProvider.getUriForFile(MainActivity2.this, getApplicationContext().getPackageName() + ".provider",
                            apkFile);
                    intent.setDataAndType(data, "application/vnd.android.package-archive");
                    // The grant lets the installer read the content URI from this app's
                    // FileProvider.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                });
            }
        }
    }
}
