/*
 * Shows search results as a flat list backed by a PoiListAdapter over the pois list. showResults
 * copies each batch and sorts it with RegionScoreComparator. It drops results under half the first
 * element's score, appends the rest to pois, and calls c() on the adapter. setupViews must run
 * first, from onCreateView, because it creates pois, the adapter and the views that showResults
 * uses.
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
import java.util.Collections;
import java.util.List;

import org.zenvevex.neshan.adapters.search.PoiListAdapter;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.traffic.tehran.R;

public class SearchByRegionRecyclerFragment extends InnerBaseFragment {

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
        // The typeface is loaded before setupErrorView so the error text gets it.
        typeface = Typeface.createFromAsset(k().getAssets(), l().getString(R.string.font_path));
        RecyclerView resultsList = (RecyclerView) view.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        setupErrorView(view);
        pois = new ArrayList<>();
        // The adapter keeps this pois object, so later results must be appended to it rather than
        // assigned as a new list.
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
        // The copy keeps the caller's list in its original order when sorting.
        List<POINode> list = new ArrayList<>(results);
        Collections.sort(list, new RegionScoreComparator(this));
        // Keep only results scoring at least half of the best score.
        if(list.size()>0){
            float score = list.get(0).getScore();
            // Filtering needs a positive first score. With a first score of 6 the border is 3, so
            // a 3 stays and a 2.9 is dropped; zero or negative keeps all.
            if(score>0){
                List<POINode> filterList= new ArrayList<>();
                float borderScore = (score)/2;
                for(POINode node: list){
                    if(node.getScore()>=borderScore){
                        filterList.add(node);
                    }
                }
                list = filterList;
            }
        }

        // New results are appended after any earlier batches, so each batch stays sorted only
        // within itself.
        pois.addAll(list);
        adapter.c();
        progressBar.setVisibility(View.GONE);
        // The check uses the unfiltered results, so the error view appears only when the incoming
        // batch was empty.
        if (results.size() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
