/*
 * Shows a popup without a title that describes a selected map feature: its layer name and icon, a
 * title and a description. onCreate loads the layout and gives every TextView in it one typeface,
 * and the title is also enlarged and colored blue. setData then fills the fields, taking the layer
 * text and icon from LayerIcon and splitting the feature name when it contains a dash. A touch
 * that lands outside the dialog's window bounds dismisses it.
 */
package org.zenvevex.map.traffic.tehran;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.zenvevex.android.maps.rendertheme.renderinstruction.FontFamily;
import org.zenvevex.neshan.traffic.tehran.R;

public class InfoDialog extends Dialog {
	private Typeface face2;

	public InfoDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_dialog);
		// face2 has to be assigned before overrideFonts runs, because the tree walk reads it.
		face2 = FontFamily.DEFAULT.toTypeface();
		overrideFonts(findViewById(R.id.info_dialog));
		super.onCreate(savedInstanceState);
	}

	// Replaces Arabic kaf and yeh with their Persian forms before display
	private void settextViewtext(int id, String text) {
		TextView txt = (TextView) findViewById(id);
		String converted = text.replace("\u0643", "\u06a9").replace("\u064a", "\u06cc");
		if (txt != null)
			txt.setText(converted);
	}

	/**
	 * Walks the view tree depth-first, recursing into each ViewGroup and giving each leaf TextView
	 * the face2 typeface. The title view also gets size 15 and blue text.
	 */
	private void overrideFonts(final View view) {
		try {
			if (view instanceof ViewGroup) {

				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(child);
				}
			} else {
				if (view instanceof TextView) {
					if (view.getId() == R.id.textInfoTitle) {
						((TextView) view).setTypeface(face2);
						((TextView) view).setTextSize(15f);
						((TextView) view).setTextColor(Color.BLUE);
					} else if (view.getId() == R.id.textInfoLayer) {
						((TextView) view).setTypeface(face2);
					} else
						((TextView) view).setTypeface(face2);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);

		// A touch outside the dialog closes it
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			this.dismiss();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Needs the dialog to be created first, because every field comes from the layout set in
	 * onCreate. A name such as "A - B" is split at its first dash into title "A" and description
	 * "B", and addr is then unused. Without a dash, the whole name becomes the title and addr
	 * becomes the description.
	 */
	public void setData(String Name, String addr, String layer) {
		Log.v("", "name is:" + Name);
		Log.v("", "layer is:" + layer);
		settextViewtext(R.id.textInfoLayer, LayerIcon.getName(layer));
		findViewById(R.id.info_result_icon).setBackgroundResource(
				LayerIcon.get(layer));
		String title;
		String tozihat;

		if (Name != null && Name.contains("-")) {
			title = Name.substring(0, Name.indexOf('-'));
			tozihat = Name.substring(Name.indexOf('-') + 1);
			Log.v("", "title is:" + title);
			Log.v("", "tozihat is:" + tozihat);
			settextViewtext(R.id.textInfoTitle, title != null ? title.trim()
					: "");
			settextViewtext(R.id.textInfoDesc, tozihat != null ? tozihat.trim()
					: "");

		} else {
			settextViewtext(R.id.textInfoTitle, Name != null ? Name.trim() : "");
			settextViewtext(R.id.textInfoDesc, addr != null ? addr.trim() : "");
		}
	}

}
