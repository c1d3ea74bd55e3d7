/*
 * Lists GamePoint search results with a title, an address line, a type icon and a distance column.
 * onBindViewHolder picks the distance text by case: blank for highway or street labels and the
 * mahalat type, the Here string resource for weight 0 or from 3000000 up, otherwise a figure
 * rounded up to a multiple of 50. Tapping a row starts point submission only when the host is
 * AddPointActivity.
 */
package app.search;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.core.ActivityNavigator;
import app.map.AnimationHelper;
import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> {

	public final Context context;
	public final ArrayList<GamePoint> items;

	public PlaceAdapter(Context context, ArrayList<GamePoint> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = View.inflate(context, R.layout.row_search_by_distance, null);
		return new PlaceViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final PlaceViewHolder holder, int position) {

		final int p = position;
		holder.titleView.setText(this.items.get(position).getDisplayName());
		// A null address gives an empty line; otherwise the trimmed address is shown unless it
		// equals one of two fixed place names, which also give an empty line.
		if (this.items.get(position).getAddress() == null)
			holder.descriptionView.setText("");
		else {
			if (this.items.get(position).getAddress().trim().compareTo("مشهد") == 0 || this.items.get(position).getAddress().trim().compareTo("مشهد مقدس") == 0){
					holder.descriptionView.setText("");
			}else
				holder.descriptionView.setText(this.items.get(position).getAddress().trim());
		}
		holder.iconView.setImageDrawable(LayerHelper.getLayerDrawable(context, items.get(position).getType()));


		// Label is compared for highway and street, but type for mahalat; these rows show no
		// distance.
		if ("highway".equals(items.get(position).getLabel()) || "street".equals(items.get(position).getLabel())
				|| "mahalat".equals(items.get(position).getType())) {
			holder.distanceView.setText("");
			holder.unitView.setVisibility(View.GONE);
		} else if (this.items.get(position).getWeight() == 0 || this.items.get(position).getWeight() >= 3000000) {
			holder.distanceView.setText(context.getString(R.string.Here));
			holder.unitView.setVisibility(View.GONE);
		} else {
			// Rounded up first, so 50.2 becomes 51 and lands in the rounding branch.
			int numericWeight = (int) Math.ceil(this.items.get(position).getWeight());

			if (numericWeight > 50) {
				// Round up to the next multiple of 50
				numericWeight--;
				// Decrementing first keeps exact multiples in place: 120.3 gives 121, then 120,
				// then 120 - 20 + 50 = 150; 100 gives 99, then 99 - 49 + 50 = 100.
				numericWeight = numericWeight - (numericWeight % 50) + 50;
				String weight = String.valueOf(numericWeight);

				holder.unitView.setText(context.getString(R.string.meter));
				holder.distanceView.setText(String.format("%s م", weight));
			} else if (numericWeight > -1) {
				// Covers ceilings from 0 to 50, such as 30.4 becoming 31; a ceiling below 0 hides
				// both distance views.
				holder.distanceView.setText(context.getString(R.string.AroundHere));
				holder.unitView.setVisibility(View.GONE);
			} else {
				holder.distanceView.setVisibility(View.GONE);
				holder.unitView.setVisibility(View.GONE);
			}
			holder.unitView.setVisibility(View.GONE);
		}
		holder.itemView.setOnClickListener(v ->
		{
			GamePoint item = items.get(p);
			// Taps outside AddPointActivity do nothing.
			if(context instanceof AddPointActivity)
			{
				ActivityNavigator.startPointSubmissionForResult((AppCompatActivity) context, item.getPointId());
			}
		});
		AnimationHelper.animate(holder.itemView, 2, 200, new OvershootInterpolator());

	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	public class PlaceViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView descriptionView;
		public final TextView distanceView;
		public final TextView unitView;
		public final ImageView iconView;

		public PlaceViewHolder(View itemView) {
			super(itemView);
			// Each holder loads the typeface from assets itself, through the adapter's context.
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
			this.titleView = itemView.findViewById(R.id.titleTextView);
			this.descriptionView = itemView.findViewById(R.id.descriptionTextView);
			this.distanceView = itemView.findViewById(R.id.distanceTextView);
			this.unitView = itemView.findViewById(R.id.unitTextView);
			this.iconView = itemView.findViewById(R.id.iconImageView);
			this.titleView.setTypeface(typeface);
			this.descriptionView.setTypeface(typeface);
			this.distanceView.setTypeface(typeface);
			this.unitView.setTypeface(typeface);
		}
	}
}
