/*
 * Map view configured from XML attributes, which name a tile generator class and the minimum and
 * maximum zoom, with the starting center taken from the shared config. Taps and long presses go to
 * listener lists in registration order until one returns true. Raw touch events go first to
 * overlays that implement ITouchableOverlay, and only then to the base map. A lazily created
 * location overlay holds a single marker for the user's position, which hideLocation and
 * showLocation clear and restore from the last position given to setMyLocation.
 */
package org.zenvevex.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.zenvevex.android.maps.MapView;
import org.zenvevex.android.maps.mapgenerator.MapGenerator;
import org.zenvevex.android.maps.overlay.ArrayItemizedOverlay;
import org.zenvevex.android.maps.overlay.Overlay;
import org.zenvevex.android.maps.overlay.OverlayItem;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.overlay.ITouchableOverlay;
import org.zenvevex.neshan.Factory;

public class RISMapView extends MapView {
    /**
     * Kept in registration order; setOnTapListener adds rather than replaces, so several listeners
     * can be active at once.
     */
    private ArrayList<OnMapViewTapListener> onMapViewTapListeners = new ArrayList<>();
    private ArrayList<OnMapViewLongPressListener> onMapViewLongPressListeners = new ArrayList<>();
    protected ArrayItemizedOverlay myLocationOverlay;
    /**
     * Last position passed to setMyLocation, kept so showLocation can restore the marker after
     * hideLocation.
     */
    private GeoPoint oldLocation = null;

    public RISMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The "generator" attribute is read without a namespace and holds a fully qualified class
        // name; when it is absent the default generator is used.
        String mapGenClass = attrs.getAttributeValue(null,"generator");
        setMapGenerator(getMapGenerator(mapGenClass));
        super.setBuiltInZoomControls(false);
        setCenter(Factory.getInstance(null).getConfig().getCenter());
        // Defaults of 17 and 11 apply when the attributes are absent; each value is cast to byte
        // before being set.
        int maxZoom = attrs.getAttributeIntValue(null,"maxZoom",17);
        getMapZoomControls().setZoomLevelMax((byte)maxZoom);
        int minZoom = attrs.getAttributeIntValue(null,"minZoom",11);
        getMapZoomControls().setZoomLevelMin((byte)minZoom);
    }

    private MapGenerator getMapGenerator(String mapGenClass) {
        if (mapGenClass != null){
            try {
                // Loads the named class through MapGenerator's class loader and builds it with its
                // constructor that takes a Context; each reflection failure caught below is logged
                // and falls through to the default generator.
                return (MapGenerator) MapGenerator.class.cast(MapGenerator.class.getClassLoader()
                        .loadClass(mapGenClass).getDeclaredConstructor(Context.class).newInstance(getContext()));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // Used when no class name was given or the named class could not be created.
        return new AssetsCacheMapGenerator(getContext());
    }

    @Override
    public boolean onLongPress(GeoPoint point) {
        // Listeners run in the order they were added; the first to return true consumes the press
        // and the rest are skipped.
        for (OnMapViewLongPressListener handler : onMapViewLongPressListeners) {
            if (handler.onLongPress(point, this))  return true;
        }
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point) {
        // Taps follow the same rule: the first listener to return true ends the loop.
        for (OnMapViewTapListener handler : onMapViewTapListeners) {
            if (handler.onTap(point, this))  return true;
        }
        return false;
    }
    public void setOnLongPressListener(OnMapViewLongPressListener onMapViewLongPressListener) {
        onMapViewLongPressListeners.add(onMapViewLongPressListener);
    }

    /**
     * Removes one registration of the listener if present; the result is false either way.
     */
    public boolean removeOnLongPressListener(OnMapViewLongPressListener onMapViewLongPressListener){
        onMapViewLongPressListeners.remove(onMapViewLongPressListener);
        return false;

    }
    /**
     * Copies an asset to the same relative path under the external storage root in 128 KiB chunks
     * and returns that destination path; any I/O error propagates to the caller.
     */
    protected String copyFile(String inputPath) throws IOException
    {
        Log.d("xx", "copyyyyyyyyyyyyyyyyy:"+inputPath);

        String outputPath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+inputPath;

        InputStream in = null;
        OutputStream out = null;

        in = getContext().getAssets().open(inputPath);

        out = new FileOutputStream(outputPath);

        byte[] buffer = new byte[128*1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();

        return outputPath;
    }

    public void setOnTapListener(OnMapViewTapListener onMapViewTapListener) {
        onMapViewTapListeners.add(onMapViewTapListener);
    }

    public boolean removeOnTapListener(OnMapViewTapListener onMapViewTapListener){
        onMapViewTapListeners.remove(onMapViewTapListener);
        return false;
    }


    /**
     * Handles a motion event at the MapView.
     *
     * @param event the motion event.
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Overlays are asked in list order, and the first touchable one that returns true keeps
        // the event from MapView's own handling.
        for (Overlay overlay : getOverlays()) {
            if (overlay instanceof ITouchableOverlay) {
             if ( ((ITouchableOverlay)overlay).onTouchEvent(event, this)){
                 return true;
             }
            }
        }
        return super.onTouchEvent(event);
    }

    public Overlay setMyLocation(GeoPoint location) {
        // On the first call only, the overlay is created with the marker drawable from the shared
        // config and added to the map.
        if (myLocationOverlay == null) {
            Drawable emg1 = Factory.getInstance(null)
                    .getDrawableConfig()
                    .getMyLocationMarker();
            myLocationOverlay = new LocationOverlay(emg1);
            getOverlays().add(myLocationOverlay);
        }
        oldLocation = location;
        // Clearing before adding keeps exactly one marker, at the newest position.
        myLocationOverlay.clear();
        myLocationOverlay.addItem(new OverlayItem(location, "my", null));
        return myLocationOverlay;
    }

    public void hideLocation(){
        // Clears the marker but keeps oldLocation, so showLocation can put it back.
        if (myLocationOverlay != null) {
            myLocationOverlay.clear();
        }
    }

    public  void showLocation(){
        // Does nothing before the first setMyLocation; it adds without clearing, so it restores a
        // single marker only when called after hideLocation.
        if (myLocationOverlay != null){
            myLocationOverlay.addItem(new OverlayItem(oldLocation, "my", null));
        }
    }

    /**
     * Overlay type for the location marker; taps are passed unchanged to ArrayItemizedOverlay.
     */
    private class LocationOverlay extends ArrayItemizedOverlay {

        public LocationOverlay(Drawable defaultMarker) {
            super(defaultMarker);
        }

        @Override
        protected boolean onTap(int index) {
            return super.onTap(index);
        }
    }
}
