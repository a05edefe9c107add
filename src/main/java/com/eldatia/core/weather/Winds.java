/*
 * Keeps a list of winds-aloft points downloaded as comma-separated lines and draws each one as a
 * wind barb. update starts at most one Updater while the updating flag is set. The Updater reads
 * the cached HTTP stream line by line, parses each line with Wind.parseAloft, and replaces the
 * list in a single assignment. Readers therefore see either the old list or the new one. Wind.draw
 * shares static Paint and Path objects across all instances and guards them with a lock.
 */
package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.FileCache;
import com.eldatia.core.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Winds {
	private static String logTag = "Winds";
	private final String windsurl = BaseActivity.getEldaTiaFullUrl("/ss/rs/windsgz.php");
	private boolean updating = false;
	/**
	 * Each update replaces this reference with a whole new list; volatile lets getWinds callers
	 * see the latest one.
	 */
	private volatile ArrayList<Wind> winds = new ArrayList<Wind>();
	
	public static class Wind {
		public int temp;
		public String airport;
		public String note;
		public double lat;
		public double lon;
		public int winddir;
		public int windspd;
		public int alt;
		public int windgst;
		public float declination;
		private static Paint strokePaint;
		
		static {
			strokePaint = new Paint();
			strokePaint.setARGB(255, 0, 0, 0);
			strokePaint.setAntiAlias(true);
		}
		
		/**
		 * Fields run airport, lat, lon, alt, direction, speed, temp, e.g.
		 * "ABC,40.1,-75.2,3000,270,15,-2". Fewer than 7 fields or a failed isValid gives null, and
		 * extra fields are ignored. Bad numbers throw NumberFormatException. Gust is set equal to
		 * speed.
		 */
		public static Wind parseAloft(String wind) {
			wind = wind.trim();
			String[] parsed = wind.split(",");
			if (parsed.length < 7)
				return null;
			Wind ret = new Wind();
			ret.airport = parsed[0];
			ret.lat = Double.parseDouble(parsed[1]);
			ret.lon = Double.parseDouble(parsed[2]);
			ret.alt = Integer.parseInt(parsed[3]);
			ret.winddir = Integer.parseInt(parsed[4]);
			ret.windspd = Integer.parseInt(parsed[5]);
			ret.windgst = ret.windspd;
			ret.temp = Integer.parseInt(parsed[6]);
			ret.declination = 0;
			
			if (!ret.isValid())
				return null;
			return ret;
		}
		
		public Wind(String airport, double lat, double lon, int alt, int winddir, int windspd) {
			this(airport, lat, lon, alt, winddir, windspd, 0);
		}
		
		/**
		 * Gust is raised to at least the steady speed, and declination is computed from the
		 * position.
		 */
		public Wind(String airport, double lat, double lon, int alt, int winddir, int windspd, int windgst) {
			this.temp = -10000;
			this.airport = airport;
			this.lat = lat;
			this.lon = lon;
			this.alt = alt;
			this.winddir = winddir;
			this.windspd = windspd;
			this.windgst = Math.max(windspd, windgst);
			this.declination = new GeoPoint(lat, lon, alt).getDeclination();
		}
		
		private Wind() {
		}
		
		static private Path barbPath = new Path();
		static private Path variablePath = new Path();
		static private int step = BaseActivity.S(3);
		static private int len = BaseActivity.S(55);
		static private int colorBack = (0xFF << 24) | 0x0000af;
		static private int colorWind = (0xFF << 24) | 0x8fcafc;
		static private int colorGust = (0xFF << 24) | 0xff0000;
		
		/**
		 * Lock on the shared paint, because every instance reuses the same static paths. A thick
		 * background stroke goes down first and thinner colored strokes on top. With a gust, the
		 * gust barb is filled in the gust color and the steady barb is drawn over it, so only the
		 * excess shows in that color. A calm wind draws only the circle; direction 0 adds the
		 * circle to the barb.
		 */
		public void draw(Canvas canvas, float x, float y, Matrix matrix) {
			if (!isValid())
				return;
			
			synchronized(strokePaint) {
				strokePaint.setStrokeCap(Paint.Cap.ROUND);
				strokePaint.setColor(colorBack);
				strokePaint.setStrokeWidth(BaseActivity.S(6));
				strokePaint.setStyle(Paint.Style.STROKE);
				if (isVariable() || isCalm()) {
					variablePath.reset();
					variablePath.addCircle(x, y, BaseActivity.S(19), Path.Direction.CW);
					variablePath.transform(matrix);
					canvas.drawPath(variablePath, strokePaint);
				}

				if (!isCalm()) {
					buildBarb(x, y, matrix, true);
					canvas.drawPath(barbPath, strokePaint);					
				}
				
				strokePaint.setColor(colorWind);
				strokePaint.setStrokeWidth(BaseActivity.S(3));
				if (!isCalm()) {
					strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
					if (windgst > windspd) {
						strokePaint.setColor(colorGust);
						canvas.drawPath(barbPath, strokePaint);
						buildBarb(x, y, matrix, false);
						strokePaint.setColor(colorWind);
					}
					canvas.drawPath(barbPath, strokePaint);								
					strokePaint.setStyle(Paint.Style.STROKE);
				}
				
				if (isVariable() || isCalm())
					canvas.drawPath(variablePath, strokePaint);
			}						
		}
		
		/**
		 * The barb shaft runs left from (x, y) before the matrix is applied. Each 50 of speed adds
		 * a pennant, each 10 a full barb, and a remaining 5 a half barb; e.g. 65 gives one
		 * pennant, one barb and one half barb.
		 */
		private void buildBarb(float x, float y, Matrix matrix, boolean includeGust) {
			barbPath.reset();
			barbPath.addCircle(x, y, BaseActivity.S(2), Path.Direction.CW);
			barbPath.moveTo(x,y);
			barbPath.lineTo(x-len, y);
									
			// the first pass draws the gust speed, a second pass (if needed) the steady speed
			boolean doGust = false;
			
			do {
				float cursor;
				// Rounds to the nearest 5: 17 gives 3.4, rounded to 3, so 15; 18 gives 20.
				int wind = Math.round(Math.round(includeGust && !doGust ? Math.max(windspd, windgst) : windspd) / 5.0f) * 5;
				
				// With no gust, speeds under 10 start two steps further along the shaft so a lone
				// half barb is not at the tip. Speeds of 50 or more start one step back.
				cursor = x-len + step * (wind < 10 && windgst == windspd ? 2 : wind >= 50 ? -1 : 0);
				barbPath.moveTo(x-len, y);
				
				// A second pass, at steady speed, runs only when a gust of 48 or more sits on a
				// steady speed below 48. Both sets of marks then share one path.
				doGust = includeGust && !doGust && windgst > 47 && windspd < 48;

				while (wind >= 50) { // build the pennant bars
					cursor += step;
					barbPath.moveTo(cursor - 2 * step, y - 4 * step);
					barbPath.lineTo(cursor, y);
					barbPath.lineTo(cursor - 2 * step, y);
					barbPath.lineTo(cursor - 2 * step, y - 4 * step);
					cursor += 2 * step;
					wind -= 50;
				}
							
				while (wind >= 10) {
					barbPath.moveTo(cursor - 2 * step, y - 4 * step);
					barbPath.lineTo(cursor, y);
				
					wind -= 10;
					cursor += 2 * step;
				}
				
				if (wind >= 5) {
					barbPath.moveTo(cursor - step, y - 2 * step);
					barbPath.lineTo(cursor, y);
				}
			} while (doGust);
			
			barbPath.transform(matrix);					
		}
		
		public boolean isValid() {
			// A latitude or longitude of exactly 0 counts as invalid, as does any direction
			// outside 0 to 360 or any speed outside 0 to 998.
			return windspd >= 0 && windspd < 999 && winddir >= 0 && winddir <= 360 && lat != 0 && lon != 0 && alt >= 0;
		}
		
		public boolean isVariable() {
			return winddir == 0;
		}
		
		public boolean isCalm() {
			// Calm needs both zero speed and a gust no higher than that.
			return windspd == 0 && windspd >= windgst;
		}
	}
	
	/**
	 * Only logs the altitude and wind rows; nothing is parsed into Wind objects or stored. The
	 * loop stops one short so altRow[i + 1] stays in range.
	 */
	public static void ingest(String icao, double lat, double lon, String allWinds) {
		Log.v(logTag, "Ingesting airport " + icao + " at " + lat + ", " + lon + ", rawWind = " + allWinds);
		String[] lines = allWinds.split("\n");
		
		if (lines.length > 1) {
			String[] altRow, windRow;
			
			Log.v(logTag, "rows = " + lines[0] + ", " + lines[1]);
			
			altRow = lines[0].split("\\s+");
			windRow = lines[1].split("\\s+");
			
			for (int i = 0; i < altRow.length - 1; i++) {
				Log.v(logTag, "alt " + i + " = " + altRow[i]);
				
				if (altRow[i].equals("FT")) {
					Log.v(logTag, "Starting altitude " + altRow[i + 1]);
				}
			}			
			for (int i = 0; i < windRow.length; i++) {
				Log.v(logTag, "wtemp " + i + " = " + windRow[i]);
			}
		}
	}
	
	private class Updater implements Runnable {

		@Override
		public void run() {
			FileCache.CacheFileStream gzin;
			
			try {
				gzin = BaseActivity.fileCache.getCacheBackedHttpUrlStream(windsurl, true, null, false);
				if (gzin != null) {
					// Holds the cache file's lock while reading, so other code synchronizing on
					// the same file object waits.
					synchronized (gzin.file) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(gzin));
						try {							
							ArrayList<Wind> newWinds = new ArrayList<Wind>();						
							String line;

							while ((line = reader.readLine()) != null) {							
								Wind wind;
								try {
									wind = Wind.parseAloft(line);
								} catch (NumberFormatException e) {
									continue; // a bad row is skipped, not the whole file
								}
								
								if (wind != null)
									newWinds.add(wind);
							}
							
							Log.v(logTag, "Downloaded " + newWinds.size() + " winds");
							
							// Now swap the global wind-field
							synchronized (this) {
								// Lists already handed out by getWinds stay unchanged by this
								// swap.
								winds = newWinds;
							}
						} catch (Exception ne) {
							ne.printStackTrace();
						} finally {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								gzin.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else
					Log.w(logTag, "Cannot update winds");
			} catch (Exception e) {
				if (EldaTiaActivity.isOutOfSpace(e))
					BaseActivity.handleOutOfSpace(logTag);
				else
					e.printStackTrace();
			}
			
			// Cleared however the run ended, so a later update can start again.
			updating = false;
		}
	}
	
	public void update() {
		if (!updating) {
			updating = true;
			BaseActivity.backgroundTaskShort(new Thread(new Updater(), "Fetch Winds"));
		}
	}

	public void reset() {
		// Clears the current list in place, so a list obtained earlier from getWinds empties too.
		winds.clear();
	}
	
    public ArrayList<Wind> getWinds() {
    	return winds;
    }

	public void setWinds(ArrayList<Wind> list) {
		winds = list;
	}
}
