/*
 * A MarkerItem that tags its marker with a class-name entry and an integer id, both written as
 * string metadata on the wrapped marker.
 */
package app.map.overlay;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;
import com.carto.vectorelements.Marker;

public class DbMarkerItem extends MarkerItem {

    public DbMarkerItem(int dataId, MapPos position, MarkerStyle markerStyle) {
        super(position, markerStyle);

        setMetaData("__class_name", "OverlayItemDb");
        setDataId(dataId);
    }

    /**
     * Wraps an existing marker without writing metadata, so getDataId reads whatever data_id it
     * already carries.
     */
    public DbMarkerItem(Marker marker) {
        super(marker);
    }

    /**
     * 设置编号
     *
     * @param dataId
     */
    public void setDataId(int dataId) {
        setMetaData("data_id", dataId);
    }

    /**
     * 获取编号
     *
     * @return marker编号
     */
    public int getDataId() {
        return getMetaInt("data_id");
    }

}
