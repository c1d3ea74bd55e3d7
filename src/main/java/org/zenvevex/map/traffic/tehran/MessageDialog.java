/*
 * Shows a message box without a title, holding a title, a body text and a confirm button that
 * dismisses it. onCreate loads the layout and sets the yekan font family on every TextView in it.
 * setData then puts in the message and title, each wrapped in underline tags and parsed as HTML.
 */
package org.zenvevex.map.traffic.tehran;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.zenvevex.android.maps.rendertheme.renderinstruction.FontFamily;
import org.zenvevex.neshan.traffic.tehran.R;

public class MessageDialog extends Dialog {
	private Typeface face;

	public MessageDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);
		face = FontFamily.valueOf("yekan").toTypeface();
		overrideFonts(findViewById(R.id.message_dialog));
		findViewById(R.id.btnconfirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});

		super.onCreate(savedInstanceState);
	}

	/**
	 * The text goes inside HTML underline tags, so any markup it contains is also parsed. If the
	 * view is missing, the text is only logged.
	 */
	private void settextViewtext(int id, String text) {
		TextView txt = (TextView) findViewById(id);
		if (txt != null)
			txt.setText(Html.fromHtml("<u>" + text + "</u>"));
		else
			Log.d("xx", "nullll:????" + text);

	}

	private void overrideFonts(final View view) {
		try {
			if (view instanceof ViewGroup) {

				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(child);
				}
			} else {
				if (view instanceof TextView)
					((TextView) view).setTypeface(face);

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Needs the dialog to be created first, since both views come from the layout set in onCreate.
	 */
	public void setData(String msg, String msgTitle) {
		settextViewtext(R.id.textInfo, msg);
		settextViewtext(R.id.title, msgTitle);
	}

}
