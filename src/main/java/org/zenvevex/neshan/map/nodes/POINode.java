/*
 * A parcelable map point that carries display state (icon, colour, visibility, dimming),
 * gamification data and an optional geometry, and can place itself as a marker on a vector data
 * source. writeToParcel and the parcel constructor mirror each other field by field, so both must
 * change together. Several checks query the local database through ServiceFactory: whether the
 * point's layer is a gamification layer, whether the current user already has points in the
 * point's group, and whether that group holds other points, the last of which is cached per
 * instance. Marker icons come from the layer drawable for the icon name, or, on layer 20000, from
 * icon and colour metadata stored per point.
 */
package org.zenvevex.neshan.map.nodes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.utils.DrawableConverter;
import app.data.ServiceFactory;
import app.map.StringUtils;
import app.maptiles.LayerHelper;
import app.profile.UserProfile;
import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Color;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;

/**
 * The location element represent a place in the database
 *
 */
public class POINode implements Parcelable {

    /**
     * Factory Android uses to rebuild instances and arrays from a Parcel; it delegates to the
     * protected parcel constructor.
     */
    public static final Creator<POINode> CREATOR = new Creator<POINode>() {
        @Override
        public POINode createFromParcel(Parcel in) {
            return new POINode(in);
        }

        @Override
        public POINode[] newArray(int size) {
            return new POINode[size];
        }
    };
    private final int id;
    private MapPos location;
    private final String title;
    private final String address;
    /**
     * Protected so subclasses can set it; it travels through the parcel like the other fields.
     */
    protected int ownerId;


    private String iconName;
    private Bitmap bitmap;

    private String alternateName;

    private boolean enabled;
    private int status;
    private int pointType;
    private double distance;
    private String note;
    private boolean saved;
    private String photo;
    private boolean dimmed;
    private int order;
    private int group;
    private String metadata;
    private float opacity;
    /**
     * Three-state cache for hasGroupPeers: null means not yet computed; once set it is reused and
     * also written to the parcel.
     */
    private Boolean hasGroupPeersCache;
    private boolean editable;
    private int pointCount;
    private float weight ;
    private boolean visible;
    private boolean highlighted;
    private int priority;
    protected int defaultColor;
    protected int color;

    protected Geometry geometry;


    /**
     * -1 means the point belongs to no layer; it matches no layer id in the gamification check.
     */
    private int layerId;



    public POINode(int id, MapPos location, String title, String address, String iconName, String alternateName) {
        this.layerId = -1;
        this.enabled=true;
        this.distance=0;
        this.weight = 0;
        this.visible = true;
        this.highlighted = false;
        this.priority = 1;
        // ARGB value: alpha 0x70 (112 of 255) over pure blue; color starts equal to it.
        this.defaultColor = 0x700000FF;
        this.color =defaultColor;
        this.hasGroupPeersCache=null;
        this.id = id;
        this.location = location;
        this.title = title;
        this.address = address;
        setIconName(iconName);
        setAlternateName(alternateName);
    }

    @SuppressWarnings("ConstantConditions")
    protected POINode(Parcel in) {
        layerId = -1;
        enabled=true;
        distance=0;
        weight = 0;
        visible = true;
        highlighted = false;
        priority = 1;
        defaultColor = 0x700000FF;
        color =defaultColor;
        hasGroupPeersCache=null;
        pointType = in.readInt();
        layerId = in.readInt();
        status = in.readInt();
        enabled = in.readByte() != 0;
        location = new MapPos(in.readDouble(), in.readDouble());
        title = in.readString();
        address = in.readString();
        iconName = in.readString();
        distance = in.readDouble();
        alternateName = in.readString();
        id = in.readInt();
        note = in.readString();
        saved = in.readByte() != 0;
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        photo = in.readString();
        pointCount = in.readInt();
        dimmed = in.readByte() != 0;
        order = in.readInt();
        group = in.readInt();
        metadata = in.readString();
        weight = in.readFloat();
        // readValue pairs with writeValue, so a null cache survives the round trip as null.
        hasGroupPeersCache = (Boolean) in.readValue(Boolean.class.getClassLoader());
        visible = (in.readByte() != 0);
        highlighted = (in.readByte() != 0);
        editable = (in.readByte() != 0);
        priority = in.readInt();
        ownerId = in.readInt();

        color = in.readInt();
        defaultColor = in.readInt();
        // An absent or empty string leaves geometry null; a WKT parse failure is printed and also
        // leaves it null.
        try {
            String geoSTr = in.readString();
            if (StringUtils.isNotEmpty(geoSTr)) {
                WKTReader reader = new WKTReader();
                geometry = reader.read(geoSTr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    public MapPos getLocation() {
        return location;
    }

    /**
     * Package-private so node subclasses in this package can move the point after construction.
     */
    void setLocation(MapPos location) {
        this.location = location;
    }

    /**
     * Gets the location title, if the title was not set it will return the alternative name.
     *
     * @return the title
     */
    public String getTitle() {
        // A null or blank title falls back to alternateName; for example, a title of spaces with
        // alternateName "Park" returns "Park".
        return title == null || title.trim().length() == 0 ? alternateName : title;
    }

    /**
     * Gets the location address.
     *
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }


    public int getId() {
        return id;
    }


    /**
     * Gets the icon name.
     *
     * @return the icon name
     */
    public String getIconName() {
        return iconName;
    }

    /**
     * Sets the icon name.
     *
     * @param iconName the new icon name
     */
    private void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getAlternateName() {
        return alternateName;
    }

    private void setAlternateName(String alternateName) {
        this.alternateName = alternateName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPointType() {
        return pointType;
    }

    public void setPointType(int pointType) {
        this.pointType = pointType;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public boolean getSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getPointCount() {
        return pointCount;
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public boolean getDimmed() {
        return dimmed;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return getTitle() + "\n" + getAddress();
    }

    public boolean canSubmit(Context context) {
        // Short-circuiting means the layer query runs only for unsaved points, and the user query
        // runs only on gamification layers.
        return !saved && isGamificationLayer(context) && hasNoPointsByUser(context);
    }

    private boolean hasNoPointsByUser(Context context) {
        try {
            UserProfile userProfile = UserProfile.getInstance(context);

            Connection connection = ServiceFactory.getConnection(context);
            // Counts points in this group where the current user is either the player or the
            // editor; group is backtick-quoted because it is an SQL keyword.
            PreparedStatement statement = connection.prepareStatement("SELECT count(1) as cnt from points WHERE (player_id=? or editor_id=?) and `group`=?");

            statement.setInt(1, userProfile.getPlayerId());
            statement.setInt(2, userProfile.getPlayerId());
            statement.setInt(3, getGroup());

            ResultSet resultSet = statement.executeQuery();

            // True only for a count of zero; a missing row or an SQL error yields false, so
            // failures block submission.
            if (resultSet.next()) {


                return resultSet.getInt(1) == 0;
            } else {
                return false;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean canUseGamification(Context context) {


        UserProfile userProfile = UserProfile.getInstance(context);
        // Requires user level 2 or higher and, unlike canSubmit, ignores the saved flag.
        if (userProfile.getUserLevel() >= 2) {
            return isGamificationLayer(context) && hasNoPointsByUser(context);
        } else {
            return false;
        }

    }

    private boolean isGamificationLayer(Context context) {

        try {
            Connection connection = ServiceFactory.getConnection(context);

            PreparedStatement statement = connection.prepareStatement("SELECT ISGAMIFICATION FROM layers Where id=?");
            statement.setInt(1, layerId);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {


                // The layer counts as gamification only when the column is exactly 1; an unknown
                // layer id gives no row and false.
                return resultSet.getInt("ISGAMIFICATION") == 1;
            } else {
                return false;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setMetadata(String metadataStr) {
        metadata = metadataStr;
    }

    public String getMetadata() {
        return metadata;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean hasGroupPeers(Context context) {

        // A cached false is returned here too, including one stored after a failed query, so the
        // check is not retried.
        if (null != hasGroupPeersCache) {
            return hasGroupPeersCache;
        } else if (!hasNoPointsByUser(context)) {
            hasGroupPeersCache = false;
            return hasGroupPeersCache;
        }

        // Group 0 is treated as no group and never has peers.
        if (getGroup() == 0) {
            hasGroupPeersCache = false;
            return hasGroupPeersCache;
        }

        try {
            Connection connection = ServiceFactory.getConnection(context);

            PreparedStatement statement = connection.prepareStatement("SELECT count(*) from points WHERE `group`=?");
            statement.setInt(1, getGroup());

            ResultSet resultSet = statement.executeQuery();

            // Needs a count above 1: a group holding 2 points gives true, one holding 1 point
            // gives false.
            hasGroupPeersCache = resultSet.next() && resultSet.getInt(1) > 1;

        } catch (SQLException e) {
            e.printStackTrace();
            hasGroupPeersCache = false;
        }

        return hasGroupPeersCache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here is the read order in the parcel constructor.
        parcel.writeInt(pointType);
        parcel.writeInt(layerId);
        parcel.writeInt(status);
        parcel.writeByte((byte) (enabled ? 1 : 0));

        // location must be non-null when parcelling; it is rebuilt from these two doubles.
        parcel.writeDouble(location.getX());
        parcel.writeDouble(location.getY());
        parcel.writeString(title);
        parcel.writeString(address);
        parcel.writeString(iconName);
        parcel.writeDouble(distance);
        parcel.writeString(alternateName);
        parcel.writeInt(id);

        parcel.writeString(note);
        parcel.writeByte((byte) (saved ? 1 : 0));
        // Written as a Parcelable and read back with Bitmap's class loader.
        parcel.writeParcelable(bitmap, 0);
        parcel.writeString(photo);
        parcel.writeInt(pointCount);
        parcel.writeByte((byte) (dimmed ? 1 : 0));
        parcel.writeInt(order);
        parcel.writeInt(group);
        parcel.writeString(metadata);
        parcel.writeFloat(weight);
        // writeValue keeps the three states of the Boolean, including null.
        parcel.writeValue(hasGroupPeersCache);

        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeByte((byte) (highlighted ? 1 : 0));
        parcel.writeByte((byte) (editable ? 1 : 0));
        parcel.writeInt(priority);
        parcel.writeInt(ownerId);

        parcel.writeInt(color);
        parcel.writeInt(defaultColor);
        if (null != geometry) {

            parcel.writeString(geometry.toText());
        } else {
            // The reading constructor always expects a string here
            parcel.writeString(null);
        }

    }


    public void addMarkerToSource(Context context, LocalVectorDataSource dataSource) {


        // An invisible or unplaced point adds nothing to the data source.
        if (!visible) return;

        if (location == null) return;

        Bitmap bm = null;

        // Layer 20000 takes its icon from per-point metadata; other layers resolve the icon name
        // through LayerHelper, and a null drawable means no marker.
        if (layerId != 20000) {
            Drawable d = LayerHelper.getLayerDrawable(context, getIconName());

            if (d != null) {
                bm = DrawableConverter.toBitmap(d);
            }
        } else {
            bm = loadIconFromDb(context);
        }


        if (bm != null) {
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bm));
            markerStyleBuilder.setSize(15);
            markerStyleBuilder.setHideIfOverlapped(false);
            // A white multiplier keeps the bitmap's colours; a dimmed point outside layer 20000
            // instead gets alpha 100 of 255, about 39% opacity.
            markerStyleBuilder.setColor(new Color(0xFFFFFFFF));

            if (dimmed && layerId != 20000) {
                markerStyleBuilder.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));
            }

            Marker marker = new Marker(location, markerStyleBuilder.buildStyle());
            // iconName must be non-null here; an icon named busstations gets the same type tag as
            // bus station markers, and any other icon gets point.
            marker.setMetaDataElement("type", iconName.equals("busstations") ? "busstations" : "point");
            marker.setMetaDataElement("id",  getId()+ "");
            dataSource.add(marker);
        }

    }

    private Bitmap loadIconFromDb(Context context) {

        try {
            Connection connection = ServiceFactory.getConnection(context);


            // The left joins keep the point row even when its icon or colour metadata is missing;
            // those columns are then null.
            String query = "SELECT \n" +
                    "icon.point_icon,\n" +
                    "color.point_icon_color\n" +
                    "from points\n" +
                    "left join \n" +
                    "(select point_id,\n" +
                    "value as point_icon\n" +
                    "from metadata join metadata_dic \n" +
                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                    "on(icon.point_id=points.id)\n" +
                    "left join\n" +
                    "(select point_id,\n" +
                    "value as point_icon_color\n" +
                    "from metadata join metadata_dic \n" +
                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                    "on(color.point_id=points.id)\n" +
                    "WHERE points.id=?";

            PreparedStatement statement = connection.prepareStatement(query);
            statement.setInt(1, getId());

            ResultSet resultSet = statement.executeQuery();

            // Rows are tried in turn; the first that renders is returned, and a failure on one
            // row, such as a null drawable or an unparsable colour, is printed before the next row
            // is tried.
            while (resultSet.next()) {

                try {


                    Drawable d = LayerHelper.getLayerDrawable(context, resultSet.getString("point_icon"));

                    Bitmap bm = DrawableConverter.toBitmap(d);
                    // Crops one pixel from the right and bottom edges, so a 48x48 icon becomes
                    // 47x47.
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth() - 1, bm.getHeight() - 1);

                    Paint paint = new Paint();
                    // LightingColorFilter multiplies each channel by the parsed colour and adds 1
                    // to blue; a colour of #FF0000 keeps only the red channel.
                    paint.setColorFilter(new LightingColorFilter(android.graphics.Color.parseColor(resultSet.getString("point_icon_color")), 1));

                    Canvas myCanvas = new Canvas(bm);

                    // Draws the bitmap onto itself through the filter, tinting it in place.
                    myCanvas.drawBitmap(bm, 0, 0, paint);


                    return bm;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Null when no row exists, every row fails or the query errors, and the caller then adds
        // no marker.
        return null;
    }

    /**
     * Only affects later addMarkerToSource calls; markers already added stay in the data source.
     */
    public void setVisible(boolean b) {
        visible = b;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
