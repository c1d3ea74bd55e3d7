/*
 * Builds the right-hand drawer: it inflates the header and an expandable list, sets click handlers
 * on the header icons, and each time s() runs it shows a progress bar and starts a LayersLoadTask.
 * queryLayers reads the active layer-to-category links from the database and keeps or drops each
 * row by its data, the hide-empty setting, its id and its type. It groups the kept layers into
 * categoryNames and layersByCategory. The list gives the display order of categories and the map
 * holds each category's layers, and the two share the same keys.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.map.layer.LayerInfo;
import org.zenvevex.neshan.map.layer.LayerType;
import org.zenvevex.neshan.traffic.tehran.R;

public class RightDrawerFragment extends Fragment {
    org.zenvevex.neshan.adapters.drawers.RightDrawerAdapter adapter = null;
    /**
     * Category names in the order they were first seen, one per key of layersByCategory;
     * queryLayers replaces both collections on every run.
     */
    List<String> categoryNames;
    HashMap<String, List<LayerInfo>> layersByCategory;
    ExpandableListView listView;
    ProgressBar progressBar;
    public static boolean isDataLoaded = false;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Typeface typeface = Typeface.createFromAsset(k().getAssets(), l().getString(R.string.font_path));
        // attachToRoot is false because the inflated view is returned to the caller, which
        // attaches it.
        View fragment = inflater.inflate(R.layout.fragment_right_drawer, container, false);
        listView = (ExpandableListView) fragment.findViewById(R.id.rightDrawerListView);
        TextView titleTextView = (TextView) fragment.findViewById(R.id.titleTextView);
        ImageView clearAllImageView = (ImageView) fragment.findViewById(R.id.clearAllImageView);
        RelativeLayout headerRelativeLayout = (RelativeLayout) fragment.findViewById(R.id.headerRelativeLayout);
        ImageView settingsImageView = (ImageView) fragment.findViewById(R.id.settingsImageView);
        ImageView notificationImageView = (ImageView) fragment.findViewById(R.id.notificationImageView);
        // Kept in a field because loadLayers shows it later, so onCreateView must run before s()
        // reaches loadLayers.
        progressBar = (ProgressBar) fragment.findViewById(R.id.progressBar);

        titleTextView.setTypeface(typeface);

        notificationImageView.setVisibility(View.VISIBLE);

        clearAllImageView.setOnClickListener(new ClearAllClickListener(this));

        settingsImageView.setOnClickListener(new SettingsClickListener(this));

        notificationImageView.setOnClickListener(new NotificationClickListener(this));

        settingsImageView.setOnLongClickListener(new SettingsLongClickListener(this));

        headerRelativeLayout.setOnClickListener(new HeaderClickListener(this));

        titleTextView.setOnClickListener(new TitleClickListener(this));
        return fragment;

    }

    @Override
    public void s() {
        super.s();
        // Starts a fresh load on every call to s(), so the category data is rebuilt each time.
        loadLayers();
    }

    private void loadLayers() {
        // The bar is shown before the task starts, so it stays visible while the load is under
        // way.
        progressBar.setVisibility(View.VISIBLE);
        LayersLoadTask loadTask = new LayersLoadTask(this);
        loadTask.execute();
    }

    final void queryLayers() throws SQLException {
        Connection connection = org.zenvevex.neshan.tools.db.DatabaseHelper.getConnection(k());
        // A link is active when START_DATE is in the past or null and END_DATE is in the future or
        // null; has_data is true when the layer has at least one point with is_trap=0; rows come
        // sorted by category order, then link order.
        ResultSet set = connection
                .createStatement()
                .executeQuery("select CATEGORY.NAME as cat, layers.id,layers.name,`table`,type,ISGAMIFICATION,\n" +
                        "(EXISTS (SELECT * from points WHERE layer_id=layers.id and is_trap=0)) as has_data \n" +
                        "from layers\n" +
                        "join layers_categories as cl on (layers.id=cl.layer_id)\n" +
                        "JOIN CATEGORY on(CATEGORY.ID=cl.CATEGORY_ID)\n" +
                        "WHERE \n" +
                        "    (NOW()>cl.START_DATE or CL.START_DATE is null) and \n" +
                        "    (NOW()<cl.END_DATE or cl.END_DATE is null)\n" +
                        "ORDER BY CATEGORY.\"ORDER\",cl.\"ORDER\"");
        LayerType layerType;

        categoryNames = new ArrayList<>();
        layersByCategory = new HashMap<>();

        // 1 when point layers without data are listed as well
        int show_evil = SettingsActivity.shouldHideEmptyLayers(k()) ? 0 : 1;

        // A row is kept if it has data, or empty layers are shown, or its id is 10000 or more, or
        // its type is not exactly "point". For example, an empty "point" row with id 42 is dropped
        // only when empty layers are hidden. A row with a null type always passes, because
        // "point".equals(null) is false.
        while (set.next()) {
            if (set.getBoolean("has_data") || show_evil != 0 || set.getInt("id") >= 10000 ||
                    !"point".equals(set.getString("type"))) {
                try {
                    // A null type makes toLowerCase throw; the catch below maps that row to Point,
                    // and any other unknown type becomes Custom.
                    String type = set.getString("type").toLowerCase();
                    switch (type) {
                        case "point":
                            layerType = LayerType.Point;
                            break;
                        case "polygon":
                            layerType = LayerType.Polygon;
                            break;
                        case "line":
                            layerType = LayerType.Line;
                            break;
                        case "online":
                            layerType = LayerType.Online;
                            break;
                        default:
                            layerType = LayerType.Custom;
                            break;
                    }
                } catch (NullPointerException e) {
                    layerType = LayerType.Point;
                }

                // The first row of a category creates its list and appends the name. Later rows of
                // the same category add to that list, so both collections keep the query's order.
                if (!layersByCategory.containsKey(set.getString("cat"))) {
                    layersByCategory.put(set.getString("cat"), new ArrayList<LayerInfo>());
                    categoryNames.add(set.getString("cat"));
                }

                // The last argument ignores the show setting: an empty point layer with an id
                // below 10000 still gets false when it is listed.
                layersByCategory
                        .get(set.getString("cat"))
                        .add(new LayerInfo(set.getString("table"),
                                layerType,
                                set.getString("name"),
                                set.getInt("id"),
                                set.getBoolean("has_data") || set.getInt("id") > 9999 || !"point".equals(set.getString("type"))));
            }
        }

        set.close();
        connection.close();
    }
}
