package app.map.overlay;

import android.graphics.Bitmap;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.styles.MarkerStyle;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;

public class MarkerItem {

    /**
     * Wraps one Marker. All accessors read and write it directly.
     */
    public Marker marker;

    /**
     * Creates overlay item
     *
     * @param position
     *            Position of item
     * @param markerStyle
     *            style of the marker which represents the item
     */
    public MarkerItem(MapPos position, MarkerStyle markerStyle) {
        // 使用 Marker矢量图像 标记 position 的地理位置
        this(new Marker(position, markerStyle));
    }
    /**
     * 设置地理位置坐标
     *
     * @param pos
     */
    public void setPosition(MapPos pos) {
        marker.setPos(pos);
    }

    /**
     * 获取 Marker
     *
     */
    public Marker getMarker() {
        return marker;
    }

    /**
     * Center of the marker's geometry.
     */
    public MapPos getCenterPos2() {
        return marker.getGeometry().getCenterPos();
    }

    /**
     * Creates overlay item
     */
    public MarkerItem(Marker marker) {
        this.marker = marker;
    }

    /**
     * 设置自定义数据
     *
     * @param key
     *            类型：“__class_name” , “data_id” 等
     * @param obj
     *            Object 类型，转化为String存储
     */
    public <T> void setMetaData(String key, T obj) {
        // Every value is stored as String.valueOf text, so an int stored here parses back in
        // getMetaInt. A null value is stored as "null".
        marker.setMetaDataElement(key, new Variant(String.valueOf(obj)));
    }
    /**
     * 获取自定义数据
     *
     * @param key
     *            类型：“__class_name” , “data_id” 等
     */
    public int getMetaInt(String key) {
        Variant metadataElement = marker.getMetaDataElement(key);
        int value = 0;
        try {
            // Non-integer text prints the stack trace and yields 0, so a result of 0 can't be told
            // apart from a stored 0.
            value = Integer.parseInt(metadataElement.getString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * 获取对应的矢量图象
     *
     */
    public Bitmap getBitmap2() {
        // Builds a new Android bitmap from the style's bitmap on every call.
        return BitmapUtils.createAndroidBitmapFromBitmap(marker.getStyle().getBitmap());
    }
}
