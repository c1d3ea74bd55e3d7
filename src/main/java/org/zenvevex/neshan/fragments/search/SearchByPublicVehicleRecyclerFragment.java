/*
 * Groups search results by POI category, like the category fragment but with no sorting or score
 * filtering. setupViews creates the pois and groups lists and binds the views, and must run before
 * showResults. Each showResults call appends the whole batch to pois, rebuilds every group from
 * all pois so far, and sets a new PoiGroupAdapter on the RecyclerView.
 */
package org.zenvevex.neshan.fragments.search;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.a.a.c.a_2;
import org.zenvevex.neshan.adapters.search.PoiGroup;
import org.zenvevex.neshan.adapters.search.PoiGroupAdapter;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.traffic.tehran.R;

public class SearchByPublicVehicleRecyclerFragment extends InnerBaseFragment {

    private RecyclerView resultsList;
    private ArrayList<POINode> pois;
    private ProgressBar progressBar;
    private FrameLayout errorLayout;
    private Typeface typeface;
    private List<a_2> groups;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        // The typeface is loaded before setupErrorView so the error text gets it.
        typeface = Typeface.createFromAsset(k().getAssets(), l().getString(R.string.font_path));
        resultsList = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        setupErrorView(view);
        pois = new ArrayList<>();
        groups = new ArrayList<>();
        resultsList.setLayoutManager(new LinearLayoutManager(k()));
    }

    private void setupErrorView(View view) {
        errorLayout = (FrameLayout) view.findViewById(R.id.errorFrameLayout);
        ImageView errorImageView = (ImageView) view.findViewById(R.id.errorImageView);
        TextView errorTextView = (TextView) view.findViewById(R.id.errorTextView);
        errorTextView.setTypeface(typeface);

        // SRC_ATOP tints the icon's opaque pixels gray and keeps its alpha.
        errorImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }

    // Puts every POI into the group of its category, creating the group when it is missing.
    private void groupPois() {
        for (int i = 0; i < pois.size(); i++) {
            int cat = pois.get(i).getCategoryId();
            // Both branches create a group when none matches. Category ids 7, 7, 2 give [p0, p1]
            // and then [p2], in order of first appearance.
            if (groups.size() != 0) {
                int j = 0;
                for (j = 0; j < groups.size(); j++) {
                    // The cast relies on groupPois adding only PoiGroup objects to groups.
                    PoiGroup group = (PoiGroup) groups.get(j);

                    if (group.getCategoryId() == cat) {
                        group.a().add(pois.get(i));
                        break;
                    }
                }
                // j reaches groups.size() only when no break occurred, meaning no existing group
                // had this category id.
                if (j == groups.size()) {
                    ArrayList<POINode> list = new ArrayList<>();
                    list.add(pois.get(i));
                    // Concatenating with "" turns a null category name into the text "null".
                    PoiGroup group = new PoiGroup(list, pois.get(i).getCategoryId(), ""+pois.get(i).getCategoryName(), pois.get(i).getCategoryIcon());
                    groups.add(group);
                }
            } else {
                ArrayList<POINode> list = new ArrayList<>();
                list.add(pois.get(i));
                PoiGroup group = new PoiGroup(list, pois.get(i).getCategoryId(),""+pois.get(i).getCategoryName(), pois.get(i).getCategoryIcon());
                groups.add(group);
            }
        }
    }

    public void showResults(ArrayList<POINode> results) {
        // When o() is false or k() is null, the method returns before touching any field or view.
        if (!o() || k() == null)
            return;

        // Every result is kept: there is no score filter, and batches accumulate across calls.
        pois.addAll(results);
        // groups is cleared so that regrouping the whole pois list does not duplicate entries.
        groups.clear();
        groupPois();
        // A fresh adapter is created over the rebuilt groups on each call.
        PoiGroupAdapter groupAdapter = new PoiGroupAdapter(k(), groups);
        resultsList.setAdapter(groupAdapter);
        progressBar.setVisibility(View.GONE);
        // The error view appears only when this batch is empty and is never hidden here.
        if (results.size() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
