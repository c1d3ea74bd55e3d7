/*
 * Builds the sliding layers panel from the local database and passes layer toggles on to a
 * listener. initLayersPanel reads each category in id order and inflates a group row titled with
 * the category name. Under it, it adds one row per layer of that category, tags each row with a
 * LayerInfo and keeps it in viewsArchive by layer id. Tapping a row, or calling clickLayer with
 * its id, flips the enabled flag of the row's checkbox image and reports the layer and its
 * previous flag to the OnLayerActiveChange callback. The panel also makes the settings header open
 * the Setting screen and applies the bundled typeface to the header texts.
 */
package org.zenvevex.map.traffic.tehran;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.IOException;

import org.zenvevex.map.utils.WKBParser;
import org.zenvevex.map.utils.database.DatabaseAdapter;
import org.zenvevex.neshan.Factory;
import org.zenvevex.neshan.traffic.tehran.R;

public class Layers {
	/**
	 * Rows are keyed by layer id so that clickLayer can find them; a repeated id keeps only the
	 * last row put.
	 */
	SparseArray<View> viewsArchive = new SparseArray<View>();
	private View.OnClickListener layerClick = new View.OnClickListener() {

		// The enabled flag of the checkbox image holds the row's state. The listener receives the
		// value from before the flip.
		@Override
		public void onClick(View view) {
			boolean old = view.findViewById(R.id.slide_checkboximg)
					.isEnabled();
			view.findViewById(R.id.slide_checkboximg).setEnabled(!old);
			changedLayerStatus.onStateChange((LayerInfo) view.getTag(),
					old);

		}
	};
	private AQuery aq;
	Typeface face;
	private OnLayerActiveChange changedLayerStatus;

	Layers(AQuery aq, OnLayerActiveChange activeLayerChanged) {
		this.aq = aq;
		Context context = aq.getContext();
		face = Typeface
				.createFromAsset(aq.getContext().getAssets(), "BYekan.ttf");
		changedLayerStatus = activeLayerChanged;

	}

	public void initLayersPanel() {
		try {

			// Passing null relies on Config having already been created with the activity, since
			// getInstance uses its argument only on the first call.
			DatabaseAdapter db = Factory.getInstance(Config.getInstance(null))
					.getDataBase(aq.getContext());

			ViewGroup holder = (ViewGroup) aq.find(R.id.slide_layers_holder)
					.getView();
			// Column 0 is read as the category id, which selects that category's layers, and
			// column 1 as its title.
			final Cursor res = db
					.query("select * from   categories  order by id ");
			res.moveToFirst();
			while (!res.isAfterLast()) {

				View group_holder = aq.inflate(null, R.layout.expand_layer_group_row, null);

				TextView group_txt = (TextView) group_holder
						.findViewById(R.id.slide_group_title);
				group_txt.setText(res.getString(1));
				group_txt.setTypeface(face);
				Cursor layerCursor = db
						.query("select * from layers where category_id="
								+ res.getInt(0));
				ViewGroup container = (ViewGroup) group_holder
						.findViewById(R.id.slide_layer_container);
				layerCursor.moveToFirst();
				while (!layerCursor.isAfterLast()) {
					Log.d("ll", layerCursor.getString(1) + ":" + res.getInt(0));
					// Columns of the layer row used here: 0 is the id, 1 is the displayed title, 2
					// is passed first to LayerInfo, and 3 is the geometry kind. Only the exact
					// text "point" gives Point; any other value gives Polygon.
					final WKBParser.GeoType type = layerCursor.getString(3).compareTo(
							"point") == 0 ? WKBParser.GeoType.Point : WKBParser.GeoType.Polygon;
					final LayerInfo info = new LayerInfo(layerCursor
							.getString(2), type, layerCursor.getString(1),
							layerCursor.getInt(0));
					View layer_holder = aq.inflate(null, R.layout.expand_layer_row, null);

					TextView layer_txt = (TextView) layer_holder
							.findViewById(R.id.slide_layer_title);
					layer_txt.setText(layerCursor.getString(1));
					layer_txt.setTypeface(face);
					// Every row starts in the enabled state.
					layer_holder.findViewById(R.id.slide_checkboximg)
							.setEnabled(true);
					if (layerCursor.isFirst()) {

					}
					layer_holder.setTag(info);
					layer_holder.setOnClickListener(layerClick);
					viewsArchive.put(info.getId(), layer_holder);
					View seprator = aq.inflate(null,
							R.layout.expand_layer_seprator, null);
					// A separator goes before each layer row and one more after the last, so a
					// category with n layers gets n+1 separators.
					container.addView(seprator);
					container.addView(layer_holder);
					layerCursor.moveToNext();
				}
				View seprator = aq.inflate(null, R.layout.expand_layer_seprator,
						null);
				container.addView(seprator);
				holder.addView(group_holder);
				((AQuery) aq.id(R.id.setting_header_layout))
						.clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								aq
										.getContext()
										.startActivity(
												new Intent(aq.getContext(),
														Setting.class));
							}
						});
				((AQuery) aq.id(R.id.setting_header_title)).typeface(face);
				((AQuery) aq.id(R.id.setting_layers_title)).typeface(face);
				res.moveToNext();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public View getViewByLayerId(int id) {
		return viewsArchive.get(id);
	}

	/**
	 * Acts as a tap on the layer's row; an id with no row is ignored.
	 */
	public void clickLayer(int id) {

		View view = getViewByLayerId(id);
		Log.d("low", "vieeeeeeeeeeeeeeeeeeeeee:" + id + ":" + view);
		if (view != null) {
			layerClick.onClick(view);
		}

	}
}
