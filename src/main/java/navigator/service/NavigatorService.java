/*
 * Runs car navigation as a started foreground service. The start intent supplies a destination and
 * either a route JSON or a source point, and applyRoute turns the chosen route's steps into the
 * ordered LineData list `lines`. Each GPS fix goes from GpsListener through processLocation, which
 * matches the fix to lines[currentLine] and then runs updateProgress. That step advances
 * currentLine, fires spoken instructions, speed-camera warnings and zone alerts, and sends UI
 * state as broadcasts on the "navigatorBroadcast" action with an "action" extra. When no unpassed
 * line matches, checkOffRoute asks the server for a new route and applyRoute rebuilds the shared
 * progress fields. Zone polygons arrive asynchronously through PolygonLoader.
 */
package navigator.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.ArrayRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.carto.core.MapPos;
import com.carto.vectorelements.Line;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.core.AppUtils;
import app.location.CacheScope;
import app.data.ServiceFactory;
import app.network.HttpClient;
import app.routing.RouteStep;
import app.routing.model.RouteDetails;
import app.routing.model.RoutingHelper;
import app.travel.OdMatrixClient;
import app.map.GeoUtils;
import app.map.NumberUtils;
import app.map.PrefsStore;
import app.map.StringUtils;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.Instructions;
import org.zenvevex.neshan.model.LineData;
import org.zenvevex.neshan.model.SpeedCamera;
import org.zenvevex.neshan.services.navigator.core.NavigatorNotificationClickService;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.traffic.tehran.R;

@SuppressLint("Registered")
public class NavigatorService extends Service {

    /**
     * Metres of progress along the current line between two trip reports. processLocation halves
     * it after 10 s without a report, but only while it is at least 50. updateProgress doubles it
     * after each report while it is below 100. It therefore moves only between 100, 50 and 25.
     */
    public int distanceStep = 100;
    /**
     * The same id is used for notify, for startForeground and for the cancel calls, so the service
     * always replaces or removes a single notification.
     */
    public int notificationId = 8585;
    /**
     * Only the GPS provider is listened to. onCreate registers element 0 and onDestroy removes
     * element 0, so removal always gets the same listener instance that was registered.
     */
    public GpsListener[] locationListeners = new GpsListener[]{
            new GpsListener(LocationManager.GPS_PROVIDER),
    };
    public LocationManager locationManager = null;
    public MapPos source;
    public MapPos destination;

    public String destinationTitle = "";
    /**
     * Selects which alternative of details.getRouteInstructions() is followed. It is reset to 0
     * when a rerouted response is applied, so a server reroute always follows its first
     * alternative.
     */
    public int routeIndex = 0;

    // line
    public ArrayList<LineData> lines = new ArrayList<>();
    /**
     * applyRoute appends cameras in line order, and within a line in the order getSpeedCamera
     * returns them after sorting. checkSpeedCameras only ever looks at the head, so it relies on
     * that order.
     */
    public LinkedList<SpeedCamera> speedCameras = new LinkedList<>();
    /**
     * Position in `lines` of the segment being driven. This is not the route step index that
     * LineData is built with.
     */
    public int currentLine = 0;
    /**
     * Counts consecutive fixes that could not be matched to the current line. The first four of
     * them are tolerated when the nearest line point was under 100 away.
     */
    public int offRouteCount = 0;
    public GeometryFactory geometryFactory = new GeometryFactory();

    // progress
    public double passedLength;
    /**
     * Sum of the geometry lengths of all built lines. The remaining distance is totalLength -
     * (passedLength + currentLineDistance).
     */
    public double totalLength;
    /**
     * Length index of the projected position along the current line, copied from computeProgress
     * in updateProgress.
     */
    public double currentLineDistance;
    /**
     * Sum of the travel durations of lines marked passed. sendRemainingTime subtracts it, together
     * with the prorated current line, from totalDuration.
     */
    public int passedDuration;
    /**
     * Set as a side effect of computeProgress. sendRemainingTime uses it to prorate the current
     * line's duration.
     */
    public double lineProgress;

    // speed
    public int averageSpeed;
    /**
     * Raw speed of the last moving fix in metres per second, unlike averageSpeed, which is
     * smoothed km/h. sendMapStatus adds it directly to the length index to place the map point
     * ahead of the vehicle.
     */
    public float speed;
    /**
     * Tangent direction of the current line at the matched position, in degrees. Both
     * processLocation and sendMapStatus overwrite it.
     */
    public float markerDegree;

    // position
    public MapPos previousPos;
    /**
     * previousPos and lastPos shift as a pair in updatePosition. previousPos is the origin of the
     * travel bearing computed in processLocation.
     */
    public MapPos lastPos;
    /**
     * Progress and line at the last trip report. A new report goes out when the line changes or
     * when progress has grown by distanceStep since the last one.
     */
    public double lastReportedDistance = 0;
    public int lastReportedLine = -1;

    // data
    public long lastRerouteTime = 0;
    /**
     * Time of the last trip report. It drives the halving of distanceStep. lastRerouteTime above
     * instead holds the start of the current 5 s reroute window.
     */
    public long lastUpdateTime = System.currentTimeMillis();
    public NavigatorDataSaverHandler dataSaver;

    // Route Travel time
    public int totalDuration;

    // zones
    public List<String> zoneNames;
    /**
     * zoneTables holds the table names used to query polygons and is also used as the sound
     * cooldown key for each zone.
     */
    public List<String> zoneTables;
    /**
     * One flag per zone, true once the entry message has been spoken. checkZones clears it when
     * the position leaves the zone.
     */
    public List<Boolean> zoneAlerted;
    /**
     * Filled by PolygonLoader.onProgressUpdate. checkZones reads these lists by the same index as
     * zoneNames and zoneTables.
     */
    public List<Polygon> zonePolygons;
    /**
     * Bounding boxes of the polygons. checkZones tests these first and runs the full polygon test
     * only when the position is inside the box.
     */
    public List<Envelope> zoneEnvelopes;
    /**
     * Set by PolygonLoader when loading finishes. Until then checkZones does nothing.
     */
    public boolean zonesReady = false;
    /**
     * Makes the status-0 report go out once, on the first fix this service instance processes.
     */
    public boolean startSent = false;

    /**
     * Scans the lines after currentLine but stops before the final line. It returns the first
     * non-empty name, or a fixed fallback label that sendLineInfo also uses when no line follows.
     * Example: with 5 lines and currentLine 1, only indices 2 and 3 are checked.
     */
    public final String nextLineName() {
        for (int i = currentLine + 1; i < lines.size() - 1; i++) {
            String name = lines.get(i).getLineName();
            if (StringUtils.isNotEmpty(name))
                return name;
        }
        return "مقصد";
    }

    /**
     * Every UI update in this service is a broadcast on "navigatorBroadcast", told apart by its
     * "action" extra.
     */
    public final void hideProgress() {
        Intent intent = new Intent("navigatorBroadcast");
        intent.putExtra("action", "hideProgress");
        sendBroadcast(intent);
    }

    public final void stopSelfService() {
        stopSelf();
    }

    /**
     * Builds an ongoing notification that cannot be auto-cancelled and posts it as the foreground
     * notification. Both PendingIntents target NavigatorNotificationClickService with request code
     * 0. Their intents have different actions ("open" and "stop"), so they do not replace each
     * other.
     */
    public final void startForegroundNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // remove old notification
        notificationManager.cancel(notificationId);

        // navigation channel
        String channelId = createNotificationChannel();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setContentTitle("مسیریاب سخنگوی تهران");
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);

        // The small icon depends on the API level. The launcher mipmap is the choice below
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_navigation_white_24dp);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Intent launchIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
        launchIntent.setAction("open");
        notificationBuilder.setContentIntent(PendingIntent.getService(getBaseContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The stop action button and the priority are only set from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            Intent stopIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
            stopIntent.setAction("stop");
            notificationBuilder.addAction(R.drawable.ic_cancel_white_24dp, "توقف مسیریابی", PendingIntent.getService(getBaseContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setLocalOnly(true);
        }

        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);

        // Starting the foreground state with the same id and notification keeps the service
        // running while navigation is active.
        startForeground(notificationId, notification);
    }

    public final void showProgress() {
        Intent intent = new Intent("navigatorBroadcast");
        intent.putExtra("action", "showProgress");
        sendBroadcast(intent);
    }

    /**
     * Only started, never bound; components talk to it through the start intent and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The foreground notification is started first, before the location request, which may
        // fail. If requestLocationUpdates throws (for example without permission), the exception
        // is only printed and the service runs without fixes. The zone lists are created here
        // because onStartCommand appends to them afterwards.
        super.onCreate();
        startForegroundNotification();
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500, 3, locationListeners[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dataSaver = new NavigatorDataSaverHandler(this);

        //zone
        zoneNames = new ArrayList<>();
        zoneTables = new ArrayList<>();
        zoneAlerted = new ArrayList<>();
        zonePolygons = new ArrayList<>();
        zoneEnvelopes = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // Tells the UI that navigation stopped, removes location updates only when a location
        // permission is held, then removes the notification and cleans the data saver.
        super.onDestroy();
        Intent intent = new Intent("navigatorBroadcast");
        intent.putExtra("action", "stopNavigator");
        sendBroadcast(intent);
        if (locationManager != null) {
            try {
                // Without a location permission no updates were requested, so there is nothing to
                // remove; the notification and dataSaver are cleaned up either way.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(locationListeners[0]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(notificationId);
        dataSaver.clean();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the extras toX/toY, to, index, fromX/fromY, route, zone and zoneName. Each extra
        // that is absent leaves the field from an earlier start unchanged. START_STICKY lets the
        // system restart the service with a null intent, in which case nothing is read.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            try {
                if (intent.hasExtra("toX") && intent.hasExtra("toY")) {
                    destination = new MapPos(intent.getExtras().getDouble("toX"), intent.getExtras().getDouble("toY"));
                }

                // Called even when toX/toY were absent, so the saver gets whatever destination is
                // currently held, possibly one from an earlier start.
                dataSaver.setDsc(destination);

                if (intent.hasExtra("to")) {
                    destinationTitle = intent.getExtras().getString("to");
                }

                dataSaver.setDscTitle(destinationTitle);

                if (intent.hasExtra("index")) {
                    routeIndex = intent.getExtras().getInt("index");
                }

                //source
                if (intent.hasExtra("fromX") && intent.hasExtra("fromY")) {
                    // The source point is taken only when no non-empty route JSON came along,
                    // because a given route already fixes its start.
                    if (!(intent.hasExtra("route") && StringUtils.isNotEmpty(intent.getExtras().getString("route")))) {
                        source = new MapPos(intent.getExtras().getDouble("fromX"), intent.getExtras().getDouble("fromY"));
                        dataSaver.setSrc(source);
                    }
                }

                // A given route is applied without update, so it is neither saved nor broadcast
                // again. If parsing throws, the code falls back to requesting a route. reroute
                // stops the service when source or destination is null.
                if (intent.hasExtra("route") && StringUtils.isNotEmpty(intent.getExtras().getString("route"))) {
                    try {
                        JSONObject route = new JSONObject(intent.getExtras().getString("route"));
                        applyRoute(route, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        reroute(source, destination, -1);
                    }
                } else {
                    reroute(source, destination, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Zone polygons are queried in the background for the "zone" table names. The names
            // and tables are appended on each start command.
            PolygonLoader polygonLoader = new PolygonLoader(intent.getExtras().getStringArray("zone"));
            polygonLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Collections.addAll(zoneNames, intent.getExtras().getStringArray("zoneName"));
            Collections.addAll(zoneTables, intent.getExtras().getStringArray("zone"));
        }
        return START_STICKY;
    }

    /**
     * The delay is 100 per character of the message, so a 40-character message gives 4000.
     */
    public final void showMessage(String message) {
        Intent showMessage = new Intent("navigatorBroadcast");
        showMessage.putExtra("action", "showMessage");
        showMessage.putExtra("message", message);
        showMessage.putExtra("duration", 200);
        showMessage.putExtra("delay", 100 * message.length());
        sendBroadcast(showMessage);
    }

    /**
     * Prorates the current line's duration by the fraction of it already covered. Example:
     * lineProgress 250 on a line with distance 1000 and duration 120 gives 30. The result is
     * totalDuration - (passedDuration + 30), clamped to 0 before it is sent.
     */
    public final void sendRemainingTime(LineData line) {
        long now = System.currentTimeMillis();
        long duration = (long) (lineProgress * line.getLineTravelDuration() / line.getLineDistance());
        long total = totalDuration - (passedDuration + duration);
        Intent localIntent = new Intent("navigatorBroadcast");
        localIntent.putExtra("action", "remainingTime");
        localIntent.putExtra("time", total < 0 ? 0 : total);
        sendBroadcast(localIntent);
    }

    /**
     * Rebuilds all route state from a routing response. update is true for server reroutes, which
     * are then saved and broadcast with routeIndex reset to 0. When the response has no
     * instructions, it calls checkOffRoute with distance 0, which no line can be closer than. That
     * triggers another reroute unless one started in the last 5 s.
     */
    public final void applyRoute(JSONObject object, boolean update) {
        RouteDetails details = RoutingHelper.parseRouteResponse(this, object, RoutingHelper.RoutingMode.ROUTING_TYPE_CAR);
        if (details != null && details.getRouteInstructions() != null && details.getRouteInstructions().size() > 0) {
            lines.clear();
            speedCameras.clear();
            currentLine = 0;
            totalLength = 0;
            passedLength = 0;
            passedDuration = 0;
            totalDuration = 0;
            List<List<RouteStep>> routes = details.getRouteInstructions();
            if (update) {
                routeIndex = 0;
                dataSaver.setIndex(routeIndex);
                dataSaver.setRoute(object.toString());
                dataSaver.setTime(Calendar.getInstance().getTimeInMillis());

                Intent intent = new Intent("navigatorBroadcast");
                intent.putExtra("action", "reroute");
                intent.putExtra("route", object.toString());
                sendBroadcast(intent);
            }

            for (int i = 0; i < routes.get(routeIndex).size(); i++) {
                if (routes.get(routeIndex).get(i).getDashedLine() != null) {
                    Line line = routes.get(routeIndex).get(i).getDashedLine();
                    if (line.getPoses().size() > 1) {
                        // i is the step index within the chosen route, not the position in lines.
                        // Steps without a dashed line, or with fewer than two points, are skipped.
                        // Camera line numbers and skipToLine use positions in lines instead.
                        LineData lineData = new LineData(i, line, details.getRouteInstructions().get(routeIndex), destinationTitle);

                        // Preloads every instruction message of the line so later speak calls do
                        // not wait on synthesis.
                        for (Instructions instructions : lineData.getInstructionsQueue()) {
                            TextToSpeechService.preload(NavigatorService.this, instructions.getMessage());
                        }

                        try {
                            // A failure while sorting the cameras is only printed; the cameras are
                            // still queued in their current order.
                            lineData.sortSpeedCameraByDistance();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        List<MapPos> speedCameraList = lineData.getSpeedCamera();
                        for (MapPos camera : speedCameraList) {
                            // lines.size() before the add below is exactly the position this line
                            // will take, which is the lineNumber checkSpeedCameras compares with
                            // currentLine.
                            speedCameras.add(new SpeedCamera(lines.size(), camera, null));
                        }

                        lines.add(lineData);
                        // These totals are accumulated, not assigned, from the zero set above.
                        totalLength += lineData.getLineString().getLength();
                        totalDuration += lineData.getLineTravelDuration();
                    }
                }
            }

            // Starts the UI from the first line: its first point and heading, the icon of the
            // following line (or the end icon when there is only one line), and the line info with
            // the full line distance.
            if (lines != null && lines.size() > 0) {
                LineData lineData = lines.get(0);
                if (lineData != null) {
                    dataSaver.setPos(lineData.getFirstPoint());
                    dataSaver.setMarkerDegree(lineData.getLineFirstDegree());

                    markerDegree = lineData.getLineFirstDegree();
                    sendIcon(currentLine + 1 < lines.size() ? lines.get(currentLine + 1).getIconResId() : R.drawable.ic_end_new);
                    offRouteCount = 0;
                    if (lineData.getInstructionsQueue() != null) {
                        sendLineInfo(lineData, lineData.getLineDistance());
                        double distance = lineData.getLineString().getLength();
                        // For a first line longer than 150, the full length is passed as the
                        // distance to the line end. This drops instructions placed beyond it and
                        // speaks any instruction within 30 of it right away.
                        if (distance > 150) {
                            checkInstructions(distance, lineData);
                        }
                    }
                }
            }
        } else {
            checkOffRoute(source, 0, -1);
        }
    }

    /**
     * A bearing of -1 means unknown; buildRouteParams then leaves it out of the request. On
     * success the response is applied as an update. On error only the progress indicator is
     * hidden, so the old lines stay in use.
     */
    public final void reroute(MapPos source, MapPos destination, float bearing) {
        if (source != null && destination != null) {
            Intent localIntent = new Intent("navigatorBroadcast");
            localIntent.putExtra("action", "location");
            localIntent.putExtra("location", "مسیریابی مجدد.");
            sendBroadcast(localIntent);

            // Only the timestamp is recorded, and only when 10 s have passed since the last
            // recording under this key.
            if (dataSaver.isActiveSound() && (isSoundCooldownElapsed("TalkReroute", 10))) {
                saveLastSpoken("TalkReroute");
            }

            // show progress
            showProgress();

            HttpClient.requestV4Json(buildRouteParams(source, destination, bearing),
                    (JSONObject result) -> {
                        hideProgress();
                        applyRoute(result, true);
                    }, e -> hideProgress());
        } else {
            stopSelfService();
        }
    }

    /**
     * Stores the current time under the given key. isSoundCooldownElapsed reads it back to
     * rate-limit spoken alerts per key.
     */
    public final void saveLastSpoken(String type) {
        PrefsStore.getInstance(getBaseContext()).putLong2(CacheScope.Navigator,
                type, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Returns the same channel id on every API level. From API 26 on it also registers the channel
     * with low importance and no lights or vibration before the id is used by the builder.
     */
    public final String createNotificationChannel() {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String channelId = "org.zenvevex.neshan.navigator.notify";

            // The user-visible name of the channel.
            CharSequence name = "مسیریاب سخنگو";

            // The user-visible description of the channel.
            String description = "سرویس مسیریاب سخنگو را کنترل می\u200cکند";

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel =
                    new NotificationChannel(channelId, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);

            mChannel.enableLights(false);

            mChannel.enableVibration(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            return channelId;
        } else {
            return "org.zenvevex.neshan.navigator.notify";
        }
    }

    /**
     * Sends, in order: the speed limit of the line's way type, the remaining route distance in km,
     * the rounded distance to the line end, the line name, the remaining time and the next line's
     * name. Example: totalLength 12000, passedLength 4000 and currentLineDistance 1580 leave 6420,
     * so 6.42 is passed to NumberUtils.round with one decimal place.
     */
    public final void sendLineInfo(LineData data, double lineDistance) {
        // speed limit
        Intent maxSpeed = new Intent("navigatorBroadcast");
        maxSpeed.putExtra("action", "maxSpeed");
        maxSpeed.putExtra("speed", data.getWayType().getSpeedLimit());
        sendBroadcast(maxSpeed);

        // remaining distance
        Intent intent = new Intent("navigatorBroadcast");
        intent.putExtra("action", "remainingDistance");
        double remain = totalLength - (passedLength + currentLineDistance);
        double remainingKm = NumberUtils.round(remain / 1000, 1);
        intent.putExtra("distance", remainingKm >= 0 ? remainingKm : 0);
        sendBroadcast(intent);

        Intent distanceIntent = new Intent("navigatorBroadcast");
        distanceIntent.putExtra("action", "distance");
        distanceIntent.putExtra("distance", roundDistance(lineDistance));
        sendBroadcast(distanceIntent);

        Intent localIntent = new Intent("navigatorBroadcast");
        localIntent.putExtra("action", "location");
        localIntent.putExtra("location", data.getLineName());
        sendBroadcast(localIntent);

        sendRemainingTime(data);
        dataSaver.setCurrentLineNumber(currentLine);

        Intent localIntent1 = new Intent("navigatorBroadcast");
        localIntent1.putExtra("action", "nextLocation");
        // On the last line there is no following line, so the fixed fallback label is used.
        String nextName = currentLine + 1 < lines.size() ? nextLineName() : "مقصد";
        localIntent1.putExtra("location", nextName);
        dataSaver.setNextLocation(nextName);
        sendBroadcast(localIntent1);
    }

    /**
     * lineDistance is the distance to the line's last point, and instruction distances are
     * compared against it. Only the queue head is considered, and at most one instruction is
     * spoken per call. Example with lineDistance 200: a head at 400 or 240 is discarded (200 + 30
     * < 240). A head at 215 is shown and spoken because it is within 30. A head at 100 stays
     * queued.
     */
    public final void checkInstructions(double lineDistance, LineData data) {
        Instructions instruction = data.getInstructionsQueue().peek();
        if (instruction == null)
            return;

        // Instructions whose distance is more than 30 above the current distance lie behind the
        // vehicle and are dropped so they are never spoken late.
        while (lineDistance + 30 < instruction.getDistance()) {
            data.getInstructionsQueue().remove(instruction);
            instruction = data.getInstructionsQueue().peek();
            if (instruction == null)
                return;
        }

        if (Math.abs(lineDistance - instruction.getDistance()) < 30) {
            showMessage(stripHarakat(instruction.getMessage()));
            if (dataSaver.isActiveSound()) {
                TextToSpeechService.speak(getBaseContext(), instruction.getMessage());
            }
            data.getInstructionsQueue().remove(instruction);
        }
    }

    /**
     * Deletes each of the escaped characters and '~' in the pattern from the text shown on screen.
     * The spoken text keeps them. Every group is optional, so the pattern also matches empty
     * strings, and replacing those with "" changes nothing.
     */
    public final String stripHarakat(String input) {
        String regex = "(\u064e)?(\u064b)?"
                + "(\u064f)?(\u064c)?"
                + "(\u0650)?(\u064d)?"
                + "(~)?(\u0652)?";
        return input.replaceAll(regex, "");
    }

    /**
     * Stationary fixes only refresh the remaining time and a zero speed; they never advance the
     * route or trigger a reroute. When lines is empty, lines.get throws; the listener then catches
     * it and calls checkOffRoute. A displayed speed under 8 km/h is sent as 0.
     */
    public final void processLocation(Location location, MapPos currentPos) {
        if (!startSent) {
            startSent = true;
            OdMatrixClient.reportStatus(this, (byte) 0,
                    ((int) currentPos.getX()), ((int) currentPos.getY()), (short) averageSpeed);
        }

        long now = System.currentTimeMillis();

        // halve the report distance step when nothing was reported for a while
        if (now - lastUpdateTime > 1000 * 10) {
            if (distanceStep >= 50) {
                distanceStep /= 2;
            }
            lastUpdateTime = System.currentTimeMillis();
        }

        // if no speed
        if (!location.hasSpeed() || location.getSpeed() == 0) {
            sendRemainingTime(lines.get(currentLine));
            sendSpeed(0);
            return;
        }
        updateSpeed(location);
        sendSpeed(averageSpeed < 8 ? 0 : averageSpeed);
        // detects if the user has deviated from the route
        double distance = location.getAccuracy() + 20;

        GeoUtils.ValueHolder<Double> minDistance = new GeoUtils.ValueHolder<>(Double.MAX_VALUE);
        MapPos currentPos1 = GeoUtils.findNearestPointOnLine(currentPos, lines.get(currentLine).getLineString(), distance, minDistance);

        float bearing = 0;
        // bearing here is the angle between the travel direction from previousPos and the line
        // tangent. Above 130 the vehicle is taken to be moving against the line.
        if (currentPos1 != null) {
            markerDegree = lines.get(currentLine).getTangentDegree(currentPos1);
            float diff = GeoUtils.angleDifference(GeoUtils.normalizeAngle(GeoUtils.getBearing(previousPos, currentPos1)), markerDegree);
            bearing = diff;
        }

        // check if moving direction is different from line direction
        if (currentPos1 == null || bearing > 130) {
            // For the off-route check the bearing is recomputed from the raw position, because the
            // projected point is missing or points the wrong way.
            bearing = GeoUtils.normalizeAngle(GeoUtils.getBearing(previousPos, currentPos));
            updatePosition(currentPos);
            // tolerate a few noisy readings near the line
            if (offRouteCount++ < 4 && minDistance.getValue() < 100)
                return;
            // checkOffRoute returns false only after switching to another line; true means a
            // reroute was started or is being throttled.
            if (checkOffRoute(currentPos, distance, bearing))
                return;

            // project again onto the current line
            currentPos1 = GeoUtils.findNearestPointOnLine(currentPos, lines.get(currentLine).getLineString(), distance, null);
            if (currentPos1 == null)
                return;
        }

        // at this point the user is on the route
        offRouteCount = 0;

        // The matched point, not the raw fix, becomes lastPos, so the next bearing is measured
        // between points on the route.
        updatePosition(currentPos1);

        sendMapStatus();

        try {
            // If progress tracking throws, any nearby unpassed line is accepted regardless of
            // heading, because the bearing is -1.
            updateProgress((int) location.getAccuracy(), currentPos1, currentPos);
        } catch (Exception e) {
            e.printStackTrace();
            checkOffRoute(currentPos, distance, -1);
        }
    }

    /**
     * Converts m/s to km/h and averages it with the previous value using integer division.
     * Example: at 10 m/s the value is 36; starting from 0, averageSpeed becomes 18, then 27, then
     * 31.
     */
    public final void updateSpeed(Location location) {
        int speed = (int) (location.getSpeed() * 3600.0f / 1000.0f);
        this.speed = location.getSpeed();
        averageSpeed = (averageSpeed + speed) / 2;
    }

    /**
     * Scans the unpassed lines in order and skips to the first one closer than distance. With an
     * unknown bearing (negative) any such line is accepted. If none matches, state is reset and a
     * reroute from currentPos is requested, unless one started in the last 5 s. A distance of 0
     * never matches, which forces that branch.
     */
    public final boolean checkOffRoute(MapPos currentPos, double distance, float bearing) {
        if (currentPos == null)
            return false;
        boolean offRoute = true;
        Point point = geometryFactory.createPoint(new Coordinate(currentPos.getX(), currentPos.getY()));
        for (LineData line : lines) {
            if (line.isLinePassed())
                continue;
            DistanceOp op = new DistanceOp(point, line.getLineString());
            if (op.distance() < distance) {
                if (bearing < 0) {
                    skipToLine(line);
                    offRoute = false;
                    break;
                }
                Coordinate nearest = op.nearestPoints()[0];
                // With a known heading, a nearby line is accepted only when its tangent differs
                // from the bearing by less than 160 degrees either way; angleDifference gives
                // 0..360, so 340 means 20 degrees the other way.
                float diff = GeoUtils.angleDifference(bearing, line.getTangentDegree(new MapPos(nearest.x, nearest.y)));
                if (diff < 160 || diff > 200) {
                    skipToLine(line);
                    offRoute = false;
                    break;
                }
            }
        }

        if (offRoute) {
            // Returning true while throttled tells processLocation to stop handling this fix
            // without rerouting again.
            if (isThrottled()) {
                return true;
            }
            // Totals and the route index are cleared as the reroute starts; applyRoute clears the
            // totals again when the new route arrives.
            currentLine = 0;
            dataSaver.setCurrentLineNumber(0);
            totalLength = 0;
            passedLength = 0;
            passedDuration = 0;
            totalDuration = 0;
            routeIndex = 0;
            // Status 1 reports the reroute position and average speed before the request is sent.
            OdMatrixClient.reportStatus(this, (byte) 1,
                    ((int) currentPos.getX()), ((int) currentPos.getY()), (short) averageSpeed);
            reroute(currentPos, destination, bearing);
            return true;
        }
        return false;
    }

    /**
     * Every line at a position below the target is marked passed, which adds its length and duration
     * to the progress totals.
     */
    public final void skipToLine(LineData line) {
        int index = lines.indexOf(line);
        for (int i = 0; i < index && i < lines.size(); i++) {
            if (!lines.get(i).isLinePassed()) {
                markLinePassed(lines.get(i));
            }
        }
        // The target always comes from the unpassed lines offered by checkOffRoute. Lines before
        // it stay passed even if currentLine moves backwards over them.
        currentLine = index;
        dataSaver.setCurrentLineNumber(currentLine);
    }

    /**
     * Checking and stamping happen together: a call that returns false starts a new 5 s window.
     * Example: a reroute at t=0 throttles an attempt at t=3 s; an attempt at t=6 s passes and
     * stamps 6 s.
     */
    public final boolean isThrottled() {
        if (System.currentTimeMillis() - lastRerouteTime < 1000 * 5) {
            return true;
        }
        lastRerouteTime = System.currentTimeMillis();
        return false;
    }

    /**
     * `last` is the straight-line haversine distance from the projected point to the line's last
     * point. The camera and instruction checks both measure against it. Within 100 of the end, two
     * things can happen. On the final line and under 35, the trip ends with status 2 and the
     * service stops. Otherwise the code moves to the next line once that line is at least as near
     * as the current one.
     */
    public final void updateProgress(final int accuracy, MapPos projectedPos, MapPos currentPos) {
        LineData line = lines.get(currentLine);
        double last = GeoUtils.haversineDistance(line.getLastPoint(), projectedPos);
        checkSpeedCameras(projectedPos, line, last);
        checkInstructions(last, line);
        if (last <= 100) {
            if (currentLine == lines.size() - 1 && last < 35) {
                OdMatrixClient.reportStatus(this, (byte) 2,
                        ((int) currentPos.getX()), ((int) currentPos.getY()), (short) averageSpeed);
                stopSelfService();
                return;
            }
            if (currentLine < lines.size() - 1 && isMovingForward(currentPos)) {
                markLinePassed(line);
                currentLine++;
            }
        } else {
            // The upcoming-turn icon is only refreshed while more than 100 from the line end.
            sendIcon(currentLine + 1 < lines.size() ? lines.get(currentLine + 1).getIconResId() : R.drawable.ic_end_new);
        }

        double progress = 0;
        if (projectedPos != null) {
            // Progress is taken on the line that is current after any advance above. Example: last
            // report at 120 with a step of 100; progress 230 gives a difference of 110, so a trip
            // report is sent. A change of line reports regardless of the difference.
            progress = computeProgress(lines.get(currentLine), projectedPos);
            if (currentLine != lastReportedLine || (progress - lastReportedDistance) >= distanceStep) {
                OdMatrixClient.reportTrip(this,
                        (int) projectedPos.getX(), (int) projectedPos.getY(),
                        (int) currentPos.getX(), (int) currentPos.getY(), (int) currentPos.getZ(),
                        accuracy, (short) speed, (short) (int) markerDegree);

                lastReportedDistance = progress;
                lastUpdateTime = System.currentTimeMillis();
                lastReportedLine = currentLine;
                if (distanceStep < 100) {
                    distanceStep *= 2;
                }
            }
        }

        currentLineDistance = progress;
        // Zones are tested with the projected point, not the raw fix.
        checkZones(projectedPos);
        sendLineInfo(line, last);
    }

    /**
     * Uses only the queue head. It first drops cameras on lines already behind currentLine. For a
     * camera on a later line, the distance is distanceToLineEnd plus the lengths of the lines in
     * between plus the camera's distance from its line's first point. Example: 120 to the end, one
     * line of 150 between, 40 into the camera's line gives 310. That lies inside the warning
     * window of 300 plus or minus 30, so the warning fires and the camera is removed, warning
     * once.
     */
    public final void checkSpeedCameras(MapPos pos, LineData line, double distanceToLineEnd) {
        if (speedCameras.size() == 0) {
            return;
        }
        SpeedCamera camera = speedCameras.peek();

        // drop cameras of lines that are already behind
        while (currentLine > camera.lineNumber) {
            speedCameras.remove(camera);
            camera = speedCameras.peek();
            if (camera == null) {
                return;
            }
        }

        double cameraDistance = 0;
        if (currentLine < camera.lineNumber) {
            double between = 0;
            for (int i = currentLine + 1; i < camera.lineNumber; i++) {
                between += lines.get(i).getLineString().getLength();
            }
            cameraDistance = distanceToLineEnd + between
                    + GeoUtils.haversineDistance(lines.get(camera.lineNumber).getFirstPoint(), camera.cameraPos);
        } else if (currentLine == camera.lineNumber) {
            // drop cameras of the current line that are already passed
            while (distanceToLineEnd < GeoUtils.haversineDistance(line.getLastPoint(), camera.cameraPos)) {
                speedCameras.remove(camera);
                camera = speedCameras.peek();
                if (camera == null) {
                    return;
                }
            }
            cameraDistance = GeoUtils.haversineDistance(camera.cameraPos, pos);
        }

        if (Math.abs(cameraDistance - 300) < 30) {
            Intent intent = new Intent("navigatorBroadcast");
            intent.putExtra("action", "showSpeedCameraIcon");
            sendBroadcast(intent);
            showMessage(stripHarakat("به دوربین کنترل سرعت نزدیک می شوید."));
            if (dataSaver.isActiveSound()) {
                TextToSpeechService.speak(getBaseContext(), "به دوربین کنترل سرعت نزدیک می شوید.");
            }
            speedCameras.remove(camera);
        }
    }

    /**
     * Returns early for a line already passed, so its length and duration are added to the totals
     * only once.
     */
    public final void markLinePassed(LineData line) {
        if (line.isLinePassed()) {
            return;
        }
        line.setLinePassed(true);
        passedLength += line.getLineString().getLength();
        passedDuration += line.getLineTravelDuration();
    }

    public final void sendSpeed(int speed) {
        Intent intent = new Intent("navigatorBroadcast");
        intent.putExtra("action", "setSpeed");
        intent.putExtra("speed", speed);
        sendBroadcast(intent);
    }

    public void updatePosition(MapPos pos) {
        previousPos = lastPos;
        lastPos = pos;
    }

    /**
     * Checks the bounding box first and the polygon second. A zone is spoken only when sound is
     * on, 30 s have passed for that zone's table key, and it has not been spoken since the
     * position entered. Leaving the box or the polygon clears the flag so a later entry can speak
     * again. The message is built here but only spoken, never shown.
     */
    public final void checkZones(MapPos currentPos) {
        // Runs only when loading has finished and the polygon and envelope lists have the same
        // length.
        if (zonesReady && zonePolygons != null && zoneEnvelopes != null && zonePolygons.size() == zoneEnvelopes.size()) {
            Geometry point;
            GeometryFactory f = new GeometryFactory();
            String message = "";
            for (int i = 0; i < zonePolygons.size(); i++) {
                if (zoneEnvelopes.get(i).contains(new Coordinate(currentPos.getX(), currentPos.getY()))) {
                    point = f.createPoint(new Coordinate(currentPos.getX(), currentPos.getY()));
                    if (zonePolygons.get(i).contains(point)) {
                        message = "وارد محدوده " + zoneNames.get(i) + " \u0634\u064c\u062f\u06cc\u062f.";
                        if (dataSaver.isActiveSound()) {
                            if (isSoundCooldownElapsed(zoneTables.get(i), 30) && !zoneAlerted.get(i)) {
                                zoneAlerted.set(i, true);
                                saveLastSpoken(zoneTables.get(i));
                                TextToSpeechService.speak(getBaseContext(), message);
                            }
                        }
                    } else {
                        zoneAlerted.set(i, false);
                    }
                } else {
                    zoneAlerted.set(i, false);
                }
            }
        }
    }

    /**
     * Places the map point `speed` further along the current line from the projection of lastPos.
     * LengthIndexedLine.extractPoint clamps an index past either end to the line's endpoint. The
     * map rotation is the negated marker heading brought into (-180, 180]. Example: markerDegree
     * 90 gives -90, and 270 gives -270 + 360 = 90.
     */
    public final void sendMapStatus() {
        if (lastPos == null) {
            return;
        }

        LineData line = lines.get(currentLine);
        LengthIndexedLine indexedLine = line.getLengthIndexedLine();
        double current = indexedLine.indexOf(new Coordinate(lastPos.getX(), lastPos.getY()));
        Coordinate point = indexedLine.extractPoint(current + speed);
        MapPos projectedPos = new MapPos(point.x, point.y);

        markerDegree = line.getTangentDegree(lastPos);
        float degree = normalizeAngle(-markerDegree);

        Intent intent = new Intent("navigatorBroadcast");
        intent.putExtra("action", "setMapStatus");
        intent.putExtra("x", projectedPos.getX());
        intent.putExtra("y", projectedPos.getY());
        intent.putExtra("degree", degree);
        intent.putExtra("markerDegree", markerDegree);

        dataSaver.setPos(projectedPos);
        dataSaver.setDegree(degree);
        dataSaver.setMarkerDegree(markerDegree);

        sendBroadcast(intent);
    }

    public final void sendIcon(int resId) {
        Intent intent = new Intent("navigatorBroadcast");
        intent.putExtra("action", "setIcon");
        intent.putExtra("resId", resId);

        dataSaver.setIcon(resId);

        sendBroadcast(intent);
    }

    /**
     * Needs a line after currentLine; updateProgress checks that before calling. Returns true when
     * the position is at least as close to the next line as to the current one, so a tie counts as
     * forward.
     */
    public final boolean isMovingForward(MapPos pos) {
        Point point = geometryFactory.createPoint(new Coordinate(pos.getX(), pos.getY()));
        LineData line1 = lines.get(currentLine);
        LineData line2 = lines.get(currentLine + 1);

        DistanceOp op1 = new DistanceOp(point, line1.getLineString());
        DistanceOp op2 = new DistanceOp(point, line2.getLineString());

        return op1.distance() >= op2.distance();
    }

    /**
     * Returns the length index of the position's projection, measured from the line's start. It
     * also stores that value in lineProgress for sendRemainingTime.
     */
    public final double computeProgress(final LineData ld, final MapPos currentPos) {
        Coordinate c = new Coordinate(currentPos.getX(), currentPos.getY());
        LengthIndexedLine line = ld.getLengthIndexedLine();
        lineProgress = line.indexOf(c);
        return lineProgress;
    }

    /**
     * True when the stored time is earlier than now minus the given seconds. A key that was never
     * stored reads as 0, so the first alert for it always passes.
     */
    public final boolean isSoundCooldownElapsed(String type, int secondFromLast) {
        Calendar now = Calendar.getInstance();
        long last = PrefsStore.getInstance(getBaseContext()).getLong(CacheScope.Navigator,
                type, 0L);
        now.add(Calendar.SECOND, (secondFromLast * -1));

        return last < now.getTimeInMillis();
    }

    /**
     * Copies each fix, converts its WGS84 longitude and latitude into the map projection, and
     * hands it to processLocation. Any exception there leads to checkOffRoute with distance 0,
     * which matches no line and so reroutes unless throttled.
     */
    public class GpsListener implements LocationListener {
        public Location lastLocation;

        public GpsListener(String provider) {
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(final Location location) {
            lastLocation.set(location);

            MapPos pos = MapView.PROJECTION.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
            if (pos != null) {
                try {
                    processLocation(location, pos);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    checkOffRoute(pos, 0, -1);
                }
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {
            // DO NOTHING
        }

        @Override
        public void onProviderEnabled(String arg0) {
            // DO NOTHING
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            // DO NOTHING
        }
    }

    /**
     * Queries one polygon per zone table on a background thread. Each result is published to
     * onProgressUpdate, which AsyncTask runs on the main thread, so the zone lists are appended
     * there. A table that throws SQLException is skipped.
     */
    public class PolygonLoader extends AsyncTask<Void, Polygon, Void> {
        public String[] zoneTables;

        public PolygonLoader(String[] zoneTables) {
            this.zoneTables = zoneTables;
        }

        @Override
        public Void doInBackground(Void... args) {
            for (String zoneName : zoneTables) {
                try {
                    publishProgress(queryPolygon(zoneName));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Wraps the connection for H2GIS spatial access and selects the polygon rows whose layer
         * has the given table name. Returns the first row whose GEOMETRY column is a Polygon, or
         * null when none is.
         */
        public final Polygon queryPolygon(String zoneName) throws SQLException {
            Connection connection = ServiceFactory.getConnection(getBaseContext());
            connection = SFSUtilities.wrapConnection(connection);
            final String selectQuery = "SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?";
            PreparedStatement preparedStatement = connection.prepareStatement(selectQuery);
            preparedStatement.setString(1, zoneName);
            SpatialResultSet result = preparedStatement.executeQuery().unwrap(SpatialResultSet.class);

            while (result.next()) {
                Geometry geometry = result.getGeometry("GEOMETRY");
                if (geometry instanceof Polygon)
                    return (Polygon) geometry;
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Polygon... values) {
            // null results from queryPolygon are skipped, so no polygon, flag or envelope is added
            // for them.
            if (values[0] == null)
                return;
            Geometry polygon = values[0];
            getZonePolygons(NavigatorService.this).add(polygon);
            getZoneAlerted(NavigatorService.this).add(false);
            getZoneEnvelopes(NavigatorService.this).add(polygon.getEnvelopeInternal());
        }


        @Override
        public void onPostExecute(Void result) {
            // Set only after all tables are processed, so checkZones never reads lists that are
            // still being filled.
            setZonesReady(NavigatorService.this, true);
        }

    }

    /**
     * These static accessors hand out the service's zone lists without type parameters for the
     * inner loader to use.
     */
    public static List getZonePolygons(NavigatorService instance) {
        return instance.zonePolygons;
    }

    public static List getZoneAlerted(NavigatorService instance) {
        return instance.zoneAlerted;
    }

    public static List getZoneEnvelopes(NavigatorService instance) {
        return instance.zoneEnvelopes;
    }

    public static boolean setZonesReady(NavigatorService instance, boolean bool) {
        // Returns the value just assigned.
        return instance.zonesReady = bool;
    }

    /**
     * Brings an angle into the range (-180, 180]. Examples: 450 becomes 90, 200 becomes -160, and
     * -30 becomes 330 and then -30.
     */
    public final float normalizeAngle(float m) {
        if (m > 0) {
            while (m > 360)
                m -= 360;
        } else {
            while (m < 0)
                m += 360;
        }

        if (m <= 180)
            return m;

        return m - 360;
    }

    /**
     * Converts both points from the map projection back to WGS84 longitude and latitude for the
     * request. The bearing is added only when it is not -1. The car routing options are appended
     * last.
     */
    public final Map<String, String> buildRouteParams(MapPos source, MapPos destination, float bearing) {
        Map<String, String> map = new HashMap<>();
        map.put("p1[lng]", String.valueOf(MapView.PROJECTION.toWgs84(source).getX()));
        map.put("p1[lat]", String.valueOf(MapView.PROJECTION.toWgs84(source).getY()));
        map.put("p2[lng]", String.valueOf(MapView.PROJECTION.toWgs84(destination).getX()));
        map.put("p2[lat]", String.valueOf(MapView.PROJECTION.toWgs84(destination).getY()));
        map.put("uuid", AppUtils.getLoginToken(this));
        if (bearing != -1f) {
            map.put("bearing", GeoUtils.normalizeAngle(bearing) + "");
        }
        map.put("resName", "res");
        map.put("method", "getCarRoute");
        map.put("module", "NativeV6");

        loadRouteOptions(R.array.car_options, R.array.car_options_texts, R.array.car_options_defaults, map);
        return map;
    }

    /**
     * The three resource arrays are read in parallel by index. Each option is "1" or "0", taken
     * from the "ROUTING" preferences under the key built from its text, with the resource default
     * when unset. The TypedArray is recycled once the loop has read it.
     */
    public final void loadRouteOptions(@ArrayRes int optionsResId, @ArrayRes int textsResId, @ArrayRes int defaultValuesResId, Map<String, String> map) {
        String[] options = getResources().getStringArray(optionsResId);

        String[] texts = getResources().getStringArray(textsResId);

        TypedArray defaultValues = getResources().obtainTypedArray(defaultValuesResId);

        for (int i = 0; i < options.length; i++) {
            boolean b = getSharedPreferences("ROUTING", 0).getBoolean(StringUtils.toKey(texts[i]), defaultValues.getBoolean(i, false));
            map.put(options[i], b ? "1" : "0");
        }

        defaultValues.recycle();
    }

    /**
     * Truncates rather than rounds. Under 50 gives 0. Below 100 it truncates to tens: 87 gives 80.
     * From 100 up to 9999 it truncates to hundreds: 1480 gives 1400. From 10000 up it truncates to
     * thousands: 12700 gives 12000.
     */
    public final int roundDistance(double distance) {
        if (distance < 50) {
            return 0;
        }
        if (distance < 100) {
            return ((int) (distance / 10)) * 10;
        }
        if (distance < 1000) {
            return ((int) (distance / 100)) * 100;
        }
        if (distance < 10000) {
            return ((int) (distance / 100)) * 100;
        }
        return ((int) (distance / 1000)) * 1000;
    }
}
