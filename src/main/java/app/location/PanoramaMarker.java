package app.location;

import com.panoramagl.PLIImage;
import com.panoramagl.hotspots.PLHotspot;

import org.zenvevex.neshan.activities.PanoramaActivity;

public class PanoramaMarker extends PLHotspot {
    public PanoramaActivity activity;

    public PanoramaMarker(PanoramaActivity panoramaActivity, long tileIdHash, PLIImage textStyle,
                          float x, float y, float width, float height) {
        super(tileIdHash, textStyle, x, y, width, height);
        this.activity = panoramaActivity;
    }

    /**
     * Runs the base click handling first, then moves the activity to the layer given by
     * getIdentifier(); the base result is returned unchanged.
     */
    @Override
    public boolean touchDown(Object clickData) {
        boolean b = super.touchDown(clickData);
        activity.navigateLayer(getIdentifier());
        return b;
    }
}
