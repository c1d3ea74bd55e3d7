package org.zenvevex.neshan.activities.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.core.ActivityNavigator;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * The user's switches, kept in the "SETTINGS" preferences (wiped with the rest of the user data).
 * Started for a result (5000): RESULT_OK after a change makes the map re-read them. With the
 * "show_debug" extra it also offers the debug screen.
 */
public class SettingsActivity extends AppCompatActivity {

    public static final String PREFS = "SETTINGS";
    public static final String KEY_SHAKE = "shake";
    public static final String KEY_OVER_ZOOM = "over_zoom";
    public static final String KEY_ZOOM = "zoom_buttons";
    public static final String KEY_TILT = "tilt_controller";
    public static final String KEY_ROUTING_FROM_MY_LOCATION = "routing_from_my_location";

    /**
     * Every getter reads through here, and MODE_PRIVATE keeps the file private to this app.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Shaking the phone opens the nearby places.
     */
    public static boolean isShakeEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_SHAKE, true);
    }

    /**
     * Lets the map zoom past the base map's own maximum, up to its over-zoom level.
     */
    public static boolean isOverZoomEnabled(Context context) {
        // Off by default. Every other switch defaults to on.
        return getPreferences(context).getBoolean(KEY_OVER_ZOOM, false);
    }

    /**
     * Shows the zoom buttons on the map.
     */
    public static boolean isZoomEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_ZOOM, true);
    }

    /**
     * Shows the tilt slider on the map.
     */
    public static boolean isTiltControllerEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_TILT, true);
    }

    /**
     * A route to a place starts from the device's position when one is known.
     */
    public static boolean isRoutingFromMyLocation(Context context) {
        return getPreferences(context).getBoolean(KEY_ROUTING_FROM_MY_LOCATION, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Each switch starts from its getter, so an unset key shows that getter's default rather
        // than off.
        bindSwitch(R.id.swShake, KEY_SHAKE, isShakeEnabled(this));
        bindSwitch(R.id.swOverZoom, KEY_OVER_ZOOM, isOverZoomEnabled(this));
        bindSwitch(R.id.swZoom, KEY_ZOOM, isZoomEnabled(this));
        bindSwitch(R.id.swTilt, KEY_TILT, isTiltControllerEnabled(this));
        bindSwitch(R.id.swRoutingFromMyLocation, KEY_ROUTING_FROM_MY_LOCATION, isRoutingFromMyLocation(this));

        View debugButton = findViewById(R.id.btnDebug);
        // Hidden unless the caller passed "show_debug" as true.
        debugButton.setVisibility(getIntent().getBooleanExtra("show_debug", false) ? View.VISIBLE : View.GONE);
        debugButton.setOnClickListener(v -> ActivityNavigator.startDebug(this));
    }

    public final void bindSwitch(int id, String key, boolean value) {
        SwitchCompat view = findViewById(id);
        view.setChecked(value);
        // Each change is saved at once with apply(), which writes in the background. RESULT_OK
        // stays set even if the switch is later put back to its old value.
        view.setOnCheckedChangeListener((button, checked) -> {
            getPreferences(this).edit().putBoolean(key, checked).apply();
            setResult(RESULT_OK);
        });
    }
}
