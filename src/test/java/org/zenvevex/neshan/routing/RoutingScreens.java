package org.zenvevex.neshan.routing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import com.carto.core.MapPos;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.navigator.TehranNavigatorService3;
import org.zenvevex.neshan.services.navigator.core.NavigatorNotificationClickService;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.ixlafen.ui.NavigatorFragment;
import app.routing.model.RoutingHelper;
import app.routing.model.RoutingOption;
import standin.StandInServer;

/** The steps the routing tests share: the app opened where the phone is, the routing screen, its type list. */
public abstract class RoutingScreens extends AppTest {

    /** The app opened, its ping answered, and the phone at lng/lat. */
    MainActivity2 openAt(double lng, double lat) {
        Host.gps();
        // The phone plays any audio file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Cleared before the app starts, so the request counts in each test cover only its own
        // run.
        StandInServer.clearReceived();
        MainActivity2 main = startApp();
        Host.watch(main);
        // Waits until PingService has stored the online state, so later steps start only after the
        // app has reached the server.
        until(() -> main.getSharedPreferences("NESHAN", 0).getString("ping_state", "").equals("online"), PingService.class);
        Host.fix(lng, lat, 0, 0);
        skipTour(main);
        return main;
    }

    /** The phone loses its network. */
    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every known network is marked disconnected and the active one is cleared, so code
        // reading either view sees no connection.
        for (NetworkInfo info : cm.getAllNetworkInfo())
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast tells connectivity receivers about the change; the shadow settings alone
        // notify no one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(200);
    }

    /** Waits until the condition holds (it may fail while the views it reads come up), the host running the services of the given classes. */
    static void until(BooleanSupplier condition, Class<?>... run) {
        // Services are run again on each poll because their work only advances when the host runs
        // them.
        waitFor(() -> {
            Host.services(run);
            try {
                return condition.getAsBoolean();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    static FloatRoutingFragment routing(MainActivity2 main) {
        main.findViewById(R.id.vRouting).performClick();
        skipTour(main);
        // Null when the routing screen did not open, as when offline without the plugin.
        return (FloatRoutingFragment) main.getSupportFragmentManager().findFragmentByTag("routing");
    }

    /** The tour's step over the first route shown (it starts up to a second later), tapped through as a user would. */
    static void skipResultTour(MainActivity2 main) {
        // Moves the main looper on half a second so the tour's delayed step is posted before
        // skipTour dismisses it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        skipTour(main);
    }

    static List<StandInServer.Received> routeRequests(String method) {
        return StandInServer.received("v4.gateway.example", "/NativeV6/" + method);
    }

    /** The point at lng/lat chosen on the map as the routing screen's active field, once its name is looked up. */
    static void chooseOnMap(MainActivity2 main, double lng, double lat) {
        // The focus position takes the map's projection, so WGS84 lng/lat are converted first; 0
        // is the move's duration in seconds.
        main.getMapView().setFocusPos(MapView.PROJECTION.fromWgs84(new MapPos(lng, lat)), 0);
        main.findViewById(R.id.btnChooseOnMap).performClick();
        idle(300);
        // The select button is pressed only once the reverse lookup has filled in a name, so the
        // field takes that name.
        until(() -> !text(main.findViewById(R.id.tvLocationName)).isEmpty());
        main.findViewById(R.id.ibSelect).performClick();
    }

    /**
     * The services that navigation needs running while the test waits on it.
     */
    static final Class<?>[] NAVIGATOR = {TehranNavigatorService3.class, TextToSpeechService.class, NavigatorNotificationClickService.class};

    /** Car navigation from the phone's place at lng/lat north along road 2 to the point chosen at lat2; returns its screen. */
    NavigatorFragment navigate(double lng, double lat, double lat2) {
        MainActivity2 main = openAt(lng, lat);
        FloatRoutingFragment routing = routing(main);
        chooseOnMap(main, lng, lat2);
        until(() -> routing.getView().findViewById(R.id.tvNavigate).isShown());
        skipResultTour(main);
        routing.getView().findViewById(R.id.tvNavigate).performClick();
        until(() -> Host.service(TehranNavigatorService3.class) != null, NAVIGATOR);
        return (NavigatorFragment) main.getSupportFragmentManager().findFragmentByTag("navigator");
    }

    static void chooseType(FloatRoutingFragment routing, RoutingHelper.RoutingMode mode) {
        routing.getView().findViewById(R.id.ibSelectRoutingType).performClick();
        ViewGroup types = routing.getView().findViewById(R.id.llRoutingType);
        // Every option whose mode matches is clicked; each child's tag must be a RoutingOption or
        // the cast fails.
        for (int k = 0; k < types.getChildCount(); k++)
            if (((RoutingOption) types.getChildAt(k).getTag()).getMode() == mode)
                types.getChildAt(k).performClick();
        // Gives the new request time to be sent.
        idle(600);
    }

}
