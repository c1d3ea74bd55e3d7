/*
 * Builds the first add-point step as one of two list screens, chosen by the activity's point type.
 * Type 12 gets a flat list of layers with ids from 30000 to 30999. Every other type gets a
 * category spinner over a list that shows the selected category's layers. Both screens read their
 * data with SQL through DatabaseHelper and share the groupAdapter field. Tapping a list row stores
 * that row's id as the activity's category and passes the pager's current item minus 1 to the
 * pager's a. The spinner choice is kept in the "NESHAN" preferences so the next opening restores
 * it.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zenvevex.neshan.adapters.drawers.list.CategoryAdapter;
import org.zenvevex.neshan.adapters.drawers.list.CategoryAdapter.CategoryItem;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;

public class AddPointStep1Fragment extends AddPointBaseFragment {

    /**
     * categoryAdapter feeds the spinner and is filled only in category mode. groupAdapter holds
     * the layers that the list shows, and both click handlers read the tapped row from it.
     */
    private CategoryAdapter categoryAdapter, groupAdapter;

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // A SQLException from either loader is caught here, and a blank View is returned instead.
        try {
            if (((AddPointActivity) getActivity()).getPointType() != 12)
                return createCategoryView(inflater);
            else
                return createGroupView(inflater);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new View(getActivity());
    }

    @Override
    public void e(boolean isVisibleToUser) {
        super.e(isVisibleToUser);
        // Each guard is needed before the cast and getToolbar run: a visible flag, an attached
        // activity, n(), an AddPointActivity and a non-null toolbar.
        if (isVisibleToUser && getActivity() != null && n() && getActivity() instanceof AddPointActivity && ((AddPointActivity) getActivity()).getToolbar() != null)
                ((AddPointActivity) getActivity()).getToolbar().setTitle(getTitle());
    }

    public String getTitle() {
        return getString(R.string.add_step_1_title);
    }

    private View createCategoryView(LayoutInflater inflater) throws SQLException {
        // The font path comes from a string resource, and the font is applied only to the category
        // label.
        final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                getActivity().getResources().getString(R.string.font_path));
        View mView = inflater.inflate(
                R.layout.fragment_add_point_step_1, null);

        final TextView categoryTextView = (TextView) mView
                .findViewById(R.id.categoryTextView);
        final Spinner categorySpinner = (Spinner) mView
                .findViewById(R.id.categorySpinner);
        final ListView groupListView = (ListView) mView
                .findViewById(R.id.groupListView);
        categoryTextView.setTypeface(typeface);

        // The label has no picker of its own, so a tap on it is forwarded to the spinner.
        categoryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categorySpinner.performClick();
            }
        });

        // Categories come back keyed by id, in the order of the SQL query.
        Map<Integer, CategoryItem> categoryItems = loadCategories();
        categoryAdapter = new CategoryAdapter(getActivity());
        // The spinner gets its categories in the same order as the map.
        categoryAdapter.addAll(categoryItems.values());

        groupAdapter = new CategoryAdapter(getActivity());

        SharedPreferences pref = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        // The default is 1 when nothing is saved yet. The listener saves the row id l and later
        // uses it as a position in getItem and in setSelection below, so saved values and
        // positions have to match.
        int selectedCategoryId = pref.getInt("add_point_category_selected", 1);

        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection is persisted, so reopening the step restores the last category.
                getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit()
                        .putInt("add_point_category_selected", (int) l).apply();
                // The list is cleared first, so layers from the previously selected category don't
                // pile up with the new ones.
                groupAdapter.clear();
                groupAdapter.addAll(categoryAdapter
                        .getItem((int) l).layers);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        groupListView.setAdapter(groupAdapter);
        // The id of the tapped layer row becomes the activity's category before the pager's a is
        // called with the current item minus 1.
        groupListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {
                ((AddPointActivity) getActivity()).setCategory(
                        ((CategoryItem) groupAdapter.getItem(i)).id);
                ((AddPointActivity) getActivity()).getViewPager()
                        .a(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
            }
        });

        // The saved selection is applied only after the listener is attached, so that it goes
        // through onItemSelected and fills groupAdapter.
        categorySpinner.setSelection(selectedCategoryId);
        return mView;
    }

    /**
     * Each result row pairs one category with one of its layers, taken from layers with
     * isGamification = 1 and a category id below 1000. Rows are ordered by category order, then by
     * link order. The first row for a category creates its entry, and every row appends its layer.
     * For example, rows (1,A,10), (1,A,11), (2,B,12) become {1: A with layers 10 and 11, 2: B with
     * layer 12}.
     */
    private Map<Integer, CategoryItem> loadCategories() throws SQLException {
        Map<Integer, CategoryItem> list = new LinkedHashMap<>();

        ResultSet rs;
        rs = DatabaseHelper.getConnection(getActivity()).createStatement().executeQuery("SELECT category.id as cat_id, category.name as cat_name,layers.id as layer_id,layers.title as layer_name from layers\n" +
                "join layers_categories as cl on (layers.id=cl.layer_id)\n" +
                "join category on(cl.category_id=category.id)\n" +
                " where isGamification =1 and category.id<1000\n" +
                "order by category.`order`,cl.`order` ");

        while (rs.next()) {
            int id = rs.getInt("cat_id");
            // The null check collapses repeated category ids into a single entry.
            if (list.get(id) == null) {
                list.put(id, new CategoryItem(rs.getString("cat_name"), id));
            }

            int layerId = rs.getInt("layer_id");
            // list.get(id) can't be null here, because the entry was created just above if it was
            // missing.
            list.get(id).layers.add(new CategoryItem(rs.getString("layer_name"), layerId));

        }

        return list;
    }


    /**
     * Group mode hides the category row and lists the layers directly in one list.
     */
    private View createGroupView(LayoutInflater inflater) throws SQLException {
        View mView = inflater.inflate(
                R.layout.fragment_add_point_step_1, null);

        final ListView groupListView = (ListView) mView
                .findViewById(R.id.groupListView);
        mView.findViewById(R.id.categoryLinearLayout).setVisibility(View.GONE);

        Map<Integer, CategoryItem> layerItems = loadLayers();
        // Here groupAdapter is filled from loadLayers, and categoryAdapter stays unset in this
        // mode.
        groupAdapter = new CategoryAdapter(getActivity());
        groupAdapter.addAll(layerItems.values());
        groupListView.setAdapter(groupAdapter);
        // The click behavior is the same as in category mode.
        groupListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((AddPointActivity) getActivity()).setCategory(
                        ((CategoryItem) groupAdapter
                                .getItem(i)).id);
                ((AddPointActivity) getActivity()).getViewPager()
                        .a(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
            }
        });

        return mView;
    }

    /**
     * Loads layers with ids from 30000 up to 30999. The query has no ORDER BY, so the list follows
     * the order the database returns. A repeated id is kept only once.
     */
    private Map<Integer, CategoryItem> loadLayers() throws SQLException {
        Map<Integer, CategoryItem> list = new LinkedHashMap<>();

        ResultSet rs;
        rs = DatabaseHelper.getConnection(getActivity()).createStatement().executeQuery("SELECT id, title from layers where id>=30000 and id<31000");

        while (rs.next()) {
            int id = rs.getInt("id");
            if (list.get(id) == null) {
                list.put(id, new CategoryItem(rs.getString("title"), id));
            }
        }

        return list;
    }
}
