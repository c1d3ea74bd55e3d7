/*
 * Holds one saved place or map point: title, detail, icon name, coordinates, layer name, and road,
 * bus and transparency flags. It moves in three forms: through an Android Parcel, as a JSON string
 * written by toJson and read back by parseJson, and by copying from a GamePoint. Each form carries
 * a different set of fields, so a value survives only the forms that include it. storageId and
 * distance travel in the parcel but not in JSON, while the bus fields travel in JSON but not in
 * the parcel.
 */
package app.routing.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import transit.overlay.GamePoint;

public class PointCache implements Parcelable {
    public int id;
    public String title = "";
    public String detail = "";
    public String icon = "";
    public boolean isRoad;
    public boolean isTransparent;
    public boolean isBusLine;
    public boolean isBusStation;
    public double x;
    public double y;
    public long storageId;
    public String layerName = "";
    /**
     * Starts at -1. Only setDistance and the Parcel constructor change it, and toJson does not
     * write it.
     */
    public double distance = -1;
    public String lineNumber = "";
    public String busDirection;
    /**
     * One of the first-run presets; not in the parcel or the JSON.
     */
    public boolean preset;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later read. Booleans arrive as bytes, where any nonzero value means true.
     * Fields not read here keep their initializer values, so lineNumber comes back as an empty
     * string and busDirection as null.
     */
    public PointCache(Parcel in) {
        id = in.readInt();
        title = in.readString();
        detail = in.readString();
        icon = in.readString();
        isRoad = in.readByte() != 0;
        isTransparent = in.readByte() != 0;
        x = in.readDouble();
        y = in.readDouble();
        storageId = in.readLong();
        layerName = in.readString();
        distance = in.readDouble();
    }

    /**
     * Parcelable requires this static CREATOR so the platform can rebuild single instances and
     * arrays from a Parcel.
     */
    public static final Creator<PointCache> CREATOR = new Creator<PointCache>() {
        @Override
        public PointCache createFromParcel(Parcel in) {
            return new PointCache(in);
        }

        @Override
        public PointCache[] newArray(int size) {
            return new PointCache[size];
        }
    };

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getBusDirection() {
        return busDirection;
    }

    public void setBusDirection(String direction) {
        this.busDirection = direction;
    }

    public boolean isBusLine() {
        return isBusLine;
    }

    public void setBusLine(boolean busLine) {
        isBusLine = busLine;
    }

    public boolean isBusStation() {
        return isBusStation;
    }

    public void setBusStation(boolean busStation) {
        isBusStation = busStation;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getLayerName() {
        return this.layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public long getStorageId() {
        return storageId;
    }

    public void setStorageId(long storageId) {
        this.storageId = storageId;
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

    public boolean isRoad() {
        return isRoad;
    }

    public void setRoad(boolean road) {
        isRoad = road;
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setTransparent(boolean transparent) {
        isTransparent = transparent;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * Copies each GamePoint getter into the setter paired with it here. When the position is null,
     * x and y are set to 0 instead. storageId and distance are not set, so they keep 0 and -1.
     */
    public PointCache(GamePoint gamePoint) {
        setId(gamePoint.getPointId());
        setTitle(gamePoint.getDisplayName());
        setDetail(gamePoint.getAddress());
        if (gamePoint.getPosition() != null) {
            setX(gamePoint.getPosition().getX());
            setY(gamePoint.getPosition().getY());
        } else {
            setX(0);
            setY(0);
        }
        setIcon(gamePoint.getType());
        setLayerName(gamePoint.getLayerName());
        setRoad(gamePoint.isSelected());
        setBusLine(gamePoint.isHidden());
        setBusStation(gamePoint.isHighlighted());
        setLineNumber(gamePoint.getDescription());
        setTransparent(gamePoint.isEmphasized());
        setBusDirection(gamePoint.getIdSuffix());
    }

    /**
     * it can parse field that declared in PointCache.toJson()
     *
     * @param json is a JSON string that call toJson method on that
     */
    public PointCache parseJson(String json) throws JSONException {
        // Builds and returns a new instance and leaves this one unchanged. Missing keys fall back
        // through the opt getters: id becomes 0, booleans false and strings empty, while optDouble
        // makes x and y NaN. detail, layer_name and transparent are set only when present;
        // otherwise the new instance keeps its initializer values.
        JSONObject jsonObject = new JSONObject(json);
        PointCache retVal = new PointCache();
        retVal.setId(jsonObject.optInt("id"));
        retVal.setTitle(jsonObject.optString("title"));
        if (jsonObject.has("detail"))
            retVal.setDetail(jsonObject.optString("detail"));
        retVal.setIcon(jsonObject.optString("icon"));
        retVal.setRoad(jsonObject.optBoolean("isRoad"));
        retVal.setX(jsonObject.optDouble("x"));
        retVal.setY(jsonObject.optDouble("y"));
        if (jsonObject.has("layer_name"))
            retVal.setLayerName(jsonObject.optString("layer_name"));
        if (jsonObject.has("transparent"))
            retVal.setTransparent(jsonObject.optBoolean("transparent"));
        retVal.setBusLine(jsonObject.optBoolean("isBusLine"));
        retVal.setBusStation(jsonObject.optBoolean("isBusStation"));
        retVal.setLineNumber(jsonObject.optString("lineNumber"));
        retVal.setBusDirection(jsonObject.optString("bus_direction"));
        return retVal;
    }

    /**
     * Writes the same keys parseJson reads; storageId, distance and preset are not included. put
     * drops a key whose value is null, so a null busDirection is left out and parseJson reads it
     * back as an empty string.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", getId());
        jsonObject.put("title", getTitle());
        jsonObject.put("detail", getDetail());
        jsonObject.put("icon", getIcon());
        jsonObject.put("isRoad", isRoad());
        jsonObject.put("x", getX());
        jsonObject.put("y", getY());
        jsonObject.put("layer_name", getLayerName());
        jsonObject.put("transparent", isTransparent());
        jsonObject.put("isBusLine", isBusLine());
        jsonObject.put("isBusStation", isBusStation());
        jsonObject.put("lineNumber", getLineNumber());
        jsonObject.put("bus_direction", getBusDirection());
        return jsonObject.toString();
    }

    /**
     * Leaves every field at its initializer value; parseJson starts from this state.
     */
    public PointCache() {
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor, with the same fields in the same order.
     * Booleans are written as the bytes 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(icon);
        dest.writeByte((byte) (isRoad ? 1 : 0));
        dest.writeByte((byte) (isTransparent ? 1 : 0));
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeLong(storageId);
        dest.writeString(layerName);
        dest.writeDouble(distance);
    }

    @Override
    public String toString() {
        return "PointCache{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", detail='" + detail + '\'' +
                ", icon='" + icon + '\'' +
                ", isRoad=" + isRoad +
                ", isTransparent=" + isTransparent +
                ", x=" + x +
                ", y=" + y +
                ", storageID=" + storageId +
                ", layerName='" + layerName + '\'' +
                ", distance=" + distance +
                '}';
    }

    /**
     * Replaces icon with the name that typeName gives for the numeric type.
     */
    public void setIconFromType(int type) {
        this.icon = typeName(type);
    }

    /**
     * -1 gives "area" and 4 gives "alley". Unlisted values, such as 3 or 5, fall through to
     * "street".
     */
    public final String typeName(int type) {
        switch (type) {
            case -1:
                return "area";
            case 0:
                return "square";
            case 1:
                return "highway";
            case 2:
                return "boulevard";
            case 4:
                return "alley";
            default:
                return "street";
        }
    }
}
