/*
 * Parses a geometry byte array in one pass at construction, then exposes the result through
 * readPoint, readLine and getType. parse reads a header, switches on its type code and fills
 * either point or line. Multi-geometries recurse into parse once per member and join all members'
 * points into one flat list, so the boundaries between member lines or polygons are lost. Every
 * read goes through one stream over the data, so the order of reads must match the byte layout
 * exactly.
 */
package org.zenvevex.map.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.zenvevex.core.GeoPoint;

public class WKBParser {

	
	private ByteArrayInputStream stream;
	private EndianCorrectInputStream reader;
	

	/**
	 * After a parse, at most one of line and point is set, depending on the type code.
	 */
	private ArrayList<GeoPoint> line=null;
	private GeoPoint point=null;
	
	public enum GeoType{Point,Line,Polygon};
	GeoType getType=null;// stored geometry type
	
	
	public WKBParser(byte[] data) throws IOException{
		stream=new ByteArrayInputStream(data);
		reader= new EndianCorrectInputStream(stream,false);
		parse();
	}
	
	private void parse() throws IOException{
		
		// Of the five header bytes, the first is ignored, the second is the type code and the
		// other three are skipped.
		reader.readByte();
		byte type =reader.readByte();
		reader.readByte();
		reader.readByte();
		reader.readByte();
		line=null;
		point=null;
		switch (type) {
		case 1://point
			getType=GeoType.Point;
			point=getPoint();
			break;
		case 2://line
			getType=GeoType.Line;
			line=getLinstring();
			break;
		case 3://polygon
			getType=GeoType.Polygon;
			line=getPolygon();
			break;
		case 5://line-multi
			int n=reader.readIntCorrect();
			ArrayList<GeoPoint> tmp=new ArrayList<GeoPoint>();
			for (int i = 0; i < n; i++) {
				// Each member has its own header. parse resets line, so this member's points are
				// copied into tmp before the next member is read.
				parse();
				tmp.addAll(line);			
			}
			getType=GeoType.Line;
			line=tmp;
			break;
		case 6://polygon-multi
			n=reader.readIntCorrect();
			tmp=new ArrayList<GeoPoint>();
			for (int i = 0; i < n; i++) {
				parse();
				tmp.addAll(line);		
			}
			getType=GeoType.Polygon;
			line=tmp;
			break;
		
		// An unknown code leaves point and line null and getType unchanged, which is null on a
		// first parse.
		default:
			Log.e("PARSER","type not found:"+(int)type);
		}
	}
	
	private ArrayList<GeoPoint> getLinstring() throws IOException{
		int len=reader.readIntCorrect();
		ArrayList<GeoPoint> line=new ArrayList<GeoPoint>();
		for (int i = 0; i < len; i++) {
			line.add(getPoint());
		}
		return line;
	}
	/**
	 * The ring count is read but only the first ring is returned; any further rings are read and skipped.
	 */
	private ArrayList<GeoPoint> getPolygon() throws IOException{
		int rings=reader.readIntCorrect(); // numberofRing
		ArrayList<GeoPoint> outer=getLinstring();
		for (int i = 1; i < rings; i++) {
			getLinstring();
		}
		return outer;
	
	}
	/**
	 * The first double read becomes GeoPoint's second constructor argument, and the second double
	 * becomes its first.
	 */
	private GeoPoint getPoint() throws IOException{
		double first=reader.readDoubleCorrect();
		double second=reader.readDoubleCorrect();
		GeoPoint p=new GeoPoint(second,first);
		return p;
	}
	
	public GeoPoint readPoint(){
		
		return  point;
	}
	
	public ArrayList<GeoPoint> readLine(){
		return line;
	}

	public GeoType getType(){
		return this.getType;
	}
}
