/*
 * Shows places near a map position, or places matching a search key, in a tabbed pager, and fills
 * the tabs from background threads. initListeners reads the arguments, sets the mode flags, builds
 * the adapter and starts PointsLoader. Its result goes through ResultHandler (message 0) to
 * showResults, which fills the distance and category pages. showResults then starts
 * PublicTransportLoader (message 1), StationsLoader (message 2) or both, depending on the flags.
 * Their results come back through the same handler to showResultsForTab, which picks a page by the
 * adapter's index fields.
 */
package app.ixlafen.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.carto.core.MapPos;
import com.google.android.material.tabs.TabLayout;
import com.vividsolutions.jts.geom.Geometry;

import androidx.fragment.app.FragmentStatePagerAdapter;

import app.map.GeoUtils;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;
import app.data.ServiceFactory;
import app.navigation.args.BaseTrackedScreen;
import app.search2.PointSearcher;
import transit.overlay.BusLine;
import transit.overlay.GamePoint;
import transit.overlay.MetroLine;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.queryParser.ParseException;
import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.traffic.tehran.R;

public class NearbyFragment extends BaseTrackedScreen {

    /**
     * Stays null unless both the x and y arguments are present. In that case the text-search
     * branch of PointsLoader keeps the searcher's order.
     */
    public MapPos position;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabsAdapter pagerAdapter;
    public TextView backButton;
    /**
     * Null or empty selects spatial database queries around position. A non-empty value selects
     * text search through PointSearcher.
     */
    public String key = null;
    /**
     * Read by TabsAdapter and showResults to choose the four-tab layout and to start both
     * follow-up loaders.
     */
    public boolean publicTransport = false;
    public boolean roadTransport = false;
    public boolean roadOnly = false;
    /**
     * Must be assigned before any loader starts, because every loader thread posts its result to
     * it.
     */
    public ResultHandler handler;

    @Override
    public void initViews() {

        backButton.setOnClickListener(v -> refreshMain());
    }

    @Override
    public void initListeners() {

        // Both coordinates must be present; a single one is ignored.
        if (getArguments().containsKey("x") && getArguments().containsKey("y"))
            position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

        if (getArguments().containsKey("key"))
            key = getArguments().getString("key");

        // The result of this call is discarded; only the checks below change the flags.
        StringUtils.isNotEmpty(key);
        // An example: key "park" sets roadOnly, while a null or empty key sets roadTransport
        // instead. TabsAdapter and showResults then choose tabs and loaders from these flags.
        if (StringUtils.isNotEmpty(key) == true)
            roadOnly = true;

        if (!StringUtils.isNotEmpty(key))
            roadTransport = true;

        // The flags must be set before this line, because the TabsAdapter constructor reads them
        // to decide which pages exist.
        pagerAdapter = new NearbyFragment.TabsAdapter(getActivity().getSupportFragmentManager(), StringUtils.isNotEmpty(key));
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive, so results pushed into a page that is off screen are not lost
        // when the pager drops it.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);

        // An absent argument reads as false, so by default the last tab, the category page at
        // getCount() - 1, is selected.
        if (getArguments().getBoolean("publicTransport") == false)
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);

        ViewUtils.applyTypeface(tabLayout, TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        // Built here so that it binds to the looper of this thread; loader results are then
        // delivered back on it.
        handler = new NearbyFragment.ResultHandler(this);
        new NearbyFragment.PointsLoader(position, key).start();
    }

    @Override
    public View inflateView(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.float_nearby_fragment, null);

        backButton = view.findViewById(R.id.tvBack);

        tabLayout = view.findViewById(R.id.tlMain);
        viewPager = view.findViewById(R.id.vpMain);

        return view;
    }

    @Override
    public void initData() {

    }

    /**
     * Receives the PointsLoader result and puts the same list into both the distance and category
     * pages. It then starts follow-up loaders: both for publicTransport, only StationsLoader for
     * roadTransport, and only PublicTransportLoader for roadOnly. The casts require every page in
     * the adapter to be a NearbyPageFragment.
     */
    public final void showResults(List<GamePoint> results) {
        ((NearbyPageFragment) pagerAdapter.getItem(pagerAdapter.distanceIndex)).showResults(results, key);
        ((NearbyPageFragment) pagerAdapter.getItem(pagerAdapter.categoryIndex)).showResults(results, key);
        if (publicTransport) {
            new NearbyFragment.PublicTransportLoader(key).start();
            new NearbyFragment.StationsLoader(position).start();
        } else if (roadTransport)
            new NearbyFragment.StationsLoader(position).start();
        else if (roadOnly)
            new NearbyFragment.PublicTransportLoader(key).start();

    }

    /**
     * With publicTransport, mode 1 goes to mixedRoadIndex and mode 2 goes to transportIndex.
     * Otherwise both modes go to roadOnlyIndex, which is 0 in the three-tab layouts.
     */
    public final void showResultsForTab(List<GamePoint> results, int mode) {
        if (publicTransport) {
            if (mode == 1)
                ((NearbyPageFragment) pagerAdapter.getItem(pagerAdapter.mixedRoadIndex)).showResults(results, key);
            else if (mode == 2)
                ((NearbyPageFragment) pagerAdapter.getItem(pagerAdapter.transportIndex)).showResults(results, key);
        } else
            ((NearbyPageFragment) pagerAdapter.getItem(pagerAdapter.roadOnlyIndex)).showResults(results, key);
    }

    /**
     * Holds the fragment only weakly, so messages still queued do not keep a closed fragment in
     * memory.
     */
    public static class ResultHandler extends Handler {

        public WeakReference<NearbyFragment> activity;

        public ResultHandler(NearbyFragment activity) {

            this.activity = new WeakReference<>(activity);
        }

        // what: 0 = nearby points, 1 and 2 = results for the transport tabs
        @SuppressWarnings({"unchecked", "ConstantConditions"})
        @Override
        public void handleMessage(Message msg) {

            NearbyFragment activity = this.activity.get();

            // Drops results that arrive after the fragment was collected or detached, as well as
            // null payloads and unknown what codes.
            if (activity != null && activity.isAdded()) {
                if (msg.obj != null)
                    if (msg.what == 0)
                        updateResults(activity, (List<GamePoint>) msg.obj);
                    else if (msg.what == 1 || msg.what == 2)
                        updateResultsForTab(activity, (List<GamePoint>) msg.obj, msg.what);
            }
        }
    }

    public static void updateResults(NearbyFragment activity, List<GamePoint> results) {

        activity.showResults(results);
    }

    public static void updateResultsForTab(NearbyFragment activity, List<GamePoint> results, int mode) {

        activity.showResultsForTab(results, mode);
    }

    /**
     * An inner class, so it reads handler and getActivity from the enclosing fragment at run time.
     */
    public class PointsLoader extends Thread {

        public MapPos position;
        public String query;

        public PointsLoader(MapPos position, String query) {

            this.position = position;
            this.query = query;
        }

        @Override
        public void run() {

            try {
                List<GamePoint> result = new ArrayList<>();


                if (StringUtils.isNotEmpty(query) == false) {

                    // Finds non-trap points whose geometry overlaps a 500-unit buffer around the
                    // position in SRID 3857, nearest first. The LEFT JOINs keep points that have
                    // no title or address row, and the numbered ?1 placeholder lets one bound
                    // value serve every reference.
                    PreparedStatement query = ServiceFactory.getConnection(getActivity()).prepareStatement(

                            "SELECT titles.value AS name , \n" +
                                    "       st_x(GEOMETRY) AS x,        st_y(GEOMETRY) AS y, \n" +
                                    "       address.value AS description,        points.*,        layers.`table` AS type, \n" +
                                    "       st_distance(geometry,st_geomfromtext(?1,3857)) AS distance , \n" +
                                    "       layers.id AS layer_id \n" +
                                    "FROM points  \n" +
                                    "     JOIN layers ON layers.id = points.layer_id  \n" +
                                    "     LEFT JOIN (SELECT point_id, value \n" +
                                    "                FROM metadata AS mtv \n" +
                                    "                     JOIN metadata_dic AS mtvd ON  mtv.dic_id = mtvd.id AND mtvd.fieldName = 'address' \n" +
                                    "               ) AS address ON  address.point_id = points.id \n" +
                                    "     LEFT JOIN (SELECT point_id, value \n" +
                                    "                FROM metadata AS mtv \n" +
                                    "                     JOIN  metadata_dic AS mtvd ON mtv.dic_id = mtvd.id AND mtvd.fieldName = 'title' \n" +
                                    "               ) AS titles ON titles.point_id = points.id WHERE \n " +
                                    "ST_BUFFER(st_geomfromtext(?1,3857),500) && geometry \n" +
                                    "      AND points.is_trap = 0 \n" +
                                    " ORDER BY st_distance(geometry,st_geomfromtext(?1,3857))");


                    // Locale.US keeps the decimal point a dot; for example, x 5712345.5 and y
                    // 4213000 become "POINT (5712345.500000 4213000.000000 0)".
                    query.setString(1, String.format(Locale.US, "POINT (%f %f 0)", position.getX(), position.getY()));

                    ResultSet resultSet = query.executeQuery();

                    while (resultSet.next()) {

                        MapPos mapPos = new MapPos(resultSet.getDouble("X"), resultSet.getDouble("Y"));
                        // A missing title becomes an empty name, while imageName below keeps the
                        // raw value, which can be null.
                        String name = resultSet.getString("name") != null ? resultSet.getString("name") : "";
                        String description = resultSet.getString("description");
                        String imageName = resultSet.getString("name");

                        GamePoint point = new GamePoint(resultSet.getInt("id"), mapPos, name, description, resultSet.getString("type"), imageName);
                        double distance = resultSet.getDouble("distance");
                        // The weight is the SQL distance in the units of SRID 3857, matching the
                        // result order.
                        point.setWeight(distance);
                        point.setScore(0.0F);
                        point.setLayerId(resultSet.getInt("layer_id"));
                        // Reads is_transparent from the points.* columns.
                        point.setEmphasized(resultSet.getBoolean("is_transparent"));
                        result.add(point);
                    }

                    resultSet.close();
                    query.close();
                } else {
                    ArrayList<Integer> lucSearchLayerTypes = new ArrayList<>();
                    lucSearchLayerTypes.add(1);
                    // Restricts the text search to layer type 1.
                    List<GamePoint> list = new PointSearcher(getContext()).search(query, lucSearchLayerTypes);

                    // Without a position, weights are not set and the searcher's own order is
                    // kept.
                    if (position != null) {
                        // Sorted by distance, nearest first; results at the same distance keep the
                        // searcher's order.
                        for (GamePoint result1 : list)
                            result1.setWeight(GeoUtils.haversineDistance(position, result1.getPosition()));
                        Collections.sort(list, (lhs, rhs) -> Double.compare(lhs.getWeight(), rhs.getWeight()));
                        result.addAll(list);
                    } else
                        result.addAll(list);
                }

                // Message 0 routes to showResults; the list is handed over and is not touched
                // again by this thread.
                handler.obtainMessage(0, result).sendToTarget();

            } catch (Exception e) {
                // On any failure no message is sent, so the pages keep their previous content and
                // no follow-up loaders start.
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs a text search over layer type 0 and reports the result as message 1.
     */
    public class PublicTransportLoader extends Thread {


        public String query;


        public PublicTransportLoader(String query) {


            this.query = query;
        }

        @Override
        public void run() {

            try {
                List<GamePoint> result = new ArrayList<>();

                try {
                    ArrayList<Integer> lucSearchLayerTypes = new ArrayList<>();
                    lucSearchLayerTypes.add(0);
                    result.addAll(new PointSearcher(getContext()).search(query, lucSearchLayerTypes));


                } catch (IOException | ParseException e) {
                    // A search failure still falls through to send the list, so the tab receives
                    // an empty list rather than nothing.
                    e.printStackTrace();
                }


                handler.obtainMessage(1, result).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Collects nearby bus and metro stations when there is no key; otherwise it runs a text search
     * over layer types 2 and 3. In both cases it reports the result as message 2.
     */
    public class StationsLoader extends Thread {

        public MapPos position;


        public StationsLoader(MapPos position) {

            this.position = position;


        }

        @Override
        public void run() {

            try {
                List<GamePoint> result = new ArrayList<>();

                // Tests the fragment's key, not a value passed to the constructor.
                if (StringUtils.isNotEmpty(key) == false) {
                    // Wrapping the connection is what allows the results below to be unwrapped as
                    // SpatialResultSet and read with getGeometry.
                    Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));

                    // Returns one row per station and line pair, so a station served by three
                    // lines yields three BusLine entries, nearest station first.
                    PreparedStatement query = connection.prepareStatement("SELECT\n" +
                            "BUS_STATIONS.ID as BSID,\n" +
                            "BUS_STATIONS.GEOMETRY as STATIONS_GEOMETRY ,\n" +
                            "BUS_STATIONS.TITLE as STATIONS_TITLE,\n" +
                            "BUS_LINES.ID as BLID,\n" +
                            "BUS_LINES.LINE_NUMBER,\n" +
                            "BUS_LINES.TITLE as LINE_TITLE,\n" +
                            "BUS_LINES.GEOMETRY as LINE_GEOMETRY,\n" +
                            "STATION_LINE.`ORDER` as STATIONS_ORDER,\n" +
                            "ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857)) AS DISTANCE\n" +
                            "FROM BUS_STATIONS JOIN STATION_LINE ON (BUS_STATIONS.ID=STATION_LINE.STATION_ID)JOIN BUS_LINES ON (BUS_LINES.ID=STATION_LINE.LINE_ID)\n" +
                            "WHERE ST_BUFFER(st_geomfromtext(?1,3857),500) && BUS_STATIONS.GEOMETRY \n" +
                            "ORDER BY ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857))");


                    // A two-dimensional point, unlike the three-coordinate point used by
                    // PointsLoader.
                    query.setString(1, String.format(Locale.US, "POINT (%f %f)", position.getX(), position.getY()));

                    SpatialResultSet resultSet = query.executeQuery().unwrap(SpatialResultSet.class);

                    while (resultSet.next()) {
                        // The line id is read as a string, and StringUtils turns it into both the
                        // numeric id and the link name.
                        String getRawTitle = resultSet.getString("BLID");
                        int getId = StringUtils.toIntId(getRawTitle);
                        String getLinkId = StringUtils.toIdName(getRawTitle);
                        // Strips the decimal suffix from the stored number, for example "12.0"
                        // becomes "12".
                        String getLineNumber = (resultSet.getString("LINE_NUMBER").replace(".0", ""));

                        // Builds the line label as a fixed prefix, the number, a colon and the
                        // line title. The next line builds the station label as a fixed prefix
                        // followed by the station title.
                        String s = String.format(Locale.US, "%s %s : %s", "\u062e\u0637", getLineNumber, resultSet.getString("LINE_TITLE"));
                        String ss = String.format(Locale.US, "%s %s", "\u0627\u06cc\u0633\u062a\u06af\u0627\u0647", resultSet.getString("STATIONS_TITLE"));

                        Geometry geometryStations = resultSet.getGeometry("STATIONS_GEOMETRY");
                        Geometry geometryLines = resultSet.getGeometry("LINE_GEOMETRY");
                        GamePoint point = new BusLine(getId, geometryStations, geometryLines, s, ss, "bus", "BUS", getLineNumber, getLinkId);
                        double distance = resultSet.getDouble("DISTANCE");
                        point.setWeight(distance);
                        result.add(point);
                    }
                    resultSet.close();
                    query.close();

                    // Metro stations use an 800-unit buffer instead of 500. These rows get no
                    // weight, and they are appended after all bus rows.
                    PreparedStatement query1 = connection.prepareStatement("SELECT\n" +
                            "  ML.LINENUMBER,ML.ORIGIN,ML.DESTINATION,Ml.GEOMETRY as line, ml.COLOR ,ml.TITLE,\n" +
                            "  MS.TITLE as station ,Ms.GEOMETRY as point,\n" +
                            "  ST_DISTANCE(MS.GEOMETRY,ST_GEOMFROMTEXT(?1,3857))\n" +
                            "FROM METRO_STATIONS ms\n" +
                            "JOIN METRO_LINES ml on(ms.LINENUMBER=ml.LINENUMBER)\n" +
                            "WHERE ST_BUFFER(st_geomfromtext(?1,3857),800) && MS.GEOMETRY \n" +
                            "ORDER by ST_DISTANCE(MS.GEOMETRY,ST_GEOMFROMTEXT(?1,3857))");


                    query1.setString(1, String.format(Locale.US, "POINT (%f %f)", position.getX(), position.getY()));

                    SpatialResultSet resultSet1 = query1.executeQuery().unwrap(SpatialResultSet.class);

                    while (resultSet1.next()) {
                        int getId = resultSet1.getInt("LINENUMBER");
                        String s = String.format(Locale.US, "%s %s-%s", resultSet1.getString("title"), resultSet1.getString("origin"), resultSet1.getString("DESTINATION"));
                        String ss = ("\u0627\u06cc\u0633\u062a\u06af\u0627\u0647 " + resultSet1.getString("station"));
                        Geometry geometryStations = resultSet1.getGeometry("point");
                        Geometry geometryLines = resultSet1.getGeometry("GEOMETRY");
                        // Color.parseColor throws on an unparseable value, which aborts the whole
                        // load through the outer catch and sends no message.
                        int color = Color.parseColor(resultSet1.getString("color"));
                        GamePoint point = new MetroLine(getId, geometryStations, geometryLines, s, ss, "metro", "METRO", color);
                        result.add(point);
                    }
                    resultSet1.close();
                    query1.close();


                } else {
                    ArrayList<Integer> lucSearchLayerTypes = new ArrayList<>();
                    lucSearchLayerTypes.add(2);
                    lucSearchLayerTypes.add(3);
                    // Uses the fragment's key directly for the search.
                    result.addAll(new PointSearcher(getContext()).search(NearbyFragment.this.key, lucSearchLayerTypes));
                }
                // The list holds the bus entries first, then the metro entries, and goes to
                // showResultsForTab as mode 2.
                handler.obtainMessage(2, result).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds its pages once in the constructor from the outer flags and records where each one
     * landed. For example, roadTransport gives pages PUBLIC_TRANSPORT, DISTANCE and CATEGORY, with
     * roadOnlyIndex 0, distanceIndex 1 and categoryIndex 2. An index left at -1 means that page
     * does not exist.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter {

        public int roadOnlyIndex = -1;
        public int distanceIndex = 0;
        public int categoryIndex = 1;
        public int transportIndex = -1;
        public int mixedRoadIndex = -1;
        public List<Fragment> fragments = new ArrayList<>();
        public List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fm, boolean isRoadSearch) {

            super(fm);

            // Uses tabLayout, so the view must already be inflated; only the four-tab layout
            // switches to scrollable.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            // roadTransport is checked first, so it wins over publicTransport when both are set.
            if (NearbyFragment.this.roadTransport) {
                fragments.add(NearbyPageFragment.newInstance("PUBLIC_TRANSPORT"));
                titles.add("\u062d\u0645\u0644 \u0648 \u0646\u0642\u0644 \u0647\u0645\u06af\u0627\u0646\u06cc");
                roadOnlyIndex = 0;
                distanceIndex = 1;
                categoryIndex = 2;
            } else if (NearbyFragment.this.publicTransport) {
                fragments.add(NearbyPageFragment.newInstance("PUBLIC_TRANSPORT"));
                titles.add("\u062d\u0645\u0644 \u0648 \u0646\u0642\u0644 \u0647\u0645\u06af\u0627\u0646\u06cc");
                fragments.add(NearbyPageFragment.newInstance("ROAD"));
                titles.add("\u0645\u0639\u0627\u0628\u0631 \u0648 \u0645\u062d\u0644\u0627\u062a");
                mixedRoadIndex = 1;
                transportIndex = 0;
                distanceIndex = 2;
                categoryIndex = 3;
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            } else if (StringUtils.isNotEmpty(NearbyFragment.this.key)) {
                fragments.add(NearbyPageFragment.newInstance("ROAD"));
                titles.add("\u0645\u0639\u0627\u0628\u0631 \u0648 \u0645\u062d\u0644\u0627\u062a");
                roadOnlyIndex = 0;
                distanceIndex = 1;
                categoryIndex = 2;
            }


            // The distance and category pages are always appended last. If no branch above
            // matches, they stay at the default indices 0 and 1.
            fragments.add(NearbyPageFragment.newInstance("DISTANCE"));
            titles.add("\u0628\u0631\u0627\u0633\u0627\u0633 \u0641\u0627\u0635\u0644\u0647");

            fragments.add(NearbyPageFragment.newInstance("CATEGORY"));
            titles.add("\u0628\u0631\u0627\u0633\u0627\u0633 \u062f\u0633\u062a\u0647\u200c\u0628\u0646\u062f\u06cc");
        }

        @Override
        public int getCount() {

            // Titles and fragments are added in pairs, so this count also matches the number of
            // fragments.
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the instance built in the constructor, so the casts in showResults and
            // showResultsForTab reach the same page objects each time.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles.get(position);
        }

    }
}
