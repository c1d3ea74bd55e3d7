/*
 * Shows places around a map position, or places matching a search key, in a three-tab pager whose
 * tabs are filled from background threads. loadArguments reads the position and key, builds the
 * pager and starts NearbyPointsThread, whose list (message 0) fills the second and third tabs.
 * Handling that message starts the next query: BusSearchThread for a plain nearby view, or
 * TextSearchThread for a search, whose list (message 2 or 1) fills the first tab. Every result
 * comes back through ResultHandler, so each query starts only after the one before it has
 * reported.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.s;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.lucene.queryParser.ParseException;
import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.MetroNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.db.DatabaseConnector;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.search.PointRepository;
import com.carto.core.MapPos;

public class FloatNearbyFragment extends FloatFragment
{
    /**
     * Created in loadArguments before any worker thread starts; every thread posts its list here
     * with the message code that picks the tab.
     */
    private ResultHandler handler;
    /**
     * Stays null unless both x and y arguments are given; BusSearchThread, and NearbyPointsThread
     * without a key, need it set.
     */
    private MapPos center;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView backView;
    private String searchKey = null;
    private NearbyPagerAdapter pagerAdapter;
    /**
     * At most one of these two flags ends up true; updateSecondaryPages reads them to choose the
     * follow-up query.
     */
    private boolean showNearby = false;
    private boolean showSearchTitle = false;

    @Override
    protected void onViewReady()
    {
        backView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refreshActivity();
            }
        });
    }

    @Override
    protected void loadArguments()
    {
        // Both coordinates must be present; if either is missing, no position is built.
        if (h().containsKey("x") && h().containsKey("y"))
            center = new MapPos(h().getDouble("x"), h().getDouble("y"));
        if (h().containsKey("key"))
            searchKey = h().getString("key");
        // A non-empty key makes the first tab the ROAD page instead of the PUBLIC_TRANSPORT page.
        pagerAdapter = new NearbyPagerAdapter(j().e(), StringUtils.hasText(searchKey));
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count (3), so every page stays loaded on either side of the
        // current one.
        viewPager.setOffscreenPageLimit(pagerAdapter.b());
        tabLayout.setupWithViewPager(viewPager);
        // With three pages this selects index 2, the CATEGORY page.
        viewPager.setCurrentItem(pagerAdapter.b() - 1);
        DimensionUtils.applyFont(tabLayout, FontHelper.getInstance(i()).getFont());
        handler = new ResultHandler(this);
        // The flags below are set after this start, but they are read only when message 0 from
        // this thread is handled.
        new NearbyPointsThread(center, searchKey).start();
        // The else branch's test always holds when it is reached, so exactly one flag is set.
        if (!StringUtils.hasText(searchKey))
            showNearby = true;
        else if (StringUtils.hasText(searchKey))
        {
            backView.setText(String.format(a(R.string.search_title), searchKey));
            showSearchTitle = true;
        }

    }

    @Override
    protected void setupViews()
    {
    }

    @Override
    protected View createView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.float_nearby_fragment, null);
        backView = (TextView) view.findViewById(R.id.tvBack);
        tabLayout = (TabLayout) view.findViewById(R.id.tlMain);
        viewPager = (ViewPager) view.findViewById(R.id.vpMain);
        return view;
    }

    /**
     * Both casts rely on every adapter page being a FloatNearbyFragmentPage; the DISTANCE and
     * CATEGORY pages get the same list.
     */
    private void updateSecondaryPages(List<POINode> results)
    {
        ((FloatNearbyFragmentPage) pagerAdapter.a(pagerAdapter.secondIndex)).showResults(results, searchKey);
        ((FloatNearbyFragmentPage) pagerAdapter.a(pagerAdapter.thirdIndex)).showResults(results, searchKey);
        // Chains the second query only after nearby or matching points have arrived; if neither
        // flag is set, nothing follows.
        if (showNearby)
            new BusSearchThread(center).start();
        else if (showSearchTitle)
            new TextSearchThread(searchKey).start();

    }

    private void updatePrimaryPage(List<POINode> results)
    {
        ((FloatNearbyFragmentPage) pagerAdapter.a(pagerAdapter.firstIndex)).showResults(results, searchKey);
    }

    /**
     * A static class holding only a weak reference, so a pending message does not keep a discarded
     * fragment alive.
     */
    private static class ResultHandler extends Handler
    {
        private WeakReference<FloatNearbyFragment> fragmentRef;

        ResultHandler(FloatNearbyFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FloatNearbyFragment fragment = fragmentRef.get();
            // Messages are dropped when the fragment is gone, when n() is false, or when no list
            // was attached.
            if (fragment != null && fragment.n() && msg.obj != null)
            {
                // 0: nearby points, 1: text search results, 2: bus and metro stations
                if (msg.what == 0)
                    fragment.updateSecondaryPages((List<POINode>) msg.obj);
                else if (msg.what == 1 || msg.what == 2)
                    fragment.updatePrimaryPage((List<POINode>) msg.obj);

            }
        }
    }

    /**
     * Always holds exactly three pages: one type-specific page followed by DISTANCE and CATEGORY,
     * with titles kept in the same order.
     */
    private class NearbyPagerAdapter extends s
    {
        /**
         * These defaults never survive, since one constructor branch always runs and sets the
         * indices to 0, 1 and 2.
         */
        int firstIndex = -1;
        int secondIndex = 0;
        int thirdIndex = 1;
        private List<Fragment> fragments = new ArrayList<>();
        private List<String> titles = new ArrayList<>();

        NearbyPagerAdapter(android.support.v4.app.o fm, boolean isSearch)
        {
            super(fm);
            if (!isSearch)
            {
                fragments.add(FloatNearbyFragmentPage.newInstance("PUBLIC_TRANSPORT"));
                titles.add("حمل و نقل همگانی");
                firstIndex = 0;
                secondIndex = 1;
                thirdIndex = 2;
            }
            else if (isSearch)
            {
                fragments.add(FloatNearbyFragmentPage.newInstance("ROAD"));
                titles.add("معابر و محلات");
                firstIndex = 0;
                secondIndex = 1;
                thirdIndex = 2;
            }
            // Appended in both cases, so the pages at indices 1 and 2 are always DISTANCE and
            // CATEGORY.
            fragments.add(FloatNearbyFragmentPage.newInstance("DISTANCE"));
            titles.add("براساس فاصله");
            fragments.add(FloatNearbyFragmentPage.newInstance("CATEGORY"));
            titles.add("براساس دسته\u200cبندی");
        }

        @Override
        public Fragment a(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int b()
        {
            return titles.size();
        }

        @Override
        public CharSequence c(int position)
        {
            return titles.get(position);
        }
    }


    /**
     * Loads nearby points when the key is empty, or key matches otherwise, and always replies with
     * message 0 unless an exception occurs.
     */
    private class NearbyPointsThread extends Thread
    {
        private MapPos origin;
        private String key;

        NearbyPointsThread(MapPos origin, String key)
        {
            this.origin = origin;
            this.key = key;
        }

        @Override
        public void run()
        {
            try
            {
                List<POINode> points = new ArrayList<>();
                Connection con = DatabaseConnector.getConnection(j());
                // Without a key, origin must be non-null; otherwise the exception is caught below
                // and no message is sent.
                if (!StringUtils.hasText(key))
                {
                    // Parameter ?1 is reused for the search buffer and both distance terms. Rows
                    // come from points whose geometry box meets a 500-unit buffer around the
                    // origin in SRID 3857, skipping trap points, nearest first, with optional
                    // address and title metadata joined in.
                    PreparedStatement st = con.prepareStatement("" +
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
                            "               ) AS titles ON titles.point_id = points.id WHERE \n" +
                            " ST_BUFFER(st_geomfromtext(?1,3857),500) && geometry \n" +
                            "      AND points.is_trap = 0 \n" +
                            " ORDER BY st_distance(geometry,st_geomfromtext(?1,3857))");
                    // Locale.US keeps a dot as the decimal separator in the WKT; for example
                    // x=5712345.5, y=4234567.25 gives "POINT (5712345.500000 4234567.250000 0)".
                    st.setString(1, String.format(Locale.US, "POINT (%f %f 0)", origin.getX(), origin.getY()));
                    ResultSet result = st.executeQuery();
                    while (result.next())
                    {
                        MapPos p = new MapPos(result.getDouble("X"), result.getDouble("Y"));
                        String name = result.getString("name");
                        // Only the display name gets the empty-string fallback; the last
                        // constructor argument is read again raw and may be null.
                        if (name == null)
                            name = "";
                        POINode node = new POINode(
                                result.getInt("id"),
                                p,
                                name,
                                result.getString("description"),
                                result.getString("type"),
                                result.getString("name")
                        );
                        node.setDistance(result.getDouble("distance"));
                        node.setScore(0.0F);
                        node.setLayerId(result.getInt("layer_id"));
                        node.setTransparent(result.getBoolean("is_transparent"));
                        points.add(node);
                    }
                    result.close();
                    st.close();

                }
                else
                {
                    // Any IOException or ParseException from this search reaches the outer catch,
                    // so no message is sent and no follow-up query starts.
                    List<POINode> points2 = new PointRepository(i()).search(key, "1");
                    if (origin != null)
                    {
                        // The TreeMap orders by distance while the list values keep ties. For
                        // distances 30, 10, 30 the output is 10, then both 30s in their original
                        // order.
                        TreeMap<Double, List<POINode>> sorted = new TreeMap<>();
                        for (POINode node : points2)
                        {
                            double dis = origin.distanceFromPoint(node.getPosition());
                            node.setDistance(dis);
                            if (!sorted.containsKey(node.getDistance()))
                                sorted.put(node.getDistance(), new ArrayList<POINode>());
                            sorted.get(node.getDistance()).add(node);
                        }
                        for (List<POINode> same : sorted.values())
                            points.addAll(same);
                    }
                    else points.addAll(points2);
                }
                // Message code 0 routes this list to the second and third tabs.
                handler.obtainMessage(0, points).sendToTarget();

            }
            catch (Exception e)
            {
                // On failure nothing is posted, so the tabs stay unfilled and the chain stops.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the key search for the first tab when a search key was given.
     */
    private class TextSearchThread extends Thread
    {
        private String query;

        TextSearchThread(String query)
        {
            this.query = query;
        }

        @Override
        public void run()
        {
            try
            {
                List<POINode> points = new ArrayList<>();
                try
                {
                    // Search errors are caught here, so an empty list is still sent and the first
                    // tab is updated anyway.
                    points.addAll(new PointRepository(i()).search(query, "0"));
                }
                catch (IOException | ParseException e)
                {
                    e.printStackTrace();
                }
                // Message code 1 routes the list to the first tab.
                handler.obtainMessage(1, points).sendToTarget();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects bus stops within 500 units and metro stations within 800 units of the origin, then
     * sends both as one list with message 2.
     */
    private class BusSearchThread extends Thread
    {
        private MapPos origin;

        BusSearchThread(MapPos origin)
        {
            this.origin = origin;
        }

        @Override
        public void run()
        {
            try
            {
                List<POINode> points = new ArrayList<>();
                // Wrapping the connection lets the result sets be unwrapped to SpatialResultSet,
                // which supplies getGeometry.
                Connection con = SFSUtilities.wrapConnection(DatabaseConnector.getConnection(j()));
                // Yields one row per station and line pair, so a station served by several lines
                // appears once per line, nearest stations first.
                PreparedStatement st = con.prepareStatement("" +
                        "SELECT\n" +
                        "BUS_STATIONS.ID as BSID,\n" +
                        "BUS_STATIONS.GEOMETRY as STATIONS_GEOMETRY ,\n" +
                        "BUS_STATIONS.TITLE as STATIONS_TITLE,\n" +
                        "BUS_LINES.ID as BLID,\n" +
                        "BUS_LINES.LINE_NUMBER,\n" +
                        "BUS_LINES.TITLE as LINE_TITLE,\n" +
                        "BUS_LINES.GEOMETRY as LINE_GEOMETRY,\n" +
                        "STATION_LINE.`ORDER` as STATIONS_ORDER,\n" +
                        "ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857)) AS DISTANCE\n" +
                        "FROM BUS_STATIONS JOIN STATION_LINE ON (BUS_STATIONS.ID=STATION_LINE.STATION_ID)" +
                        "JOIN BUS_LINES ON (BUS_LINES.ID=STATION_LINE.LINE_ID)\n" +
                        "WHERE ST_BUFFER(st_geomfromtext(?1,3857),500) && BUS_STATIONS.GEOMETRY \n" +
                        "ORDER BY ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857))"
                );
                // Unlike the point query, this WKT has no third coordinate.
                st.setString(1, String.format(Locale.US, "POINT (%f %f)", origin.getX(), origin.getY()));
                SpatialResultSet result = st.executeQuery().unwrap(SpatialResultSet.class);

                while (result.next())
                {
                    // The node id is the line id, not the station id.
                    int id = result.getInt("BLID");
                    // Removes ".0" from the line number text, so "12.0" becomes "12".
                    String title = String.format(Locale.US, "%s %s : %s",
                            "خط", result.getString("LINE_NUMBER").replace(".0", ""), result.getString("LINE_TITLE"));
                    String description = String.format(Locale.US, "%s %s", "ایستگاه", result.getString("STATIONS_TITLE"));
                    // The station point and the full line geometry are both kept on the node.
                    Geometry p1 = result.getGeometry("STATIONS_GEOMETRY");
                    Geometry p2 = result.getGeometry("LINE_GEOMETRY");
                    BusNode node = new BusNode(id, p1, p2, title, description, "bus", "BUS");
                    node.setDistance(result.getDouble("DISTANCE"));
                    points.add(node);
                }
                result.close();
                st.close();

                // Runs after the bus result set is closed; metro rows are appended after all bus
                // rows rather than merged by distance.
                PreparedStatement st2 = con.prepareStatement("SELECT\n" +
                        "  ML.LINENUMBER,ML.ORIGIN,ML.DESTINATION,Ml.GEOMETRY as line, ml.COLOR ,ml.TITLE,\n" +
                        "  MS.TITLE as station ,Ms.GEOMETRY as point,\n" +
                        "  ST_DISTANCE(MS.GEOMETRY,ST_GEOMFROMTEXT(?1,3857))\n" +
                        "FROM METRO_STATIONS ms\n" +
                        "JOIN METRO_LINES ml on(ms.LINENUMBER=ml.LINENUMBER)\n" +
                        "WHERE ST_BUFFER(st_geomfromtext(?1,3857),800) && MS.GEOMETRY \n" +
                        "ORDER by ST_DISTANCE(MS.GEOMETRY,ST_GEOMFROMTEXT(?1,3857))"
                );

                st2.setString(1, String.format(Locale.US, "POINT (%f %f)", origin.getX(), origin.getY()));
                result = st2.executeQuery().unwrap(SpatialResultSet.class);
                while (result.next())
                {
                    int id = result.getInt("LINENUMBER");
                    String title = String.format(Locale.US, "%s %s-%s", result.getString("title"),
                            result.getString("origin"), result.getString("DESTINATION"));
                    String description = "ایستگاه " + result.getString("station");
                    Geometry p1 = result.getGeometry("point");
                    Geometry p2 = result.getGeometry("GEOMETRY");
                    // The stored color string is parsed here; a value Color.parseColor rejects
                    // throws, and the catch below then drops the whole list, bus stops included.
                    int color = Color.parseColor(result.getString("color"));
                    points.add(new MetroNode(id, p1, p2, title, description, "metro", "METRO", color));

                }
                result.close();
                st2.close();
                // Message code 2 routes the combined bus and metro list to the first tab.
                handler.obtainMessage(2, points).sendToTarget();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
