/*
 * List adapter for release-note entries, where each item's type picks a header, separator or child
 * row layout. Rows other than separators get the asset font, description text parsed as HTML, and
 * an icon chosen by type. Every row is disabled for clicks.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.model.gson.WhatsNewType;
import org.zenvevex.neshan.traffic.tehran.R;

public class WhatsNewAdapter extends ArrayAdapter<WhatsNewSubItem> {

	public Typeface typeface;

	public WhatsNewAdapter(Context context, List<WhatsNewSubItem> items) {
		super(context, 0);
		addAll(items);
		typeface = Typeface
				.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v;
		// A fresh view is inflated on every call, so a recycled view with a different layout is
		// never reused here.
		if (getItem(position).type == WhatsNewType.Main)
			v = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_header, parent, false);
		else if (getItem(position).type == WhatsNewType.Separator)
			v = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_separator, parent, false);
		else
			v = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_child, parent, false);

		if (getItem(position).type != WhatsNewType.Separator) {
			TextView tv = (TextView) v.findViewById(R.id.tv);
			ImageView iv = (ImageView) v.findViewById(R.id.iv);

			tv.setTypeface(typeface);
			tv.setText(Html.fromHtml(getItem(position).desc));

			// Main rows keep their layout's icon and only tint it with the theme color, mutated so
			// the tint stays on this row; the other three types swap in their own drawable.
			switch (getItem(position).type) {
			case Main:
				iv.getDrawable().mutate().setColorFilter(getContext().getResources().getColor(R.color.theme_color),
						PorterDuff.Mode.SRC_ATOP);
				break;
			case NewFeature:
				iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_star_yellow_700_18dp));
				break;
			case BugFix:
				iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bug_report_black_18dp));
				break;
			case Optimization:
				iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_settings_black_18dp));
				break;
			}
		}

		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false makes every row unselectable, so the list is for display only.
		return false;
	}
}
