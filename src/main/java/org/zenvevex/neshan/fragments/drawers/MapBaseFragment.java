/*
 * Shows one map in a drawer fragment and keeps a compass-style rotation button in step with the
 * map's bearing. setupViews binds the map, loads the "single" layer item on a background thread
 * and wires two handlers that share mapRotation. A touch on the map snaps the button to the map's
 * current rotation. A click on the button animates both back to north over one second.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.map.MapLayers;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

public class MapBaseFragment extends Fragment {
    public MapView mapView;
    public ImageView rotationButton;
    public float mapRotation = 0;

    @Override
    public void onDestroy() {
        // The layers are deleted before the map view so the map's native resources are released
        // when the fragment goes away.
        if (mapView != null) {
            mapView.getLayers().delete();
            mapView.delete();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer_map, container, false);
        setupViews(rootView);
        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupViews(View view) {
        mapView = (MapView) view.findViewById(R.id.map);

        new Thread(() -> MapLayers.showLayerItemByName(getActivity(), mapView, "single")).start();

        // Returning false leaves the touch to the map's own gesture handling. A zero-length
        // animation with fillAfter simply snaps the icon to the new angle.
        mapView.setOnTouchListener((view1, motionEvent) -> {
            float currentRotation = mapView.getMapRotation();
            RotateAnimation anim = new RotateAnimation(mapRotation, currentRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(0);
            anim.setFillAfter(true);
            rotationButton.startAnimation(anim);
            mapRotation = currentRotation;
            return false;
        });

        rotationButton = view.findViewById(R.id.map_rotation);
        rotationButton.setOnClickListener(view1 -> {
            float targetRotation = 0f;
            // This picks the shorter way back to north. For example, 270 degrees animates up to
            // 360, a turn of 90 degrees instead of 270.
            if (mapRotation > 180f) {
                targetRotation = 360f;
            }
            RotateAnimation anim = new RotateAnimation(mapRotation, targetRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1000);
            anim.setFillAfter(true);
            ValueAnimator animValue = ValueAnimator.ofFloat(mapRotation, targetRotation);
            animValue.setDuration(1000);
            animValue.addUpdateListener(valueAnimator -> {
                Float value = (Float) valueAnimator.getAnimatedValue();
                mapView.setMapRotation(value, 0);
            });
            animValue.start();
            rotationButton.startAnimation(anim);
            // mapRotation is reset at once rather than when the animation ends, so the next touch
            // starts from zero.
            mapRotation = 0f;
        });

        rotationButton.setVisibility(View.GONE);
    }
}
