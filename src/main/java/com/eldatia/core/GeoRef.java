/*
 * Maps latitude and longitude onto a georeferenced chart image on screen, using two reference
 * points and a rotation read from the Charts table. lookup builds an instance from one row and
 * returns null when no usable row exists. map interpolates between the reference points in a
 * north-up frame and rotates the result back to screen pixels, and valid tests a point against the
 * draw area. addGeoRefFlag marks plates as georeferenced through a static cache keyed by
 * normalized file name, which one query fills for each batch.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GeoRef {
	// points
	float x1, y1, x2, y2;
	
	// draw area
	float drawTop, drawLeft, drawRight, drawBottom;

	// north orientation
	float orientation;
	
	// bounding box
	float lat1, lon1, lat2, lon2;
	
	// to unrotate for point mapping ONLY
	Matrix unrotateMatrix;

	// caching
	private static HashMap<String,Boolean> grFlagCache = new HashMap<String, Boolean>();
	
	/**
	 * Set only after a chart row has been read and its matrices built; lookup returns the instance
	 * only when this is set.
	 */
	private boolean valid = false;
	
	/**
	 * Keeps only the part after the last slash, swaps .PDF for .PNG and uppercases, so
	 * "charts/X.PDF" becomes "X.PNG".
	 */
	private static String normalizeName(String name){
		int slash = name.lastIndexOf("/");
		if(slash > 0) name = name.substring(slash + 1);
		return name.replace(".PDF", ".PNG").trim().toUpperCase(Locale.getDefault());
	}
	
	public static void clearCache(){
		grFlagCache.clear();
	}
	
	// sets the georeferenced flag on each plate
    public static void addGeoRefFlag(BaseActivity baseActivity, ArrayList<Plate> plates){
		
		// something to do?
		if(plates.size() == 0) return;
		
		// calculate grName values, and check cache
		String insql = "";
		for(Plate p : plates)
		{
			// Plates that already carry a grName were handled in an earlier call and are skipped.
			if(p.grName.equals("")){
				p.grName = normalizeName(p.document);
				Boolean b = grFlagCache.get(p.grName);
				if(b == null){
					grFlagCache.put(p.grName, false);
					// Single quotes are doubled so that each name can sit inside the SQL IN list
					// as a literal.
					insql += (insql.equals("") ? "" : ",") + "'" + p.grName.replace("'", "''") + "'";
				}else{
					p.grFlag = b;
				}
			}
		}
	
		if(insql.equals("")) return;
		
		// set flags in cache
		Cursor cur = null;
		boolean exists = false;
		try{ 
			cur = baseActivity.db.query("Charts", new String[]{"Lat1", "Long1", "Lat2", "Long2",
					"File_Name"}, "File_Name in (" + insql + ")", null, null, null, null);
			if (cur.moveToFirst()){
				do{					
					double lt1 = cur.getFloat(0);
					double ln1 = cur.getFloat(1);
					double lt2 = cur.getFloat(2);
					double ln2 = cur.getFloat(3);
					String fn = cur.getString(4);
					fn = fn.trim().toUpperCase(Locale.getDefault());

					// A chart whose four bounding coordinates are all zero is stored as not
					// georeferenced.
					grFlagCache.put(fn, !(lt1 == 0 && lt2 == 0 && ln1 == 0 && ln2 == 0));
				}while(cur.moveToNext());
				exists = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			// the placeholders go, so these names are queried again next time
			grFlagCache.clear();
		}finally{
			try{cur.close();}catch(Exception ex){}
		}	
		
		// When no row matched, or the query failed, the plates keep their current grFlag.
		if(!exists)
			return;
		
		// read back flags from cache
		for(Plate p : plates)
		{
			p.grFlag = grFlagCache.get(p.grName);
		}
	}

	private GeoRef(BaseActivity baseActivity, String name, int screenWidth, int screenHeight){
		Cursor cur = null;
		name = normalizeName(name);
		try{		
			cur = baseActivity.db.query("Charts", new String[]{"Lat1", "Long1", "Lat2", "Long2",
					"X1", "Y1", "X2", "Y2", "Orientation",
					"Draw_Top", "Draw_Bottom", "Draw_Left", "Draw_Right"},
				"File_Name=?", new String[]{name}, null, null, null);
			if (cur.moveToFirst()){
				lat1 = cur.getFloat(0);
				lon1 = cur.getFloat(1);
				lat2 = cur.getFloat(2);
				lon2 = cur.getFloat(3);
				
				if(!grFlagCache.containsKey(name))
					grFlagCache.put(name, !(lat1 == 0 && lat2 == 0 && lon1 == 0 && lon2 == 0));
				
				float[] pts = new float[4];
				// The column values are fractions of the image, scaled here to pixels for the
				// given screen size.
				pts[0] = cur.getFloat(4) * screenWidth;
				pts[1] = cur.getFloat(5) * screenHeight;
				pts[2] = cur.getFloat(6) * screenWidth;
				pts[3] = cur.getFloat(7) * screenHeight;

				drawTop = cur.getFloat(9) * screenHeight;
				drawBottom = cur.getFloat(10) * screenHeight;
				drawLeft = cur.getFloat(11) * screenWidth;
				drawRight = cur.getFloat(12) * screenWidth;
				
				orientation = cur.getFloat(8);
				Matrix m = new Matrix();
				// Rotates the reference points by minus the chart orientation about the centre of
				// the draw area, so latitude and longitude run along the axes and map can
				// interpolate linearly.
				m.postRotate(-orientation, (drawLeft + drawRight) / 2, (drawTop + drawBottom) / 2);
				m.mapPoints(pts);
				x1 = pts[0];
				y1 = pts[1];
				x2 = pts[2];
				y2 = pts[3];

				unrotateMatrix = new Matrix();
			    // The inverse rotation takes points from that north-up frame back to screen
			    // pixels.
			    m.invert(unrotateMatrix);
			    unrotateMatrix.mapPoints(pts);

				valid = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{cur.close();}catch(Exception ex){}
		}
	}
	
	public static GeoRef lookup(BaseActivity baseActivity, String name, int screenWidth, int screenHeight){
	    GeoRef georef = new GeoRef(baseActivity, name, screenWidth, screenHeight);
	    
	    // if we are valid, say so
		if(georef.valid){
			return georef;
	    }
	    
	    // else return null
	    return null;
	}
	
	public float[] map(double lat, double lon){
		// A longitude halfway between lon1 and lon2 lands halfway between x1 and x2, and likewise
		// for latitude and y.
		float[] pts = {
			x1 + (float)(lon - lon1) * ((x2 - x1) / (lon2 - lon1)),
			y1 + (float)(lat - lat1) * ((y2 - y1) / (lat2 - lat1))
		};
		// unrotate - Matrix is used to save the sin/cos calcs
	    unrotateMatrix.mapPoints(pts);
		return pts;
	}
	
	public boolean valid(float x, float y){
		// test if we are in draw area
		if(x < drawLeft) return false;
		if(y < drawTop) return false;
		if(x > drawRight) return false;
		if(y > drawBottom) return false;
		return true;
	}
}
