/*
 * Lets the user drag a marker of this source to a new map position by touch. On a press, onTouch
 * finds the marker under the finger, removes it from the source and shows its bitmap in an overlay
 * view laid over the map's parent. Moves shift that overlay, and the release converts the finger
 * position back to map coordinates, re-adds the item there and updates startPos or endPos.
 * selectedItem and the grab offsets carry state across the events of one gesture.
 */
package app.map.layer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.projections.Projection;
import com.carto.vectorelements.Marker;

import app.map.overlay.PointMarkerSource;
import app.map.overlay.MarkerItem;
import app.map.overlay.MapTouchListener;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * implements the draggable-marker function
 */
@Deprecated
public class DraggableMarkerLayer extends PointMarkerSource implements MapTouchListener {

    /**
     * Holds the position of the item whose AB metadata is 1; endPos holds the position of any
     * other item.
     */
    public MapPos startPos = null;
    public MapPos endPos;

    public MarkerItem selectedItem=null;

    /**
     * Gap from the marker anchor to the finger at press time, subtracted while moving and on
     * release so the marker stays under the same grab point.
     */
    public int offsetX=0,offsetY=0;
    public ImageView icon;
    public FrameLayout container;
    public boolean enabled=true;


    public DraggableMarkerLayer(Projection projection) {
        super(projection);
    }

    @Override
    public boolean onTouch(MotionEvent e, MapView mapView) {
        // When disabled, events are not consumed and reach other handlers.
        if (!enabled) return false;
        final int action = e.getAction();
        final int x = (int) e.getX();
        final int y = (int) e.getY();

        // The overlay is created on the first touch and added to the map view's parent, so that
        // parent must be a ViewGroup.
        if (container==null){
            //initalize image view
            container=new FrameLayout(mapView.getContext());
            icon=new ImageView(mapView.getContext());
            container.addView(icon);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ViewGroup)mapView.getParent()).addView(container);
        }
        float density = mapView.getContext().getResources().getDisplayMetrics().density;

        // The first item whose bitmap box contains the finger is taken; a press that hits nothing
        // is not consumed.
        if (action==MotionEvent.ACTION_DOWN && selectedItem==null){
            //find selected icon
            for (int i = 0; i < size2(); i++) {
                MarkerItem item=new MarkerItem((Marker) elementAt(i));
                ScreenPos pos = mapView.mapToScreen(item.getCenterPos2());
                BitmapDrawable drawable= new BitmapDrawable(item.getBitmap2());
                if (hitTest(drawable,x, pos.getX(), y, pos.getY())){
                    selectedItem=item;
                    removeItem(selectedItem);
                    refresh();
                    icon.setImageDrawable(drawable);
                    // Offsets are zeroed before the first placement so the overlay starts exactly
                    // on the marker; the grab offset is stored only afterwards. Example: anchor
                    // (100,200) and touch (104,190) give offset (4,-10).
                    offsetX=0;
                    offsetY=0;
                    positionContainer((int) pos.getX() - offsetX , (int) pos.getY() - offsetY, density);
                    container.setVisibility(View.VISIBLE);
                    offsetX=x-(int) pos.getX();
                    offsetY=y-(int) pos.getY();
                    return true;
                }
            }
            return false;
        } else if (action==MotionEvent.ACTION_MOVE && selectedItem!=null){
            //move image view
            positionContainer(x, y, density);
            // Continuing the example, a move to (150,250) places the overlay's anchor at
            // (146,260).
            return true;
        } else if(action==MotionEvent.ACTION_UP && selectedItem!=null){
            container.setVisibility(View.GONE);
            //commit drag
            ScreenPos pos=new ScreenPos(x-offsetX, y-offsetY);
            // Subtracting the offset turns the finger position back into the anchor position
            // before converting it to map coordinates.
            MapPos info = mapView.screenToMap(pos);
            selectedItem.setPosition(info);
            addItem(selectedItem);
            // Assigns the released position itself, after addItem has assigned the item's center
            // position.
            assignPosition(selectedItem,info);
            for (int i = 2; i < size2(); i++) {
                removeItem(getItem(i));
            }
            refresh();
            selectedItem=null;
            return true;
        }
        return false;
    }

    public MapPos getStartPos() {
        return startPos;
    }

    /**
     * Treats the anchor as the bitmap's bottom centre. Example: a 20x30 bitmap at (100,200) gives
     * the box from (90,170) to (110,200); Rect.contains excludes the right and bottom edges.
     */
    public boolean hitTest(final Drawable marker, int screenX, double markerLocationX_px, int screenY, double markerLocationY_px) {
        final Bitmap bitmap=((BitmapDrawable)marker).getBitmap();

        Rect markerBB=new Rect((int)markerLocationX_px-bitmap.getWidth()/2,(int)markerLocationY_px-bitmap.getHeight(),(int)markerLocationX_px+bitmap.getWidth()/2,(int)markerLocationY_px);

        return markerBB.contains(screenX, screenY);
    }

    public final void positionContainer(int x, int y, float density) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // The margins put the container's bottom centre at (x - offsetX, y - offsetY), matching
        // the anchor used by hitTest.
        params.setMargins((int) (x-offsetX - density * 0 - (container.getWidth() / 2)),(int) (y-offsetY- density*0-container.getHeight()), 0, 0);
        params.width=LinearLayout.LayoutParams.WRAP_CONTENT;
        params.height=LinearLayout.LayoutParams.WRAP_CONTENT;

        ViewGroup.LayoutParams params1 = icon.getLayoutParams();
        params1.height= LinearLayout.LayoutParams.WRAP_CONTENT;
        params1.width= LinearLayout.LayoutParams.WRAP_CONTENT;
        icon.setLayoutParams(params1);

        container.setLayoutParams(params);
    }

    @Override
    public void addItem(MarkerItem item) {
        super.addItem(item);
        // Keeps startPos and endPos in line with each item added, including those added outside a
        // drag.
        assignPosition(item, item.getCenterPos2());
    }

    public void assignPosition(MarkerItem item, MapPos position){
        // Only an AB value of exactly 1 sets startPos; any other value sets endPos.
        if (item.getMetaInt("AB")==1){
            startPos=position;
        } else {
            endPos=position;
        }
    }
}
