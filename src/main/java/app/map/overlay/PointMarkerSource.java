/*
 * An in-memory vector data source whose elements are Markers, read back by index and wrapped as
 * MarkerItems. The add, addItem and addElement paths all end in the superclass add. Removal calls
 * remove directly, and refresh asks the source to report that its elements changed. Most methods
 * are synchronized on the instance.
 */
package app.map.overlay;

import com.carto.datasources.LocalSpatialIndexType;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;

/**
 * 基于内存的矢量数据源，以 MarkerItem 的形式存取 Marker
 */
public class PointMarkerSource extends  LocalVectorDataSource{

    public PointMarkerSource(Projection projection) {
        super(projection);
    }

    public PointMarkerSource(Projection projection, LocalSpatialIndexType type) {
        super(projection, type);
    }


    public synchronized void addElement(VectorElement vectorElement, boolean sendNotification) {
        super.add(vectorElement);
    }

    public synchronized void removeElement(VectorElement vectorElement) {
        remove(vectorElement);
    }

    public synchronized VectorElement elementAt(int index) {
        return getAll().get(index);
    }

    public synchronized int size2() {
        // getAll().size() is cast to int here.
        return (int) super.getAll().size();
    }

    public synchronized void addItem(MarkerItem markerItem) {
        addElement(markerItem.getMarker(), true);
    }

    public MarkerItem getItem(int index) {
        // Each call builds a new MarkerItem, so two calls for one index give distinct items that
        // share one Marker. A non-Marker element makes the cast throw.
        return new MarkerItem((Marker)elementAt(index));
    }

    public synchronized void removeItem(MarkerItem item) {
        remove(item.getMarker());
    }

    public synchronized void refresh() {
        notifyElementsChanged();
    }

    @Override
    public synchronized void add(VectorElement set) {
        // The call goes through addElement, which calls super.add, so it never re-enters this
        // override.
        addElement(set, true);
    }


}
