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

import d.k.a.d_2;

import java.util.List;

import app.ui.BadgeProfileDialog;
import app.network.ImageCache;
import app.profile.UserProfile;

import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class BadgeAdapter extends RecyclerView.g_2<BadgeAdapter.BadgeViewHolder> {

	public class BadgeViewHolder extends RecyclerView.d0 {

		public final ImageView badgeView;

		public final TextView titleView;

		public BadgeViewHolder(View v) {
			super(v);
			// A new font is created from assets for every view holder.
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
	public void b(final BadgeViewHolder viewHolder, int position) {
		// The image is loaded from the badge URL on each bind, so a recycled row gets the image
		// for its new badge.
		ImageCache.getDiskCache(context).a(badges.get(position).getUrl()).a(viewHolder.badgeView);
		BadgeViewHolder.getTitleView(viewHolder).setText(badges.get(position).getTitle());

		// The click listener is attached only when the profile is editable.
		if (((ProfileActivity) context).isEditable())
			viewHolder.a.setOnClickListener(v -> {
				// The index is read at click time, and the badge fields are copied into the dialog
				// arguments.
				int index = viewHolder.g();
				BadgeProfileDialog badgeDialog = new BadgeProfileDialog();
				Bundle args = new Bundle();
				args.putInt("id", badges.get(index).getId());
				args.putString("title", badges.get(index).getTitle());
				args.putString("description", badges.get(index).getDescription());
				args.putString("url", badges.get(index).getUrl());
				badgeDialog.m(args);
				// The dialog is shown under the tag "badgeProfile".
				badgeDialog.a(((d_2) context).g().a(), "badgeProfile");
			});
	}

	@Override
	public BadgeViewHolder b(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.row_badge, parent, false);
		return new BadgeViewHolder(v);
	}

	@Override
	public int a() {
		return badges.size();
	}

	public static Context getContext(BadgeAdapter adapter) {
		return adapter.context;
	}

}
