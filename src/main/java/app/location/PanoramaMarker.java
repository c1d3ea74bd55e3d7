package app.location;

import e.f.h_2;
import e.f.m0.a;

import org.zenvevex.neshan.activities.PanoramaActivity;

public class PanoramaMarker extends a {
    public PanoramaActivity activity;

    public PanoramaMarker(PanoramaActivity panoramaActivity, long tileIdHash, h_2 textStyle,
                          float x, float y, float width, float height) {
        super(tileIdHash, textStyle, x, y, width, height);
        this.activity = panoramaActivity;
    }

    /**
     * Runs the base click handling first, then moves the activity to the layer given by q(); the
     * base result is returned unchanged.
     */
    @Override
    public boolean c(Object clickData) {
        boolean b = super.c(clickData);
        activity.navigateLayer(q());
        return b;
    }
}
