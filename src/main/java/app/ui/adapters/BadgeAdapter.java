/*
 * RecyclerView adapter for profile badges, each row showing an image loaded through the disk image
 * cache and a title in the app's asset font. Click handling is added only when the hosting
 * ProfileActivity reports it is editable; a click then opens a badge dialog that receives the
 * badge's id, title, description and URL. The context is cast both to ProfileActivity and to
 * FragmentActivity, so it must be both.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.ui.BadgeProfileDialog;
import app.network.ImageCache;
import app.profile.UserProfile;

import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.BadgeViewHolder> {

	public class BadgeViewHolder extends RecyclerView.ViewHolder {

		public final ImageView badgeView;

		public final TextView titleView;

		public BadgeViewHolder(View v) {
			super(v);
			// The font is loaded from assets again for each holder created, using the path stored
			// in the font_path string resource.
			Typeface typeface = Typeface.createFromAsset(BadgeAdapter.getContext(BadgeAdapter.this).getAssets(),
					BadgeAdapter.getContext(BadgeAdapter.this).getResources().getString(R.string.font_path));
			badgeView = (ImageView) v.findViewById(R.id.badgeImageView);
			titleView = (TextView) v.findViewById(R.id.titleTextView);
			titleView.setTypeface(typeface);
		}

		public static TextView getTitleView(BadgeViewHolder holder) {
			return holder.titleView;
		}

	}

	public final Context context;

	public final List<UserProfile.Badge> badges;

	public BadgeAdapter(Context context, List<UserProfile.Badge> badges) {
		this.context = context;
		this.badges = badges;
	}

	@Override
	public void onBindViewHolder(final BadgeViewHolder viewHolder, int position) {
		ImageCache.getDiskCache(context).load(badges.get(position).getUrl()).into(viewHolder.badgeView);
		BadgeViewHolder.getTitleView(viewHolder).setText(badges.get(position).getTitle());

		if (((ProfileActivity) context).isEditable())
			viewHolder.itemView.setOnClickListener(v -> {
				// Reading the adapter position at click time, rather than the position bound
				// earlier, keeps the dialog on the right badge if rows have moved since binding.
				int index = viewHolder.getAdapterPosition();
				BadgeProfileDialog badgeDialog = new BadgeProfileDialog();
				Bundle args = new Bundle();
				args.putInt("id", badges.get(index).getId());
				args.putString("title", badges.get(index).getTitle());
				args.putString("description", badges.get(index).getDescription());
				args.putString("url", badges.get(index).getUrl());
				badgeDialog.setArguments(args);
				badgeDialog.show(((FragmentActivity) context).getSupportFragmentManager().beginTransaction(), "badgeProfile");
			});
	}

	@Override
	public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.row_badge, parent, false);
		return new BadgeViewHolder(v);
	}

	@Override
	public int getItemCount() {
		return badges.size();
	}

	/**
	 * Static accessor the inner holder uses to reach the adapter's context.
	 */
	public static Context getContext(BadgeAdapter adapter) {
		return adapter.context;
	}

}
