/*
 * Builds the layer-picking step of the add-point flow from the local SQL database. onCreateView
 * picks one of two views by the activity's type. Type 12 shows a flat list from loadGroups. Any
 * other type shows a category spinner backed by loadCategories, and choosing a category refills
 * the layer list with that category's children. Picking a layer in either view stores its id on
 * AddPointActivity and moves the pager to the previous index. The spinner's last choice is kept in
 * shared preferences and restored when the view is rebuilt.
 */
package app.addpoint.metadata;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import app.addpoint.ui.CategoryAdapter;
import app.data.ServiceFactory;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class AddPointStep1Fragment extends AddPointBaseFragment {

    /**
     * categoryAdapter feeds the spinner. groupAdapter feeds the layer list and is cleared and
     * refilled on each category change.
     */
    public CategoryAdapter categoryAdapter, groupAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The toolbar title changes only when the page becomes visible while attached to an
        // AddPointActivity, so a call made before attachment is a no-op.
        if (isVisibleToUser && getActivity() != null && isAdded() && getActivity() instanceof AddPointActivity) {
            if (((AddPointActivity) getActivity()).getToolbar() != null) {
                ((AddPointActivity) getActivity()).getToolbar().setTitle(getStepTitle());
            }
        }
    }

    public final Map<Integer, CategoryAdapter.Category> loadCategories() throws SQLException {
        // LinkedHashMap keeps the query's ordering, so categories follow category.order and each
        // child list follows the link table's order.
        Map<Integer, CategoryAdapter.Category> categoryAdapterMap = new LinkedHashMap<>();

        Connection dbHelper = ServiceFactory.getConnection(getActivity());
        Statement stmt = dbHelper.createStatement();

        ResultSet rs = stmt.executeQuery("SELECT category.id as cat_id, category.name as cat_name,layers.id as layer_id,layers.title as layer_name from layers\n" +
                "join layers_categories as cl on (layers.id=cl.layer_id)\n" +
                "join category on(cl.category_id=category.id)\n" +
                " where isGamification =1 and category.id<1000\n" +
                "order by category.`order`,cl.`order` ");
        // Each row pairs one layer with one category. The first row for a category creates its
        // entry, and every row appends its layer as a child. Rows (5,A,101), (5,A,102), (7,B,201)
        // give category A with layers 101 and 102, then B with 201.
        while (rs.next()) {
            int cat_id = rs.getInt("cat_id");
            if (categoryAdapterMap.get(cat_id) == null) {
                categoryAdapterMap.put(cat_id, new CategoryAdapter.Category(rs.getString("cat_name"), cat_id));
            }
            categoryAdapterMap.get(cat_id).children.add(new CategoryAdapter.Category(rs.getString("layer_name"), rs.getInt("layer_id")));
        }

        return categoryAdapterMap;
    }

    public final Map<Integer, CategoryAdapter.Category> loadGroups() throws SQLException {
        Map<Integer, CategoryAdapter.Category> groupAdapterMap = new LinkedHashMap<>();

        Connection dbHelper = ServiceFactory.getConnection(getActivity());
        Statement stmt = dbHelper.createStatement();

        // Only layers with ids from 30000 to 30999 qualify. Each becomes a childless entry, and a
        // repeated id keeps its first title.
        ResultSet rs = stmt.executeQuery("SELECT id, title from layers where id>=30000 and id<31000");
        while (rs.next()) {
            int cat_id = rs.getInt("id");
            if (groupAdapterMap.get(cat_id) == null) {
                groupAdapterMap.put(cat_id, new CategoryAdapter.Category(rs.getString("title"), cat_id));
            }
        }

        return groupAdapterMap;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        try {
            // Type 12 shows only the group list, without the category spinner
            if (((AddPointActivity) getActivity()).getType() != 12) {
                // The types differ only in which view is built; both raise SQLException when the
                // database query fails.
                return buildSpinnerView(inflater);
            } else {
                return buildGroupOnlyView(inflater);
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        // A database error leaves the page with an empty placeholder view instead of crashing.
        return new View(getActivity());
    }

    @NonNull
    public final View buildGroupOnlyView(LayoutInflater inflater) throws SQLException {
        View view = inflater.inflate(R.layout.fragment_add_point_step_1, null);
        ListView groupListView = view.findViewById(R.id.groupListView);
        // The category row is hidden so only the layer list is visible in this mode.
        view.findViewById(R.id.categoryLinearLayout).setVisibility(View.GONE);

        Map<Integer, CategoryAdapter.Category> groupAdapterMap = loadGroups();

        groupAdapter = new CategoryAdapter(getActivity());
        groupAdapter.addAll(groupAdapterMap.values());

        groupListView.setAdapter(groupAdapter);
        // Tapping a layer records its id as the chosen layer and animates the pager one index
        // down.
        groupListView.setOnItemClickListener((parent, view1, position, id) -> {
            ((AddPointActivity) getActivity()).setLayerId(groupAdapter.getItem(position).id);
            ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
        });
        return view;
    }

    @NonNull
    public final View buildSpinnerView(LayoutInflater inflater) throws SQLException {
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));

        View view = inflater.inflate(R.layout.fragment_add_point_step_1, null);
        TextView categoryTextView = view.findViewById(R.id.categoryTextView);
        Spinner categorySpinner = view.findViewById(R.id.categorySpinner);
        ListView groupListView = view.findViewById(R.id.groupListView);

        categoryTextView.setTypeface(typeFace);
        // Tapping the label opens the spinner's dropdown, so the text acts as part of the control.
        categoryTextView.setOnClickListener(v -> categorySpinner.performClick());

        Map<Integer, CategoryAdapter.Category> categoryAdapterMap = loadCategories();

        categoryAdapter = new CategoryAdapter(getActivity());
        categoryAdapter.addAll(categoryAdapterMap.values());

        // Starts empty; it is filled only when the spinner reports a selection.
        groupAdapter = new CategoryAdapter(getActivity());

        // Defaults to 1 when nothing is stored. It is applied at the end through setSelection,
        // which fires the listener below and fills the layer list.
        int current = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("add_point_category_selected", 1);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Persists the selected row id, then looks up the category at that id in
                // categoryAdapter and swaps the list contents for its children.
                getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("add_point_category_selected", (int) id).apply();
                groupAdapter.clear();
                groupAdapter.addAll(categoryAdapter.getItem((int) id).children);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener((parent, view1, position, id) -> {
            ((AddPointActivity) getActivity()).setLayerId(groupAdapter.getItem(position).id);
            ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
        });
        // Set after both adapters and listeners are attached, so the restored category's layers
        // reach groupAdapter through the listener.
        categorySpinner.setSelection(current);
        return view;
    }

    public String getStepTitle() {
        return getString(R.string.add_step_1_title);
    }
}
