/*
 * Draws a feature whose geometry is made of line strings as Carto lines, in place of the single
 * marker GamePoint draws. The JTS geometry is flattened recursively into Carto line geometries,
 * and each is added to the data source with one shared style. The overlay's position is the
 * geometry's interior point.
 */
package transit.overlay;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.LineGeometry;
import com.carto.graphics.Color;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

public class LineOverlay extends GamePoint{
	

	public LineOverlay(int id , Geometry geom,
			String name ,
			String address ,
			String type ,
			String label) {
		// With a null geometry the position stays null and addLines draws nothing.
		super(id, (geom!=null?new MapPos(geom.getInteriorPoint().getX(), geom.getInteriorPoint().getY()):null), name, address, type, label);
		geometry=geom;
	}
	public void addDefaultLines(LocalVectorDataSource ds) {
		color=0x70666666;
		addLines(ds,color);
		
	}
	
	/**
	 * Any exception during conversion or adding is printed and swallowed, so lines added before
	 * the failure stay on the map.
	 */
	public void addLines(LocalVectorDataSource ds,int color) {
		try{
			if(geometry==null)
				return;
			List<LineGeometry> linesGeoms=toLineGeometries(geometry);
			if(linesGeoms==null||linesGeoms.size()==0)
				return;
			LineStyle ls = createLineStyle(color);
			for(LineGeometry l:linesGeoms)
				ds.add(new Line(l,ls));
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Collections, including multi-line strings, are walked recursively, and each line string
	 * becomes one LineGeometry with the same vertices. Points and polygons contribute nothing, so
	 * a polygon-only geometry gives an empty list.
	 */
	public final List<LineGeometry> toLineGeometries(Geometry g) {
		List<LineGeometry> result = new ArrayList<LineGeometry>();
		if (g instanceof GeometryCollection) {
		 
		    for (int i = 0; i < g.getNumGeometries(); i++){
		    	result.addAll(toLineGeometries(g.getGeometryN(i)));
		    }
		} else if (g instanceof LineString) {
		    LineString ls = (LineString) g;
		    Coordinate[] cc = ls.getCoordinates();
		    MapPosVector mpv = new MapPosVector();
		    for (Coordinate c : cc) {
		        mpv.add(new MapPos(c.x,c.y));
		    }
		    LineGeometry lit = new LineGeometry(mpv);
		    result.add(lit);
		}
		return result;
	}
	public final LineStyle createLineStyle(Integer color) {
		LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
		lineStyleBuilder.setWidth(4f);
		lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
		lineStyleBuilder.setStretchFactor(10);
		lineStyleBuilder.setColor(new Color(color));
		return lineStyleBuilder.buildStyle();		}
	
	
	public void addToMap(Context ctx, LocalVectorDataSource ds) {
		// Resets to defaultColor, replacing the grey an earlier addDefaultLines set, and adds no
		// marker.
		color=defaultColor;
		addLines(ds,color);
	}
	
	public LineOverlay(int id , Geometry geom,
			String name ,
			String address ,
			String type ,
			String label,
			String suffix) {
		super(id, (geom!=null?new MapPos(geom.getInteriorPoint().getX(), geom.getInteriorPoint().getY()):null), name, address, type, label,suffix);
		geometry=geom;
	}
	

}
