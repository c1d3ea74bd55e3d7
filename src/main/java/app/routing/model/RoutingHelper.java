/*
 * Links the routing modes to their resources and to the response parsers. createRoutingOptions
 * reads the routing_types string array and builds one RoutingOption per entry, in array order,
 * with the icons, colour, label, option arrays and selection-mode flag of that mode.
 * parseRouteResponse checks the error code of a server answer and hands the data to the parser for
 * the requested mode. It returns a RouteDetails, or null on any failure. The RoadType table gives
 * each road class a display name and a speed limit value.
 */
package app.routing.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.route.display.RouteParser;
import app.routing.RouteFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

public class RoutingHelper {
    /**
     * Each non-null array string must match a RoutingMode constant name exactly, such as
     * ROUTING_TYPE_CAR. Any other value makes valueOf throw IllegalArgumentException out of this
     * method. A repeated entry yields a repeated option.
     */
    public static List<RoutingOption> createRoutingOptions(Context c) {
        List<RoutingOption> options = new ArrayList<>();
        TypedArray array = c.getResources().obtainTypedArray(R.array.routing_types);
        for (int i = 0; i < array.length(); i++) {
            // skip null entries
            if (array.getString(i) == null) {
                continue;
            }
            RoutingMode mode = RoutingMode.valueOf(array.getString(i));
            // The last argument, showOptions, is true for car, hybrid and bus and false for bike,
            // walk and taxi.
            switch (mode) {
                case ROUTING_TYPE_BIKE:
                    options.add(new RoutingOption(
                            R.drawable.ic_directions_bike_white_18dp,
                            R.drawable.ic_directions_bike_white_24dp,
                            R.color.routing_bike,
                            R.string.bike,
                            R.array.bike_options_texts,
                            R.array.bike_options_defaults,
                            mode,
                            R.bool.routing_bike_option_selection_mode_checked,
                            false
                    ));
                    break;
                case ROUTING_TYPE_CAR:
                    options.add(new RoutingOption(
                            R.drawable.ic_directions_car_white_18dp,
                            R.drawable.ic_directions_car_white_24dp,
                            R.color.routing_car,
                            R.string.car,
                            R.array.car_options_texts,
                            R.array.car_options_defaults,
                            mode,
                            R.bool.routing_car_option_selection_mode_checked,
                            true
                    ));
                    break;
                case ROUTING_TYPE_WALK:
                    options.add(new RoutingOption(
                            R.drawable.ic_directions_walk_white_18dp,
                            R.drawable.ic_directions_walk_white_24dp,
                            R.color.routing_walk,
                            R.string.walk,
                            R.array.walk_options_texts,
                            R.array.walk_options_defaults,
                            mode,
                            R.bool.routing_walk_option_selection_mode_checked,
                            false
                    ));
                    break;
                case ROUTING_TYPE_TAXI:
                    options.add(new RoutingOption(
                            R.drawable.ic_directions_taxi_white_18dp,
                            R.drawable.ic_directions_taxi_white_24dp,
                            R.color.routing_taxi,
                            R.string.taxi,
                            R.array.taxi_options_texts,
                            R.array.taxi_options_defaults,
                            mode,
                            R.bool.routing_taxi_option_selection_mode_checked,
                            false
                    ));
                    break;
                case ROUTING_TYPE_HYBRID:
                    options.add(new RoutingOption(
                            R.drawable.ic_directions_hybrid_white_18dp,
                            R.drawable.ic_directions_hybrid_white_24dp,
                            R.color.routing_hybrid,
                            R.string.hybrid,
                            R.array.hybrid_options_texts,
                            R.array.hybrid_options_defaults,
                            mode,
                            R.bool.routing_hybrid_option_selection_mode_checked,
                            true
                    ));
                    break;
                case ROUTING_TYPE_BUS:
                    options.add(new RoutingOption(
                            R.drawable.ic_directions_bus_white_18dp,
                            R.drawable.ic_directions_bus_white_24dp,
                            R.color.routing_bus,
                            R.string.bus,
                            R.array.bus_options_texts,
                            R.array.bus_options_defaults,
                            mode,
                            R.bool.routing_bus_option_selection_mode_checked,
                            true
                    ));
                    break;
            }
        }
        // A TypedArray must be recycled once read, and it is not touched after this line.
        array.recycle();
        return options;
    }

    /**
     * Expects an object with a res object that holds an integer error. Error 0 sends the data to
     * the parser for routingType, and the data shape differs by mode. Walk, car and bike take an
     * object, bus and hybrid take an array, and taxi takes the whole res object. Any exception,
     * including one thrown inside a parser, ends in null, as does a null or error-flagged result.
     */
    public static RouteDetails parseRouteResponse(Context context, JSONObject jsonObject, RoutingMode routingType) {
        try {
            int errorCode = jsonObject.getJSONObject("res").getInt("error");
            if (0 == errorCode) {
                RouteDetails routeDetails = null;
                switch (routingType) {
                    case ROUTING_TYPE_WALK:
                        // Walking answers go through the car parser.
                        routeDetails = RouteFactory.parseCarRoutes(context, jsonObject.getJSONObject("res").getJSONObject("data"));
                        break;
                    case ROUTING_TYPE_BUS:
                        routeDetails = RouteFactory.parseBusRoutes(context, jsonObject.getJSONObject("res").getJSONArray("data"));
                        break;
                    case ROUTING_TYPE_CAR:
                        // A res with offline set to true goes to RouteParser as a whole object.
                        // When the key is absent or false, the data object goes to the car parser.
                        if (jsonObject.getJSONObject("res").has("offline") && jsonObject.getJSONObject("res").getBoolean("offline")) {
                            routeDetails = (new RouteParser()).parse(context, jsonObject.getJSONObject("res"));
                        } else {
                            routeDetails = RouteFactory.parseCarRoutes(context, jsonObject.getJSONObject("res").getJSONObject("data"));
                        }
                        break;
                    case ROUTING_TYPE_BIKE:
                        routeDetails = RouteFactory.parseBicycleRoutes(context, jsonObject.getJSONObject("res").getJSONObject("data"));
                        break;
                    case ROUTING_TYPE_TAXI:
                        routeDetails = RouteFactory.parseTaxiRoutes(context, jsonObject.getJSONObject("res"));
                        break;
                    case ROUTING_TYPE_HYBRID:
                        routeDetails = RouteFactory.parseHybridRoutes(context, jsonObject.getJSONObject("res").getJSONArray("data"));
                        break;
                }
                // A parser can report failure by returning null or by setting the error flag; the
                // caller gets null either way.
                if (routeDetails == null || routeDetails.isError()) {
                    return null;
                }
                return routeDetails;
            } else {
                try {
                    // Shows the text of the first message entry. If that path is missing, the
                    // JSONException is caught here and null is still returned.
                    Toast.makeText(context, jsonObject.getJSONObject("res").getJSONArray("message").getJSONObject(0).getString("text"), Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * These constant names are also the strings expected in the routing_types resource array.
     */
    public enum RoutingMode {
        ROUTING_TYPE_WALK,
        ROUTING_TYPE_BIKE,
        ROUTING_TYPE_CAR,
        ROUTING_TYPE_TAXI,
        ROUTING_TYPE_BUS,
        ROUTING_TYPE_HYBRID
    }

    /**
     * Several road classes share the same display name. The constant names are lower case, so
     * valueOf needs the exact class string.
     */
    public enum RoadType {
        motorway("آزادراه", 110),
        motorway_link("آزادراه", 60),
        trunk("بزرگراه", 80),
        trunk_link("بزرگراه", 50),
        primary("خیابان", 70),
        primary_link("خیابان", 50),
        secondary("خیابان", 50),
        secondary_link("خیابان", 50),
        tertiary("خیابان", 35),
        tertiary_link("خیابان", 20),
        unclassified("نامشخص", 50),
        residential("کوچه", 20),
        living_street("کوچه", 20),
        service("خیابان", 50);

        public final int speedLimit;
        public final String nameFa;

        /**
         * Arguments arrive as name then limit, the reverse of the field declaration order.
         */
        RoadType(String nameFa, int speedLimit) {
            this.speedLimit = speedLimit;
            this.nameFa = nameFa;
        }

        public int getSpeedLimit() {
            return speedLimit;
        }

        public String getNameFa() {
            return nameFa;
        }
    }
}
