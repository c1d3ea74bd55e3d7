// Plain stand-in for the PanoramaGL library (com.panoramagl, not served here): keeps state, draws nothing.
package com.panoramagl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Activity that shows a panorama. onCreate builds the panorama's (here plain) view and hands it to
 * onContentViewCreated, whose result becomes the content view, so subclasses can wrap it with
 * their own controls.
 */
public class PLView extends Activity {

    public PLIPanorama panorama;
    public boolean sensorialRotationRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View glView = new View(this);
        glView.setBackgroundColor(Color.BLACK);
        View contentView = onContentViewCreated(glView);
        setContentView(contentView != null ? contentView : glView);
    }

    /**
     * Returns the view to use as content; the default uses the panorama view as it is.
     */
    public View onContentViewCreated(View contentView) {
        return contentView;
    }

    public void setPanorama(PLIPanorama panorama) {
        this.panorama = panorama;
    }

    public boolean startSensorialRotation() {
        if (sensorialRotationRunning) {
            return false;
        }
        sensorialRotationRunning = true;
        return true;
    }

    public boolean stopSensorialRotation() {
        if (!sensorialRotationRunning) {
            return false;
        }
        sensorialRotationRunning = false;
        return true;
    }
}
