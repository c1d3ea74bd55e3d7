/*
 * Shows grave search results in a RecyclerView. Each bind fills a name and up to three detail
 * lines, first restoring the visibility and layout an earlier bind may have changed, then hiding
 * the dafn-date and father-name lines for items that lack them. Tapping a row asks MainActivity2
 * to close the routing search and show that grave's details.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.ixlafen.ui.RoutingSearchFragment;
import app.map.AnimationHelper;
import app.map2.Grave;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class GraveAdapter extends RecyclerView.Adapter<GraveAdapter.GraveViewHolder> {
    public final Context context;
    public final ArrayList<Grave> items;

    /**
     * Inner, not static, so it can read the adapter's context to load the typeface; each holder
     * loads it anew.
     */
    public class GraveViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView1;
        public final TextView descriptionView2;
        public final TextView descriptionView3;
        /**
         * The first detail line's layout params as inflated, reapplied on each bind to undo the
         * widened params.
         */
        private final ViewGroup.LayoutParams defaultParams1;

        public GraveViewHolder(View itemView) {
            super(itemView);
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
            this.titleView = itemView.findViewById(R.id.titleTextView);
            this.descriptionView1 = itemView.findViewById(R.id.descriptionTextView1);
            this.descriptionView2 = itemView.findViewById(R.id.descriptionTextView2);
            this.descriptionView3 = itemView.findViewById(R.id.descriptionTextView3);
            this.defaultParams1 = this.descriptionView1.getLayoutParams();
            this.titleView.setTypeface(typeface);
            this.descriptionView1.setTypeface(typeface);
            this.descriptionView2.setTypeface(typeface);
            this.descriptionView3.setTypeface(typeface);
        }
    }

    public GraveAdapter(Context context, ArrayList<Grave> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public GraveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_search_grave, parent, false);
        return new GraveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GraveViewHolder holder, int position) {

        // Read from the holder rather than the position argument; the same index is used for every
        // lookup in this bind.
        final int i = holder.getAdapterPosition();
        holder.titleView.setText(this.items.get(i).getFullName());

        // Full width with weight 2, given to the first line only when the dafn-date line is
        // hidden, so it takes up the freed space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2);
        holder.descriptionView2.setVisibility(View.VISIBLE);
        holder.descriptionView3.setVisibility(View.VISIBLE);
        holder.descriptionView1.setLayoutParams(holder.defaultParams1);
        // The father-name view has a row of its own, so hiding it widens nothing. Visibility and
        // layout are restored above, so a recycled holder shows items that have the value.
        if (TextUtils.isEmpty(this.items.get(i).getFatherName())) {
            holder.descriptionView3.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(this.items.get(i).getDafnDate())) {
            holder.descriptionView2.setVisibility(View.GONE);
            holder.descriptionView1.setLayoutParams(params);
        }

        holder.descriptionView1.setText(context.getResources().getString(R.string.block_row_plot_list_info,
                this.items.get(i).getBlock(), this.items.get(i).getRow(), this.items.get(i).getPlot()));
        // Lines are filled even when hidden; visibility alone decides whether they show.
        holder.descriptionView2.setText(context.getResources().getString(R.string.dafn_date_info, this.items.get(i).getDafnDate()));
        holder.descriptionView3.setText(context.getResources().getString(R.string.father_name_list_info, this.items.get(i).getFatherName()));

        holder.itemView.setOnClickListener(v ->
        {
            // Position is read at click time, so the item matches the row's current place after
            // the list shifts; the context must be a MainActivity2 or the casts throw, and search
            // is closed before the detail is shown.
            Grave item = items.get(holder.getAdapterPosition());
            ((MainActivity2) context).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));

            ((MainActivity2)context).showGraveDetail(item);

        });
        // Runs on every bind, so rows animate again each time they scroll back into view.
        AnimationHelper.animate(holder.itemView, 4, 300, new OvershootInterpolator());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
