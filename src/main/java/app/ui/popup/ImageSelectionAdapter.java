/*
 * List adapter for a short choice popup: the string items fill the titles, and the icon depends
 * only on position.
 */
package app.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.traffic.tehran.R;

public class ImageSelectionAdapter extends ArrayAdapter<String> {

	public Typeface typeface;

	public ImageSelectionAdapter(Context context, Typeface typeface) {
		super(context, 0);
		this.typeface = typeface;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The gray tint and typeface are set only when a row is first inflated, since a recycled
		// row already carries both.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_image_selection_popup, parent, false);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
			iconImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			titleTextView.setTypeface(typeface);
		}

		TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
		titleTextView.setText(getItem(position));
		// With items at positions 0 and 1, row 0 gets ic_camera_white and row 1 gets
		// ic_photo_white, as does every later row.
		if (position == 0)
			iconImageView.setImageResource(R.drawable.ic_camera_white);
		else
			iconImageView.setImageResource(R.drawable.ic_photo_white);

		return convertView;
	}
}
