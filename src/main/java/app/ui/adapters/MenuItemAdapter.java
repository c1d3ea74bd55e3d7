/*
 * List adapter that draws MenuItem entries as rows with a title and an icon; entries arrive later
 * through ArrayAdapter's add methods.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.model.MenuItem;
import org.zenvevex.neshan.traffic.tehran.R;

import app.map.TypefaceHelper;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

	public Context context;

	public MenuItemAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Fonts and the gray icon tint are applied only when a row is first inflated. A recycled
		// view already has them, so binding just updates the text and icon.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_image_selection_popup, parent, false);
			TypefaceHelper.applyFontsToViews(context, (ViewGroup) convertView);
			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
			iconImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
		}

		TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
		// The entry at this position supplies both the title text and the drawable resource id.
		titleTextView.setText(getItem(position).title);
		iconImageView.setImageResource(getItem(position).resId);

		return convertView;
	}
}
