/*
 * Holds event points for one zoom level and opens the activity's detail view when one is clicked,
 * using iconForType for the icon. The same mapping picks each point's bitmap when the event layers
 * are refreshed.
 */
package app.map.layer;

import android.content.Context;

import com.carto.vectorelements.Point;
import com.carto.vectorelements.VectorElement;

import app.map.overlay.PointMarkerSource;
import app.map.overlay.ElementClickListener;
import app.map2.EventType;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class EventPointLayer extends PointMarkerSource implements ElementClickListener {

    /**
     * Must be a MainActivity2, since click handling casts it to call runOnUiThread and
     * showEventDetail.
     */
    public final Context context;

    public EventPointLayer(Context context) {
        super(MapView.PROJECTION);
        this.context = context;
    }

    @Override
    public boolean onElementClick(VectorElement vectorElement) {
        // Matches the class name case-insensitively; the detail view is shown on the UI thread
        // because the click may arrive on another thread.
        if(vectorElement instanceof Point && vectorElement.getMetaDataElement("__class_name").getString().equalsIgnoreCase("EventLayer")){
            ((MainActivity2)context).runOnUiThread(()-> ((MainActivity2)context).showEventDetail(vectorElement.getMetaDataElement("Title").getString(),
                    vectorElement.getMetaDataElement("Description").getString(),
                    iconForType(EventType.valueOf(vectorElement.getMetaDataElement("Type").getString())),
                    vectorElement.getGeometry().getCenterPos()));
            return true;
        }
        return false;
    }

    /**
     * Several event types share one drawable; any type not listed returns 0.
     */
    public final int iconForType(EventType type){

        switch (type){
            case Accident:
                return R.drawable.event_alert;
            case RoadBuildingOperations:
            case ConstructionOperations:
            case DrillingOperations:
                return R.drawable.event_construction;
            case Parade:
            case ReligiousBoards:
            case WayBlocked:
                return R.drawable.event_blocked;
            case Warning:
                return R.drawable.event_alert;
            case SpacialEventRed:
                return R.drawable.event_spacial_red;
            case SpacialEventGreen:
                return R.drawable.event_spacial_green;
            case SpacialEventOrange:
                return R.drawable.event_spacial_orange;
            case SpacialEventPurple:
                return R.drawable.event_spacial_purple;
        }
        return 0;
    }


}
