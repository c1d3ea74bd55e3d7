/*
 * Computes public-transport journeys between two coordinates from the station and line data in a
 * RoutingDatabase, then turns them into display sections of walks and rides. findRoutes runs a
 * fixed pipeline that shares state through instance fields. initEndpoints stores the endpoints and
 * buildCandidatePairs fetches node sequences into candidates. searchPaths runs a cost-ordered
 * expansion that assigns a line to every hop, filterPathsByDistance, selectBestPaths and
 * removeRedundantPaths prune paths, and buildSections fills sections. Each stage reads what the
 * previous one left in origin, destination, candidates and paths, so the stages must run in this
 * order. Costs are in minutes: walking km over walkSpeedKmh times 60, riding km over a line speed,
 * plus a transfer penalty per line taken.
 */
package app.routing2;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.PriorityQueue;

import org.zenvevex.neshan.routing.offline.bus.data.NodeReturn;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassFinalNode;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassForMetadata;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassMetaData;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPath2;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPoint;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassSection;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassWalk;

/**
 * With Jackson's NON_NULL inclusion, null fields of this class are left out when an instance is
 * serialized by Jackson.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BusRouter {
    /**
     * Degrees-to-radians factor, about pi/180, applied by haversineKm to every coordinate before
     * the trigonometry.
     */
    public Double degToRad = 0.017453292519943d;

    /**
     * Added once in walkingCostToStop whenever a line is given, so every boarding of a line costs
     * this many extra minutes.
     */
    public Double transferPenalty = 7.0;
    /**
     * Multiplies the signed station-row difference in walkingCostToStop; a difference of 4 rows
     * adds 2.0.
     */
    public Double transferWeight = 0.5d;
    /**
     * Walking minutes are km / walkSpeedKmh * 60, so 0.7 km costs 12 minutes.
     */
    public Double walkSpeedKmh = 3.5d;
    /**
     * Scales the along-line distance sums in findBestTransferPair before the direct walk between
     * the two stations is added.
     */
    public Double stationWeight = 0.25d;
    /**
     * Ride speeds in km/h chosen in walkingCostToStop: metro for line numbers above 1000000000000,
     * BRT for line types starting with "BRT", this default otherwise.
     */
    public Double defaultSpeed = 35.0d;
    public Double brtSpeed = 45.0d;
    public Double metroSpeed = 60.0d;
    /**
     * Palette handed out in order by buildMetadata to non-metro lines; colorCursor wraps to 0
     * after the last entry, so the fourteenth new line reuses the first color.
     */
    public String[] routeColors = new String[]{"#ea1300", "#06009d", "#4cce6a", "#4DF0E8", "#D900FF", "#2600FF", "#EAFF00", "#FFA200", "#5C0101", "#0A015C", "#085C01", "#4B8273", "#717D01"};
    /**
     * Metro colors keyed by the line-number string, filled in initEndpoints and read by
     * buildMetadata for metro legs.
     */
    public HashMap<String, String> lineColors = new HashMap<>();
    /**
     * Running id for every metadata object made by buildMetadata and buildStopNodes; it is never
     * reset, so ids keep rising across findRoutes calls on the same instance.
     */
    public int metadataCounter = 0;
    public Integer colorCursor = 0;
    /**
     * Maps an int line number to {color, palette index} so a line seen again, even in a later
     * request, keeps the color it first got.
     */
    public Map<Integer,Object[]> colorCache = new HashMap<>();
    /**
     * Maps with keys "lat" and "lng", set by initEndpoints and read by almost every stage.
     */
    public Map<String, Double> origin, destination;
    public RoutingDatabase stationIndex;
    /**
     * Output of buildSections: one list per route option, each holding NodeReturn items followed
     * by an end-marker string.
     */
    public ArrayList<Object> sections;
    /**
     * Route options, replaced by each pipeline stage in turn; a RouteOption's rank is the index of
     * its candidate, or -2 for the direct walk.
     */
    public ArrayList<RouteOption> paths;
    /**
     * Node sequences from the database; Route.walkDistance and RouteOption.rank are indexes into
     * this list, so it must stay unchanged while the search and selection run.
     */
    public ArrayList<RoutePath> candidates;
    /**
     * When true, station englishName and line englishTitle are used for labels instead of the
     * default names.
     */
    public boolean useAlternateIds = false;

    /**
     * Only opens the database; routing state stays empty until findRoutes is called.
     */
    public BusRouter(Context context){
        stationIndex = new RoutingDatabase(context);
    }

    /**
     * Runs the whole pipeline and returns the same list object held in the sections field, which
     * the next call replaces. The direct-walk option is added inside selectBestPaths, after
     * filterPathsByDistance, so it never goes through the direction filter.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<Object> findRoutes(double from_lat,double from_lng,double to_lat,double to_lng){
        // Double-brace initialisation builds the "lat"/"lng" maps that every later stage reads by
        // these exact keys.
        Map<String,Double> origin = new HashMap<String,Double>(){{put("lat",from_lat);put("lng",from_lng);}};
        Map<String,Double> destination = new HashMap<String,Double>(){{put("lat",to_lat);put("lng",to_lng);}};
        initEndpoints(origin,destination);
        buildCandidatePairs();
        paths = searchPaths();
        filterPathsByDistance();
        paths = selectBestPaths();
        paths = removeRedundantPaths();
        buildSections();
        return sections;
    }

    /**
     * Returns the absolute difference of the first two values from getStationRows, counting a
     * missing value as 0; values 5 and 6 give 1. removeRedundantPaths treats a result of 1 as a
     * leg that covers a single step.
     */
    public final Long getStopIndexGap(Long stopIndex,Long nextStopIndex, Long line){
        ArrayList<Long> stopRows = stationIndex.getStationRows(stopIndex,nextStopIndex,line);
        Long a = stopRows.size()>0? stopRows.get(0) : 0L;
        Long b = stopRows.size()>1? stopRows.get(1) : 0L;
        return Math.abs(a-b);
    }

    /**
     * Adds a walk-only option and removes options with a repeated line sequence. It first takes
     * the loop-free options within 1.2 times the cheapest cost, then at most one option per
     * further rank within 1.5 times. It returns the first group sorted and capped, followed by the
     * second group sorted, with walk-only options moved to the end.
     */
    public final ArrayList<RouteOption> selectBestPaths(){
        double minCost = 999999999999.0000d;
        ArrayList<RouteOption> selected = new ArrayList<>();
        Map<Integer,RouteOption> endpointPaths = new HashMap<>();

        // Direct walking time in minutes; 1.75 km at 3.5 km/h gives 30.
        Double originDestinationDirectCost = haversineKm(new Double[]{origin.get("lat"), origin.get("lng")} , new Double[]{destination.get("lat"), destination.get("lng")})/walkSpeedKmh*60.0d;
        RouteOption directOption = new RouteOption();
        directOption.rank = -2;
        directOption.segments = new RouteLeg[]{};
        directOption.totalCost = originDestinationDirectCost;
        // The walk-only option enters paths before the minimum is taken, so a short direct walk
        // can lower every threshold below. Its rank of -2 makes hasSharedRoute skip it.
        paths.add(directOption);

        for(RouteOption path:paths) if(path.totalCost<minCost) minCost=path.totalCost;
        // With a cheapest cost of 20 the three limits are 26, 30 and 24.
        double costThreshold =minCost*1.3d;
        double costThreshold2=minCost*1.5d;
        double costThreshold3=minCost*1.2D;
        Map<Integer,Integer> endpointCost = new HashMap<>();

        ArrayList<RouteOption> betterOptions = new ArrayList<>();
        Map<String, String> names = new HashMap<>();

        // Keeps the first option for each sequence of line numbers, so paths keep the order
        // searchPaths produced. The walk-only option has an empty key.
        for(RouteOption row:paths){
            String lineNumbers = "";
            for(RouteLeg leg:row.segments)
                lineNumbers += leg.lineNumber + "**";
            if(names.get(lineNumbers) == null){
                names.put(lineNumbers, "yes");
                betterOptions.add(row);
            }
        }
        paths = betterOptions;

        // First pass: it drops any option with a leg that starts and ends at the same stop, keeps
        // those within 1.2 times the cheapest, and marks their ranks as taken.
        for(RouteOption row:paths){
            boolean hasLoop=false;
            for(RouteLeg leg:row.segments){
                if (leg.startId!=null && leg.startId.equals(leg.endId)) {
                    hasLoop=true;
                    break;
                }
            }
            if(hasLoop)
                continue;
            if(row.totalCost>costThreshold3) continue;
            selected.add(row);
            endpointCost.put(row.rank,1);
        }

        // Second pass over the options left from the first pass, skipping ranks already taken and
        // anything above 1.5 times the cheapest cost.
        for(RouteOption row:paths){
            boolean hasLoop=false;
            for(RouteLeg leg:row.segments){
                if (leg.startId!=null && leg.startId.equals(leg.endId)) {
                    hasLoop=true;
                    break;
                }
            }
            if(hasLoop)
                continue;
            if(endpointCost.containsKey(row.rank) && endpointCost.get(row.rank)==1){
                continue;
            }
            if(row.totalCost>costThreshold2) continue;

            // The ranks compared are the union of the first-pass ranks and those already picked in
            // this pass. A rank already in endpointPaths matches itself in hasSharedRoute, so a
            // second option for that rank replaces the first only if it is within 1.3 times the
            // cheapest and costs less.
            if(!hasSharedRoute(row.rank,endpointCost.keySet().toArray(new Integer[0]),endpointPaths.keySet().toArray(new Integer[0]))|| row.totalCost<=costThreshold) {
                if (!endpointPaths.containsKey(row.rank))
                    endpointPaths.put(row.rank, row);
                else if(endpointPaths.get(row.rank).totalCost>row.totalCost)
                    endpointPaths.put(row.rank, row);
            }
        }


        // Sorts by ascending totalCost through NodeComparator.
        Collections.sort(selected,new NodeComparator());
        ArrayList<RouteOption> last = new ArrayList<>(endpointPaths.values());
        Collections.sort(last,new NodeComparator());
        // A list of eight or more is cut to its first six, because subList's end index is
        // exclusive; a list of exactly seven is kept whole.
        if(selected.size()>7)
            selected = new ArrayList<>(selected.subList(0, 6));
        // Second-pass options follow the first group in their own order, so a cheaper one can come
        // after a dearer first-pass option.
        selected.addAll(last);
        ArrayList<RouteOption> noNaming = new ArrayList<>();
        ArrayList<RouteOption> naming = new ArrayList<>();

        // A stable split that moves options with no segments, the walk-only ones, to the end while
        // keeping the order within each group.
        for (RouteOption item: selected) {
            if(item.segments.length==0)
                noNaming.add(item);
            else
                naming.add(item);
        }
        naming.addAll(noNaming);
        selected = naming;


        return selected;
    }


    public final ArrayList<RouteOption> removeRedundantPaths(){
        Map<String,Integer> routeKeys = new HashMap<>();
        String firstSectionLine,lastSectionLine,combinedLine;
        ArrayList<RouteOption> untransferableRoutes = new ArrayList<>();
        Integer colo;
        for(RouteOption row:paths){
            colo=0;
            int i = 0,j=row.segments.length-1;
            // "0" stands in for a trimmed key that does not apply; sectionKey output always ends
            // with "*" or is empty, so "0" never matches a stored key.
            firstSectionLine="0";lastSectionLine="0";combinedLine="0";
            // The first leg counts only when getStopIndexGap reports exactly one step between its
            // start and end.
            if(row.segments.length>0 && getStopIndexGap(row.segments[i].startId, row.segments[i].endId,row.segments[i].getLongLineNumber()).equals(1L)){
                colo+=1;
                firstSectionLine=sectionKey(row,1,0);
            }
            // j is the last index, so for a one-leg option this checks the same leg as the first
            // test.
            if(j>=0 && row.segments.length>j && getStopIndexGap(row.segments[j].startId,row.segments[j].endId,row.segments[j].getLongLineNumber()).equals(1L)){
                colo+=1;
                lastSectionLine=sectionKey(row,0,1);
            }
            if(colo==2)
                combinedLine=sectionKey(row,1,1);

            // Every stored value is 1 and && binds tighter than ||, so this test keeps the option
            // exactly when firstSectionLine is not yet a key. The right-hand gets are never
            // reached for a missing key.
            if(!routeKeys.containsKey(firstSectionLine) || routeKeys.get(firstSectionLine)<=0 && routeKeys.get(lastSectionLine)<=0 && routeKeys.get(combinedLine)<=0 )
            {
                routeKeys.put(sectionKey(row,0,0), 1);
                untransferableRoutes.add(row);
            }
        }
        return untransferableRoutes;
    }

    /**
     * Turns each option into a list of items: a walk to each boarding stop longer than 100 m, one
     * ride item per leg, and a final walk to the destination if over 100 m, then the end marker. A
     * walk-only option becomes a single walk item. Adjacent metro items on lines "1" and "1.1" or
     * "1.2" are then merged.
     */
    public final void buildSections(){
        sections = new ArrayList<>();
        for(RouteOption row:paths){
            RouteLeg[] legs = row.segments;
            ArrayList<Object> section = new ArrayList<>();

            // lastPos follows the traveller: it starts at the origin and becomes each leg's end
            // station, so every walk is measured from the previous stop where the traveller got
            // off.
            Double[] lastPos = new Double[]{origin.get("lat"), origin.get("lng")};

            for(int i=0;i<legs.length;i++) {
                // "neighbor" legs produce no item; the walk to the next boarding stop is measured
                // from the last real stop instead.
                if (legs[i].lineNumber.equals("neighbor"))
                    continue;
                else
                    try {
                        // fixEndpoints may move the leg's start or end stop; any exception it
                        // throws is ignored and the leg keeps its stops.
                        fixEndpoints(legs[i]);
                    } catch (Exception e){}
                Long startId = legs[i].startId;
                // walk
                Station startStation = stationIndex.getStation(startId);
                Double walk_distance1 = haversineKm(lastPos, stationIndex.getStationLatLng(startId) ) ;

                // 0.1 km threshold: walks of 100 m or less are left out of the section list.
                if (walk_distance1 > 0.1d) {

                    NodeReturn item = new NodeReturn();

                    item.section = new StdClassSection();
                    item.section.type = "walk";

                    // Kilometres from haversineKm become metres here.
                    item.section.distance = walk_distance1 * 1000;

                    StdClassFinalNode walkEnd = new StdClassFinalNode();
                    if (useAlternateIds)
                        walkEnd.unique_id = nonEmpty(startStation.englishName);
                    else
                        walkEnd.unique_id = startStation.name;
                    walkEnd.lat = startStation.latitude;
                    walkEnd.lng = startStation.longitude;
                    item.end = walkEnd;

                    item.end_line = legs[i].lineNumber;

                    // Fixed label strings take the place of a start node for walks that begin at
                    // the origin.
                    item.start = "مبدا";
                    item.start_line = "مبدا";

                    section.add(item);
                }

                Long endId = legs[i].endId;
                lastPos = stationIndex.getStationLatLng(endId);
                NodeReturn item = new NodeReturn();

                item.section = new StdClassSection();
                item.section.type = "bus";

                // Line numbers above 1000000000000 mark metro lines; the same cut-off is used in
                // filterPathsByDistance, buildMetadata and walkingCostToStop.
                if (legs[i].getLongLineNumber() > 1000000000000L)
                    item.section.type = "metro";

                TransitLine line = stationIndex.getLine(legs[i].getLongLineNumber());
                // substring(0,3) needs a type of at least three characters; a shorter non-null
                // type throws here.
                if (line.type!=null && line.type.substring(0,3).equals("BRT")) {
                    item.line_name = line.type + " \u0640 " + legs[i].title;
                } else {
                    // Removes a fixed word from the title and turns Extended Arabic-Indic digits
                    // into ASCII digits, so bus names read like "<lineNumber> - 12".
                    legs[i].title = legs[i].title.replace("خط","");
                    legs[i].title = legs[i].title
                            .replace("۱", "1")
                            .replace("۲", "2")
                            .replace("۳", "3")
                            .replace("۴", "4")
                            .replace("۵", "5")
                            .replace("۶", "6")
                            .replace("۷", "7")
                            .replace("۸", "8")
                            .replace("۹", "9")
                            .replace("۰", "0");
                    item.line_name = line.lineNumber + " - " + legs[i].title;
                    // Metro names are the title with spaces removed; the merge loop below compares
                    // these names with "1", "1.1" and "1.2".
                    if (legs[i].getLongLineNumber() > 1000000000000L) {
                        item.line_name = legs[i].title.replace(" ","");
                    }
                }

                Station endStation = stationIndex.getStation(endId);
                StdClassFinalNode endNode = new StdClassFinalNode();
                if (useAlternateIds)
                    endNode.unique_id = nonEmpty(endStation.englishName);
                else
                    endNode.unique_id = endStation.name;
                endNode.lat = endStation.latitude;
                endNode.lng = endStation.longitude;
                item.end = endNode;

                StdClassFinalNode startNode = new StdClassFinalNode();
                if (useAlternateIds)
                    startNode.unique_id = nonEmpty(startStation.englishName);
                else
                    startNode.unique_id = startStation.name;
                startNode.lat = startStation.latitude;
                startNode.lng = startStation.longitude;
                item.start = startNode;

                StdClassPath2 path = new StdClassPath2();
                item.path = path;
                // buildMetadata gives a single entry whose path holds the line-shape points
                // between the two stops.
                path.list = new ArrayList<>(Arrays.asList(buildMetadata(legs[i])));
                item.point = new StdClassPoint();
                // buildStopNodes must return at least one node, because its first and last entries
                // are read next.
                item.point.list = buildStopNodes(legs[i]);
                item.point.icon = "bs.png";
                // The last stop's position is appended to the drawn shape and the first stop's is
                // prepended, so the polyline starts and ends exactly at the stops rather than at
                // trimmed shape points.
                Double lat=((StdClassFinalNode) item.point.list.get(item.point.list.size()-1)).lat;
                StdClassFinalNode sftemp = new StdClassFinalNode();
                sftemp.lat=lat;
                sftemp.lng=((StdClassFinalNode) item.point.list.get(item.point.list.size()-1)).lng;
                path.list.get(0).path.add(sftemp);

                lat=((StdClassFinalNode) item.point.list.get(0)).lat;
                sftemp = new StdClassFinalNode();
                sftemp.lat=lat;
                sftemp.lng=((StdClassFinalNode) item.point.list.get(0)).lng;
                path.list.get(0).path.add(0,sftemp);
                // Counts stops passed after boarding; five stop nodes give 4.
                item.station_between = item.point.list.size()-1;
                section.add(item);
            }

            // Only the walk-only option has no legs; it becomes one straight walk from origin to
            // destination.
            if (legs.length ==0) {
                // walk
                Double walk_distance = haversineKm(new Double[]{origin.get("lat"), origin.get("lng")}, new Double[]{destination.get("lat"), destination.get("lng")}) * 1000.0 ;
                NodeReturn item = new NodeReturn();

                item.section = new StdClassSection();
                item.section.type = "walk";

                item.section.distance = walk_distance;


                StdClassFinalNode endNode = new StdClassFinalNode();
                endNode.unique_id = "مقصد";
                endNode.lat = destination.get("lat");
                endNode.lng = destination.get("lng");
                item.end = endNode;

                item.end_line = "";

                item.start = "مبدا";
                item.start_line = "مبدا";

                section.add(item);
                // marks the end of a route's sections
                section.add("i hate robin");

                sections.add(section);
            } else {

                // walk
                Double goto_dest_station_distance1 = haversineKm(lastPos, new Double[]{destination.get("lat"), destination.get("lng")});
                // lastPos now holds the last leg's end station, so this is the walk from there to
                // the destination.
                if (goto_dest_station_distance1 > 0.1d) {
                    NodeReturn item = new NodeReturn();

                    item.section = new StdClassSection();
                    item.section.type = "walk";

                    item.section.distance = goto_dest_station_distance1*1000.0d;
                    int lastIndex = legs.length-1;
                    // The final walk starts at the last leg's end station, which fixEndpoints may
                    // have moved.
                    Station startStation = stationIndex.getStation(legs[lastIndex].endId);


                    StdClassFinalNode startNode = new StdClassFinalNode();
                    if (useAlternateIds)
                        startNode.unique_id =  nonEmpty(startStation.englishName);
                    else
                        startNode.unique_id = startStation.name;
                    startNode.lat = startStation.latitude;
                    startNode.lng = startStation.longitude;
                    item.start = startNode;

                    item.end_line = "مقصد";
                    item.start_line = legs[legs.length - 1].lineNumber;

                    item.end = "مقصد";


                    section.add(item);
                }

                section.add("i hate robin");

                // The end marker is always the last element, so for any index other than the last,
                // the next element exists. The cast to NodeReturn is valid because only the last
                // element is a string.
                for(int i=0;i<section.size();i++){

                    if ( i != section.size() - 1 && !"i hate robin".equals(section.get(i+1))) {
                        // When metro line "1" is followed by "1.1" or "1.2", or the reverse, the
                        // next item is folded into this one. Stop counts are added, its end is
                        // taken, its polyline and stop nodes are appended, and it is removed.
                        // After the merge, "4.1" is replaced by a fixed word and the "1.x" names
                        // are shown as "1".
                        if ("metro".equals(((NodeReturn)section.get(i)).section.type)) {
                            // exceptions
                            if ( ("1".equals(((NodeReturn)section.get(i)).line_name) && "1.1".equals(((NodeReturn)section.get(i+1)).line_name)) ||
                                    ("1".equals(((NodeReturn)section.get(i)).line_name) && "1.2".equals(((NodeReturn)section.get(i+1)).line_name)) ) {
                                ((NodeReturn)section.get(i)).station_between += ((NodeReturn)section.get(i+1)).station_between;
                                ((NodeReturn)section.get(i)).end = ((NodeReturn)section.get(i+1)).end;
                                ((StdClassPath2)((NodeReturn)section.get(i)).path).list.get(0).path.addAll(((StdClassPath2) ((NodeReturn) section.get(i + 1)).path).list.get(0).path);
                                ((NodeReturn)section.get(i)).point.list.addAll(((NodeReturn)section.get(i+1)).point.list);
                                section.remove(i+1);
                            }
                            if ( ("1.1".equals(((NodeReturn)section.get(i)).line_name) && "1".equals(((NodeReturn)section.get(i+1)).line_name)) ||
                                    ("1.2".equals(((NodeReturn)section.get(i)).line_name) && "1".equals(((NodeReturn)section.get(i+1)).line_name)) ) {
                                ((NodeReturn)section.get(i)).station_between += ((NodeReturn)section.get(i+1)).station_between;
                                ((NodeReturn)section.get(i)).end = ((NodeReturn)section.get(i+1)).end;
                                ((StdClassPath2)((NodeReturn)section.get(i)).path).list.get(0).path.addAll(((StdClassPath2) ((NodeReturn) section.get(i + 1)).path).list.get(0).path);
                                ((NodeReturn)section.get(i)).point.list.addAll(((NodeReturn)section.get(i+1)).point.list);
                                section.remove(i+1);
                            }
                            ((NodeReturn) section.get(i)).line_name = ((NodeReturn) section.get(i)).line_name.replace("4.1","فرودگاه");
                            ((NodeReturn) section.get(i)).line_name = ((NodeReturn) section.get(i)).line_name.replace("1.1","1").replace("1.2","1").replace("4.1","4");
                        }
                    }
                }
                sections.add(section);
            }

        }
    }

    /**
     * Best-first search over states of (candidate index, hop index), seeded with the first hop of
     * every candidate. A state is complete when its hop index reaches the candidate's last node.
     * Its last leg then ends at the line stop nearest the destination, and the final walk is added
     * to the cost. There is no visited set, so the loop runs until the queue is empty and records
     * every completed route, not just the cheapest. Results are keyed by pathKey; a later route
     * with the same key replaces the value but keeps the first insertion position.
     */
    public final ArrayList<RouteOption> searchPaths(){
        Map<String,RouteOption> results = new LinkedHashMap<>();
        // Ordered by the distance field, which is always set to totalCost just before a route is
        // queued.
        PriorityQueue<Route> pq = new PriorityQueue<>(10,(a,b)->Double.compare(a.distance,b.distance));
        for(int i=0;i<candidates.size();i++){
            for(Route node:expandFromStop(i,0)){
                // type carries the candidate index through every expansion and becomes the
                // option's rank.
                node.type=i;
                node.distance=node.totalCost;
                pq.add(node);
            }
        }

        while(!pq.isEmpty()){
            Route best=pq.remove();
            // A candidate with 4 nodes has 3 hops; a route with stopCount 3 gives 3+1 >= 4 and is
            // complete.
            if(best.stopCount+1>=candidates.get(best.walkDistance).nodes.size()) {
                System.out.println(String.format("%d indexTr+1: %d   COUNT: %.12f", best.walkDistance, best.stopCount + 1, best.totalCost));

                Long destinationStopId = nearestStopTo(best.legs.get(best.legs.size()-1).getLongLineNumber(),destination);
                RouteLeg[] segmentPath = best.legs.toArray(new RouteLeg[0]);
                segmentPath[best.legs.size()-1].endId=destinationStopId;
                RouteOption grail = new RouteOption();
                grail.rank=best.type;
                grail.segments=segmentPath;
                StdClassWalk destWalk = new StdClassWalk();
                destWalk.lat=destination.get("lat");
                destWalk.lng=destination.get("lng");
                grail.totalCost=best.totalCost+walkingCost(destWalk,destinationStopId);
                results.put(pathKey(segmentPath),grail);
            }else {
                for (Route node : expandRoute(best.walkDistance, best.stopCount, best)) {
                    node.type = best.type;
                    node.distance = node.totalCost;
                    pq.add(node);
                }
            }
        }

        return new ArrayList<>(results.values());
    }

    /**
     * Linear scan of the line's station ids; returns the position or -1 when the stop is not on
     * the line.
     */
    public final Integer indexOfStop(Long stopId,Long lineId){
        TransitLine line = stationIndex.getLine(lineId);
        for(int i=0;i<line.stationIds.length;i++)
            if (stopId.equals(line.stationIds[i]))
                return i;
        return -1;
    }

    /**
     * Keeps only options whose bus legs run forward along their line, meaning the start station
     * row is not greater than the end station row. "neighbor" and metro legs are not checked, and
     * options with no legs always pass.
     */
    public final void filterPathsByDistance(){
        ArrayList<RouteOption> filtered = new ArrayList<>();
        Long sItem,dItem;
        for(RouteOption route:paths){
            boolean needsReverse = false;
            for(RouteLeg leg:route.segments){
                if (leg.lineNumber.equals("neighbor") || leg.getLongLineNumber() > 1000000000000L)
                    continue;
                sItem = findNearestStop(leg.startId,leg.getLongLineNumber());
                dItem = findNearestStop(leg.endId,leg.getLongLineNumber());
                if(sItem>dItem) {
                    needsReverse = true;
                    break;
                }else
                    continue;
            }
            if(!needsReverse)
                filtered.add(route);
        }
        paths = filtered;
    }

    /**
     * Gives a leg its color, a new metadata id and the shape points between the stops. Metro legs
     * take their color from lineColors, which is null for numbers not listed there. Bus legs reuse
     * the color cached for their line, or take the next palette color and cache it. The shape
     * points run from the vertex after the one nearest the start to the vertex before the one
     * nearest the end. With nearest vertices 10 and 20 the points are 11 through 18; if the start
     * lies after the end the list is empty.
     */
    public final StdClassForMetadata[] buildMetadata(RouteLeg leg){
        // The cursor wraps before use, so it is always a valid palette index when read below;
        // metro legs never move it.
        if (colorCursor >= routeColors.length) colorCursor = 0;
        Long lineId = leg.getLongLineNumber();
        Integer[] indices = nearestStopIndices(leg.startId,leg.endId,leg.getLongLineNumber());
        Integer from = indices[0];
        Integer to = indices[1];

        StdClassForMetadata[] toSave = new StdClassForMetadata[1];
        toSave[0] = new StdClassForMetadata();
        toSave[0].metadata = new StdClassMetaData();

        if (leg.getLongLineNumber()  > 1000000000000L) {
            toSave[0].metadata.strokeColor = lineColors.get(leg.lineNumber);
        } else {
            if (colorCache.get(leg.getIntLineNumber()) != null) {
                toSave[0].metadata.strokeColor = colorCache.get(leg.getIntLineNumber())[0].toString();
                toSave[0].metadata.colorIndex = (Integer)colorCache.get(leg.getIntLineNumber())[1];
            } else {
                toSave[0].metadata.strokeColor = routeColors[colorCursor++];
                toSave[0].metadata.colorIndex = colorCursor-1;
                colorCache.put(leg.getIntLineNumber(), new Object[]{routeColors[colorCursor-1], colorCursor-1});
            }
        }
        toSave[0].metadata.id = metadataCounter++;

        ArrayList<StdClassFinalNode> list = new ArrayList<>();
        TransitLine line = stationIndex.getLine(lineId);
        for(;from<to;from++) {
            StdClassFinalNode node = new StdClassFinalNode();
            node.metadata = new ArrayList<>();
            // Shape entries are stored as {lng, lat}, so the indices are swapped here.
            node.lat = (Double)line.shape[from][1];
            node.lng = (Double)line.shape[from][0];
            list.add(node);
        }
        toSave[0].path = list;

        return toSave;
    }

    /**
     * Turns an empty string into a single space; a null argument throws on length().
     */
    public String nonEmpty(String item) {
        if (item.length() > 0) return item;
        return " ";
    }

    public final String sectionKey(RouteOption route,Integer from,Integer to){
        String key="";
        for(int i=from;i<route.segments.length-to;i++) {
            key += route.segments[i].lineNumber + "*";
        }
        return key;
    }

    /**
     * origin is a rank, meaning a candidate index. The method returns true if some non-negative
     * rank in the union has the same node count and matches at enough interior positions. For a
     * candidate of n nodes there are k = n-2 interior nodes; k <= 2 matches at once, otherwise k-1
     * position matches are needed, so 6 nodes need 3 of 4. Negative ranks, such as the walk-only
     * option's, never match.
     */
    public final boolean hasSharedRoute(int origin,Integer[] left,Integer[] right){
        Integer[] destinations = unionIds(left,right);
        if(origin>=0){
            for(int destination:destinations){
                if(destination>=0){
                    RoutePath srcPath=candidates.get(origin);
                    RoutePath dstPath=candidates.get(destination);
                    if(!srcPath.cost.equals(dstPath.cost)) continue;
                    int sameStopCount=0;
                    for(int i=1;i<dstPath.nodes.size()-1;i++){
                        if(dstPath.nodes.get(i).equals(srcPath.nodes.get(i))) sameStopCount++;
                    }
                    int k=candidates.get(destination).nodes.size()-2;
                    if(k<=2) return true;
                    if(sameStopCount>=k-1) return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the leg's start and end stops when each is not one row away from its nearest other
     * station on the line. If both are adjacent by row, the leg is unchanged. Otherwise each end
     * that is not adjacent also gets its nearest other station as a candidate. Starts are kept
     * only if they lie before some end and ends only if they lie after some start. The later start
     * and the earlier end are then chosen.
     */
    public final void fixEndpoints(RouteLeg leg) {
        Double distance = 999999.0d;
        Long startStop = leg.startId;
        Long endStop = leg.endId;

        Double[] startPos = stationIndex.getStationLatLng(startStop);
        Double[] endPos = stationIndex.getStationLatLng(endStop);
        Double[] curr;
        Long bestStart = -1L;
        Long bestEnd = -1L;
        Double endDistance = distance;


        TransitLine line = stationIndex.getLine(leg.getLongLineNumber());
        // Finds, for both the start and the end, the nearest station on the line other than that
        // stop itself; an id of -1 means none was found.
        for (Long station : line.stationIds) {
            curr = stationIndex.getStationLatLng(station);
            Double sd = haversineKm(startPos, curr);
            Double ed = haversineKm(endPos, curr);

            if (!station.equals(startStop) && sd < distance) {
                distance = sd;
                bestStart = station;
            }
            if (!station.equals(endStop) && ed < endDistance) {
                endDistance = ed;
                bestEnd = station;
            }
        }
        Long stopIndex1 = findNearestStop(startStop, leg.getLongLineNumber());
        Long stopIndex2 = findNearestStop(bestStart, leg.getLongLineNumber());
        Long stopIndex3 = findNearestStop(endStop, leg.getLongLineNumber());
        Long stopIndex4 = findNearestStop(bestEnd, leg.getLongLineNumber());


        if (stopIndex1!=-1&&stopIndex2!=-1&&stopIndex3!=-1&&stopIndex4!=-1) {
            // A station row difference of exactly 1 counts as adjacent; -1 from findNearestStop
            // stops the whole adjustment in the check above.
            String endSituation = 1 == Math.abs(stopIndex4-stopIndex3) ?"ok":"not_ok";
            String startSituation =  1 == Math.abs(stopIndex1-stopIndex2)? "ok":"not_ok";
            if (startSituation.equals("ok") && endSituation.equals("ok")) return;
            //ASSSERT: at least one of stops is not ok

            ArrayList<Long[]> ends = new ArrayList<>();
            // Each entry is {stationId, station row}; the original stop always comes first and is
            // followed by its neighbour only when it is not adjacent.
            ends.add(new Long[]{endStop,stopIndex3});
            if (endSituation.equals("not_ok")) ends.add(new Long[]{bestEnd,stopIndex4});

            ArrayList<Long[]> starts = new ArrayList<>();
            starts.add(new Long[]{startStop,stopIndex1});
            if (startSituation.equals("not_ok")) starts.add(new Long[]{bestStart,stopIndex2});

            ArrayList<Long[]> finalStarts = new ArrayList<>();
            for (Long[] start : starts) {
                boolean flag = false;
                for (Long[] end : ends) {
                    // A start stays only if at least one end has a higher row, so starts that lie
                    // after every end are dropped.
                    if (start[1] < end[1])
                        flag = true;
                }
                if (flag)
                    finalStarts.add(start);
            }

            ArrayList<Long[]> finalEnds = new ArrayList<>();
            for (Long[] end : ends) {
                boolean flag = false;
                for (Long[] start : starts) {
                    if (start[1] < end[1])
                        flag = true;
                }
                if (flag)
                    finalEnds.add(end);
            }

            if (endSituation.equals("not_ok")) {
                // With two ends the one with the lower row wins. An empty list throws on get(0)
                // before the leg is changed, which buildSections ignores.
                if (finalEnds.size() == 1) {
                    leg.endId = finalEnds.get(0)[0];
                } else {
                    if (finalEnds.get(0)[1] < finalEnds.get(1)[1])
                        leg.endId = finalEnds.get(0)[0];
                    else
                        leg.endId = finalEnds.get(1)[0];
                }
            }

            if (startSituation.equals("not_ok")) {
                // With two starts the one with the higher row wins; an empty list leaves the start
                // unchanged.
                if (finalStarts.size() == 1) {
                    leg.startId = finalStarts.get(0)[0];
                } else if (finalStarts.size() > 1) {
                    if (finalStarts.get(0)[1] > finalStarts.get(1)[1])
                        leg.startId = finalStarts.get(0)[0];
                    else
                        leg.startId = finalStarts.get(1)[0];
                }
            }

        }
    }


    /**
     * Lists the options for the hop between two nodes. It keeps each common line that
     * isDirectionValid says visits stopId before nextStopId, then adds one "neighbor" string per
     * neighbour transit. The list mixes Long line ids with these strings. If a line is found
     * without a number, cost, shape or station ids, the list built so far is returned at once and
     * no neighbour entries are added.
     */
    public final ArrayList<Object> getCandidateLines(Integer stopId, Integer nextStopId){
        ArrayList<Object> list = new ArrayList<>();

        for(Long line:stationIndex.getCommonLines(stopId,nextStopId)) {
            TransitLine trLine = stationIndex.getLine(line);
            if (trLine != null) {
                if(trLine.lineNumber==null||trLine.cost==null||trLine.shape==null||trLine.stationIds==null)
                    return list;
            }
            if (isDirectionValid(line ,stopId,nextStopId)) list.add(line);
        }

        // every neighboring transit adds a "neighbor" placeholder
        for(Long l:stationIndex.getNeighborTransits(stopId,nextStopId))
            list.add("neighbor");
        return list;
    }

    /**
     * Builds one node per station from the leg's start up to and including its end. If the end is
     * not found after the start, it runs to the end of the line. The start must be on the line,
     * since index -1 would throw on the first array read.
     */
    public final ArrayList buildStopNodes(RouteLeg leg) {
        Long lineId = leg.getLongLineNumber();
        Integer index = indexOfStop(leg.startId, lineId);
        ArrayList list = new ArrayList<>();
        TransitLine line = stationIndex.getLine(lineId);
        for (; index < line.stationIds.length; index++) {
            Long stopId = line.stationIds[index];
            StdClassFinalNode node = new StdClassFinalNode();
            Double[] pos = stationIndex.getStationLatLng(stopId);
            node.lat = pos[0];
            node.lng = pos[1];
            StdClassMetaData metadata = new StdClassMetaData();
            node.metadata = metadata;
            metadata.id = metadataCounter++;
            list.add(node);
            if (line.stationIds[index].equals(leg.endId))
                break;
        }
        return list;
    }

    /**
     * For every pair of transit ids near the origin and near the destination, each node sequence
     * from getPaths becomes a candidate whose cost is its node count. Only sequences with at most
     * one node more than the shortest are kept. If the shortest has 4 nodes, sequences of up to 5
     * stay. maxEdges starts at 99, so sequences over 100 nodes are always dropped.
     */
    public final void buildCandidatePairs(){
        candidates = new ArrayList<>();
        ArrayList<RoutePath> ca = new ArrayList<>();

        int iii=0;
        int maxEdges = 99;
        ArrayList<Integer> origins=stationIndex.findNearestTransits(origin.get("lat"),origin.get("lng"));
        ArrayList<Integer> destinations=stationIndex.findNearestTransits(destination.get("lat"),destination.get("lng"));
        for(int i:origins){
            for(int j:destinations){
                ArrayList<ArrayList<Integer>> _results=stationIndex.getPaths(i,j);
                if(_results!=null)
                    for(ArrayList<Integer> result:_results){
                        int n = result.size();
                        if(maxEdges>n)
                            maxEdges=n;
                        RoutePath rp = new RoutePath();
                        iii++;
                        rp.nodes = result;
                        rp.cost = n;
                        ca.add(rp);
                    }
            }
        }

        for(RoutePath path:ca) {
            if(path.cost <= maxEdges +1){
                candidates.add(path);
            }
        }
    }

    /**
     * Registers the metro colors, which buildMetadata looks up by the leg's line-number string.
     * Several line numbers share each color. It then stores the endpoints that every later stage
     * reads.
     */
    public final void initEndpoints(Map<String,Double> srcLatLng, Map<String,Double> destLatLng){
        // for line
        lineColors.put("10000000000011", "#E0171F");
        lineColors.put("10000000000012", "#E0171F");
        lineColors.put("10000000000021", "#314196");
        lineColors.put("10000000000022", "#314196");
        lineColors.put("10000000000031", "#45BFF2");
        lineColors.put("10000000000032", "#45BFF2");
        lineColors.put("10000000000041", "#F6D702");
        lineColors.put("10000000000042", "#F6D702");
        lineColors.put("100000000000411", "#F6D702");
        lineColors.put("100000000000412", "#F6D702");
        lineColors.put("10000000000051", "#008357");
        lineColors.put("10000000000052", "#008357");
        lineColors.put("10000000000071", "#6E12FD");
        lineColors.put("10000000000072", "#6E12FD");

        origin= srcLatLng;
        destination =destLatLng;
    }

    public final ArrayList<Route> expandFromStop(Integer walkDistance,Integer stopCount){
        return expandRoute(walkDistance,stopCount,null);
    }

    /**
     * Extends a route by one hop of candidate walkDistance, from node stopCount to stopCount+1,
     * once for each line getCandidateLines offers. With no previous route, each line starts a
     * first leg at its stop nearest the origin. With a previous route, a line number means a
     * transfer at the best station pair between the previous line and the new one. "neighbor"
     * means walking over to the next hop.
     */
    public final ArrayList<Route> expandRoute(Integer walkDistance, Integer stopCount, Route from){
        ArrayList<Route> newRoutes = new ArrayList<>();
        RoutePath candidate=candidates.get(walkDistance);
        // A candidate with fewer than two nodes has no hop to expand.
        if(candidate.nodes.size()<2)
            return newRoutes;
        Integer stopNode=candidate.nodes.get(stopCount);
        Integer nextNode=candidate.nodes.get(stopCount+1);
        ArrayList<Object> lines=getCandidateLines(stopNode,nextNode);
        if(stopCount!=0 && from!=null) {
            for (Object obj : lines) {

                if (obj.equals("neighbor")) {
                    // A "neighbor" on the last hop completes the route on foot. The copy's last
                    // leg ends at its line's stop nearest the destination, and stopCount moves
                    // past the end. Results gathered earlier in this loop are cleared.
                    if (from.stopCount+1+1>=candidates.get(from.walkDistance).nodes.size()) {


                        // deepCopy goes through Java serialization, so Route and everything it
                        // holds must be Serializable; otherwise it returns null and the next line
                        // throws.
                        Route n = (Route) deepCopy(from);
                        Long destinationStopId = nearestStopTo(
                                from.legs.get(from.legs.size() - 1).getLongLineNumber(), destination);
                        n.legs.get(from.legs.size() - 1).endId = destinationStopId;
                        n.stopCount++;
                        newRoutes.clear();
                        newRoutes.add(n);
                        continue;
                    }

                    // The next hop is expanded as new starts; each result is then rebuilt as a
                    // walk transfer from the previous line to its line. This consumes two hops, so
                    // its stopCount is two past this hop's start.
                    for (Route currNode : expandRoute(walkDistance, stopCount + 1, null)) {
                        Long xnearStop;
                        Long ynearStop;

                        // Of the stations returned by getTransitStations for the previous line and
                        // the new line, picks the closest pair: where to get off and where to get
                        // on.
                        Long[] nearestStations = nearestStationPair(from.originId, currNode.originId, from.durationMinutes, currNode.transferCount);
                        xnearStop = nearestStations[0];
                        ynearStop = nearestStations[1];

                        TransitLine trLine2 = stationIndex.getLine(currNode.originId);
                        if (useAlternateIds && !trLine2.type.equals("metro")) {
                            trLine2.title = trLine2.englishTitle;
                        }
                        RouteLeg segment = new RouteLeg(ynearStop, null,
                                "" + currNode.originId,
                                trLine2.title);
                        // The copied legs let the previous leg's end change without touching the
                        // legs of from, which other queued routes may still use.
                        ArrayList<RouteLeg> segments = (ArrayList<RouteLeg>) deepCopy(from.legs);

                        segments.get(segments.size() - 1).endId = xnearStop;
                        segments.add(segment);

                        StdClassWalk transferWalk = new StdClassWalk();
                        Double[] exitPos = stationIndex.getStationLatLng(xnearStop);
                        transferWalk.lat = exitPos[0];
                        transferWalk.lng = exitPos[1];
                        // Cost is the previous total, plus the walk from exit to entry, the
                        // transfer penalty, the row term and the ride to the station for the node
                        // two hops ahead.
                        Double cost1 = from.totalCost + walkingCostToStop(transferWalk, ynearStop, candidate.nodes.get(stopCount + 1 + 1), currNode.originId);

                        currNode.totalCost = cost1;
                        currNode.id = ynearStop;
                        currNode.legs = segments;
                        newRoutes.add(currNode);
                    }
                    continue;
                }

                // obj holds a line id from getCandidateLines.
                Long originStopId = Long.parseLong("" + obj);

                ArrayList<RouteLeg> lastLegs = from.legs;
                // Gathers the previous line's and the new line's stations around the current node,
                // widened by one station on each side, and picks the transfer pair from them.
                Long[][][] pathPairs = collectLineStops(
                        lastLegs.get(lastLegs.size() - 1).getLongLineNumber(),
                        originStopId,
                        stopNode);

                Long[] transferPair = findBestTransferPair(pathPairs[0], pathPairs[1]);

                Long exitStopId = transferPair[0];
                Long entryStopId = transferPair[1];
                TransitLine trLine = stationIndex.getLine(originStopId);
                if (useAlternateIds && !trLine.type.equals("metro")) {
                    trLine.title = trLine.englishTitle;
                }

                StdClassWalk transferWalk = new StdClassWalk();
                // An exit stop of null leaves the walk position empty, so walkingCostToStop
                // measures that walk from (0,0).
                if (exitStopId != null) {
                    Double[] exitPos = stationIndex.getStationLatLng(exitStopId);
                    transferWalk.lat = exitPos[0];
                    transferWalk.lng = exitPos[1];
                }
                Double cost2 = from.totalCost + walkingCostToStop(transferWalk, entryStopId, candidate.nodes.get(stopCount + 1), originStopId);

                Route currNode = new Route(originStopId,entryStopId,stopNode,candidate.nodes.get(stopCount +1),walkDistance,stopCount +1,cost2,from.legs);
                ArrayList<RouteLeg> legs = currNode.legs;
                legs.get(legs.size() - 1).endId = exitStopId;

                RouteLeg leg = new RouteLeg(entryStopId, null, originStopId.toString(), trLine.title);
                currNode.legs.add(leg);
                newRoutes.add(currNode);
            }
        } else {
            // Start branch: a "neighbor" on the first hop just restarts from the next hop, as long
            // as a further hop exists.
            for (Object obj : lines) {
                if (obj.equals("neighbor")) {
                    if (stopCount+1+1 < candidate.nodes.size())
                        newRoutes.addAll(expandFromStop(walkDistance, stopCount + 1));
                } else {
                    Long originStopId = Long.valueOf(obj.toString());
                    TransitLine trLine = stationIndex.getLine(originStopId);
                    if (useAlternateIds && !trLine.type.equals("metro")) {
                        trLine.title = trLine.englishTitle;
                    }
                    Long originStationId = nearestStopTo(originStopId,origin);
                    RouteLeg leg = new RouteLeg(originStationId, null, obj.toString(), trLine.title);
                    StdClassWalk originWalk = new StdClassWalk();
                    originWalk.lat = origin.get("lat");
                    originWalk.lng = origin.get("lng");
                    // First-leg cost is the walk from the origin to the boarding stop, the
                    // transfer penalty, the row term and the ride to the station for the next
                    // node.
                    Double cost = walkingCostToStop(originWalk, originStationId, candidate.nodes.get(stopCount+1), originStopId);
                    Route currNode = new Route(originStopId, originStationId, stopNode, candidate.nodes.get(stopCount+1), walkDistance, stopCount + 1, cost, new ArrayList<>(Collections.singletonList(leg)));
                    newRoutes.add(currNode);
                }
            }
        }
        return newRoutes;
    }

    /**
     * With no line and no target node, only the walking term is added.
     */
    public final Double walkingCost(StdClassWalk sourcePoint, Long destinationStopId){
        return walkingCostToStop(sourcePoint, destinationStopId, null, null) ;
    }

    /**
     * Adds up to four terms. First, the signed station-row difference from walkDestStop to the
     * stop for the target node, times transferWeight. Then transferPenalty if a line is given, and
     * the walk from walkSource to walkDestStop. Last, the ride along the line's shape between
     * those stops at the line's speed. For example, a 0.35 km walk (6) plus the penalty (7), a 7
     * km bus ride (12) and 4 rows (2) gives 27.
     */
    public final Double walkingCostToStop(StdClassWalk walkSource, Long walkDestStop, Integer targetRoadIndex, Long prefLin){

        TransitLine sourceLine = stationIndex.getLine(prefLin);
        Long boardingStop = targetRoadIndex!=null ? stationIndex.findFirstStation(targetRoadIndex ,prefLin) : null;

        Double avgSpeed=defaultSpeed;
        if(prefLin != null && prefLin > 1000000000000L) {
            avgSpeed = metroSpeed;
        } else if (prefLin != null && sourceLine.type!=null && sourceLine.type.substring(0,3).equals("BRT"))
            avgSpeed=brtSpeed;

        Double currentTotal = 0.0d;
        if (boardingStop != null) {
            Long stopIndex1 = stationRowSafe(walkDestStop,prefLin);
            Long stopIndex2 = stationRowSafe(boardingStop,prefLin);
            // The difference is signed, so a target row before the walk stop lowers the total.
            Long routeDist = stopIndex2 - stopIndex1;
            currentTotal += routeDist * transferWeight;
        }
        if (prefLin != null)
            currentTotal += transferPenalty;
        Double[] walkPos;
        // A missing walk position falls back to (0,0).
        if (walkSource != null && walkSource.lat != null)
            walkPos = new Double[]{walkSource.lat, walkSource.lng};
        else
            walkPos = new Double[]{0.0d, 0.0d};
        currentTotal += haversineKm(stationIndex.getStationLatLng(walkDestStop), walkPos)
                /walkSpeedKmh*60.0;
        if (prefLin != null) {
            currentTotal += routeDistance(prefLin,walkDestStop,boardingStop)
                    /avgSpeed*60.0;
        }

        return currentTotal;
    }

    /**
     * Finds the shape vertex nearest src and the one nearest dst, then adds up the segment lengths
     * between them in index order, whichever comes first. Nearest vertices 3 and 7 give segments
     * 3-4 through 6-7. An empty shape leaves both indices at -1 and returns 0.
     */
    public final Double routeDistance(Long prefLin,Long src,Long dst){
        Double distance=99999.0;
        Double distance2=99999.0;
        Integer selectedIndex=-1;
        Integer selectedIndex2=selectedIndex;
        Double[] centerPoint=stationIndex.getStationLatLng(src);
        Double[] centerPoint2=stationIndex.getStationLatLng(dst);
        TransitLine line = stationIndex.getLine(prefLin);
        for(int i=0;i<line.shape.length;i++){
            Double[] p= line.shape[i];

            // Shape points are {lng, lat}, while haversineKm expects {lat, lng}.
            Double[] origin = new Double[]{p[1], p[0]};
            Double d = haversineKm(centerPoint, origin);
            Double d2 = haversineKm(centerPoint2, origin);
            if(d2<distance) {
                distance = d2;
                selectedIndex = i;
            }
            if(d<distance2){
                distance2=d;
                selectedIndex2=i;
            }
        }
        Integer from=selectedIndex;
        Integer to=selectedIndex2;
        if(from>to) {
            from=selectedIndex2;
            to=selectedIndex;
        }
        Double output=0.0;
        while(from<to){
            output+=haversineKm(new Double[]{line.shape[from][1], line.shape[from][0]},
                    new Double[]{line.shape[from+1][1], line.shape[from+1][0]});
            from++;
        }
        return output;
    }


    /**
     * Tries every pair of stations from the two lines' getTransitStations lists and returns the
     * closest as {first-line station, second-line station}; {-1,-1} when either list is empty.
     */
    public final Long[] nearestStationPair(Long prefLin1, Long prefLin2, Integer stopIndex1, Integer stopIndex2){
        double methodXDistance=9999999;

        ArrayList<Long> x1 = stationIndex.getTransitStations(stopIndex1,prefLin1);
        ArrayList<Long> y = stationIndex.getTransitStations(stopIndex2,prefLin2);
        Long[] bestPair = new Long[]{-1L,-1L};
        Double[] centerX,centerY;
        Double distance;
        for(Long x:x1) {
            centerX=stationIndex.getStationLatLng(x);
            for(Long yy:y){
                centerY=stationIndex.getStationLatLng(yy);
                distance= haversineKm(centerX,centerY);
                if(distance<methodXDistance){
                    bestPair=new Long[]{x,yy};
                    methodXDistance=distance;
                }
            }
        }
        return bestPair;
    }

    /**
     * Splits the stations near stopIndex into the source line's and the destination line's, each
     * as {stationId, row}. It then widens each list by one station past its highest row and one
     * before its lowest. The arithmetic treats rows as 1-based, with row r at stationIds[r-1].
     * Rows 5 to 7 on a ten-station line add stationIds[7] as row 8 at the end and stationIds[3] as
     * row 4 at the front. If a line has no matching rows, its minimum stays 9999, and {null, 9998}
     * is prepended unless the line has more than 9998 stations.
     */
    public final Long[][][] collectLineStops(Long srcLin, Long dstLin, Integer stopIndex){
        ArrayList<Long[]> x = new ArrayList<>();
        ArrayList<Long[]> y = new ArrayList<>();
        Long mayor1=-1L;
        Long mayor2=-1L;
        Long minor1=9999L;
        Long minor2=9999L;
        iterateOrigin:
        for(StationLine li:stationIndex.getStationLines(stopIndex,srcLin,dstLin)){
            if(li.lineId.equals(srcLin)) {
                x.add(new Long[]{li.stationId,li.stationRow});
                if(li.stationRow>mayor1) mayor1=li.stationRow;
                if(li.stationRow<minor1) minor1=li.stationRow;
                continue iterateOrigin;
            }
            if(li.lineId.equals(dstLin)) {
                y.add(new Long[]{li.stationId,li.stationRow});
                if(li.stationRow>mayor2) mayor2=li.stationRow;
                if(li.stationRow<minor2) minor2=li.stationRow;
                continue iterateOrigin;
            }
        }

        Long mayora1=mayor1-1;
        Long mayora2=mayor2-1;
        Long minora1=minor1-1;
        Long minora2=minor2-1;

        TransitLine line1 = stationIndex.getLine(srcLin);
        TransitLine line2 = stationIndex.getLine(dstLin);
        if(mayora1>=0 && (mayora1+1 < line1.stationIds.length) )
            x.add(new Long[]{line1.stationIds[mayora1.intValue()+1],mayora1+2});
        if(mayora2>=0 && (mayora2+1 < line2.stationIds.length ) )
            y.add(new Long[]{line2.stationIds[mayora2.intValue()+1],mayora2+2});
        if(minora2>0 ) {
            if (line2.stationIds.length > minora2)
                y.add(0,new Long[]{line2.stationIds[minora2.intValue()-1],minora2});
            else
                y.add(0, new Long[]{null, minora2});
        }
        if(minora1>0) {
            if (line1.stationIds.length > minora1)
                x.add(0,new Long[]{line1.stationIds[minora1.intValue()-1],minora1});
            else
                x.add(0,new Long[]{null,minora1});
        }

        return new Long[][][]{x.toArray(new Long[0][]),y.toArray(new Long[0][])};
    }

    /**
     * Scans the line's transitIds in order: true if the origin comes first, false if the
     * destination comes first or neither appears or the line is missing.
     */
    public final boolean isDirectionValid(Long lineId,Integer originStopId,Integer destinationStopId){
        TransitLine line = stationIndex.getLine(lineId);
        if(line==null) return false;
        for(Integer stop:line.transitIds){
            if(stop.equals(originStopId)) return true;
            if(stop.equals(destinationStopId)) return false;
        }
        return false;
    }

    /**
     * Returns the line station closest to the given point, or -1 when the line has no stations.
     */
    public final Long nearestStopTo(Long lineId,Map<String,Double> LatLng){
        double distance=999999;
        Long nearestId=-1L;
        TransitLine line = stationIndex.getLine(lineId);
        for(Long node:line.stationIds){
            Double[] mainPos=stationIndex.getStationLatLng(node);
            if(mainPos[0].equals(0) || mainPos[1].equals(0)) continue;
            double d=haversineKm(mainPos,new Double[]{LatLng.get("lat"),LatLng.get("lng")});
            if(d<distance){
                distance = d;
                nearestId = node;
            }
        }

        return nearestId;
    }

    /**
     * Returns the station row of the stop on the line as given by getStationRow, or -1 for a null
     * stop.
     */
    public final Long findNearestStop(Long stopId,Long lineId){
        if (stopId != null)
            return stationIndex.getStationRow(stopId,lineId);
        return -1L;
    }

    /**
     * Like findNearestStop, but also returns -1 for a null line or a null row, so callers can
     * subtract the result.
     */
    public final Long stationRowSafe(Long stopId,Long lineId){
        if(stopId==null || lineId==null) return -1L;
        Long a=
                stationIndex.getStationRow(stopId,lineId);
        if(a==null)
            return -1L;
        else
            return a;
    }

    /**
     * Finds the shape vertices nearest the two stops and returns them moved one step inward;
     * nearest 10 and 20 give {11, 19}. buildMetadata draws from these, and buildSections adds the
     * exact stop positions back at both ends.
     */
    public final Integer[] nearestStopIndices(Long sourceStopId,Long destinationStopId, Long lineId){
        double startDistance = 99999;
        double stopDistance = startDistance;
        Double[] startPos;
        Double[] stopPos;
        int startNode=-1;
        int stopNode=startNode;
        TransitLine line = stationIndex.getLine(lineId);
        for(int i=0;i<line.shape.length;i++) {
            Double[] p= line.shape[i];

            startPos = new Double[]{p[1], p[0]};

            stopPos = stationIndex.getStationLatLng(sourceStopId);
            Double[] stopPos2 = stationIndex.getStationLatLng(destinationStopId);
            double distance1 = haversineKm(stopPos2, startPos);
            double distance2 = haversineKm(stopPos, startPos);
            if(distance1<stopDistance) {
                stopDistance = distance1;
                stopNode = i;
            }
            if(distance2<startDistance){
                startDistance=distance2;
                startNode = i;
            }
        }
        return new Integer[]{startNode + 1,stopNode-1};
    }

    /**
     * Great-circle distance in km on a sphere of radius 6371 km, with inputs as {lat, lng} in
     * degrees; 0.01 degrees of latitude is about 1.11 km.
     */
    public final Double haversineKm(Double[] start, Double[] end) {
        double R = 6371;
        double lat= degToRad *asDouble(start[0]);
        double lat2=degToRad *asDouble(end[0]);
        double dLat= lat2 -lat;
        double dLng=degToRad *(asDouble(end[1])-asDouble(start[1]));
        double a=Math.sin(dLat/2)*Math.sin(dLat/2) + Math.sin(dLng/2)*Math.sin(dLng/2)*Math.cos(lat)*Math.cos(lat2);
        return 2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a))*R;
    }

    /**
     * Key built from every leg's start, end, line, transport type and title, so searchPaths keeps
     * one option per exact leg list.
     */
    public final String pathKey(RouteLeg[] pathArray){
        String key="";
        for(RouteLeg node:pathArray)
            key+="*"+node.startId+"|"+node.endId+"|"+node.lineNumber+"|"+node.transportType+"|"+node.title;
        return key;
    }

    /**
     * Set union that keeps the order of first appearance: A's ids first, then new ids from B, with
     * duplicates dropped.
     */
    public final Integer[] unionIds(Integer[] A,Integer[] B){
        LinkedHashSet<Integer> E = new LinkedHashSet<>(Arrays.asList(A));
        E.addAll(Arrays.asList(B));
        Integer[] C= new Integer[E.size()];
        return E.toArray(C);
    }

    /**
     * Copies an object graph by serializing it to bytes and reading it back; on failure it prints
     * the stack trace and returns null.
     */
    public static Object deepCopy(Object orig) {
        Object obj = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(orig);
            oos.flush();
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            obj = ois.readObject();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public final Double asDouble(Double value){
        return value;
    }

    /**
     * Picks the transfer pair with the lowest cost. The cost is the along-line sums times
     * stationWeight, plus the direct distance between the two stations. routeEntrances[i] adds up,
     * from the start of entryList, each step's row difference times its distance. routeExits[i]
     * adds up distances from exitList[i] to the end of that list. For sums 2 and 1 and a 0.2 km
     * walk, the cost is 3 * 0.25 + 0.2 = 0.95. Both lists must be non-empty. If no pair's cost is
     * below 99999 the indices stay -1, and the return throws.
     */
    public final Long[] findBestTransferPair(Long[][] entryList,Long[][] exitList){
        double[] routeEntrances = new double[entryList.length];
        routeEntrances[0] = 0;
        for(int i=1;i< entryList.length;i++) {
            Long delta = (entryList[i][1] - entryList[i - 1][1]);
            double methodXDistanceCached = haversineKm(stationIndex.getStationLatLng(entryList[i][0]),
                    stationIndex.getStationLatLng(entryList[i-1][0]));
            routeEntrances[i] = delta * methodXDistanceCached + routeEntrances[i-1];
        }
        Integer last = exitList.length-1;
        double[] routeExits = new double[exitList.length];
        routeExits[last] = 0;
        for(int i=last-1;i>=0;i--) {
            Double[] exitPos = stationIndex.getStationLatLng(exitList[i][0]);
            Double[] entryPos = stationIndex.getStationLatLng(exitList[i+1][0]);
            double methodXDistanceCached = haversineKm(exitPos,entryPos);
            routeExits[i] = methodXDistanceCached + routeExits[i + 1];
        }
        double smallestCost=99999D;
        Integer a=-1;
        Integer b=-1;
        for(int aa=0;aa<routeExits.length;aa++){
            Double exitRouteTime = routeExits[aa];
            for(int bb=0;bb<routeEntrances.length;bb++) {
                Double entryRouteTime = routeEntrances[bb];

                Double transferWalkTime = haversineKm(stationIndex.getStationLatLng(exitList[aa][0]),
                        stationIndex.getStationLatLng(entryList[bb][0]));

                Double transferCost = (entryRouteTime + exitRouteTime) * stationWeight + transferWalkTime;

                if (transferCost < smallestCost) {
                    smallestCost = transferCost;
                    b=bb;
                    a=aa;
                }
            }

        }
        // Returns {station from the first list, station from the second list}, which expandRoute
        // uses as the exit and entry stops.
        return new Long[]{entryList[b][0],exitList[a][0]};
    }

    /**
     * Orders options by ascending totalCost, with equal costs comparing as 0. It is an inner
     * class, so it needs an enclosing BusRouter instance to be created.
     */
    public class NodeComparator implements Comparator<RouteOption> {

        @Override
        public int compare(RouteOption n1, RouteOption n2)
        {
            if(n1.totalCost.equals(n2.totalCost))
                return 0;
            return n1.totalCost>n2.totalCost?1:-1;
        }

    }

}
