/*
 * Lets the user pick a map point by panning the map under a fixed marker, then reports the choice
 * to MainActivity2 through onFloatFragmentResult. A background FocusTracker thread samples the map
 * focus position. When the position has changed, it posts either the nearest road or a
 * coordinates-only PointCache to ResultHandler. ResultHandler passes each result to showRoad,
 * showLocation or showFocusLocation, which swap the progress bar for the location name and store
 * the PointCache as the name view's tag. Touching the map hides the name and clears the tracker's
 * lastPos. Select builds the result from the focus position and that tag, and e() interrupts the
 * tracker.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import c.b_2;
import c.l;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.utils.AnimationRunner;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.HighwayNameFormatter;
import org.zenvevex.neshan.handler.PointHistory;
import org.zenvevex.neshan.routing.V2.PointCache;
import org.zenvevex.neshan.tools.data.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import com.carto.core.MapPos;

public class FloatLocationSelectorFragment extends FloatFragment {

    /**
     * Created and started in loadArguments, then interrupted and set back to null in e().
     */
    private FocusTracker focusTracker;
    private MapView     mapView;
    private ProgressBar progressBar;
    private TextView    locationNameView;
    private TextView    titleView;
    private ImageButton selectButton;
    private ImageButton cancelButton;
    private ImageView   markerView;
    private View        bottomHolder;
    /**
     * A Handler built without a Looper binds to the creating thread, here the one running
     * loadArguments, so tracker results are handled on that thread.
     */
    private ResultHandler resultHandler;

    @Override
    protected void onViewReady() {
        // mapView is assigned only in loadArguments, so the map touch listener is attached only if
        // that has already run.
        if (mapView != null) {
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    if (isActivityReady()) {
                        ((MainActivity2) j()).getMainPanel().onMapTouched();

                        // When a name is showing, a touch animates it out and, after 400 ms,
                        // replaces it with the progress bar. Clearing lastPos makes the tracker
                        // report the next sample even if the focus settles back on the same point.
                        if (locationNameView.isShown()) {
                            new AnimationRunner(i(), locationNameView, R.anim.to_down_100, 200, 0).start();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked inside the delayed task, since state that held at
                                    // touch time can change during the 400 ms wait.
                                    if (j() != null && i() != null && n()) {
                                        locationNameView.setText("");
                                        locationNameView.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.VISIBLE);
                                        new AnimationRunner(i(), progressBar, R.anim.down_to_100, 200, 0).start();
                                        if (focusTracker != null)
                                            focusTracker.lastPos = null;
                                    }
                                }
                            }, 400);
                        }

                    }
                    // Returning false leaves the touch unconsumed, so the map still handles
                    // panning and zooming.
                    return false;
                }
            });
        }


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) j()).onFloatFragmentResult(FloatLocationSelectorFragment.class.getName(), new Intent("CLOSE_LOCATION_SELECTOR"));
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom bar and marker start animating out, and the result is built after a
                // 200 ms delay.
                new AnimationRunner(i(), bottomHolder, R.anim.to_down_100, 200, 100).start();
                new AnimationRunner(i(), markerView, R.anim.fade_out, 150, 0).start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (isActivityReady()) {

                            Intent intent = new Intent();
                            intent.setAction("SELECT_LOCATION");

                            // x and y come from the live focus position at the moment the result
                            // is built.
                            MapPos focusPos = mapView.getFocusPos();
                            intent.putExtra("x", focusPos.getX());
                            intent.putExtra("y", focusPos.getY());

                            // A shown name becomes the title, and if the tag is a PointCache it is
                            // added to PointHistory. A JSONException there is only printed and the
                            // result is still sent. With an empty name, the formatted coordinates
                            // are used as the title.
                            if (StringUtils.isNotEmpty(locationNameView.getText().toString())) {
                                intent.putExtra("title", locationNameView.getText().toString());

                                if (locationNameView.getTag() != null && locationNameView.getTag() instanceof PointCache) {
                                    try {
                                        PointHistory.getInstance(i()).add((PointCache) locationNameView.getTag());
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            } else
                                intent.putExtra("title", StringUtils.formatPosition(focusPos));

                            ((MainActivity2)j()).onFloatFragmentResult(FloatLocationSelectorFragment.class.getName(), intent);

                        }

                    }
                }, 200);
            }
        });

        // a short tap on the marker selects the location, other touches go to the map
        markerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An ACTION_UP less than 250 ms after its down time counts as a tap; for example,
                // down at 1000 and up at 1180 gives 180, so it is a tap. The map receives that
                // event as ACTION_CANCEL, so it ends its gesture without acting on it, and then
                // the select button is clicked.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getDownTime() - event.getEventTime()) < 250) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    mapView.dispatchTouchEvent(event);
                    selectButton.performClick();
                } else {
                    mapView.dispatchTouchEvent(event);
                }
                // The map has already received every event by direct dispatch, whether or not it
                // was a tap.
                return false;
            }
        });
    }

    @Override
    protected void loadArguments() {
        // Reads "title" and "marker" from h(); a marker id of 0 keeps the layout's own image.
        titleView.setText(h().getString("title"));
        mapView = ((MainActivity2) j()).getMapView();

        int markerResId = h().getInt("marker");
        if (markerResId != 0)
            markerView.setImageResource(markerResId);

        new AnimationRunner(i(), progressBar, R.anim.down_to_100, 200, 200).start();

        // The handler must exist before the tracker starts, because the tracker posts to it from
        // its first loop onward.
        resultHandler = new ResultHandler(this);
        // Road lookup is decided once, from DeviceUtils.isConnected at this moment; the tracker
        // never rechecks it.
        focusTracker = new FocusTracker(mapView, DeviceUtils.isConnected(j()));
        focusTracker.start();

        // The main panel is collapsed and its offset set to 70 only when j() is a MainActivity2
        // and n() holds.
        if (j() != null && j() instanceof MainActivity2 && n()) {
            ((MainActivity2) j()).getMainPanel().collapse();
            ((MainActivity2) j()).getMainPanel().setOffset(70);
        }

    }

    @Override
    protected void setupViews() {
        new AnimationRunner(i(), bottomHolder, R.anim.down_to_100, 150, 0).start();
        new AnimationRunner(i(), markerView, R.anim.fade_in, 200, 100).start();
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated with no parent; the returned view is the fragment's root.
        View v = inflater.inflate(R.layout.float_point_selector_fragment, null);

        progressBar = (ProgressBar) v.findViewById(R.id.pbLoad);
        locationNameView = (TextView) v.findViewById(R.id.tvLocationName);
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        selectButton = (ImageButton) v.findViewById(R.id.ibSelect);
        cancelButton = (ImageButton) v.findViewById(R.id.ibCancel);
        markerView = (ImageView) v.findViewById(R.id.ivMarker);
        bottomHolder = v.findViewById(R.id.vBottomHolder);

        return v;
    }

    /**
     * Does nothing when the title is null. If the progress bar is showing, it animates out and is
     * replaced by the name 200 ms later; otherwise the name is made visible only if it is hidden.
     * Text and tag are set right away in both cases, so select can read them before the delayed
     * swap.
     */
    private void showLocation(PointCache locationInfo) {
        if (locationInfo.getTitle() != null) {
            if (progressBar.isShown()) {
                new AnimationRunner(i(), progressBar, R.anim.to_down_100, 200, 0).start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (j() != null && i() != null && n()) {
                            progressBar.setVisibility(View.GONE);
                            locationNameView.setVisibility(View.VISIBLE);
                            new AnimationRunner(i(), locationNameView, R.anim.down_to_100, 200, 0).start();
                        }
                    }
                }, 200);

            } else {
                if (! locationNameView.isShown()) {
                    locationNameView.setVisibility(View.VISIBLE);
                    new AnimationRunner(i(), locationNameView, R.anim.down_to_100, 200, 0).start();
                }
            }

            locationNameView.setText(locationInfo.getTitle());
            locationNameView.setTag(locationInfo);
        }
    }

    private void showRoad(RoadEntity roadEntity) {

        // If road already have name use it //
        String type;

        // The type word is "پل" when bridge is 1, "تونل" when tunnel is 1 (bridge wins if both are
        // set), and otherwise comes from HighwayNameFormatter.
        if (roadEntity.bridge != null && roadEntity.bridge == 1)
            type = "پل";
        else if (roadEntity.tunnel != null && roadEntity.tunnel == 1)
            type = "تونل";
        else
            type = HighwayNameFormatter.format(roadEntity.highway);

        // An unnamed road becomes the type plus " بدون نام". In a named road, Arabic yeh is first
        // replaced with Persian yeh. The type is then prefixed unless the name already contains it
        // or one of the square or boulevard words, so type T and name N give "T N".
        if (! roadEntity.hasName(j())) {
            roadEntity.name = (type + " بدون نام");
        } else {
            String name = roadEntity.name.replace("ي", "ی");
            roadEntity.name = name.contains("میدان") || name.contains(type) || name.contains("بلوار") || name.contains("بولوار") ?
                    name :
                    (type + " " + name);
        }

        PointCache roadCache = new PointCache();
        roadCache.setTitle(roadEntity.name);
        roadCache.setX(roadEntity.x);
        roadCache.setY(roadEntity.y);
        roadCache.setRoad(true);
        // The id is negated, so road 42 is stored as -42; an empty icon falls back to "street".
        roadCache.setId(roadEntity.id * -1);

        if (StringUtils.isNotEmpty(roadEntity.icon)) {
            roadCache.setIcon(roadEntity.icon);
        } else {
            roadCache.setIcon("street");
        }
        showLocation(roadCache);
    }

    /**
     * Builds a coordinates-only PointCache from the current map focus. ResultHandler uses it for
     * any message object that is neither a PointCache nor a RoadEntity.
     */
    private void showFocusLocation() {
        if (isActivityReady()) {
            PointCache pointValues = new PointCache();
            MapPos focusPos = ((MainActivity2) j()).getMapView().getFocusPos();
            pointValues.setTitle(StringUtils.formatPosition(focusPos));
            pointValues.setX(focusPos.getX());
            pointValues.setY(focusPos.getY());
            showLocation(pointValues);
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so queued messages don't keep it reachable.
     * Messages that arrive after it has been collected, or while n() is false, are dropped.
     */
    private static class ResultHandler extends Handler {

        private WeakReference<FloatLocationSelectorFragment> fragmentRef;

        ResultHandler(FloatLocationSelectorFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            FloatLocationSelectorFragment fragment = fragmentRef.get();
            Object info = msg.obj;
            if (fragment != null && fragment.n()) {
                if (info instanceof PointCache)
                    fragment.showLocation((PointCache) info);
                else if (info instanceof RoadEntity)
                    fragment.showRoad((RoadEntity) info);
                else
                    fragment.showFocusLocation();
            }

        }
    }

    // Polls the map focus position and posts the location or the nearest road to the handler
    private class FocusTracker extends Thread {
        private MapView mapView;
        private boolean roadLookup;
        /**
         * Last reported position; null forces the next sample to be reported. The map touch
         * listener also sets it to null from the UI thread.
         */
        private MapPos lastPos;

        FocusTracker(MapView mapView, boolean roadLookup) {
            this.mapView = mapView;
            this.roadLookup = roadLookup;
        }

        @Override
        public void run() {
            try {

                do {

                    MapPos pivotPoint = mapView.getFocusPos();
                    // The position is read before the 500 ms sleep and compared after it, so
                    // reports come at least half a second apart. An interrupt during the sleep
                    // throws, and the outer catch ends the thread.
                    Thread.sleep(500);

                    // Uses exact double equality, so any movement at all counts as a change.
                    if (lastPos == null || pivotPoint.getX() != lastPos.getX() || pivotPoint.getY() != lastPos.getY()) {

                        if (roadLookup) {

                            // current pivot position regardless of camera movement //
                            MapPos staticPivotPoint = mapView.getFocusPos();

                            l<RoadEntity> result;
                            b_2<RoadEntity> request = DatabaseHelper.getInstance().requestRoad(staticPivotPoint.getX(), staticPivotPoint.getY());

                            try {
                                // Any exception from a() is printed and treated as a null result,
                                // which falls through to the coordinates-only path.
                                result = request.a();
                            } catch (Exception e) {
                                e.printStackTrace();
                                result = null;
                            }

                            // pivot position after request //
                            MapPos afterDbRequest = mapView.getFocusPos();

                            // When there is no result, no road, or an empty road name, the focus
                            // position read after the request is reported as plain coordinates.
                            if (result == null || result.b() == null || ! StringUtils.isNotEmpty(result.b().name)) {

                                // if no road close make locationCache for coordinates //
                                PointCache location = new PointCache();
                                location.setTitle(StringUtils.formatPosition(afterDbRequest));
                                location.setX(afterDbRequest.getX());
                                location.setY(afterDbRequest.getY());

                                resultHandler.obtainMessage(0, location).sendToTarget();
                                // lastPos is rebuilt from getX2 and getY2 of the posted
                                // PointCache.
                                lastPos = new MapPos(location.getX2(), location.getY2());

                            } else {

                                // pivot position after request without camera movement //
                                MapPos afterDbRequestSP = mapView.getFocusPos();

                                // A road is posted only if the focus still equals the sampled
                                // pivotPoint. Otherwise nothing is posted and lastPos is left
                                // unchanged, so the next loop sees a difference and looks up
                                // again.
                                if (pivotPoint.getX() == afterDbRequestSP.getX() && pivotPoint.getY() == afterDbRequestSP.getY()) {

                                    RoadEntity road = result.b();
                                    // The road's x and y are overwritten with the focus position,
                                    // so showRoad places the road's cache at the focus point.
                                    road.x = afterDbRequest.getX();
                                    road.y = afterDbRequest.getY();

                                    resultHandler.obtainMessage(0, road).sendToTarget();
                                    lastPos = new MapPos(afterDbRequestSP.getX(), afterDbRequestSP.getY());
                                }
                            }

                        } else {
                            // Without road lookup, every change is reported as plain coordinates
                            // of the current focus.
                            PointCache location = new PointCache();

                            MapPos focusPos = mapView.getFocusPos();
                            location.setTitle(StringUtils.formatPosition(focusPos));
                            location.setX(focusPos.getX());
                            location.setY(focusPos.getY());

                            resultHandler.obtainMessage(0, location).sendToTarget();
                            lastPos = new MapPos(location.getX2(), location.getY2());
                        }
                    }
                } while (! Thread.currentThread().isInterrupted());

            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void e() {
        // After the interrupt, the tracker stops at its next sleep or loop check. Nulling the
        // field makes the touch listener skip its lastPos reset.
        super.e();
        if (focusTracker != null) {
            focusTracker.interrupt();
            focusTracker = null;
        }
    }
}
