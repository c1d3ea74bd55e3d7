/*
 * Shows the user's saved favorite points as map markers and opens a point's detail view when one
 * is tapped. The constructor starts a background task that reads the favorites and adds each one
 * to this source, so the markers appear only after construction has returned.
 */
package app.map.layer;

import android.content.Context;
import android.os.AsyncTask;

import com.carto.vectorelements.VectorElement;

import app.core.FavoriteManager;
import transit.overlay.GamePoint;

import app.map.overlay.PointMarkerSource;
import app.map.overlay.ElementClickListener;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;

public class FavoriteLayer extends PointMarkerSource implements ElementClickListener {

    public final Context context;

    public FavoriteLayer(Context context) {
        super(MapView.PROJECTION);
        this.context = context;
        new FavoriteLoadTask().execute();
    }

    @Override
    public boolean onElementClick(VectorElement element) {
        // The marker's "id" metadata must parse as an integer and the context must be a
        // MainActivity2; otherwise the exception is printed and nothing opens. The detail call is
        // posted to the UI thread.
        try {
            ((MainActivity2) context).runOnUiThread(() -> ((MainActivity2) FavoriteLayer.this.context).showPointDetail(Integer.parseInt(element.getMetaDataElement("id").getString()), false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    public class FavoriteLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... unused) {
            for (GamePoint point : FavoriteManager.getFavorites(context)) {
                point.addToMap(context, FavoriteLayer.this);
            }
            return null;
        }
    }


}
