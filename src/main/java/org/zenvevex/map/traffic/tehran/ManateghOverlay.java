/*
 * Draws each way loaded from a database table in its own random color. It overrides addWay to set
 * a fill and an outline paint before passing the way to DatabaseWayOverlay.
 */
package org.zenvevex.map.traffic.tehran;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

import org.zenvevex.android.maps.overlay.OverlayWay;
import org.zenvevex.map.overlay.DatabaseWayOverlay;

public class ManateghOverlay extends DatabaseWayOverlay {

	public ManateghOverlay(Context context, String tableName,
			Paint defaultPaintFill, Paint defaultPaintOutline) throws Exception {
		super(context, tableName, defaultPaintFill, defaultPaintOutline);

	}

	@Override
	public void addWay(OverlayWay overlayWay) {

		Random rand = new Random();
		rand.nextInt();
		rand.nextInt();
		rand.nextInt();
		// Each channel falls in 0 to 254, because nextInt(255) excludes its bound. A new Random is
		// made for each way, so colors are not reproducible between runs.
		int red = rand.nextInt(255);
		int green = rand.nextInt(255);
		int blue = rand.nextInt(255);
		Paint fill = new Paint();
		fill.setColor(Color.rgb(red, green, blue));
		// A fill alpha of 55 out of 255 keeps areas mostly see-through. The outline copies the
		// color and uses alpha 150 with a 2-pixel stroke.
		fill.setAlpha(55);

		Paint outlinePaint = new Paint(fill);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAlpha(150);
		outlinePaint.setStrokeWidth(2);
		overlayWay.setPaint(fill, outlinePaint);
		super.addWay(overlayWay);
	}
}
