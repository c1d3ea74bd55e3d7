/*
 * Binds one category row's views, arrows and layer lists to a click: the constructor captures
 * them, and onClick passes all of them, plus the clicked view, to LayersActivity.toggleCategory,
 * which does the actual expanding or collapsing. The listener keeps no state beyond what it
 * receives at construction.
 */
package app.client.common.actions;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import map.place.GeoLayerRequest;

import org.zenvevex.neshan.activities.LayersActivity;

/**
 * Click on a category title in LayersActivity: expands or collapses that category.
 */
public class CategoryClickListener implements View.OnClickListener {

    public final LayersActivity activity;
    public final LinearLayout layerWrapper;
    public final HashMap<String, List<GeoLayerRequest>> layers;
    public final String category;
    public final RelativeLayout layerWrapperMain;
    public final TextView categoryTitle;
    public final Drawable arrowUpDrawable;
    public final Drawable arrowDownDrawable;

    /**
     * Stores each argument as given; the layers map is the same object the activity passed in, so
     * whatever it holds at click time is what toggleCategory gets.
     */
    public CategoryClickListener(LayersActivity activity, LinearLayout layerWrapper, HashMap<String, List<GeoLayerRequest>> layers, String category, RelativeLayout layerWrapperMain, TextView categoryTitle, Drawable arrowUpDrawable, Drawable arrowDownDrawable) {
        this.activity = activity;
        this.layerWrapper = layerWrapper;
        this.layers = layers;
        this.category = category;
        this.layerWrapperMain = layerWrapperMain;
        this.categoryTitle = categoryTitle;
        this.arrowUpDrawable = arrowUpDrawable;
        this.arrowDownDrawable = arrowDownDrawable;
    }

    @Override
    public void onClick(View view) {
        // Only forwards: every decision, including which of the two arrows to show, is left to
        // toggleCategory.
        activity.toggleCategory(layerWrapper, layers, category, layerWrapperMain, categoryTitle, arrowUpDrawable, arrowDownDrawable, view);
    }
}
