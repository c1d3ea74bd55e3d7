/*
 * Holds one map feature (its position, texts, layer, group, display flags and optional geometry)
 * and can carry it between Android components as a Parcel. Several checks read the local database
 * through ServiceFactory: whether the point's layer is a gamification layer, whether the current
 * player or editor already owns points in its group, and whether the group has other points; the
 * last result is cached in a nullable Boolean. addToMap turns the point into a Carto marker,
 * picking an icon by type or, for layer 20000, from icon and tint metadata. Subclasses override
 * addToMap to draw lines instead.
 */
package transit.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.utils.DrawableConverter;
import app.data.ServiceFactory;
import app.map.StringUtils;
import app.maptiles.LayerHelper;
import app.profile.UserProfile;

public class GamePoint implements Parcelable {

	@Override public int describeContents() { return 0; }

    public MapPos position ;
    public final String name;
    public final String address;
    public String type;
    public String label;
    
    public String description;
	public double weight = 0;

    public final int pointId;
	public String subtitle;
	public boolean active;
	public Bitmap icon;
	public String iconPath;

	public int level;
	
	public int kind;
	public int layerId = -1;
	public int rank;
	
	public boolean gamified = false;
	public boolean emphasized;
	public int priority;
	public int group;
	public String layerName;
	public float scale = 0;
	public float score;
	public boolean visible = true;
	/**
	 * Null until hasSiblings computes it; once set, later calls return the cached value without
	 * querying.
	 */
	public Boolean hasSiblings;
	public boolean selected = false;
	public boolean clickable;
	public int order = 1;
	public int lineColor;
	public boolean highlighted = false;
	/**
	 * ARGB with alpha 0x70, a translucent blue; LineOverlay.addToMap copies defaultColor into
	 * color before drawing.
	 */
	public int color = 0x700000FF, defaultColor = 0x700000FF;
	public Geometry geometry;
	public boolean hidden = false;
	/**
	 * Digits appended to pointId by getFullId; null means the plain id.
	 */
	public String idSuffix=null;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
	 * mirrored on the other, or every later field is misread. Fields that are not written
	 * (description, score, highlighted, hidden, idSuffix) come back at their initial values.
	 */
	public GamePoint(Parcel in) {
		kind = in.readInt();
		layerId = in.readInt();
		rank = in.readInt();
		gamified = in.readByte() != 0;
		position = new MapPos(in.readDouble(), in.readDouble());
        name = in.readString();
        address = in.readString();
        type = in.readString();
        weight = in.readDouble();
        label = in.readString();
        pointId = in.readInt();
        subtitle = in.readString();
        active = in.readByte() != 0;
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        iconPath = in.readString();
        level = in.readInt();
        emphasized = in.readByte() != 0;
        priority = in.readInt();
        group = in.readInt();
        layerName = in.readString();
        scale = in.readFloat();
        // readValue restores null as well as true or false, so the not-yet-computed state of the
        // sibling cache survives the trip.
        hasSiblings=(Boolean) in.readValue(Boolean.class.getClassLoader());
        visible=in.readByte()!=0;
        selected=in.readByte()!=0;
        clickable=in.readByte()!=0;
        order=in.readInt();
        lineColor=in.readInt();
        color=in.readInt();
        defaultColor=in.readInt();
        // Geometry travels as WKT text; a null or empty string, or text that fails to parse,
        // leaves geometry null.
        try {
			String gs=in.readString();
			if(StringUtils.isNotEmpty(gs))
				geometry=new WKTReader().read(gs);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	  public void writeToParcel(Parcel out, int flags) {
		  	out.writeInt(kind);
		  	out.writeInt(layerId);
		  	out.writeInt(rank);
		  	out.writeByte((byte) (gamified ? 1 : 0));
		  	// position must be non-null here, since both coordinates are read from it.
		  	out.writeDouble(position.getX());
	        out.writeDouble(position.getY());
	        out.writeString(name);
	        out.writeString(address);
	        out.writeString(type);
	        out.writeDouble(weight);
	        out.writeString(label);
	        out.writeInt(pointId);
	        out.writeString(subtitle);
	        out.writeByte((byte) (active ? 1 : 0));
	        out.writeParcelable(icon, 0); 
	        out.writeString(iconPath);
	        out.writeInt(level);
	        out.writeByte((byte) (emphasized ? 1 : 0));
	        out.writeInt(priority);
	        out.writeInt(group);
	        out.writeString(layerName);
	        out.writeFloat(scale);
	        out.writeValue(hasSiblings);
	        out.writeByte((byte) (visible ? 1 : 0));
	        out.writeByte((byte) (selected ? 1 : 0));
	        out.writeByte((byte) (clickable ? 1 : 0));
	        out.writeInt(order);
	        out.writeInt(lineColor);
	        out.writeInt(color);
	        out.writeInt(defaultColor);
	        // Null is written when there is no geometry, which the reading constructor treats as
	        // absent.
	        out.writeString(geometry!=null ? geometry.toText() : null);
	    }
	    
	    public final static Creator<GamePoint> CREATOR = new Creator<GamePoint>() {
	        public GamePoint createFromParcel(Parcel in) {
	            return new GamePoint(in);
	        }
	 
	        public GamePoint[] newArray(int size) {
	            return new GamePoint[size];
	        }
	    };

	    public boolean isGamified() {
	    	return gamified;
	    }
		public boolean isActive() {
			return active;
		}
		public boolean isClickable() {
			return clickable;
		}
		public boolean isSelected() {
			return selected;
		}
		public boolean isEmphasized() {
			return emphasized;
		}
		public void setPosition(MapPos position2) {
			position=position2;			
		}
		
		
		public void setClickable( boolean b) {
			clickable=b;
		}
		/**
		 * This and the next constructor leave layerId at -1, so isComplete returns true until
		 * setLayerId is called.
		 */
		public GamePoint(int id, MapPos point, String name, String address,
				String type, String theight) {
			this.pointId = id;
	        this.position = point;
	        this.name = name;
	        this.address = address;
	        this.setType(type);
	        
	        setLabel(theight );
	    }
		
		public GamePoint(int id, MapPos point, String name, String address
				, String type, String label,String suffix) {
			this.pointId = id;
	        this.position = point;
	        this.name = name;
	        this.address = address;
	        this.setType(type);
	        setLabel(label );
	        this.idSuffix  = suffix;
	    }
		public final void setLabel(String theight) {
			this.label=theight;			
		}
		public String getLabel() {
			return label;
		}
		public String getAddress() {
			return address;
		}
		public double getWeight() {
			return weight;
		}
		public void setSubtitle(String subtitle) {
	        this.subtitle = subtitle;		
		}
		public final void setType(String type) {
			this.type=type;
		}
		public int getGroup() {
			return group ;
		}
		public int getPointId() {
			return pointId;
		}
		public int getLayerId() {
			return layerId;
		}
	public String getLayerName() {
		return layerName;
	}
	
		public String getDescription() {
		return description;
	}
		
		/**
		 * Concatenates pointId and idSuffix as text before parsing: pointId 12 with suffix "7"
		 * gives 127, and with no suffix gives 12. The suffix must be digits and the total must fit
		 * a long, or parseLong throws NumberFormatException.
		 */
		public long getFullId(){
			return Long.parseLong((idSuffix==null?pointId:pointId+idSuffix) + "");
		}
		public int getKind() {
		return kind;
	}
		public String getSubtitle() {
			return subtitle;
		}
		public MapPos getPosition() {
			return position;
		}
		public float getScore() {
			return score;
		}
		public int getPriority() {
			return priority;
		}
		public String getDisplayName() {
			// Falls back to label when name is null, empty or only whitespace.
			return (this.name!=null && this.name.trim().length() != 0) ? this.name : this.label;
		}
		
		public String getType() {
			return type;
		}
		public String toString(){
			return getDisplayName()+"\n"+getAddress();
		}
		public float getScale() {
			return scale;
		}
		public boolean isHidden() {
			return hidden;
		}
		public boolean isHighlighted() {
			return highlighted;
		}
	public void setWeight(double d) {
		this.weight=d;
	}
	public void setGroup(int group2) {
		group=group2;
	}
	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}
	

	public void setKind(int i) {
		this.kind=i;
	}
	
	public void setPriority(int value) {
		this.priority=value;
	}
	public int getLevel() {
		return level;
	}
	public String getIconPath() {
		return iconPath;
	}
	public Bitmap getIcon() {
		return icon;
	}
	public boolean shouldShow(Context context) {
		// Checks run cheapest first: an active point returns false before either database query
		// runs.
		return !active &&  isGamificationLayer(context)&&hasNoOwnPoints(context);
	}
	public void setIconPath(String string) {
	this.iconPath=string;		
	}
	public void setActive(boolean active) {
		this.active=active;
	
	}
	
	/**
	 * Order: cached value, then the ownership check, then group 0, which counts as no group. Only
	 * after these are the points in the same group counted, and more than one means siblings exist
	 * (a count of 2 gives true, 1 gives false). Every outcome is cached, including an SQL error or
	 * an empty result.
	 */
	public boolean hasSiblings(Context ctx){
		if(hasSiblings!=null)
			return hasSiblings;
		if(!hasNoOwnPoints(ctx)){
			hasSiblings=false;
			return false;
		}
		if(getGroup()==0){
			hasSiblings=false;
			return false;
		}
			
		try {
			ResultSet rs= null;
			PreparedStatement st=ServiceFactory.getConnection(ctx).
					prepareStatement("SELECT count(*) from points WHERE `group`=?");
			try {
			st.setInt(1, getGroup());
			rs=st.executeQuery();
			if(rs.next()){
				hasSiblings=rs.getInt(1)>1;
				return hasSiblings;
			}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		hasSiblings=false;
		return false;
	}
	
	
	public void setEmphasized(boolean b) {
		emphasized=b;
	}
	public void setIcon(Bitmap bmap) {
		this.icon=bmap;
	}
	public void setScale(float s) {
		scale=s;
	}
	/**
	 * Counts points in this point's group whose player or editor is the current profile's player
	 * id, and returns true only when that count is 0. An SQL error or a missing row yields false.
	 */
	public final boolean hasNoOwnPoints(Context ctx) {
		try {
			UserProfile up=UserProfile.getInstance(ctx);
			ResultSet rs= null;
			PreparedStatement st=ServiceFactory.getConnection(ctx).
					prepareStatement("SELECT count(1) as cnt from points WHERE (player_id=? or editor_id=?) and `group`=?");
			try {
			st.setInt(1, up.getPlayerId());
			st.setInt(2, up.getPlayerId());
			st.setInt(3, getGroup());
			rs=st.executeQuery();
			if(rs.next())
				return rs.getInt(1)==0;
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void setLayerName(String layerName2) {
		layerName=layerName2;
	}
	
	/**
	 * Reads the ISGAMIFICATION flag of this point's layer and stores it in gamified. If the query
	 * fails or the layer has no row, the last stored value (false at first) is returned instead.
	 */
	public final boolean isGamificationLayer(Context ctx){
		try {
			ResultSet rs= null;
			PreparedStatement st=ServiceFactory.getConnection(ctx).
					prepareStatement("SELECT ISGAMIFICATION FROM layers Where id=?");
			try {
			st.setInt(1, layerId);
			rs=st.executeQuery();
			if(rs.next()){
				gamified=rs.getInt("ISGAMIFICATION")==1;
				return gamified;
			}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return gamified;
		
	}
	
	public void setLevel(int levelValue) {
		this.level=levelValue;
	}
	public void setHighlighted(boolean highlighted2) {
		highlighted=highlighted2;
	}
	
	/**
	 * Left joins attach the point's icontype and iconcolor metadata values, so there is one row
	 * per combination, with nulls where a value is missing. Rows are tried in turn; the first that
	 * yields an icon and a parseable colour wins, and a row that throws is skipped. Returns null
	 * when no row succeeds.
	 */
	public final Bitmap createIconBitmap(Context ctx){
		try {
			ResultSet rs= null;
			PreparedStatement st=ServiceFactory.getConnection(ctx).
					prepareStatement(
							"SELECT \n"+
							"icon.point_icon,\n"+
							"color.point_icon_color\n"+
							"from points\n"+
							"left join \n"+
							"(select point_id,\n"+
							"value as point_icon\n"+
							"from metadata join metadata_dic \n"+
							"on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n"+
							"on(icon.point_id=points.id)\n"+
							"left join\n"+
							"(select point_id,\n"+
							"value as point_icon_color\n"+
							"from metadata join metadata_dic \n"+
							"on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n"+
							"on(color.point_id=points.id)\n"+
							"WHERE points.id=?");
			try {
			st.setInt(1, getPointId());
			rs=st.executeQuery();
			while(rs.next()){
				try{
					Bitmap b=DrawableConverter.toBitmap(LayerHelper.getLayerDrawable(ctx, rs.getString("point_icon")));
					// The tinted copy is one pixel smaller in each direction, so drawing at the
					// origin cuts off the source's last row and column.
					Bitmap result = Bitmap.createBitmap(b.getWidth()-1 , b.getHeight()-1 , Bitmap.Config.ARGB_8888);
					Paint p=new Paint();
					// LightingColorFilter multiplies each RGB channel by the parsed colour's
					// channel over 255, so a white icon takes on the metadata colour. It then adds
					// the colour value 1, which touches only the blue channel; alpha is kept.
					p.setColorFilter(new LightingColorFilter(Color.parseColor(rs.getString("point_icon_color")), 1));
					Canvas c=new Canvas(result);
					c.drawBitmap(b, 0, 0, p);
					return result;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}	
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isGamificationAvailable(Context ctx) {
		// Like shouldShow, but gated on a profile user level of at least 2 instead of the active
		// flag; the level test runs first, so lower levels skip both queries.
		return UserProfile.getInstance(ctx).getUserLevel()>=2 &&  isGamificationLayer(ctx)&&hasNoOwnPoints(ctx);
	}
	
	public String getIdSuffix() {
		return idSuffix;
	}

	public void addToMap(Context ctx,LocalVectorDataSource ds) {
		if(!visible || position==null)
			return;
    	Bitmap b=null;
    	// points of layer 20000 take their icon and tint from point metadata
    	if(layerId!=20000){
			Drawable d = LayerHelper.getLayerDrawable(ctx, getType());
			if(d!=null)
				b=DrawableConverter.toBitmap(d);
    	}
    	else
    		b=createIconBitmap(ctx);
    	// No marker is added when no icon could be built, for example a type with no layer
    	// drawable.
    	if(b==null)
    		return;
		MarkerStyleBuilder mb=new MarkerStyleBuilder();
		mb.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(b));
		mb.setSize(15);
		mb.setHideIfOverlapped(false);
		// Colour -1 is opaque white in ARGB, so the bitmap is drawn as is; emphasized points
		// outside layer 20000 get alpha 100 instead, which makes them semi-transparent.
		mb.setColor(new com.carto.graphics.Color(-1));
		if(emphasized&&layerId!=20000)
	    	mb.setColor(new com.carto.graphics.Color((short)255, (short)255, (short)255, (short)100));
		Marker m=new Marker(position, mb.buildStyle());
		// type must be non-null here; any type other than "busstations" is tagged "point", and
		// "busstations" matches the tag BusLine gives its station markers.
		m.setMetaDataElement("type", new Variant((type.equals("busstations")?type:"point")));	
		m.setMetaDataElement("id", new Variant(getPointId()+""));
        ds.add(m);
    } 
	
	public void setVisible(boolean b) {
		visible=b;
	}
	public void setSelected(boolean b) {
		selected=b;	
	}
	public void setDescription(String description2) {
		description=description2;

	}
	public void setScore(float score2) {
		score=score2;
	}
	public void setHidden(boolean b) {
		hidden=b;
	}
	public void setIdSuffix(String idSuffix2) {
		idSuffix=idSuffix2;
	}
	/**
	 * Points of the local point layers (a layer id set) are shown after a fresh look-up by id;
	 * roads, zones, lines and stations (layer id -1) are shown as they are.
	 */
	public boolean isComplete() {
		return layerId < 0;
	}
}
