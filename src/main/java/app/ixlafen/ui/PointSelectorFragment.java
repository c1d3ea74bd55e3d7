/*
 * Lets the user pick a map point by panning the shared map under a fixed marker, and shows a name
 * for the map centre once it settles. A FocusWatcher thread polls the map focus every 500 ms. When
 * the network was up at start, it also looks up a place on the server. It posts a PointCache or
 * RoadEntity to SelectorHandler, which routes it to showLocation or showPlace. Selecting sends the
 * focus coordinates and the shown title to the activity in a SELECT_LOCATION intent, and
 * cancelling sends CLOSE_LOCATION_SELECTOR. The watcher and handler are created in initListeners,
 * and the watcher is interrupted in onDestroyView.
 */
package app.ixlafen.ui;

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

import com.carto.core.MapPos;

import java.lang.ref.WeakReference;

import app.core.AppUtils;
import app.core.RoadNameHelper;
import app.core.SearchCache;
import app.routing.model.PointCache;
import app.data.ServiceFactory;
import app.navigation.args.BaseTrackedScreen;
import app.map.AnimationHelper;
import app.map.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONException;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.RoadEntity;

public class PointSelectorFragment extends BaseTrackedScreen {

    public MapView mapView;
    public ProgressBar progressBar;
    public TextView titleView, locationNameView;
    public ImageButton cancelButton, selectButton;
    public ImageView markerView;
    public View bottomHolder;
    /**
     * Background poller; it is null before initListeners and again after onDestroyView.
     */
    public FocusWatcher focusWatcher;
    /**
     * Receives the watcher's results; FocusWatcher posts through this outer field rather than
     * holding its own reference.
     */
    public SelectorHandler handler;

    @Override
    public View inflateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_point_selector_fragment, null);
        progressBar = view.findViewById(R.id.pbLoad);
        locationNameView = view.findViewById(R.id.tvLocationName);
        titleView = view.findViewById(R.id.tvTitle);
        selectButton = view.findViewById(R.id.ibSelect);
        cancelButton = view.findViewById(R.id.ibCancel);
        markerView = view.findViewById(R.id.ivMarker);
        bottomHolder = view.findViewById(R.id.vBottomHolder);
        return view;
    }

    @Override
    public void initViews() {

        // The touch listener is attached only when mapView already references a map at this point;
        // the field itself is assigned in initListeners.
        if (mapView != null) {
            mapView.setOnTouchListener((view, motionEvent) -> {
                if (isReady()) {
                    ((MainActivity2) getActivity()).getFloatMapFragment().onMapTouched();
                    // Touching the map while a name is shown slides the name down. After 400 ms
                    // the name is cleared and hidden and the progress bar slides back in, marking
                    // a new lookup as pending. Returning false leaves the touch for the map to
                    // handle.
                    if (locationNameView.isShown()) {
                        AnimationHelper animationHelper = new AnimationHelper(getContext(), locationNameView, R.anim.to_down_100, 200, 0);
                        animationHelper.startAnimation();
                        new Handler().postDelayed(() -> {
                            locationNameView.setText("");
                            locationNameView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            AnimationHelper animationHelper2 = new AnimationHelper(getContext(), progressBar, R.anim.down_to_100, 200, 0);
                            animationHelper2.startAnimation();
                        }, 400);
                    }
                }
                return false;
            });
        }

        cancelButton.setOnClickListener(view -> {
            Intent i = new Intent();
            i.setAction("CLOSE_LOCATION_SELECTOR");
            ((MainActivity2) getActivity()).dispatchAction(PointSelectorFragment.class.getName(), i);
        });

        // The bottom panel and the marker animate out first. The intent is built 200 ms later,
        // after those animations have started, and only if the screen is still ready.
        selectButton.setOnClickListener(view -> {
            AnimationHelper animationHelper2 = new AnimationHelper(getContext(), bottomHolder, R.anim.to_down_100, 200, 100);
            animationHelper2.startAnimation();

            AnimationHelper animationHelper3 = new AnimationHelper(getContext(), markerView, R.anim.fade_out, 150, 0);
            animationHelper3.startAnimation();

            new Handler().postDelayed(() -> {
                if (isReady()) {
                    Intent i = new Intent();
                    i.setAction("SELECT_LOCATION");
                    MapPos focusPos = this.mapView.getFocusPos();
                    i.putExtra("x", focusPos.getX());
                    i.putExtra("y", focusPos.getY());
                    // A shown name becomes the title, and if the view's tag holds the PointCache
                    // behind it, that point is also stored in the search cache. With no name, the
                    // title is the formatted focus position.
                    if (StringUtils.isNotEmpty(locationNameView.getText().toString())) {
                        i.putExtra("title", locationNameView.getText().toString());

                        if (locationNameView.getTag() != null && locationNameView.getTag() instanceof PointCache) {
                            try {
                                SearchCache.getInstance(getContext()).saveSearch((PointCache) locationNameView.getTag());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        i.putExtra("title", StringUtils.formatPosition(focusPos));
                    }

                    ((MainActivity2) getActivity()).dispatchAction(PointSelectorFragment.class.getName(), i);
                }
            }, 200);
        });

        // a short tap on the marker selects the point, any other touch goes to the map
        markerView.setOnTouchListener((view, motionEvent) -> {
            // A tap counts as short when down and up are under 250 ms apart. For example, down at
            // 1000 and up at 1180 gives 180, which selects; a slower release is passed to the map
            // like any other touch.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && (Math.abs(motionEvent.getDownTime() - motionEvent.getEventTime()) < 250)) {
                // Turning the up event into a cancel lets the map end its gesture without treating
                // it as a tap before the select button fires.
                motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                mapView.dispatchTouchEvent(motionEvent);
                selectButton.performClick();
            } else {
                mapView.dispatchTouchEvent(motionEvent);
            }
            return false;
        });
    }

    @Override
    public void initListeners() {
        titleView.setText(getArguments().getString("title"));

        mapView = ((MainActivity2) getActivity()).getMapView();

        // A missing "marker" argument reads as 0, which keeps the layout's default marker image.
        int markerResId = getArguments().getInt("marker");
        if (markerResId != 0) {
            markerView.setImageResource(markerResId);
        }

        AnimationHelper animationHelper = new AnimationHelper(getContext(), progressBar, R.anim.down_to_100, 200, 200);
        animationHelper.startAnimation();

        handler = new SelectorHandler(this);
        // Network state is sampled once here, and the watcher keeps that choice for its lifetime,
        // so titles stay coordinates-only even if the network comes back later.
        focusWatcher = new FocusWatcher(mapView, AppUtils.isNetworkConnected(getActivity()));
        focusWatcher.start();

        if (getActivity() != null && getActivity() instanceof MainActivity2 && isAdded()) {
            ((MainActivity2) getActivity()).showMainUi();
            ((MainActivity2) getActivity()).getFloatMapFragment().setMapActionBottomDp(70);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupting ends the watcher: a pending sleep throws, which the outer catch in run
        // absorbs, or the loop condition fails on its next pass.
        if (focusWatcher != null) {
            focusWatcher.interrupt();
            focusWatcher = null;
        }
    }

    @Override
    public void initData() {
        // Slides the bottom panel up and fades the marker in after 100 ms, the reverse of the
        // animations played on select.
        AnimationHelper animationHelper2 = new AnimationHelper(getContext(), bottomHolder, R.anim.down_to_100, 150, 0);
        animationHelper2.startAnimation();

        AnimationHelper animationHelper3 = new AnimationHelper(getContext(), markerView, R.anim.fade_in, 200, 100);
        animationHelper3.startAnimation();
    }

    /**
     * Items with a null title are ignored. If the progress bar is visible, it slides out, and 200
     * ms later the name view is revealed, but only while the fragment is still attached. If
     * neither view is visible, the name view is revealed at once. Text and tag are set immediately
     * in every case, so the select button can read the tag as the point to save.
     */
    public final void showLocation(PointCache item) {
        if (item.getTitle() != null) {
            if (progressBar.isShown()) {
                AnimationHelper animationHelper2 = new AnimationHelper(getContext(), progressBar, R.anim.to_down_100, 200, 0);
                animationHelper2.startAnimation();
                new Handler().postDelayed(() -> {
                    if (getActivity() != null && getContext() != null && isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        locationNameView.setVisibility(View.VISIBLE);
                        AnimationHelper animationHelper3 = new AnimationHelper(getContext(), locationNameView, R.anim.down_to_100, 200, 0);
                        animationHelper3.startAnimation();
                    }
                }, 200);
            } else if (!locationNameView.isShown()) {
                locationNameView.setVisibility(View.VISIBLE);
                AnimationHelper animationHelper3 = new AnimationHelper(getContext(), locationNameView, R.anim.down_to_100, 200, 0);
                animationHelper3.startAnimation();
            }
            locationNameView.setText(item.getTitle());
            locationNameView.setTag(item);
        }
    }

    /**
     * Builds a coordinates-only point from the activity's map focus and shows it. SelectorHandler
     * calls this for any message whose object is neither a PointCache nor a RoadEntity.
     */
    public final void saveFocusedLocation() {
        if (isReady()) {
            PointCache point = new PointCache();
            MapPos focusPos = ((MainActivity2) getActivity()).getMapView().getFocusPos();
            point.setTitle(StringUtils.formatPosition(focusPos));
            point.setX(focusPos.getX());
            point.setY(focusPos.getY());
            showLocation(point);
        }
    }

    public class FocusWatcher extends Thread {

        /**
         * Last position whose result was posted. It is null until the first post, so the first
         * pass always reports.
         */
        public MapPos lastPosition;
        public MapView mapView;
        public boolean queryServer;

        public FocusWatcher(MapView mapView, boolean queryServer) {
            this.mapView = mapView;
            this.queryServer = queryServer;
        }

        @Override
        public void run() {
            try {
                do {
                    // The focus is read before sleeping and compared with lastPosition afterwards,
                    // so a pass is skipped only when the map sat at the reported spot 500 ms
                    // earlier. The continue still goes through the loop's interruption check.
                    final MapPos focusPos = mapView.getFocusPos();
                    Thread.sleep(500);

                    if (lastPosition != null) {
                        if (focusPos.getX() == lastPosition.getX() && focusPos.getY() == lastPosition.getY())
                            continue;
                    }

                    // With queryServer set, the lookup runs synchronously on this thread. A call
                    // that throws leaves response null, which falls through to the coordinates
                    // fallback below.
                    if (queryServer) {
                        final MapPos focusPos2 = mapView.getFocusPos();
                        final Call<RoadEntity> call = ServiceFactory.getApiService().lookupPlace(focusPos2.getX(), focusPos2.getY());
                        Response<RoadEntity> response = null;
                        try {
                            response = call.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final MapPos newFocusPos = mapView.getFocusPos();
                        if (response == null || response.body() == null || !StringUtils.isNotEmpty(response.body().name)) {
                            // no named place found, fall back to the coordinates
                            PointCache point = new PointCache();
                            point.setTitle(StringUtils.formatPosition(newFocusPos));
                            point.setX(newFocusPos.getX());
                            point.setY(newFocusPos.getY());
                            handler.obtainMessage(0, point).sendToTarget();
                            // lastPosition comes from the point's getX/getY, not from
                            // newFocusPos directly.
                            lastPosition = new MapPos(point.getX(), point.getY());
                        } else {
                            final MapPos focusPos3 = mapView.getFocusPos();
                            // A named result is posted only if the map is still where it was
                            // before the sleep. If the map moved during the request, the result is
                            // dropped and lastPosition is left unchanged, so the next pass looks
                            // up the new spot. The posted result carries the coordinates read
                            // right after the request.
                            if (focusPos.getX() == focusPos3.getX() && focusPos.getY() == focusPos3.getY()) {
                                RoadEntity result = response.body();
                                result.x = newFocusPos.getX();
                                result.y = newFocusPos.getY();
                                handler.obtainMessage(0, result).sendToTarget();
                                lastPosition = new MapPos(focusPos3.getX(), focusPos3.getY());
                            }
                        }
                    } else {
                        PointCache point = new PointCache();
                        MapPos focusPosNew = mapView.getFocusPos();
                        point.setTitle(StringUtils.formatPosition(focusPosNew));
                        point.setX(focusPosNew.getX());
                        point.setY(focusPosNew.getY());
                        handler.obtainMessage(0, point).sendToTarget();
                        lastPosition = new MapPos(point.getX(), point.getY());
                    }
                } while (!Thread.currentThread().isInterrupted());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static with a weak reference, so a queued message does not keep the fragment alive. The
     * no-argument Handler constructor delivers on the looper of the thread that creates it.
     */
    public static class SelectorHandler extends Handler {

        public WeakReference<PointSelectorFragment> activityRef;

        public SelectorHandler(PointSelectorFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PointSelectorFragment activity = activityRef.get();
            // Messages that arrive after the fragment is gone, or while isAdded() is false, are ignored.
            if (activity != null && activity.isAdded()) {
                if (msg.obj instanceof PointCache) {
                    activity.showLocation((PointCache) msg.obj);
                } else if (msg.obj instanceof RoadEntity) {
                    activity.showPlace((RoadEntity) msg.obj);
                } else {
                    activity.saveFocusedLocation();
                }
            }
        }
    }

    /**
     * Builds a display title for a road result. The prefix comes from the bridge flag, else the
     * tunnel flag, else the road-type label for place.highway. A road without a name gets the
     * prefix followed by a fixed suffix.
     */
    public final void showPlace(RoadEntity place) {
        String prefix;
        if (place.bridge != null && place.bridge == 1) {
            prefix = "\u067e\u0644";
        } else if (place.tunnel != null && place.tunnel == 1) {
            prefix = "\u062a\u0648\u0646\u0644";
        } else {
            prefix = RoadNameHelper.getRoadTypeLabel(place.highway);
        }

        if (!place.hasName(getActivity())) {
            place.name = prefix + " \u0628\u062f\u0648\u0646 \u0646\u0627\u0645";
        } else {
            // One character is replaced with another throughout before the checks, so the
            // containment tests run on the replaced text. The prefix is prepended only when the
            // name contains none of the three fixed words and not the prefix itself, which avoids
            // repeating it.
            String name = place.name.replace("\u064a", "\u06cc");
            if (!name.contains("\u0645\u06cc\u062f\u0627\u0646") && !name.contains(prefix) && !name.contains("\u0628\u0644\u0648\u0627\u0631") && !name.contains("\u0628\u0648\u0644\u0648\u0627\u0631")) {
                name = prefix + " " + name;
            }
            place.name = name;
        }

        PointCache item = new PointCache();
        item.setTitle(place.name);
        item.setX(place.x);
        item.setY(place.y);
        item.setRoad(true);
        // The id is negated, so 42 becomes -42, and the item is flagged as a road. The icon
        // defaults to "street" when the result has none.
        item.setId(place.id * -1);
        if (StringUtils.isNotEmpty(place.icon)) {
            item.setIcon(place.icon);
        } else {
            item.setIcon("street");
        }
        showLocation(item);
    }
}
