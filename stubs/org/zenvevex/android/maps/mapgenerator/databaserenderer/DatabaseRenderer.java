// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): the map file renderer;
// with no map file it draws a plain background.
package org.zenvevex.android.maps.mapgenerator.databaserenderer;

import android.graphics.Bitmap;

import org.zenvevex.android.maps.MapView;
import org.zenvevex.android.maps.mapgenerator.MapGenerator;
import org.zenvevex.android.maps.mapgenerator.MapGeneratorJob;
import org.zenvevex.core.GeoPoint;

public class DatabaseRenderer implements MapGenerator {

    @Override
    public boolean executeJob(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
        bitmap.eraseColor(MapView.BACKGROUND);
        return true;
    }

    @Override
    public GeoPoint getStartPoint() {
        return null;
    }

    @Override
    public Object getCacheId() {
        return null;
    }
}
