package org.zenvevex.neshan.routing;

import static org.zenvevex.neshan.routing.Host.until;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.traffic.tehran.R;

import app.routing.model.RoutingHelper;
import app.routing.model.RoutingOption;
import standin.StandInServer;

/** The steps the routing tests share: the app opened where the phone is, the routing screen, its type list. */
@Config(shadows = Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RoutingScreens extends AppTest {

    /** The app opened, its ping answered, and the phone at lng/lat. */
    MainActivity2 openAt(double lng, double lat) {
        Host.gps();
        StandInServer.clearReceived();
        MainActivity2 main = startApp();
        until(() -> main.getSharedPreferences("NESHAN", 0).getString("ping_state", "").equals("online"), PingService.class);
        Host.fix(lng, lat, 0, 0);
        return main;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static FloatRoutingFragment routing(MainActivity2 main) {
        main.findViewById(R.id.vRouting).performClick();
        Host.idle(300);
        return (FloatRoutingFragment) main.getSupportFragmentManager().findFragmentByTag("routing");
    }

    static List<StandInServer.Received> routeRequests(String method) {
        return StandInServer.received("v4.gateway.example", "/NativeV6/" + method);
    }

    static void chooseType(FloatRoutingFragment routing, RoutingHelper.RoutingMode mode) {
        routing.getView().findViewById(R.id.ibSelectRoutingType).performClick();
        ViewGroup types = routing.getView().findViewById(R.id.llRoutingType);
        for (int k = 0; k < types.getChildCount(); k++)
            if (((RoutingOption) types.getChildAt(k).getTag()).getMode() == mode)
                types.getChildAt(k).performClick();
        Host.idle(600);
    }

}
