/*
 * Lets the user drag markers on the map. On touch-down, a hit marker is taken out of the overlay
 * and shown as a floating image in a layout added to the map's grandparent. Touch-moves shift that
 * image, and touch-up turns the release point into a new GeoPoint and adds the item back. Field
 * state holds the dragged item and its offsets from one touch event to the next.
 */
package org.zenvevex.map.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.zenvevex.android.maps.MapView;
import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.core.GeoPoint;

public class DraggableArrayItemizeOverlay extends ArrayItemizedOverlay implements  ITouchableOverlay{
	
	private OverlayItem inDrag = null;
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	private int xBiasOffset = 0;
	private int yBiasOffset = 0;
	int imageCenterOfssetX;
	int imageCenterOfssetY;
	RelativeLayout dragImage;
	private Drawable marker;
	public DraggableArrayItemizeOverlay(Drawable defaultMarker) {
		super(defaultMarker);
		marker=defaultMarker;
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		boolean result = false;

		// The drag image is created on the first touch event only. The map's grandparent must be a
		// RelativeLayout, or the cast fails.
		if (dragImage == null) {
			dragImage = new RelativeLayout(mapView.getContext());
			
			RelativeLayout v = (RelativeLayout) mapView.getParent().getParent();
			v.addView(dragImage);
		}
		
		float dpi=mapView.getContext().getResources().getDisplayMetrics().density;
		
		if (action == MotionEvent.ACTION_DOWN) { // start drag

			// extra pixels on each side caused by the map's scale factor
			int  tx=(int) ((((MapView) mapView).scaleFactor-1.0F) / 2.0F * mapView.getWidth());
			// With scaleFactor 1.5 and a width of 400, tx is (0.5 / 2) * 400 = 100. The touch
			// point moves by that much so it lines up with the projected marker pixels.
			int ty= (int) ((((MapView) mapView).scaleFactor-1.0F) / 2.0F * mapView.getHeight());
			x =x +  tx;
			y =y +  ty;
			
			for (int i = 0; i < size(); i++) {
				OverlayItem item = createItem(i);
				Point p = new Point(0, 0);
				mapView.getProjection().toPixels(item.getPoint(), p); // marker's point on the screen
				Drawable marker = item.getMarker();
				if (marker == null) {
					marker = this.marker; // use the default marker
				}
				
				if (marker != null && hitTest(item, marker, x - p.x, y - p.y)) {
					Rect bounds=marker.getBounds();
					imageCenterOfssetX=bounds.width()>>1;
					imageCenterOfssetY=bounds.height();
					result = true;
					inDrag = item;
					removeItem(inDrag);
					populate();
					
					dragImage.setBackgroundDrawable(marker);
					// The touch offsets are zeroed before positioning, so the image first appears
					// right at the marker. The real offsets are set just after.
					xDragTouchOffset = 0;
					yDragTouchOffset = 0;
					setDragImagePosition(p.x-tx, p.y-ty, dpi);
					dragImage.setVisibility(View.VISIBLE); // Drawn the first time
															

					xDragTouchOffset = x - p.x;
					// Later moves pass raw coordinates, so x minus this offset gives p.x - tx plus
					// the finger's movement. This keeps the image where the finger grabbed it.
					yDragTouchOffset = y - p.y;
					break;
				}
			}
		} // end action_down
		else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
			setDragImagePosition( x, y, dpi);
			result = true;
		} else if (action == MotionEvent.ACTION_UP && inDrag != null) {
			dragImage.setVisibility(View.GONE);
			GeoPoint pt = ((MapView) mapView).getProjection().fromPixels(x - xDragTouchOffset,
					y - yDragTouchOffset);
			inDrag.setPoint(pt);
			if (inDrag.getMarker() != null) {
				// The marker's bounds are set again so it is anchored at its bottom center.
				inDrag.setMarker(boundCenterBottom(inDrag.getMarker()));
			}
			addItem(inDrag);
			populate();
			inDrag = null;
			result = true;
		}
		return result;
	}

	/**
	 * The left margin is x minus the touch offset and half the marker width, plus the bias scaled
	 * by density. The layout params must be RelativeLayout params.
	 */
	private void setDragImagePosition(int x, int y, float dpi) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
		int tmpX=(int) (x - xDragTouchOffset -
				xDragImageOffset+xBiasOffset*dpi);
		int tmpY=(int) (y - yDragTouchOffset -
				yDragImageOffset+yBiasOffset*dpi);

		lp.setMargins(tmpX,
				tmpY, 0, 0);
			
			
		dragImage.setLayoutParams(lp);
	}

	protected boolean hitTest(OverlayItem overlayItem, Drawable drawable,
			int x, int y) {

		
		Rect bounds = drawable.getBounds();
		
		// The bounds are scaled to a 50-pixel box. For left -20 with width 40 and top -60 with
		// height 60, the box runs from (-25, -50) to (25, 0).
		int newLeft=(int)(((double)(bounds.left)/(double)bounds.width())*50);
		int newTop=(int)(((double)(bounds.top)/(double)bounds.height())*50);
		Rect newRect=new Rect(newLeft, newTop,newLeft+50,newTop+50);
		
		// These offsets are set on every test, hit or miss. The hit marker is the last one tested
		// before the loop breaks, so its values are the ones used.
		xDragImageOffset = bounds.width() >> 1; // half of bounds.width()
		yDragImageOffset = bounds.height();
		return newRect.contains(x, y);
	}
	
	public GeoPoint getPoint(int index)
	{
		// An index past the end gives null. A negative index still reaches createItem.
		if (index>=size())
			 return null;
		else
			return createItem(index).getPoint();
		
	}
	
	public void invalidate() {
		populate();
	}
	
}
