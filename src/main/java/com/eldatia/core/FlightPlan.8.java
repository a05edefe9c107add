package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.Weather;
import java.util.HashSet;
import java.util.LinkedList;

public class FlightPlan {

	private static SQLiteDatabase dbMain = null;
	private static SQLiteDatabase dbUser = null;

	private BaseActivity app = null;
	private Context ctx = null;

	public int timeMode = 0;

	private Boundary planBoundary = new Boundary();
	private HashSet<String> planAirports = new HashSet<String>();
	private int weatherCorridorNM = 20;
	private ImageViewer iv;

	static Fixes fixes = new Fixes();

	// Formats a fix time according to the current time mode
	private String getTimeString(boolean cumulative, double legTime, double time) {
		switch (timeMode) {
		case 0:
			// Mode 0 shows leg or cumulative time, mode 1 always cumulative, mode 2 local clock
			// time, mode 3 Zulu time.
			return Timer.getFormattedTime(cumulative ? time : legTime, false);
		case 1:
			return Timer.getFormattedTime(time, false);
		case 2:
			return Timer.getLocalTime(time);
		case 3:
			return Timer.getZuluTime(time, false);
		default:
			return "__:__";
		}
	}

	public void updateNewWeatherHighlights(Weather weather) {
		boolean anyNew = false;
		synchronized (fixes) {
			for (Fix fix : fixes) {
				// Only type 1 fixes are matched against weather by name.
				if (fix.type == 1) {
					fix.highlight = weather.hasNewWeather(fix.name);
					anyNew |= fix.highlight;
				}
			}
		}
		app.indicateWXreceiving(anyNew);
		asyncDrawPlan(true);
	}

	private void onFixCountChanged() {
		onFixCountChanged(null);
	}

	private void onFixCountChanged(final Runnable onComplete) {
		BaseActivity.backgroundTaskShort(new Thread("Flight Plan Fixes Update") {
			public void run() {
				// Locks are taken in the order fixes, planBoundary, planAirports.
				synchronized (fixes) {
					Boundary corridor;
					synchronized (planBoundary) {
						// Removing and reposting the notifier means a burst of changes fires it
						// only once, one second after the last.
						app.removeCallbacks(flightPlanWeatherNotifier);
						planBoundary.reset();
						for (Fix fix : fixes) {
							if (! fix.isLabel()) {
								planBoundary.north = Math.max(planBoundary.north, fix.lat);
								planBoundary.south = Math.min(planBoundary.south, fix.lat);
								planBoundary.east = Math.max(planBoundary.east, fix.lon);
								planBoundary.west = Math.min(planBoundary.west, fix.lon);
							}
						}
						// A null corridor leaves planAirports empty.
						corridor = planBoundary.isValid() ? planBoundary.extend(weatherCorridorNM) : null;
						app.postDelayed(flightPlanWeatherNotifier, 1000);
					}
					synchronized (planAirports) {
						planAirports.clear();
						if (corridor == null) {
							// Returning here also skips procedure updates, saving the plan and
							// onComplete.
							return;
						}
						// Public land airports inside the plan's boundary are candidates for the corridor
						LinkedList<Location> candidates = new LinkedList<Location>();
						Cursor c = null;
						try {
							c = app.db.query("airports",
									new String[] { "icao", "lat", "lon" },
									"(NOT ident LIKE '%-%') AND (NOT runwaytype LIKE 'WATER%') AND (NOT runway LIKE 'H%') AND (ause='PU') AND (lat >= ?) AND (lat < ?) AND (lon >= ?) AND (lon < ?)",
									new String[] { Double.toString(corridor.south), Double.toString(corridor.north),
											Double.toString(corridor.west), Double.toString(corridor.east) },
									null, null, null);
							while (c.moveToNext()) {
								// The Location provider string carries the ICAO code, which is the
								// key used for planAirports.
								Location l = new Location(c.getString(c.getColumnIndex("icao")));
								l.setLatitude(c.getFloat(c.getColumnIndex("lat")));
								l.setLongitude(c.getFloat(c.getColumnIndex("lon")));
								candidates.add(l);
							}
						} catch (Exception ex) {
							// If the query fails, planAirports holds only the plan's own type 1
							// fixes, and onComplete is not run.
							ex.printStackTrace();
							// Fall back to the plan's own airports
							for (Fix fix : fixes) {
								if (fix.type == 1) {
									planAirports.add(fix.name);
								}
							}
							return;
						} finally {
							Database.safeCloseCursor(c);
						}
						Log.v("quickweather", "Found " + candidates.size() + " candidate airports.");
						// The first non-label fix has no previous fix, so only the distance to
						// that fix is tested.
						Fix previous = null;
						for (Fix fix : fixes) {
							if (! fix.isLabel()) {
								for (Location l : candidates) {
									if (! planAirports.contains(l.getProvider())
											&& isWithinCorridor(l, previous, fix, weatherCorridorNM)) {
										planAirports.add(l.getProvider());
									}
								}
								previous = fix;
							}
						}
						Log.v("quickweather", "Added " + planAirports.size() + " airports.");
					}
					for (Fix fix : fixes) {
						if (! fix.procedures.checked) {
							updateProcedures(fix);
						}
						// The flag is set even though updateProcedures finishes later in the
						// background, so each fix is queried only once.
						fix.procedures.checked = true;
					}
					PreferenceManager.getDefaultSharedPreferences(ctx).edit()
							.putString("fltplan", FlightPlan.this.toString()).commit();
				}
				if (onComplete != null) {
					onComplete.run();
				}
			}
		});
	}

	private void updateProcedures(final Fix f) {
		BaseActivity.backgroundTaskShort(new Thread("Update Procedures for " + f.name) {
			public void run() {
				Cursor c = null;
				try {
					if (f.type == 1) {
						// Departure and arrival procedures of the airport, with the first and last fix of each route
						c = dbMain.query("(select r.route, r.name, min(p.type) as type, min(f._id) as fix_start_id, max(f._id) as fix_end_id from routes r, (select substr(name, 1, instr(name, ' ') - 1) || '%' || case type when 'DP' then 'DEPARTURE' when 'STAR' then 'ARRIVAL' end || '%' as name, type from procedures where ident = "
								+ DatabaseUtils.sqlEscapeString(f.name)
								+ " and type in ('DP', 'STAR')) p, fixes f where r.name like p.name and r.route = f.route group by r.route, r.name) rt, fixes fs, fixes fe",
								new String[] { "rt.route", "rt.name", "fs.fix as fix_start", "fe.fix as fix_end" },
								"rt.fix_start_id = fs._id and rt.fix_end_id = fe._id", null, null, null,
								"rt.name, fs.fix, fe.fix");
					} else {
						// Routes passing through this fix
						c = dbMain.query("fixes f, routes r",
								new String[] { "r.route", "r.name", "null as fix_start", "null as fix_end" },
								"f.fix=? AND f.route = r.route", new String[] { f.name }, "r.route", null, "r.name");
					}
					while (c.moveToNext()) {
						int route = c.getInt(c.getColumnIndex("route"));
						String name = c.getString(c.getColumnIndex("name"));
						String fixStart = c.getString(c.getColumnIndex("fix_start"));
						String fixEnd = c.getString(c.getColumnIndex("fix_end"));
						RouteInfo info = new RouteInfo(route, name, fixStart, fixEnd);
						// Special routes are dropped when the route is already stored or when this
						// fix is the route's last fix.
						if (info.special && (f.procedures.routes.containsKey(route) || isLastFix(f.name, route))) {
							continue;
						}
						f.procedures.routes.put(route, info);
						int count = f.procedures.types.containsKey(info.type)
								? f.procedures.types.get(info.type).intValue() + 1 : 1;
						f.procedures.types.put(info.type, count);
					}
				} catch (Exception ex) {
					warnUpdateDatabase();
				} finally {
					Database.safeCloseCursor(c);
				}
			}
		});
	}

	private boolean isWithinCorridor(Location l, Fix previous, Fix fix, float widthNM) {
		return isWithinCorridor(l, previous != null ? previous.getLocation() : null, fix.getLocation(), widthNM);
	}

	// True if the point is within widthNM of either end of the leg, or alongside the leg within widthNM of it
	public static boolean isWithinCorridor(Location point, Location from, Location to, float widthNM) {
		// Meters to nautical miles
		double distTo = point.distanceTo(to) * 0.000539956803;
		boolean within = distTo <= widthNM;
		if (! within && from != null) {
			double distFrom = point.distanceTo(from) * 0.000539956803;
			within = distFrom <= widthNM;
			if (! within) {
				double legLength = from.distanceTo(to) * 0.000539956803;
				// The cross-track test only applies when the point is no farther from either end
				// than the leg is long, which keeps it to points roughly between the ends.
				within = distFrom <= legLength && distTo <= legLength
						&& Math.abs(xtk2(point, from, to)) <= widthNM;
			}
		}
		return within;
	}

	public boolean zoomFlightPlanLeg(int leg) {
		synchronized(fixes) {
			// A leg is numbered by the fix that ends it, so leg 0 has no leg to zoom to.
			if (leg <= 0 || leg >= fixes.size()) {
				return false;
			}
			Boundary b = new Boundary();
			Fix fix = fixes.get(leg);
			// Walks back past labels to the nearest real fix; the box covers just the two leg
			// ends.
			for(int i = leg - 1; i >= 0; i--) {
				Fix previous = fixes.get(i);
				if (! previous.isLabel()) {
					b.north = Math.max(previous.lat, fix.lat);
					b.south = Math.min(previous.lat, fix.lat);
					b.east = Math.max(previous.lon, fix.lon);
					b.west = Math.min(previous.lon, fix.lon);
					return zoomBoundary(b, false);
				}
			}
			return false;
		}
	}

	private Runnable planZoomer = new Runnable() {
		public void run() {
			zoomFlightPlan();
		}
	};

	public void zoomFlightPlanDelayed() {
		app.removeCallbacks(planZoomer);
		app.postDelayed(planZoomer, 1000);
	}

	public boolean zoomFlightPlan() {
		synchronized(planBoundary) {
			return planBoundary.isValid() ? this.zoomBoundary(planBoundary, true) : false;
		}
	}

	private boolean zoomBoundary(Boundary planBoundary, boolean useTrack) {
		boolean success = iv != null;
		if (success) {
			// Follow mode is turned off before moving the map and is restored only if there is
			// nothing to zoom to.
			final boolean follow = iv.getFollow();
			iv.setFollow(false);
			RectF planBounds = null;
			if (planBoundary.isValid()) {
				double planNorth = planBoundary.north;
				double planSouth = planBoundary.south;
				double planEast = planBoundary.east;
				double planWest = planBoundary.west;
				// The map is centered on the box before the corners are projected, so the screen
				// bounds are taken around that center.
				iv.setMapPosition((planNorth + planSouth) / 2, (planEast + planWest) / 2);
				PointF p = iv.locToXY(planNorth, planWest);
				planBounds = new RectF(p.x, p.y, p.x, p.y);
				p = iv.locToXY(planSouth, planEast);
				planBounds.union(p.x, p.y);
			}
			Track track = ((EldaTiaActivity)app).track;
			if (useTrack && track != null) {
				GeoPoint trackStart = track.getFirstPoint();
				if (planBounds == null && trackStart != null)
					iv.setMapPosition(trackStart.lat, trackStart.lon);
				RectF trackBounds = new RectF();
				track.computeBounds(iv, trackBounds);
				if (planBounds == null) {
					planBounds = trackBounds;
				} else {
					planBounds.union(trackBounds);
				}
			}
			success = planBounds != null;
			if (success) {
				GeoPoint p = iv.xyToLoc((planBounds.left + planBounds.right) / 2, (planBounds.top + planBounds.bottom) / 2);
				iv.setMapPosition(p.lat, p.lon);
				float fixSegmentSpace = 1.40f; // Extra space around the edges
				// Example: a 500×200 px box on a 1000×800 px view gives max(0.5, 0.25) × 1.40 =
				// 0.7 times the current scale.
				iv.setScale(Math.max((planBounds.right - planBounds.left) / iv.getMyWidth(),
						(planBounds.bottom - planBounds.top) / iv.getMyHeight()) * fixSegmentSpace * iv.getScale());
				iv.redrawNowAsync();
			} else {
				iv.setFollow(follow);
			}
		}
		return success;
	}

	public void addAirportsToQuickWeather() {
		final View view = app.inflateThemedView(R.layout.quickweather_add_from_fp, Boolean.TRUE);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.clear_existing_airports);
		final EditText et = (EditText) view.findViewById(R.id.corridor_width);
		et.setText(Integer.toString(weatherCorridorNM));
		((TextView)view.findViewById(R.id.corridor_units)).setText(BaseActivity.getDistanceUnits(true));

		new AlertDialog.Builder(app)
		.setTitle("Add Airports To QuickWeather")
		.setView(view)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The "0" prefix makes empty input parse as 0; input such as "-5" becomes
					// "0-5", fails to parse and leaves the width unchanged.
					weatherCorridorNM = Integer.parseInt("0" + et.getText().toString());
				} catch (Exception ex) {
					// No change; keep the previous width
				}
				// Airports are added only after the corridor is recomputed with the new width.
				onFixCountChanged(new Runnable() {
					public void run() {
						synchronized(planAirports) {
							QuickWeatherFragment.addAirports(planAirports, cb.isChecked(),
									dbUser, app);
						}
					}
				});
			}
		})
		.create()
		.show();
	}

	private void obtainFlightPlanName() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(app);
	    builder.setTitle("Flight Plan Name");

	    final View view = app.inflateThemedView(R.layout.dialog_single_edit, true);
	    final EditText input = (EditText) view.findViewById(android.R.id.edit);
	    input.setText(getName());
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    input.selectAll();
	    builder.setView(view);

	    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	String name = input.getText().toString();
	    		String encoding = FlightPlan.this.toString();
	            // An empty encoding is never saved.
	            if (encoding.length() > 0) {
	            	Log.v("XXXXXXXX", "About to try to save flight plan");
	            	try {
	            		dbUser.execSQL("REPLACE INTO flightplans (name,contents,updatetime,deleted) VALUES (?,?,datetime('now'),'0')",
	            				new String[] { name, encoding });
	            		mergeFlightPlansAsync();
	            		app.toast("Saved Plan " + name);
	            	} catch (Exception ex) { ex.printStackTrace(); }
	            }
	        }
	    });

	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	        }
	    });
	    
	    builder.show();
        BaseActivity.focusAndShowKeyboard(app, input);
	}

	public boolean checkRequiredTerritories(ChartChecker.UpdateCheckThread tc) {
		boolean missingSomething = false;
		if (ctx != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			synchronized(fixes) {
				for(StateBoundary tb : StateBoundaries.boundaries) {
					tb.fpRequired = false;
					Fix previous = null;
					for (Fix fix : fixes) {
						// Stopping breaks only the inner loop; the result is forced to false
						// below.
						if (tc != null && tc.shouldDie) {
							break;
						}
						if (! fix.isLabel()) {
							// fpRequired holds only the latest leg's result and stops at the first
							// leg that needs the territory.
							tb.fpRequired = checkBoundaryLineIntersect(tb, previous, fix);
							if (tb.fpRequired) {
								break;
							}
							previous = fix;
						}
					}
					// Territories whose preference is set under their abbreviation do not count as
					// missing.
					if (! prefs.getBoolean(tb.abbrev, false)) {
						missingSomething |= tb.fpRequired;
					}
				}
			}
		}
		if (tc != null) {
			if (tc.shouldDie) {
				missingSomething = false;
			}
		} else if (app != null && ((EldaTiaActivity)app).mapFragment != null) {
			((EldaTiaActivity)app).mapFragment.notifyExpiredCharts(missingSomething, false);
		}
		return missingSomething;
	}
	
	public void resetRequiredTerritories() {
		for(StateBoundary tb : StateBoundaries.boundaries) {
			tb.fpRequired = false;
		}
		BaseActivity.killNotification(app, 16);
	}
	
	// True if either end of the leg lies in the territory, or the leg crosses one of its edges
	private boolean checkBoundaryLineIntersect(Boundary tb, Fix prev, Fix fix) {
		// Two arcminutes of margin
		final double ttb = 0.03333333333333333;
		Boundary tbm = new Boundary(tb.north + ttb, tb.south - ttb, tb.east + ttb, tb.west - ttb);
		// tbm is already widened by ttb and is widened again here, so an endpoint counts as inside
		// within four arcminutes, while edge crossings use only the two-arcminute tbm box.
		boolean inTb = (prev != null) && (tbm.west - ttb <= prev.lon && tbm.east + ttb >= prev.lon
				&& tbm.south - ttb <= prev.lat && tbm.north + ttb >= prev.lat) ||
				(fix != null) && (tbm.west - ttb <= fix.lon && tbm.east + ttb >= fix.lon
				&& tbm.south - ttb <= fix.lat && tbm.north + ttb >= fix.lat);
		if (! inTb && prev != null && fix != null) {
			Boundary rangebox = new Boundary(
					(prev.lat > fix.lat ? prev.lat : fix.lat) + ttb,
					(prev.lat > fix.lat ? fix.lat : prev.lat) - ttb,
					(prev.lon > fix.lon ? prev.lon : fix.lon) + ttb,
					(prev.lon > fix.lon ? fix.lon : prev.lon) - ttb
					);
			double legDLon = prev.lon - fix.lon;
			double legDLat = prev.lat - fix.lat;
			// With lon as x and lat as y, legCross and edgeCross feed the two-line intersection
			// formula below.
			double legCross = prev.lon * fix.lat - prev.lat * fix.lon;
			// Corners of the territory as lat, lon pairs, closing back on the first one
			double[] boundaries = {
					tbm.north, tbm.east,
					tbm.south, tbm.east,
					tbm.south, tbm.west,
					tbm.north, tbm.west,
					tbm.north, tbm.east };
			// Each pair of consecutive corners is one edge: i runs 2, 4, 6, 8, giving four edges,
			// and stops early once a crossing is found.
			for (int i=2; i<boundaries.length && ! inTb; i += 2) {
				double edgeLon1 = boundaries[i - 1];
				double edgeLon2 = boundaries[i + 1];
				double edgeDLon = edgeLon1 - edgeLon2;
				double edgeLat1 = boundaries[i - 2];
				double edgeLat2 = boundaries[i];
				double edgeDLat = edgeLat1 - edgeLat2;
				double denom = edgeDLon * legDLat - edgeDLat * legDLon;
				// A zero denominator means the leg is parallel to this edge; that edge then counts
				// as not crossed.
				if (denom != 0) {
					// Intersection of the leg's line with the edge's line
					double edgeCross = edgeLon1 * edgeLat2 - edgeLat1 * edgeLon2;
					double x = (edgeCross * legDLon - edgeDLon * legCross) / denom;
					double y = (edgeCross * legDLat - edgeDLat * legCross) / denom;
					// The crossing point must lie inside both the widened territory and the leg's
					// widened bounding box, so it is on both segments rather than on their
					// extended lines.
					inTb = tbm.west <= x && tbm.east >= x && tbm.south <= y && tbm.north >= y
							&& rangebox.west <= x && rangebox.east >= x
							&& rangebox.south <= y && rangebox.north >= y;
				} else {
					inTb = false;
				}
			}
		}
		return inTb;
	}

}
