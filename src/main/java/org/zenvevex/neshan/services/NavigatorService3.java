/*
 * Runs a foreground Android service that guides a car along a route. It reads a destination, and
 * optionally a ready route, from the start intent, splits the chosen route into NavigatorStep
 * segments, and then follows GPS fixes along them. Each fix is snapped to the current segment and
 * used to move through the segments and to announce instructions and speed cameras. Each fix also
 * produces a set of "navigatorBroadcast" intents, told apart by their "action" extra, and writes
 * state into NavigatorDataSaverHandler. When a fix matches no remaining segment, a new route is
 * requested over HTTP and loaded through the same loadRoute path, which rebuilds the segment list,
 * the camera queue and the per-route totals that the location path reads.
 */
package org.zenvevex.neshan.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.NavigatorStep;
import org.zenvevex.neshan.model.RouteInstruction;
import org.zenvevex.neshan.model.RoutePoint;
import org.zenvevex.neshan.odmatrix.OdMatrixRequest;
import org.zenvevex.neshan.routing.V2.RouteBuilder;
import org.zenvevex.neshan.routing.V2.RouteLeg;
import org.zenvevex.neshan.routing.V2.RouteResult;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.tools.PrefGroup;
import org.zenvevex.neshan.tools.network.HttpRequest;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.DistanceFormatter;
import org.zenvevex.neshan.utils.GeoUtils;
import org.zenvevex.neshan.utils.PreferenceStore;
import org.zenvevex.neshan.utils.StringUtils;
import com.carto.core.MapPos;
import com.carto.vectorelements.Line;

public class NavigatorService3 extends Service {
    private long startTime;
    private LocationManager locationManager = null;
    private NotificationManager notificationManager;

    /**
     * Holds one GPS listener. onCreate registers element 0 and onDestroy removes it; the provider
     * string only names the Location object the listener keeps.
     */
    GpsLocationListener[] listeners = new GpsLocationListener[]{
            new GpsLocationListener("gps")
    };
    /**
     * Destination and origin are stored as the start intent gives them and are treated as
     * map-projected positions; buildRouteParams passes them through toWgs84 before sending them.
     */
    private MapPos destPos;
    private String destinationName = "";
    private MapPos fromPos;
    private NavigatorDataSaverHandler dataSaver;
    /**
     * Chooses which alternative in the parsed route list is followed. It comes from the start
     * intent and is forced to 0 whenever a rerouted result is loaded.
     */
    private int routeIndex = 0;
    /**
     * Filled by loadRoute with one step per leg whose line has at least two positions. Skipped
     * legs mean a step's index here can differ from its leg index.
     */
    private ArrayList<NavigatorStep> segments = new ArrayList<>();
    /**
     * Speed camera positions in route order, each tagged with the index in segments of the step it
     * lies on; checkSpeedCamera consumes them from the head.
     */
    private LinkedList<RoutePoint> pendingPoints = new LinkedList<>();
    private int currentSegment = 0;
    /**
     * Heading of the route at the snapped position, taken from the current step; it is broadcast
     * as the marker degree.
     */
    private float degree;
    private MapPos previousPos;
    private MapPos currentPos;
    /**
     * Length along the current step's indexed line, set by projectOnLine; broadcastTimes scales
     * the step duration by it.
     */
    private double lineIndex;
    /**
     * Raw fix speed from Location, in metres per second. updateMapStatus uses it as a look-ahead
     * length along the line.
     */
    private float speed;
    /**
     * Running average in km/h. Each fix weighs the new value and the old average equally.
     */
    private int averageSpeed;
    private GeometryFactory geometryFactory = new GeometryFactory();
    /**
     * Counts consecutive fixes that could not be snapped; the first four are tolerated when the
     * deviation is under 100.
     */
    private int offRouteCount = 0;
    /**
     * Distance driven over the whole trip. It grows with each passed step and, on reroute, with
     * the part of the current step already driven; unlike completedLength it is not reset when a
     * new route loads.
     */
    private double passedDistance;
    private double totalLength;
    private double completedLength;
    /**
     * Route time totals in the units of NavigatorStep durations. broadcastTimes multiplies the
     * remainder by 1000 and adds it to a millisecond clock, so these act as seconds.
     */
    private int totalDuration;
    private int completedTime;

    /**
     * Length already driven along the current step, refreshed on every processed fix and read by
     * broadcastProgress.
     */
    private double traveledOnSegment;

    /**
     * Starts at 0, so the first isRerouteCooldown check is never inside the 5 second window.
     */
    private long lastRerouteTime = 0L;

    /**
     * Time of the last origin-destination request, or of the last threshold halving;
     * onLocationUpdate measures the 10 second idle period from it.
     */
    private long lastUpdateTime = System.currentTimeMillis();
    /**
     * Distance that must be driven along a step before a new origin-destination request is sent.
     * Halving and doubling keep it at 100, 50 or 25.
     */
    private int threshold = 100;
    private double lastDistance = 0;
    /**
     * Starts at -1 so the first processed fix always counts as a segment change and sends a
     * request.
     */
    private int lastSegmentIndex = -1;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent; then all extras are
        // skipped and only the notification is started again.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            try {
                if (intent.hasExtra("toX") && intent.hasExtra("toY")) {
                    destPos = new MapPos(intent.getExtras().getDouble("toX"), intent.getExtras().getDouble("toY"));
                }

                if (intent.hasExtra("to")) {
                    destinationName = intent.getExtras().getString("to");
                }

                if (intent.hasExtra("index")) {
                    routeIndex = intent.getExtras().getInt("index");
                }

                // The start point is kept only when no usable route JSON comes with the intent, so
                // in that case fromPos stays null.
                if (intent.hasExtra("fromX") && intent.hasExtra("fromY")) {
                    if (!(intent.hasExtra("route") && StringUtils.isValid(intent.getExtras().getString("route")))) {
                        fromPos = new MapPos(intent.getExtras().getDouble("fromX"), intent.getExtras().getDouble("fromY"));
                    }
                }

                if (intent.hasExtra("route") && StringUtils.isValid(intent.getExtras().getString("route"))) {
                    try {
                        String response = intent.getExtras().getString("route");
                        JSONObject jObject = new JSONObject(response);
                        // false means this is the route the caller already chose: routeIndex from
                        // the intent is kept and nothing is saved or broadcast as a reroute.
                        loadRoute(jObject, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A route string that fails to parse falls back to a fresh request. With
                        // fromPos null, reroute stops the service instead.
                        reroute(fromPos, destPos, -1f);
                    }

                } else {
                    reroute(fromPos, destPos, -1f);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // Runs even when the intent is null or its extras failed, so the service is always put in
        // the foreground.
        startNotification();

        return START_STICKY;
    }

    private void loadRoute(JSONObject response, boolean reroute) {
        // An empty or unparsable result goes to the else branch at the end, which requests a route
        // again from the fromPos field instead of from the latest position.
        RouteResult routeResult = RouteBuilder.parse(this, response, RouteBuilder.RoutingType.ROUTING_TYPE_CAR);
        if (routeResult != null && routeResult.getRoutes() != null && routeResult.getRoutes().size() > 0) {

            // Every per-route counter is cleared before the steps are rebuilt; passedDistance is
            // left alone because it spans reroutes.
            segments.clear();
            pendingPoints.clear();
            currentSegment = 0;
            totalLength = 0;
            completedLength = 0;
            completedTime = 0;
            totalDuration = 0;

            List<List<RouteLeg>> list = routeResult.getRoutes();
            if (reroute) {
                // A rerouted response is read as a single new route, so its first alternative is
                // followed. The saver and the UI receive the raw JSON so the same route can be
                // shown and restored.
                routeIndex = 0;
                dataSaver.setIndex(0);
                dataSaver.setRoute(response.toString());
                dataSaver.setTime(Calendar.getInstance().getTimeInMillis());
                Intent reRouteIntent = new Intent("navigatorBroadcast");
                reRouteIntent.putExtra("action", "reroute");
                reRouteIntent.putExtra("route", response.toString());
                sendNavigatorBroadcast(reRouteIntent);
            }

            for (int i = 0; i < list.get(routeIndex).size(); i++) {

                if (list.get(routeIndex).get(i).getLine() != null) {
                    Line linePart = list.get(routeIndex).get(i).getLine();
                    // Lines with fewer than two positions are skipped, so they add no step, length
                    // or camera.
                    if (linePart.getPoses().size() > 1) {

                        NavigatorStep segment = new NavigatorStep(i, linePart, routeResult.getRoutes().get(routeIndex), destinationName);
                        for (RouteInstruction routeInstruction : segment.getInstructions()) {
                            // Every instruction text is handed to the speech service while
                            // loading, ahead of any call to speak.
                            TextToSpeechService.preload(this, routeInstruction.getText());
                        }

                        try {
                            segment.prepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        for (MapPos point : segment.getSpeedCameraPositions()) {
                            // segments.size() here is the index this step will get once it is
                            // added below, so each camera is tied to the right step.
                            pendingPoints.add(new RoutePoint(segments.size(), point, null));
                        }
                        segments.add(segment);
                        // Totals are added to here. They are set to zero above when a route is
                        // loaded.
                        totalLength += segment.getGeometry().getLength();
                        // Keeps the larger of the time derived from road class and the duration
                        // already on the step. For example, a computed 75 against a stored 60
                        // becomes 75.
                        segment.setDuration(getSegmentTime(segment) > segment.getDuration() ? getSegmentTime(segment) : segment.getDuration());
                        totalDuration += segment.getDuration();
                    }
                }

            }

            if (segments != null && segments.size() > 0) {

                NavigatorStep startSegment = segments.get(0);
                if (startSegment != null) {
                    Intent setPosIntent = new Intent("navigatorBroadcast");
                    setPosIntent.putExtra("action", "showMarker");
                    setPosIntent.putExtra("x", startSegment.getStartPos().getX());
                    setPosIntent.putExtra("y", startSegment.getStartPos().getY());
                    dataSaver.setPos(startSegment.getStartPos());
                    setPosIntent.putExtra("degree", startSegment.getDegree());
                    dataSaver.setMarkerDegree(startSegment.getDegree());
                    sendNavigatorBroadcast(setPosIntent);
                    degree = startSegment.getDegree();

                    // The icon shows the turn at the end of the current step, which belongs to the
                    // next step; on the last step the end icon is shown.
                    showIcon(currentSegment + 1 < segments.size() ? segments.get(currentSegment + 1).getIconRes() : R.drawable.ic_end_new);

                    offRouteCount = 0;
                    NavigatorStep step = startSegment;
                    if (step.getInstructions() != null) {
                        broadcastProgress(step, step.getDistance());
                        double l = step.getGeometry().getLength();
                        // Instructions are checked at load only when the first step is longer than
                        // 150. With l equal to its full length, entries triggering more than 30
                        // beyond it are dropped and one within 30 of it is spoken.
                        if (l > 150) {
                            announceUpcoming(l, step);
                        }
                    }
                }
            }

        } else {
            reroute(fromPos, destPos, -1f);
        }
    }

    /**
     * Returns round(distance / speed), because the multiply and divide by 60 cancel. For example,
     * 1000 at 13.33 per second gives 75. A null step gives 0.
     */
    private int getSegmentTime(NavigatorStep segment) {
        double minutes = 0;
        if (segment != null) {
            minutes = (segment.getDistance() * 60) / getRoadSpeed(segment.getRoadClass());
        }
        return (int) Math.round(minutes / 60);
    }

    /**
     * Scales the road class's maximum speed by a time-based factor and converts it as from km/h to
     * metres per second. For example, 100 at 0.52 gives 52 km/h, which is 14.44.
     */
    private double getRoadSpeed(RouteBuilder.RoadClass roadClass) {
        double factor = 0.6;
        int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int curDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // minor roads use a fixed factor
        if (roadClass == RouteBuilder.RoadClass.unclassified || roadClass == RouteBuilder.RoadClass.living_street || roadClass == RouteBuilder.RoadClass.residential || roadClass == RouteBuilder.RoadClass.service) {
            factor = 0.8;
        } else {
            // In Calendar, DAY_OF_WEEK 6 is FRIDAY. The strict comparisons make the windows single
            // hours: 13, then 18 and 19, with 0.8 at all other hours of that day.
            if (curDay == 6) {
                factor = 0.8;
                if (curHour > 12 && curHour < 14) {
                    factor = 0.7;
                }

                if (curHour > 17 && curHour < 20) {
                    factor = 0.6;
                }
            } else {
                // On other days the windows are hour 8, hour 14, and hours 18 and 19. All other
                // hours keep the default 0.6.
                if (curHour > 7 && curHour < 9) {
                    factor = 0.52;
                }

                if (curHour > 13 && curHour < 15) {
                    factor = 0.5;
                }

                if (curHour > 17 && curHour < 20) {
                    factor = 0.55;
                }
            }
        }

        return ((roadClass.getMaxSpeed() * factor) * 1000) / (60 * 60);
    }

    /**
     * Sends one broadcast per UI field. Passed and remaining distances include traveledOnSegment,
     * so processPosition must update that before calling here.
     */
    private void broadcastProgress(NavigatorStep step, double distanceToEnd) {
        Intent maxSpeed = new Intent("navigatorBroadcast");
        maxSpeed.putExtra("action", "maxSpeed");
        maxSpeed.putExtra("speed", step.getRoadClass().getMaxSpeed());
        sendNavigatorBroadcast(maxSpeed);

        Intent pastDistance = new Intent("navigatorBroadcast");
        pastDistance.putExtra("action", "pastDistance");
        pastDistance.putExtra("distance", DistanceFormatter.formatKm((passedDistance + traveledOnSegment) / 1000, 1));
        sendNavigatorBroadcast(pastDistance);

        Intent totalDistance = new Intent("navigatorBroadcast");
        totalDistance.putExtra("action", "totalDistance");
        totalDistance.putExtra("distance", DistanceFormatter.formatKm(totalLength / 1000, 1));
        sendNavigatorBroadcast(totalDistance);

        Intent remainingDistance = new Intent("navigatorBroadcast");
        remainingDistance.putExtra("action", "remainingDistance");
        // Remaining distance is the total minus the finished steps minus the driven part of this
        // step. For example, 12000 - (5000 + 400) gives 6.6 km.
        remainingDistance.putExtra("distance", DistanceFormatter.formatRemainingKm(((totalLength - (completedLength + traveledOnSegment)) / 1000), 1));
        sendNavigatorBroadcast(remainingDistance);

        Intent setDistanceIntent = new Intent("navigatorBroadcast");
        setDistanceIntent.putExtra("action", "distance");
        setDistanceIntent.putExtra("distance", roundDistance(distanceToEnd));
        sendNavigatorBroadcast(setDistanceIntent);

        Intent setLocationIntent = new Intent("navigatorBroadcast");
        setLocationIntent.putExtra("action", "location");
        setLocationIntent.putExtra("location", step.getName());
        sendNavigatorBroadcast(setLocationIntent);

        broadcastTimes(step);

        // The current segment and the next location name are saved as well as broadcast, so the
        // state can be restored.
        dataSaver.setCurrentLineNumber(currentSegment);

        Intent setNextLocationIntent = new Intent("navigatorBroadcast");
        setNextLocationIntent.putExtra("action", "nextLocation");
        String nextLocation = "مقصد";
        if (currentSegment + 1 < segments.size()) {
            nextLocation = segments.get(currentSegment + 1).getName();

        }
        setNextLocationIntent.putExtra("location", nextLocation);
        dataSaver.setNextLocation(nextLocation);
        sendNavigatorBroadcast(setNextLocationIntent);
    }

    /**
     * Rounds the distance down to coarser steps as it grows: under 50 gives 0, 87 gives 80, 460
     * gives 400, 2460 gives 2400 and 12345 gives 12000.
     */
    private int roundDistance(double distanceM) {
        if (distanceM < 50) {
            return 0;
        } else if (distanceM < 100) {
            return (int) (distanceM / 10) * 10;
        } else if (distanceM < 1000) {
            return (int) (distanceM / 100) * 100;
        } else if (distanceM < 10000) {
            return (int) (distanceM / 100) * 100;
        } else {
            return (int) (distanceM / 1000) * 1000;
        }
    }

    /**
     * Estimates elapsed route time as the finished steps' time plus this step's duration scaled by
     * lineIndex / distance. For example, completedTime 200 plus 250/500 of a 100 duration gives
     * 250; a total of 600 leaves 350. The "pastTime" text is the clock value now + 350 s formatted
     * as HH:mm, and "remainingTime" carries the raw 350.
     */
    private void broadcastTimes(NavigatorStep step) {
        long completed = System.currentTimeMillis() - startTime;
        double distanceOnRoute = (lineIndex * step.getDuration()) / step.getDistance();
        long pastTime = (long) distanceOnRoute + completedTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        long remaining = totalDuration - pastTime;

        Intent remainingTime = new Intent("navigatorBroadcast");
        remainingTime.putExtra("action", "pastTime");
        remainingTime.putExtra("time", dateFormat.format(completed + startTime + remaining * 1000));
        sendNavigatorBroadcast(remainingTime);

        Intent remainingTimeText = new Intent("navigatorBroadcast");
        remainingTimeText.putExtra("action", "remainingTime");
        remainingTimeText.putExtra("time", remaining);
        sendNavigatorBroadcast(remainingTimeText);

    }

    /**
     * l is the distance left to the step's end. Only the queue head is examined on each pass. A
     * head triggering more than 30 beyond l is stale and is dropped. A head within 30 of l is
     * shown, spoken if sound is on, and removed. One further away than 30 before l is kept. For
     * example, at l = 420 a head of 500 is dropped and a following 400 is announced. At most one
     * instruction is announced per call.
     */
    private void announceUpcoming(double l, NavigatorStep step) {
        RouteInstruction triggered = step.getInstructions().peek();
        if (triggered != null) {
            do {
                if (l + 30 < triggered.getDistance()) {
                    step.getInstructions().remove(triggered);
                    triggered = step.getInstructions().peek();
                } else {
                    if (Math.abs(l - triggered.getDistance()) < 30) {
                        showMessage(stripDiacritics(triggered.getText()));
                        if (dataSaver.isActiveSound()) {
                            TextToSpeechService.speak(getBaseContext(), triggered.getText());
                        }
                        step.getInstructions().remove(triggered);
                    }

                    break;
                }
            } while (triggered != null);

        }
    }

    private void showMessage(String msg) {
        Intent showMessageIntent = new Intent("navigatorBroadcast");
        showMessageIntent.putExtra("action", "showMessage");
        showMessageIntent.putExtra("message", msg);
        showMessageIntent.putExtra("duration", 200);
        // The delay grows by 100 per character, so a 25-character message gets 2500.
        showMessageIntent.putExtra("delay", msg.length() * 100);
        sendNavigatorBroadcast(showMessageIntent);
    }

    private String stripDiacritics(String str) {
        // Each group is optional, so the pattern deletes any run of the listed characters, taken
        // in the order given; text without them is returned unchanged.
        String text = str.replaceAll("(\u064e)?(\u064b)?(\u064f)?(\u064c)?(\u0650)?(\u064d)?(~)?(\u0652)?", "");
        return text;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: it offers no binding, and clients talk to it through intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startTime = System.currentTimeMillis();
        if (locationManager == null) {
            locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // Asks for GPS fixes at least 1500 ms and 3 m apart. A refused request is only logged,
            // so the service runs on without updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1500, 3, listeners[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Created here because onCreate runs before onStartCommand, which reaches loadRoute and
        // its saver calls.
        dataSaver = new NavigatorDataSaverHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent stopService = new Intent("navigatorBroadcast");
        stopService.putExtra("action", "stopNavigator");
        // Tells the UI that navigation stopped before any cleanup runs.
        sendNavigatorBroadcast(stopService);

        if (locationManager != null) {
            try {
                // When neither location permission is held the method returns here, so the update
                // removal, notification cancel and saver cleanup below run only with a permission.
                if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.removeUpdates(listeners[0]);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (notificationManager != null) {
            // 8585 is the same id used by notify and startForeground in startNotification.
            notificationManager.cancel(8585);
        }
        dataSaver.clean();
    }

    private class GpsLocationListener implements LocationListener {
        Location location;

        GpsLocationListener(String provider) {
            location = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Copies the fix into the listener's own Location, then converts its longitude and
            // latitude into the map projection used by every route geometry.
            this.location.set(location);
            MapPos p = MapView.projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
            try {
                onLocationUpdate(location, p);
            } catch (Exception e) {
                e.printStackTrace();
                // With a tolerance of 0, no step's distance is below it, so this always falls
                // through to a reroute from p unless the 5 second cooldown is active.
                checkDeviation(p, 0d, -1);
            }

        }


        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private void onLocationUpdate(Location location, MapPos gpspos) {
        // lower the reporting threshold when nothing was reported for 10 seconds
        if ((System.currentTimeMillis() - lastUpdateTime) > 10000) {
            if (threshold >= 50) {
                threshold = threshold / 2;
            }
            lastUpdateTime = System.currentTimeMillis();
        }

        // A fix without speed, or with speed 0, only refreshes the time estimate and shows speed
        // 0; position, heading and progress keep their last values.
        if (location.hasSpeed() && location.getSpeed() != 0) {
            updateSpeed(location);
            // Average speeds below 8 km/h are shown as 0.
            broadcastSpeed(averageSpeed < 8 ? 0 : averageSpeed);
            MapPos pos;
            // The snap tolerance is the fix accuracy plus 20. distanceDeviation receives the
            // distance from the fix to the line, as filled by snapToLine.
            double accuracy = (location.getAccuracy()) + 20;
            GeoUtils.Holder<Double> distanceDeviation = new GeoUtils.Holder<>(Double.MAX_VALUE);
            pos = GeoUtils.snapToLine(gpspos, segments.get(currentSegment).getGeometry(), accuracy, distanceDeviation);
            float offset = 0;

            if (pos != null) {
                degree = segments.get(currentSegment).getDegreeAt(pos);
                // offset compares the direction of travel between the last position and the
                // snapped point with the line's direction there; over 130 is treated as not
                // following the step.
                offset = GeoUtils.angleBetween(GeoUtils.toDegrees(GeoUtils.azimuth(previousPos, pos)), degree);
            }

            if (pos == null || offset > 130) {
                float rotation = GeoUtils.toDegrees(GeoUtils.azimuth(previousPos, gpspos));
                // The raw fix is stored so the next fix's heading is measured from it.
                setCurrentPos(gpspos);
                // Evaluates as (count < 4 and deviation < 100) or checkDeviation. Up to four
                // consecutive misses under 100 are ignored without searching, and the fifth miss,
                // or any miss of 100 or more, searches the other steps. Returning true means a
                // reroute was started or is cooling down.
                if (offRouteCount++ < 4 && distanceDeviation.get() < 100 || checkDeviation(gpspos, accuracy, rotation)) {
                    return;
                }
                // checkDeviation returned false only after skipToSegment moved currentSegment, so
                // the fix is snapped again on the new step, now without a deviation holder.
                pos = GeoUtils.snapToLine(gpspos, segments.get(currentSegment).getGeometry(), accuracy, null);
                if (pos == null) {
                    return;
                }
            }
            offRouteCount = 0;
            // The snapped point becomes currentPos before updateMapStatus, which reads it.
            setCurrentPos(pos);
            updateMapStatus();

            Intent setDegreeIntent = new Intent("navigatorBroadcast");
            setDegreeIntent.putExtra("action", "setDegree");
            setDegreeIntent.putExtra("degree", degree);
            dataSaver.setMarkerDegree(degree);
            sendNavigatorBroadcast(setDegreeIntent);
            try {
                processPosition(pos, gpspos);
            } catch (Exception e) {
                e.printStackTrace();
                // A processing failure searches the remaining steps with no heading, so the first
                // one within accuracy is taken; when none is, a reroute follows.
                checkDeviation(gpspos, accuracy, -1);
            }

        } else {
            broadcastTimes(segments.get(currentSegment));
            broadcastSpeed(0);
        }
    }

    /**
     * Puts the camera ahead of the car by speed along the step's indexed line;
     * LengthIndexedLine.extractPoint clamps past the ends. The degree is negated and normalized
     * for the map rotation.
     */
    private void updateMapStatus() {

        if (currentPos != null) {
            NavigatorStep navigatorStep = segments.get(currentSegment);

            LengthIndexedLine indexedLine = navigatorStep.getIndexedLine();
            MapPos snappedGpsPos = currentPos;
            // look ahead on the line by the current speed
            Coordinate coordinate = indexedLine.extractPoint(indexedLine.indexOf(new Coordinate(snappedGpsPos.getX(), snappedGpsPos.getY())) + speed);
            MapPos extractedPos = new MapPos(coordinate.x, coordinate.y);
            degree = navigatorStep.getDegreeAt(snappedGpsPos);
            float newDegree = normalizeAngle(-degree);
            Intent setPosIntent = new Intent("navigatorBroadcast");
            setPosIntent.putExtra("action", "setMapStatus");
            setPosIntent.putExtra("x", extractedPos.getX());
            setPosIntent.putExtra("y", extractedPos.getY());
            dataSaver.setPos(extractedPos);
            setPosIntent.putExtra("degree", newDegree);
            dataSaver.setDegree(newDegree);
            sendNavigatorBroadcast(setPosIntent);
        }
    }

    /**
     * Brings the angle into (-180, 180]. For example, -270 becomes 90, 200 becomes -160 and 360
     * becomes 0.
     */
    private float normalizeAngle(float newDegree) {
        if (newDegree > 0) {
            while (newDegree > 360) {
                newDegree -= 360;
            }
        } else {
            while (newDegree < 0) {
                newDegree += 360;
            }
        }
        if (newDegree <= 180) {
            return newDegree;
        }
        return newDegree - 360;
    }

    private void updateSpeed(Location location) {
        int currentSpeed = (int) (location.getSpeed() * 3600 / 1000);
        speed = location.getSpeed();
        // For example, an average of 40 and a fix of 3.0 m/s, which is 10 km/h, give (10 + 40) / 2
        // = 25.
        this.averageSpeed = (currentSpeed + this.averageSpeed) / 2;
    }


    public void setCurrentPos(MapPos currentPos) {
        // The old position is kept so the next heading can be measured between the two.
        this.previousPos = this.currentPos;
        this.currentPos = currentPos;
    }

    /**
     * Looks for the first step, in route order, that is not yet passed and lies closer than dis. A
     * negative angle accepts that step outright. Otherwise it is accepted only when angleBetween
     * the heading and the step's direction at its nearest point exceeds 160. It returns false
     * after moving to an accepted step, and true when a reroute was started or skipped by the
     * cooldown.
     */
    private boolean checkDeviation(MapPos pos, double dis, float angle) {
        Coordinate coordinate = new Coordinate(pos.getX(), pos.getY());
        Point point = geometryFactory.createPoint(coordinate);
        boolean offRoute = true;
        for (NavigatorStep step : segments) {
            if (step.isPassed()) { // skip passed segments
                continue;
            }
            DistanceOp distanceOp = new DistanceOp(point, step.getGeometry());
            if (!(distanceOp.distance() < dis)) {
                continue;
            }
            if (angle < 0) {
                skipToSegment(step);
                offRoute = false;
                break;
            }
            Coordinate nearestLocation = distanceOp.nearestPoints()[0];
            float snapAngle = step.getDegreeAt(new MapPos(nearestLocation.x, nearestLocation.y));
            if (GeoUtils.angleBetween(angle, snapAngle) > 160) {
                skipToSegment(step);
                offRoute = false;
                break;
            }
        }

        if (offRoute) {
            // Returning true here keeps the caller from processing the fix, while the route state
            // stays untouched.
            if (isRerouteCooldown()) {
                return true;
            }
            // The part of the current step already driven is added to the trip distance before the
            // route state is cleared for the request.
            passedDistance += traveledOnSegment;

            currentSegment = 0;
            dataSaver.setCurrentLineNumber(currentSegment);
            totalLength = 0;
            completedLength = 0;
            completedTime = 0;
            totalDuration = 0;
            routeIndex = 0;
            // The new route starts at the unsnapped position. The angle is sent as the bearing
            // unless it is -1.
            reroute(pos, destPos, angle);
            return true;
        }
        return false;
    }

    /**
     * Marks every step before the target as passed, adding its length and time once, then makes
     * the target current.
     */
    private void skipToSegment(NavigatorStep step) {
        int index = segments.indexOf(step);
        for (int i = 0; i < index && i < segments.size(); i++) {

            if (!segments.get(i).isPassed()) {
                markSegmentPassed(segments.get(i));
            }
        }
        currentSegment = index;
        dataSaver.setCurrentLineNumber(currentSegment);
    }

    /**
     * The passed flag ensures a step's length and duration are counted only once, however often
     * this is called.
     */
    private void markSegmentPassed(NavigatorStep step) {
        if (!step.isPassed()) {
            step.setPassed(true);
            passedDistance += step.getGeometry().getLength();
            completedLength += step.getGeometry().getLength();
            completedTime += step.getDuration();
        }
    }

    /**
     * Has a side effect: when it returns false it starts a new 5000 ms window, so only the first
     * call in each window lets a reroute through.
     */
    private boolean isRerouteCooldown() {
        if (System.currentTimeMillis() - lastRerouteTime < 5000) {
            return true;
        }
        lastRerouteTime = System.currentTimeMillis();
        return false;
    }

    private void processPosition(MapPos pos, MapPos gspPos) {
        boolean showLastIcon;
        NavigatorStep step = segments.get(currentSegment);
        // This is the straight-line distance from the snapped point to the step's end, not the
        // distance along the line.
        double currentLLength = step.getEndPos().distanceFromPoint(pos);

        // Cameras and instructions are checked before any change of step, using this step's end
        // distance.
        checkSpeedCamera(pos, step, currentLLength);

        announceUpcoming(currentLLength, step);

        // Within 100 of the step's end: on the last step, arriving within 15 stops the service. On
        // other steps, the next step becomes current once the raw fix is at least as close to it
        // as to the current one.
        if (currentLLength <= 100) {
            if (currentSegment == segments.size() - 1) {
                if (currentLLength < 15) {
                    stopNavigation();
                    return;
                }
            } else if (currentSegment < segments.size() - 1 && hasPassedSegment(gspPos)) {
                markSegmentPassed(step);
                currentSegment++;
            }

        } else {
            showLastIcon = currentSegment + 1 < segments.size() ? true : false;
            showIcon(showLastIcon ? segments.get(currentSegment + 1).getIconRes() : R.drawable.ic_end_new);
        }

        double traveledDistance = 0;
        if (pos != null) {
            traveledDistance = projectOnLine(segments.get(currentSegment), pos);

            // A request is sent on a step change or after moving threshold along the step. For
            // example, with 100, lastDistance 250 and now 360, the gain of 110 sends one and
            // stores 360.
            boolean anyMajorChanges = currentSegment != lastSegmentIndex || (traveledDistance - lastDistance >= threshold);
            if (anyMajorChanges) {

                OdMatrixRequest odMatrixRequest = new OdMatrixRequest();
                // Coordinates are cut to int and the average speed to short for the request.
                odMatrixRequest.send(this, (int) pos.getX(), (int) pos.getY(), (short) averageSpeed);

                lastDistance = traveledDistance;
                // Resetting this time restarts the 10 second halving timer in onLocationUpdate.
                // The threshold then doubles back toward 100.
                lastUpdateTime = System.currentTimeMillis();
                lastSegmentIndex = currentSegment;
                if (threshold < 100) {
                    threshold *= 2;
                }
            }
        }


        // Must be set before broadcastProgress, which adds it to the passed and remaining
        // distances.
        traveledOnSegment = traveledDistance;

        broadcastProgress(step, currentLLength);

    }

    /**
     * Drops cameras tied to steps already left, then measures the distance to the head camera. On
     * a later step this is the end distance here plus the lengths of the steps between plus the
     * distance from that step's start to the camera. For example, 120 + 150 + 40 gives 310. A
     * distance within 30 of 300, between 270 and 330, raises a single alert and removes the
     * camera.
     */
    private void checkSpeedCamera(MapPos pos, NavigatorStep step, double currentLLength) {
        if (pendingPoints.size() == 0) {
            return;
        }
        RoutePoint triggered = pendingPoints.peek();
        do {
            if (currentSegment > triggered.segmentIndex) {
                pendingPoints.remove(triggered);
                triggered = pendingPoints.peek();
                if (triggered == null) return;
            } else {
                break;
            }
        } while (true);

        double distanceM;
        if (currentSegment < triggered.segmentIndex) {
            distanceM = 0.0;
            for (int i = currentSegment + 1; i < triggered.segmentIndex; i++) {
                distanceM += segments.get(i).getGeometry().getLength();
            }
            distanceM = distanceM + (currentLLength) + (segments.get(triggered.segmentIndex).getStartPos().distanceFromPoint(triggered.pos));
        } else if (currentSegment == triggered.segmentIndex) {

            // drop cameras that are already behind the current position
            double dis = step.getEndPos().distanceFromPoint(triggered.pos);
            while (currentLLength < dis) {
                pendingPoints.remove(triggered);
                triggered = pendingPoints.peek();
                if (triggered == null) return;
                dis = step.getEndPos().distanceFromPoint(triggered.pos);
            }

            distanceM = triggered.pos.distanceFromPoint(pos);
        } else {
            return;
        }
        if (Math.abs(distanceM - 300) < 30) {

            Intent speedIntent = new Intent("navigatorBroadcast");
            speedIntent.putExtra("action", "showSpeedCameraIcon");
            sendNavigatorBroadcast(speedIntent);

            // Fixed alert text. It is shown without the marks removed by stripDiacritics and
            // spoken unchanged when sound is on.
            String ttsText = "به دوربین کنترل سرعت نزدیک می شوید.";
            showMessage(stripDiacritics(ttsText));
            if (dataSaver.isActiveSound()) {
                TextToSpeechService.speak(getBaseContext(), ttsText);
            }

            pendingPoints.remove(triggered);
        }
    }

    private void showIcon(int resId) {
        Intent showIcon = new Intent("navigatorBroadcast");
        showIcon.putExtra("action", "setIcon");
        showIcon.putExtra("resId", resId);
        // The icon is saved as well as broadcast, so it can be restored.
        dataSaver.setIcon(resId);
        sendNavigatorBroadcast(showIcon);
    }

    /**
     * True when the raw fix is at least as close to the next step's geometry as to the current
     * one. The caller only calls it when a next step exists.
     */
    private boolean hasPassedSegment(MapPos pos) {
        Coordinate coordinate = new Coordinate(pos.getX(), pos.getY());
        Point point = geometryFactory.createPoint(coordinate);
        NavigatorStep frnNavigatorStep = segments.get(currentSegment);
        NavigatorStep nextFrnNavigatorStep = segments.get(currentSegment + 1);

        DistanceOp distanceOp = new DistanceOp(point, frnNavigatorStep.getGeometry());
        DistanceOp nextDistanceOp = new DistanceOp(point, nextFrnNavigatorStep.getGeometry());

        return distanceOp.distance() >= nextDistanceOp.distance();
    }

    private double projectOnLine(NavigatorStep navigatorStep, MapPos pos) {
        Coordinate coordinate = new Coordinate(pos.getX(), pos.getY());

        // indexOf gives the length along the line to the point nearest the position. It is kept in
        // lineIndex for broadcastTimes and returned as the distance driven on the step.
        double locationOnLine = navigatorStep.getIndexedLine().indexOf(coordinate);

        lineIndex = locationOnLine;

        return locationOnLine;
    }

    private void stopNavigation() {
        stopSelf();
    }


    private void broadcastSpeed(int s) {
        Intent setPosIntent = new Intent("navigatorBroadcast");
        setPosIntent.putExtra("action", "setSpeed");
        setPosIntent.putExtra("speed", s);
        sendNavigatorBroadcast(setPosIntent);
    }

    private void sendNavigatorBroadcast(Intent intent) {
        // Limiting the intent to this package means only receivers in this app get it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    private void reroute(MapPos fromPos, MapPos toPos, float rotation) {
        // Without both ends no request can be built, so the service stops. onDestroy then tells
        // the UI.
        if (fromPos == null || toPos == null) {
            stopNavigation();
            return;
        }

        Intent setLocationIntent = new Intent("navigatorBroadcast");
        setLocationIntent.putExtra("action", "location");
        setLocationIntent.putExtra("location", "مسیریابی مجدد.");
        sendNavigatorBroadcast(setLocationIntent);
        // Records the time only when sound is on and the last record is over 10 seconds old.
        if (dataSaver.isActiveSound() && isVoiceRerouteDue()) {
            saveRerouteTime();
        }
        showProgress();

        HttpRequest.request(buildRouteParams(fromPos, toPos, rotation), new HttpRequest.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // On success, loadRoute with true replaces the route, saves it and broadcasts a
                // "reroute" action. On error only the progress is hidden, so the old route and the
                // cleared totals remain until the next fix.
                hideProgress();
                loadRoute(response, true);
            }
        }, new HttpRequest.ErrorListener() {
            @Override
            public void onError(Exception error) {
                hideProgress();
            }
        });

    }

    private void saveRerouteTime() {

        PreferenceStore.getInstance(getBaseContext()).put(PrefGroup.Navigator, "LastTalkReroute", Calendar.getInstance().getTimeInMillis());
    }

    /**
     * True when the stored time is more than 10 seconds before now. The default 0 makes the first
     * check true.
     */
    private boolean isVoiceRerouteDue() {


        Calendar lastTime = Calendar.getInstance();

        long lastRouteVoice = PreferenceStore.getInstance(getBaseContext()).get(PrefGroup.Navigator, "LastTalkReroute", 0L);

        lastTime.add(Calendar.SECOND, -10);
        return lastRouteVoice < lastTime.getTimeInMillis();
    }

    private void hideProgress() {
        Intent setLocationIntent = new Intent("navigatorBroadcast");
        setLocationIntent.putExtra("action", "hideProgress");
        sendNavigatorBroadcast(setLocationIntent);
    }

    private void showProgress() {
        Intent setLocationIntent = new Intent("navigatorBroadcast");
        setLocationIntent.putExtra("action", "showProgress");
        sendNavigatorBroadcast(setLocationIntent);
    }

    private Map<String, String> buildRouteParams(MapPos fromLatLng, MapPos toLatLng, float rotation) {
        Map<String, String> params = new HashMap<>();
        // Positions are converted from the map projection back to WGS84 longitude and latitude for
        // p1, the origin, and p2, the destination.
        params.put("p1[lng]", String.valueOf(MapView.projection.toWgs84(fromLatLng).getX()));
        params.put("p1[lat]", String.valueOf(MapView.projection.toWgs84(fromLatLng).getY()));
        params.put("p2[lng]", String.valueOf(MapView.projection.toWgs84(toLatLng).getX()));
        params.put("p2[lat]", String.valueOf(MapView.projection.toWgs84(toLatLng).getY()));
        params.put("uuid", DeviceUtils.getUuid(this));
        // Only the exact value -1 means no bearing; any other angle is normalized and sent.
        if (rotation != -1) {
            params.put("bearing", "" + GeoUtils.normalizeBearing(rotation));
        }
        params.put("resName", "res");
        params.put("method", "getCarRoute");
        params.put("module", "NativeV6");
        addCarOptions(R.array.car_options, R.array.car_options_texts, R.array.car_options_defaults, params);
        return params;
    }


    /**
     * Reads three parallel resource arrays: parameter names, texts that give each preference key,
     * and default booleans. Each option is sent as "1" or "0" from the "ROUTING" preferences, and
     * the TypedArray is recycled after the loop.
     */
    private void addCarOptions(int car_options, int car_options_text, int car_options_defaults, Map<String, String> params) {
        String[] options = getResources().getStringArray(car_options);
        String[] optionsText = getResources().getStringArray(car_options_text);
        TypedArray optionsDefaults = getResources().obtainTypedArray(car_options_defaults);

        for (int i = 0; i < options.length; i++) {
            params.put(options[i], getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getBoolean(StringUtils.toKey(optionsText[i]), optionsDefaults.getBoolean(i, false)) ? "1" : "0");
        }
        optionsDefaults.recycle();

    }

    private void startNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification.Builder builder = new Notification.Builder(this);
        if ("tehran".equalsIgnoreCase("tehran")) {
            builder.setContentTitle("مسیریاب سخنگوی تهران");
        } else if ("tehran".equalsIgnoreCase("mashhad")) {
            builder.setContentTitle("مسیریاب سخنگوی مشهد");
        }

        // Ongoing and not auto-cancelled, so the notification stays while the service runs and
        // alerts only once when it is posted again.
        builder.setOnlyAlertOnce(true).setOngoing(true).setAutoCancel(false);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            builder.setSmallIcon(R.drawable.ic_navigation_white_24dp);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        Intent notificationIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
        notificationIntent.setAction("open");
        // Both PendingIntents use request code 0, but their intents differ in action ("open" and
        // "stop"), so the system keeps them apart.
        PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
            notificationIntent.setAction("stop");
            PendingIntent pendingIntentStop = PendingIntent.getService(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_cancel_white_24dp, "توقف مسیریابی", pendingIntentStop);
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setLocalOnly(true);
        }

        Notification notification = builder.getNotification();
        notificationManager.notify(8585, notification);
        // The same id is used for notify, startForeground and the cancel in onDestroy, so all
        // three act on one notification.
        startForeground(8585, notification);
    }
}
