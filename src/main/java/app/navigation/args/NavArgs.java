/*
 * Static builders for the Bundles passed to map, point, marker and routing screens; each call
 * writes fixed keys into a new Bundle and returns it. routeArgs fills an absent endpoint with a
 * null title and 0, 0 coordinates, while savedRouteArgs uses an empty title. savedRouteArgs and
 * oldRouteArgs set LOAD_OLD to false and true respectively.
 */
package app.navigation.args;

import android.content.Context;
import android.os.Bundle;

import com.carto.core.MapPos;

import app.map.StringUtils;

import org.json.JSONObject;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class NavArgs {

    /**
     * Same flags as defaultMainArgs except openSpeechCommand: search bar, history and additional
     * options on, the rest off.
     */
    public static Bundle mainArgs(boolean openSpeechCommand) {
        return mainArgsFull(true, false, false,false, false, true, true, openSpeechCommand);
    }

    public static Bundle defaultMainArgs() {
        return mainArgsFull(true, false, false,false, false, true, true, false);
    }

    /**
     * Writes each flag under its own parameter name; no flag is skipped, so all eight keys are
     * always present.
     */
    public static Bundle mainArgsFull(boolean showSearchBar, boolean showChooseOnMap, boolean showMyLocation,
                                      boolean showStoreRoute, boolean loadPersonalPoint, boolean loadHistory,
                                      boolean showAdditionalOption,
                                      boolean openSpeechCommand) {
        Bundle b = new Bundle();
        b.putBoolean("showSearchBar", showSearchBar);
        b.putBoolean("showChooseOnMap", showChooseOnMap);
        b.putBoolean("showMyLocation", showMyLocation);
        b.putBoolean("showStoreRoute", showStoreRoute);
        b.putBoolean("loadPersonalPoint", loadPersonalPoint);
        b.putBoolean("loadHistory", loadHistory);
        b.putBoolean("showAdditionalOption", showAdditionalOption);
        b.putBoolean("openSpeechCommand", openSpeechCommand);
        return b;
    }
    /**
     * Coordinates are written only for a non-null mapPos, and the title only when non-empty,
     * stored under "key"; publicTransport is always written.
     */
    public static Bundle pointArgs(MapPos mapPos, String title, boolean publicTransport) {
        Bundle bundle = new Bundle();
        if (mapPos != null) {
            bundle.putDouble("x", mapPos.getX());
            bundle.putDouble("y", mapPos.getY());
        }
        if(StringUtils.isNotEmpty(title)){
            bundle.putString("key", title);
        }
        bundle.putBoolean("publicTransport", publicTransport);
        return bundle;
    }

    public static Bundle markerArgs(String title, int marker) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("marker", marker);
        return bundle;
    }

    /**
     * Four cases by which endpoints are given: with both, they are copied as is and gpsPosition is
     * ignored; with only a start, TO is null at 0, 0; with only a destination, the GPS position
     * becomes the start when the routing-from-my-location setting is on; with neither, the GPS
     * position becomes the start regardless of that setting.
     */
    public static Bundle routeArgs(Context context, MapPos gpsPosition,
                                   MapPos fromMapPos, String fromTitle,
                                   MapPos toMapPos, String toTitle,
                                   boolean autoNavigate) {
        Bundle bundle = new Bundle();
        if (fromMapPos != null && toMapPos != null) {
            bundle.putString("TO", toTitle);
            bundle.putDouble("TO_X", toMapPos.getX());
            bundle.putDouble("TO_Y", toMapPos.getY());
            bundle.putString("FROM", fromTitle);
            bundle.putDouble("FROM_X", fromMapPos.getX());
            bundle.putDouble("FROM_Y", fromMapPos.getY());
        } else if (fromMapPos != null) {
            bundle.putString("TO", null);
            bundle.putDouble("TO_X", 0);
            bundle.putDouble("TO_Y", 0);
            bundle.putString("FROM", fromTitle);
            bundle.putDouble("FROM_X", fromMapPos.getX());
            bundle.putDouble("FROM_Y", fromMapPos.getY());
        } else if (toMapPos != null) {
            bundle.putString("TO", toTitle);
            bundle.putDouble("TO_X", toMapPos.getX());
            bundle.putDouble("TO_Y", toMapPos.getY());
            // Example: toMapPos given, fromMapPos null, setting off gives FROM null with FROM_X =
            // FROM_Y = 0 even when gpsPosition is known.
            if (SettingsActivity.isRoutingFromMyLocation(context) && gpsPosition != null) {
                bundle.putString("FROM", context.getString(R.string.your_location));
                bundle.putDouble("FROM_X", gpsPosition.getX());
                bundle.putDouble("FROM_Y", gpsPosition.getY());
            } else {
                bundle.putString("FROM", null);
                bundle.putDouble("FROM_X", 0);
                bundle.putDouble("FROM_Y", 0);
            }
        } else {
            bundle.putString("TO", null);
            bundle.putDouble("TO_X", 0);
            bundle.putDouble("TO_Y", 0);
            // Unlike the destination-only case, the setting is not checked here.
            if (gpsPosition != null) {
                bundle.putString("FROM", context.getString(R.string.your_location));
                bundle.putDouble("FROM_X", gpsPosition.getX());
                bundle.putDouble("FROM_Y", gpsPosition.getY());
            } else {
                bundle.putString("FROM", null);
                bundle.putDouble("FROM_X", 0);
                bundle.putDouble("FROM_Y", 0);
            }
        }
        // AUTO_NAVIGATE is written in every case.
        bundle.putBoolean("AUTO_NAVIGATE", autoNavigate);
        return bundle;
    }

    /**
     * to must be non-null since its coordinates are read without a check; a null from is written
     * as 0, 0.
     */
    public static Bundle savedRouteArgs(MapPos from, String fromTitle, MapPos to, String toTitle, JSONObject json, int index) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("LOAD_OLD", false);
        if (from != null) {
            bundle.putDouble("FROM_X", from.getX());
            bundle.putDouble("FROM_Y", from.getY());
        } else {
            bundle.putDouble("FROM_X", 0);
            bundle.putDouble("FROM_Y", 0);
        }
        bundle.putDouble("TO_X", to.getX());
        bundle.putDouble("TO_Y", to.getY());

        // A title that is empty or equal to the placeholder text is stored as an empty string, as
        // TO is below.
        if (StringUtils.isNotEmpty(fromTitle) && !fromTitle.equals("نقطه انتخاب شده")) {
            bundle.putString("FROM", fromTitle);
        } else {
            bundle.putString("FROM", "");
        }

        if (StringUtils.isNotEmpty(toTitle) && !toTitle.equals("نقطه انتخاب شده")) {
            bundle.putString("TO", toTitle);
        } else {
            bundle.putString("TO", "");
        }

        // The route is stored as JSON text, or as an empty string when none is given.
        if (json != null) {
            bundle.putString("ROUTE", json.toString());
        } else {
            bundle.putString("ROUTE", "");
        }
        bundle.putInt("INDEX", index);
        return bundle;
    }

    /**
     * Only LOAD_OLD is set, true here against false in savedRouteArgs; no endpoints are written.
     */
    public static Bundle oldRouteArgs() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("LOAD_OLD", true);
        return bundle;
    }
}
