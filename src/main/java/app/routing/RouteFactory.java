package app.routing;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

import app.map.StringUtils;
import app.routing.model.RouteDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

public class RouteFactory {

    /**
     * Create a collection of different routes
     * <p>
     * For example, routes may be different by their travel mode
     *
     * @param context    The context of caller
     * @param routesJson A JsonArray file containing each predefined route in it
     * @return A {@link RouteDetails} file containing different alternatives for
     * routing
     * @throws JSONException Throw this in case of incorrect generation of json
     */
    public static RouteDetails parseBusRoutes(Context context, JSONArray routesJson) throws JSONException {
        RouteDetails routeDetails = new RouteDetails(RouteDetails.RouteType.Bus);
        // List of available routes on the result page
        List<List<RouteStep>> routes = new ArrayList<>();
        for (int i = 0; i < routesJson.length(); i++) {
            List<RouteStep> routeInstructions = new ArrayList<>();
            // The last element of each route array is never parsed as a leg, so it is excluded by
            // stopping at length - 1.
            for (int j = 0; j < routesJson.getJSONArray(i).length() - 1; j++) {
                routeInstructions.add(new TransitLeg(context, routesJson.getJSONArray(i).getJSONObject(j)));
            }
            routes.add(routeInstructions);
        }

        routeDetails.setRouteInstructions(routes);
        return routeDetails;
    }

    /**
     * Create a collection of different routes
     * <p>
     * For example, routes may be different by their travel mode
     *
     * @param context    The context of caller
     * @param routesJson A JsonArray file containing each predefined route in it
     * @return A {@link RouteDetails} file containing different alternatives for
     * routing
     * @throws JSONException Throw this in case of incorrect generation of json
     */
    public static RouteDetails parseHybridRoutes(Context context, JSONArray routesJson) throws JSONException {
        RouteDetails routeDetails = new RouteDetails(RouteDetails.RouteType.Hybrid);
        // List of available routes on the result page
        List<List<RouteStep>> routes = new ArrayList<>();
        for (int i = 0; i < routesJson.length(); i++) {
            List<RouteStep> routeInstructions = new ArrayList<>();
            for (int j = 0; j < routesJson.getJSONArray(i).length() - 1; j++) {
                // Same layout as the bus routes, each element except the last becomes one leg; a
                // leg whose section type is unknown makes the whole call throw.
                routeInstructions.add(new TransitLeg2(context, routesJson.getJSONArray(i).getJSONObject(j)));
            }
            routes.add(routeInstructions);
        }

        routeDetails.setRouteInstructions(routes);
        return routeDetails;
    }

    public static RouteDetails parseTaxiRoutes(Context context, JSONObject jsonObject) throws JSONException {

        TypedArray texts = context.getResources().obtainTypedArray(R.array.taxi_options_texts);
        TypedArray defaults = context.getResources().obtainTypedArray(R.array.taxi_options_defaults);
        //getting options state from preferences
        if (texts.length() > 0 && defaults.length() > 0 && context.getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(
                StringUtils.toKey(texts.getString(0)), defaults.getBoolean(0, false))) {
            // parse the data as car routes
            texts.recycle();
            defaults.recycle();
            return parseCarRoutes(context, jsonObject.getJSONObject("data"));
        }
        texts.recycle();
        defaults.recycle();
        RouteDetails routeDetails = new RouteDetails(RouteDetails.RouteType.Taxi);
        JSONArray routesJson = jsonObject.getJSONArray("data");
        // List of available routes on the result page
        List<List<RouteStep>> routes = new ArrayList<>();
        for (int i = 0; i < routesJson.length(); i++) {
            List<RouteStep> routeInstructions = new ArrayList<>();
            // Unlike the bus and hybrid parsers, every element here is a step, including the last
            // one.
            for (int j = 0; j < routesJson.getJSONArray(i).length(); j++) {
                routeInstructions.add(new RouteInfo(context, routesJson.getJSONArray(i).getJSONObject(j)));
            }
            routes.add(routeInstructions);
        }
        routeDetails.setRouteInstructions(routes);
        return routeDetails;
    }

    /**
     * Create a collection of different routes
     * <p>
     * For example, routes may be different by their travel mode
     *
     * @param context The context of caller
     * @param data    A JSON object containing the status and each route in it
     * @return A {@link RouteDetails} file containing different alternatives for
     * routing
     * @throws JSONException Throw this in case of incorrect generation of json
     */
    public static RouteDetails parseBicycleRoutes(Context context, JSONObject data) throws JSONException {
        // List of available routes on the result page
        List<List<RouteStep>> routes = new ArrayList<>();
        List<RouteStep> routeInstructions;
        RouteDetails routeDetails = new RouteDetails(RouteDetails.RouteType.Bicycle);
        // Any status other than exactly "Ok" yields null instead of an empty result, so callers
        // must handle null.
        if (!data.getString("s").equals("Ok")) {
            return null;
        }
        JSONArray routesJson = data.getJSONArray("r");
        String[] summaryArray = new String[routesJson.length()];
        String[] distanceArray = new String[routesJson.length()];
        for (int i = 0; i < routesJson.length(); i++) {
            try {
                routeInstructions = new ArrayList<>();
                // Only the first leg of each route is read; its distance and summary are stored as
                // plain strings.
                distanceArray[i] = routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("ds");
                summaryArray[i] = routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("s");
                JSONArray instructions = routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getJSONArray("st");
                for (int j = 0; j < instructions.length(); j++) {
                    routeInstructions.add(new WalkLeg(context, instructions.getJSONObject(j)));
                }
                routes.add(routeInstructions);
                // Setters run after every successful route, so a route that fails midway is left
                // out of the list but the error flag is set and earlier routes are kept.
                routeDetails.setSummaries(summaryArray);
                routeDetails.setDistances(distanceArray);
                routeDetails.setRouteInstructions(routes);
            } catch (Exception e) {
                e.printStackTrace();
                routeDetails.setError(true);

            }
        }
        return routeDetails;
    }


    /**
     * Create a collection of different routes
     * <p>
     * For example, routes may be different by their travel mode
     *
     * @param context The context of caller
     * @param data    A JSON object containing the status and each route in it
     * @return A {@link RouteDetails} file containing different alternatives for
     * routing
     * @throws JSONException Throw this in case of incorrect generation of json
     */
    public static RouteDetails parseCarRoutes(Context context, JSONObject data) throws JSONException {
        // List of available routes on the result page
        List<List<RouteStep>> routes = new ArrayList<>();
        List<RouteStep> routeInstructions;
        RouteDetails.RouteType routeType = RouteDetails.RouteType.Car;
        RouteDetails routeDetails = new RouteDetails(routeType);
        if (!data.getString("s").equals("Ok")) {
            return null;
        }
        JSONArray routesJson = data.getJSONArray("r");
        String[] summaryArray = new String[routesJson.length()];
        String[] distanceArray = new String[routesJson.length()];

        for (int i = 0; i < routesJson.length(); i++) {
            try {
                routeInstructions = new ArrayList<>();
                // Flag 0 is Base64.DEFAULT; summary, distance and duration strings arrive
                // Base64-encoded here, unlike the bicycle response.
                distanceArray[i] = new String(android.util.Base64.decode(routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("ds"), 0));
                summaryArray[i] = new String(android.util.Base64.decode(routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("s"), 0));

                // optional duration on car routing
                int duration = 0;
                if (routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).has("du")) {
                    // A duration that does not decode to an integer throws NumberFormatException,
                    // which the catch below turns into the error flag for this route.
                    duration = Integer.parseInt(
                            new String(
                                    android.util.Base64.decode(
                                            routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("du"), 0)
                            )
                    );
                }
                JSONArray instructions = routesJson.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getJSONArray("st");
                for (int j = 0; j < instructions.length(); j++) {
                    CarInstruction carInstruction = new CarInstruction(context, instructions.getJSONObject(j));
                    // optional total duration for the first node
                    if (j == 0 && routesJson.getJSONObject(i).has("du")) {
                        carInstruction.setTotalDuration(routesJson.getJSONObject(i).getString("du"));
                    }
                    // optional total distance for the first node
                    if (j == 0 && routesJson.getJSONObject(i).has("ds")) {
                        carInstruction.setTotalDistance(routesJson.getJSONObject(i).getString("ds"));
                    }
                    // optional geometry for the first node
                    if (j == 0 && routesJson.getJSONObject(i).has("geo")) {
                        carInstruction.decodePolyline(routesJson.getJSONObject(i).getString("geo"));
                    }
                    routeInstructions.add(carInstruction);
                }
                routes.add(routeInstructions);
                routeDetails.setSummaries(summaryArray);
                routeDetails.setDistances(distanceArray);
                routeDetails.setRouteInstructions(routes);
                // Each successful route overwrites the duration, so the last parsed route's value
                // is the one kept.
                routeDetails.setDuration(duration);
            } catch (Exception e) {
                e.printStackTrace();
                routeDetails.setError(true);
            }
        }
        if (data.has("p")) {
            List<List<String[]>> prices = new ArrayList<>();
            JSONArray pricesJson = data.getJSONArray("p");
            for (int i = 0; i < pricesJson.length(); i++) {
                List<String[]> priceList = new ArrayList<>();
                JSONArray j = pricesJson.getJSONArray(i);
                for (int k = 0; k < j.length(); k++) {
                    // Each price entry is a two-element array of Base64 title and value, giving
                    // one list of pairs per group.
                    String title = new String(android.util.Base64.decode(j.getJSONArray(k).getString(0), 0));
                    String value = new String(android.util.Base64.decode(j.getJSONArray(k).getString(1), 0));
                    String[] p = {title, value};
                    priceList.add(p);
                }
                prices.add(priceList);
            }
            routeDetails.setPrices(prices);
        }
        if (data.has("n")) {
            routeDetails.setNavigator(data.getBoolean("n"));
        }
        return routeDetails;
    }
}
