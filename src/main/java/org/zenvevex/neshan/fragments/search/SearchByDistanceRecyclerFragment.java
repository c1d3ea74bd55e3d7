/*
 * Shows search results as a flat list through a PoiListAdapter built over the pois list.
 * setupViews hands pois to the adapter, so showResults only appends to that same list and then
 * calls c() on the adapter. Batches are not sorted here; they keep their incoming order. Results
 * scoring below half the batch's highest score are dropped.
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

import org.zenvevex.neshan.adapters.search.PoiListAdapter;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.traffic.tehran.R;

public class SearchByDistanceRecyclerFragment extends InnerBaseFragment {

    private PoiListAdapter adapter;
    private ArrayList<POINode> pois;
    private ProgressBar progressBar;
    private FrameLayout errorLayout;
    private Typeface typeface;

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
        // The typeface is loaded before setupErrorView so that the error text gets it.
        typeface = Typeface.createFromAsset(k().getAssets(), l().getString(R.string.font_path));
        RecyclerView resultsList = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        setupErrorView(view);
        pois = new ArrayList<>();
        // The adapter holds this same pois object, so pois must be appended to and never replaced.
        adapter = new PoiListAdapter(k(), pois);
        resultsList.setLayoutManager(new LinearLayoutManager(k()));
        resultsList.setAdapter(adapter);
    }

    private void setupErrorView(View view) {
        errorLayout = (FrameLayout) view.findViewById(R.id.errorFrameLayout);
        ImageView errorImageView = (ImageView) view.findViewById(R.id.errorImageView);
        TextView errorTextView = (TextView) view.findViewById(R.id.errorTextView);
        errorTextView.setTypeface(typeface);

        errorImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }


    public void showResults(ArrayList<POINode> results) {
        // Starting at -1 lets any score above it raise the maximum. An empty batch keeps -1 and
        // skips the filter.
        float maxScore = -1f;
        for(POINode node:results){
            maxScore = node.getScore()>maxScore?node.getScore():maxScore;
        }
        // Keep only results scoring at least half of the best score.
        if(maxScore>0){
            ArrayList<POINode> filterResults= new ArrayList<>();
            float borderScore = (maxScore)/2;
            for(POINode node: results){
                if(node.getScore()>=borderScore){
                    filterResults.add(node);
                }
            }
            // Reassigning the parameter changes only the local reference, not the caller's list.
            results = filterResults;
        }
        pois.addAll(results);
        // No o() or k() check is made here, unlike the grouped fragments; the views are used
        // directly.
        adapter.c();
        progressBar.setVisibility(View.GONE);
        // When maxScore is positive the top result always passes the filter, so results is empty
        // only when the incoming batch was empty.
        if (results.size() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
