/*
 * Holds a point for the routing code: id, title, detail, icon name, coordinates and flags, copied
 * from a POINode or filled through setters. It moves between components as a Parcelable and is
 * stored as a JSON string through toJson and fromJson. The two forms differ: the parcel carries
 * every field, while the JSON leaves out storageId and distance.
 */
package org.zenvevex.neshan.routing.V2;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.map.nodes.POINode;

public class PointCache implements Parcelable {
    private int id;
    /**
     * String fields start empty rather than null, though setters and parcels can still store null.
     */
    private String title = "";
    private String detail = "";
    private String icon = "";
    private boolean isRoad;
    private boolean transparent;
    private double x;
    private double y;
    private long storageId;
    private String layerName = "";
    /**
     * Stays -1 until setDistance is called; objects read back by fromJson also carry -1, since the
     * JSON does not hold it.
     */
    private double distance = -1;

    public PointCache() {
    }

    /**
     * Maps the node's fields as follows: address becomes detail, metadata becomes layerName,
     * highlighted becomes isRoad, and dimmed becomes transparent. The node's location must not be
     * null here.
     */
    public PointCache(POINode poiNode) {
        setId(poiNode.getId());
        setTitle(poiNode.getTitle());
        setDetail(poiNode.getAddress());
        setX(poiNode.getLocation().getX());
        setY(poiNode.getLocation().getY());
        setIcon(poiNode.getIconName());
        setLayerName(poiNode.getMetadata());
        setRoad(poiNode.getHighlighted());
        setTransparent(poiNode.getDimmed());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconType(int type) {
        this.icon = iconForType(type);
    }

    /**
     * Codes outside -1 to 4 fall to the "street" default, so setIconType(7) stores "street", the
     * same as code 3.
     */
    private String iconForType(int type) {
        String str = "street";
        switch (type) {
            case -1:
                str = "area";
                break;
            case 0:
                str = "square";
                break;
            case 1:
                str = "highway";
                break;
            case 2:
                str = "boulevard";
                break;
            case 3:
                str = "street";
                break;
            case 4:
                str = "alley";
                break;
        }
        return str;
    }

    public boolean isRoad() {
        return isRoad;
    }

    public void setRoad(boolean road) {
        isRoad = road;
    }

    /**
     * A plain getter for x despite the suffix; toJson reads it for the "x" key.
     */
    public double getX2() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY2() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public long getStorageId() {
        return storageId;
    }

    public void setStorageId(long storageId) {
        this.storageId = storageId;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field, so
        // a new field must be appended in both places.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeString(this.icon);
        // Booleans travel as one byte each, 1 or 0, and are read back as a nonzero test.
        dest.writeByte(this.isRoad ? (byte) 1 : (byte) 0);
        dest.writeByte(this.transparent ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeLong(this.storageId);
        dest.writeString(this.layerName);
        dest.writeDouble(this.distance);
    }

    /**
     * Reached through CREATOR; reads the fields in exactly the order writeToParcel wrote them.
     */
    protected PointCache(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.detail = in.readString();
        this.icon = in.readString();
        this.isRoad = in.readByte() != 0;
        this.transparent = in.readByte() != 0;
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.storageId = in.readLong();
        this.layerName = in.readString();
        this.distance = in.readDouble();
    }

    public static final Parcelable.Creator<PointCache> CREATOR = new Parcelable.Creator<PointCache>() {
        @Override
        public PointCache createFromParcel(Parcel source) {
            return new PointCache(source);
        }

        @Override
        public PointCache[] newArray(int size) {
            return new PointCache[size];
        }
    };

    /**
     * The keys "isRoad" and "layer_name" follow different naming styles and must stay as written
     * for stored data to load back.
     */
    public String toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", getId());
        j.put("title", getTitle());
        j.put("detail", getDetail());
        j.put("icon", getIcon());
        j.put("isRoad", isRoad());
        j.put("x", getX2());
        j.put("y", getY2());
        j.put("layer_name", getLayerName());
        j.put("transparent", isTransparent());
        return j.toString();
    }

    /**
     * Builds and returns a new object without touching this one. id, title, icon, isRoad, x and y
     * are required, and a missing one throws JSONException. detail, layer_name and transparent are
     * optional and keep their defaults when absent, while storageId stays 0 and distance stays -1.
     */
    public PointCache fromJson(String jsonStr) throws JSONException {
        JSONObject j = new JSONObject(jsonStr);
        PointCache p = new PointCache();
        p.setId(j.getInt("id"));
        p.setTitle(j.getString("title"));
        if (j.has("detail")) {
            p.setDetail(j.getString("detail"));
        }
        p.setIcon(j.getString("icon"));
        p.setRoad(j.getBoolean("isRoad"));
        p.setX(j.getDouble("x"));
        p.setY(j.getDouble("y"));
        if (j.has("layer_name")) {
            p.setLayerName(j.getString("layer_name"));
        }
        if (j.has("transparent")) {
            p.setTransparent(j.getBoolean("transparent"));
        }
        return p;
    }

    @Override
    public String toString() {
        return "PointCache{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", detail='" + detail + '\'' +
                ", icon='" + icon + '\'' +
                ", isRoad=" + isRoad +
                ", isTransparent=" + transparent +
                ", x=" + x +
                ", y=" + y +
                ", storageID=" + storageId +
                ", layerName='" + layerName + '\'' +
                ", distance=" + distance +
                '}';
    }
}
